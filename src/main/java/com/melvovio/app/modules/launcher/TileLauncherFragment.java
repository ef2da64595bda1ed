/*
 * Builds a two-column GridView in code. Each onResume reads the launchers for the type/typeid
 * arguments again, keeps those that LauncherUtil.hasFragment accepts, and hands them to a
 * TileAdapter that fills cell_launcher views. A tap asks UserModule whether the module needs a
 * login first; otherwise LauncherUtil opens it directly.
 */
package com.melvovio.app.modules.launcher;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.PathHelper;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.westpac2017600000078.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Tile home: the launchers of type/typeid as two columns of large tiles (icon, title, badge); a tap
 * opens the module (through the module login when it needs one). Follows a linktomodule argument.
 */
public class TileLauncherFragment extends BaseFragment implements AdapterView.OnItemClickListener {
	/**
	 * Created in onCreateView but filled in onResume, so rows and badges that changed elsewhere
	 * show up when the screen returns.
	 */
	private GridView grid;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		grid = new GridView(getActivity());
		grid.setNumColumns(2);
		grid.setBackgroundColor(LO.getLo("launcherBackgroundColor"));
		grid.setOnItemClickListener(this);
		v = grid;
		// Only on first creation, not when the fragment is recreated from saved state.
		// getArguments() must not be null here, since it is used without a check.
		if (savedInstanceState == null && getArguments().containsKey("linktomodule")) {
			Navigation.NavigationObject nav = PathHelper.getNavigationObject(getActivity(), getArguments().getString("linktomodule"));
			// A link that does not resolve yields null, and then nothing opens.
			if (nav != null) Navigation.open(getActivity(), nav.intent, nav.clazz, nav.title);
		}
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		List<TCObject> list = new ArrayList<>();
		// Numeric order_value first, highest first, then by id.
		for (TCObject l : DB.getListFromDb("launchers", getArguments().getString("type"), getArguments().getString("typeid"), "order_value +0 DESC, id"))
			if (LauncherUtil.hasFragment(l)) list.add(l);
		grid.setAdapter(new TileAdapter(list));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		TCObject l = (TCObject) parent.getItemAtPosition(position);
		// If a login is needed, the fragment and the launcher's title are passed to
		// UserModule.login instead of opening the module.
		if (UserModule.doLogin(getActivity(), l.get("id")))
			UserModule.login(getActivity(), this, l.get("id"), l.get("title"));
		else
			LauncherUtil.open(getActivity(), l.get("id"));
	}

	private class TileAdapter extends ArrayAdapter<TCObject> {
		/**
		 * One image loader, shared by every cell of this adapter.
		 */
		private final FastImageLoader fil = new FastImageLoader(getActivity());

		TileAdapter(List<TCObject> list) {
			super(getActivity(), 0, list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Views are recycled, so every field below is set each time to overwrite the previous
			// tile's icon, text and badge.
			if (convertView == null)
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.cell_launcher, parent, false);
			TCObject l = getItem(position);
			fil.DisplayImage(l.get("icon"), (ImageView) convertView.findViewById(R.id.icon));
			TextView text = (TextView) convertView.findViewById(R.id.text);
			text.setText(l.get("title"));
			text.setTextColor(LO.getLo("launcherTextColor"));
			String badge = LauncherUtil.getLauncherBadge(getContext(), l.get("moduletypeid"));
			TextView number = (TextView) convertView.findViewById(R.id.number);
			// A null badge hides the number view.
			number.setVisibility(badge == null ? View.GONE : View.VISIBLE);
			number.setText(badge);
			return convertView;
		}
	}
}
