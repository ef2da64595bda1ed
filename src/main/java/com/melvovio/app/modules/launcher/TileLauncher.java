package com.melvovio.app.modules.launcher;

import android.os.Bundle;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.westpac2017600000078.R;

public class TileLauncher extends BaseLauncher {
	String eventid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(getIntent().hasExtra("eventid")){
			eventid = (String)getIntent().getStringExtra("eventid");
			getIntent().removeExtra("eventid"); 
		}

		setup();
	}

	private void setup() {
		Bundle b = new Bundle();

		b.putString("type", type);
		b.putString("typeid", typeid);
		if(eventid!=null) {
			b.putString("eventid", eventid);
			
			TCObject eventObj = DB.getFirstObject("events", "id", eventid);
			String name = eventObj.get("name");
			if(!StringUtil.isNullOREmpty(name))
				b.putString("title", name);
		}

		if (getIntent().hasExtra("linktomodule")) {
			b.putString("linktomodule", getIntent().getStringExtra("linktomodule"));
		}

		b.putBoolean(BaseFragment.KEY_SHOW_HOME_AS_UP, false);

		BaseFragment fr = new TileLauncherFragment();
		fr.setArguments(b);

		getSupportFragmentManager().beginTransaction().replace(R.id.contentbox1, fr).replace(R.id.ads, getAdFragment())
		.commit();
	}
	

}
