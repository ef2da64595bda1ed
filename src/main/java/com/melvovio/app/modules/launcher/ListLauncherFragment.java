package com.melvovio.app.modules.launcher;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.EventListRootFragment;
import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.app.utils.MixpanelHandler;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.westpac2017600000078.R;

import java.util.ArrayList;
import java.util.List;

public class ListLauncherFragment extends EventListRootFragment {

    private String type, typeid;
    
    private class ListAdapter extends ArrayAdapter<TCObject> {
        private LayoutInflater li;
        private FastImageLoader fil;

        public ListAdapter(Context contxt, List<TCObject> list) {
            super(contxt, 0, list);
            li = LayoutInflater.from(contxt);

            fil = new FastImageLoader(contxt);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TCObject o = getItem(position);

            if (convertView == null)
                convertView = li.inflate(R.layout.cell_listlauncher, parent, false);

            ImageView iv = (ImageView) convertView.findViewById(R.id.icon);
            TextView txt = (TextView) convertView.findViewById(R.id.text);
            TextView notitext = (TextView) convertView.findViewById(R.id.numberLT);

            String url = o.get("icon");
            int maxheight = iv.getHeight();
            int maxwidth = iv.getWidth();

            fil.DisplayImage(url, iv, maxheight, maxwidth);
            txt.setText(o.get("title"));
            notitext.setVisibility(View.GONE);
            if (o.get("moduletypeid").equals("65")) {

                int notificount = DB.getSize("push", "read", "0");
                String userid = UserModule.getUserId(getContext());
                if (userid != null)
                {
                    notificount += DB.getSize("messages", "deleted == '0' AND userid == '" + UserModule.getUserId(getContext())
                            + "' AND read", "0"); // + notification badge messages
                }
                if (notificount > 0)
                {
                    notitext.setVisibility(View.VISIBLE);
                    notitext.setText(String.valueOf(notificount));
                }
            }
            if (o.get("moduletypeid").equals("91")) {

                int Lnotificount = DB.getSize("push", "read", "0");
                String useridL = UserModule.getUserId(getContext());
                if (useridL != null)
                {
                    Lnotificount += DB.getSize("leads", "synced", "0");
                    if (Lnotificount > 0)
                    {
                        notitext.setVisibility(View.VISIBLE);
                        notitext.setText(String.valueOf(Lnotificount));
                    }
                }

            } else if (o.get("moduletypeid").equals("101")) {
                String notificationCount = LauncherUtil.getLauncherBadge(getContext(), o.get("moduletypeid"));
                if (!StringUtil.isNullOREmpty(notificationCount)) {
                    notitext.setVisibility(View.VISIBLE);
                    notitext.setText(notificationCount);
                }
            }

            txt.setTextColor(LO.getLo("launcherTextColor"));
            UI.setFont(txt);


            return convertView;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        if (Check.inflateView(v))
            v = inflater.inflate(R.layout.listview, container, false);
        else {
            retained = true;
            if (v.getParent() != null) ((ViewGroup) v.getParent()).removeView(v);
        }

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (!retained) {
            if (LO.getLoUrl("launcherBackground") == null) {
                getView().setBackgroundColor(LO.getLo("launcherBackgroundColor"));
            } else {
                new FastImageLoader(getActivity()).getBitmap(LO.getLoUrl("launcherBackground"), new FastImageLoader.LoadBitmapListener() {
                    @Override
                    public void bitmapLoaded(Bitmap bitmap) {
                        final View v = getView();
                        if (v != null)
                            v.setBackgroundDrawable(new BitmapDrawable(bitmap));
                    }
                }, getActivity());
            }

            type = getArguments().getString("type");
            typeid = getArguments().getString("typeid");
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        setupList();
    }

    public void setupList() {
        List<TCObject> list = DB.getListFromDb("launchers", type, typeid, "order_value +0 DESC, id");
        List<TCObject> toRemove = new ArrayList<TCObject>();
        for (TCObject o : list) {
            if (!LauncherUtil.hasFragment(o))
                toRemove.add(o);
        }
        for (TCObject o : toRemove) {
            list.remove(o);
        }

        setListAdapter(new ListAdapter(getActivity(), list));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        TCObject o = (TCObject) l.getItemAtPosition(position);

        LauncherUtil.open(getActivity(), o.get("id"));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 415: return to the event, passing its id back to the caller
        if (resultCode == 415 && data == null) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("eventid", typeid);
            getActivity().setResult(415, resultIntent);
            getActivity().finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MixpanelHandler.INSTANCE.trackPageView("event", Event.getInstance().getId());
    }
}
