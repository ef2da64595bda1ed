package com.melvovio.app.modules.leaderboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.westpac2017600000078.R;

/**
 * Info page of the leaderboard (its info menu item): a localized text that explains how points
 * are earned and how the ranking works. It takes no arguments.
 */
public class LeaderBoardInfo extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.leader_board_info, container, false);
        view.setBackgroundColor(LO.getLo("backgroundColor"));

        TextView text = (TextView) view.findViewById(R.id.tv_info);
        text.setText(Localization.getStringByName(getActivity(), "leaderboard_label_info_text", R.string.leaderboard_info_text));
        text.setTextColor(LO.getLo("textcolor"));

        UI.setFont((ViewGroup) view);
        return view;
    }
}
