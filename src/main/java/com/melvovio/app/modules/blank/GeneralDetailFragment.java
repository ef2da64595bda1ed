/*
 * Shows a plain page built from two optional arguments: an upper-cased, colored title and a
 * description cell. onCreateView inflates and fills the layout only on its first call and returns
 * the same view on every later call.
 */
package com.melvovio.app.modules.blank;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.UI;
import com.melvovio.westpac2017600000078.R;

import java.util.Locale;

public class GeneralDetailFragment extends BaseFragment {

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Building only when v is unset lets a reused fragment keep its filled layout instead of
        // rebuilding it.
        if (v == null) {
            v = inflater.inflate(R.layout.generaldetail, null, false);
            Bundle b = getArguments();
            String name = b.getString("name");
            String description = b.getString("description");


            // A missing name hides the title view. Otherwise the name is upper-cased in the
            // default locale and colored.
            if (name == null) {
                UI.hide(R.id.name, v);
            } else {
                name = name.toUpperCase(Locale.getDefault());
                UI.setText(R.id.name, name, v);
                ((TextView) v.findViewById(R.id.name)).setTextColor(LO.getLo("titleFontColor"));
            }

            if (description != null) {
                UI.addCell(v, description);
            }
        }
        // A view that still sits in an old container is detached first, because Android refuses to
        // add a child that already has a parent.
        if (v.getParent() instanceof ViewGroup) {
            ((ViewGroup) v.getParent()).removeView(v);
        }
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


}
