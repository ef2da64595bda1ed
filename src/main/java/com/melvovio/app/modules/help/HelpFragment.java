/*
 * Builds a scrollable help screen whose content depends on the "screen" argument. onCreateView
 * picks a list of Section entries (title key, description key, drawable) for the lead, checkin,
 * attendee, moderator or speaker screen, and addSections then inflates one cell per entry into the
 * content LinearLayout. Titles and descriptions are looked up through Localization by key name
 * when the cells are built. The root view v is reused if it already exists, so the content layout
 * is cleared before the cells are added again.
 */
package com.melvovio.app.modules.help;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Constants;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.westpac2017600000078.R;

import java.util.ArrayList;

public class HelpFragment extends BaseFragment {
    /**
     * Read in both onCreateView and addSections; it chooses the section list and which cell layout
     * the alternation starts with.
     */
    String mScreen;
    private LinearLayout linearLayout;
    private int numberOfSections;
    /**
     * Set in onCreateView before addSections runs, because addSections inflates every cell with
     * it.
     */
    private LayoutInflater layoutInflater;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        ArrayList<Section> sections = new ArrayList<>();

        // Requires arguments holding a non-null "screen" value, because mScreen.equals is called
        // on it below without a check.
        mScreen = getArguments().getString("screen");

        // A view can have only one parent, so a reused v is detached from its old container before
        // it is returned; adding it to a new container while still attached would throw
        // IllegalStateException.
        if (v == null) {
            v = inflater.inflate(R.layout.layout_scrollview, container, false);
        } else if (v.getParent() != null) {
            ((ViewGroup) v.getParent()).removeView(v);
        }

        linearLayout = (LinearLayout) v.findViewById(R.id.content);
        layoutInflater = getLayoutInflater(savedInstanceState);

        // Matching here is case-sensitive, although addSections compares case-insensitively. A
        // value matching none of the branches leaves the list empty and the screen shows no cells.
        // "lead" and "checkin" get the same five sections.
        if (mScreen.equals("lead")) {
            sections.add(new Section("checkin_label_explain_wifi_title", "checkin_label_explain_wifi_text", R.drawable.help_wifi));
            sections.add(new Section("leadtracking_label_explain_darklocation_title", "leadtracking_label_explain_darklocation_text", R.drawable.help_dark_location));
            sections.add(new Section("leadtracking_label_explain_reflection_title", "leadtracking_label_explain_reflection_text", R.drawable.help_reflection));
            sections.add(new Section("leadtracking_label_explain_print_quality_title", "leadtracking_label_explain_print_quality_text", R.drawable.help_print));
            sections.add(new Section("leadtracking_label_explain_manual_input_title", "leadtracking_label_explain_manual_input_text", R.drawable.help_manual_input));
        } else if (mScreen.equals("checkin")) {
            sections.add(new Section("checkin_label_explain_wifi_title", "checkin_label_explain_wifi_text", R.drawable.help_wifi));
            sections.add(new Section("leadtracking_label_explain_darklocation_title", "leadtracking_label_explain_darklocation_text", R.drawable.help_dark_location));
            sections.add(new Section("leadtracking_label_explain_reflection_title", "leadtracking_label_explain_reflection_text", R.drawable.help_reflection));
            sections.add(new Section("leadtracking_label_explain_print_quality_title", "leadtracking_label_explain_print_quality_text", R.drawable.help_print));
            sections.add(new Section("leadtracking_label_explain_manual_input_title", "leadtracking_label_explain_manual_input_text", R.drawable.help_manual_input));
        } else if (mScreen.equals("attendee")) {
            // Attendees get only like and dislike. These screens use label keys from Constants
            // instead of string literals.
            sections.add(new Section(Constants.AskAQuestionLabel.LABEL_LIKE_A_QUESTION,
                    Constants.AskAQuestionLabel.LABEL_LIKE_A_QUESTION_DETAIL,
                    R.drawable.help_icon_like));
            sections.add(new Section(Constants.AskAQuestionLabel.LABEL_DISLIKE_A_QUESTION,
                    Constants.AskAQuestionLabel.LABEL_DISLIKE_A_QUESTION_DETAIL,
                    R.drawable.help_icon_dislike));
        } else if (mScreen.equals("moderator")) {
            // Moderators get seven sections: like and dislike, plus approve, deny, send to
            // speaker, send to monitor and mark as answered.
            sections.add(new Section(Constants.AskAQuestionLabel.LABEL_LIKE_A_QUESTION,
                    Constants.AskAQuestionLabel.LABEL_LIKE_A_QUESTION_DETAIL,
                    R.drawable.help_icon_like));
            sections.add(new Section(Constants.AskAQuestionLabel.LABEL_DISLIKE_A_QUESTION,
                    Constants.AskAQuestionLabel.LABEL_DISLIKE_A_QUESTION_DETAIL,
                    R.drawable.help_icon_dislike));

            sections.add(new Section(Constants.AskAQuestionLabel.LABEL_APPROVE_QUESTION,
                    Constants.AskAQuestionLabel.LABEL_APPROVE_QUESTION_DETAIL,
                    R.drawable.help_icon_approve_question));

            sections.add(new Section(Constants.AskAQuestionLabel.LABEL_DENY_QUESTION,
                    Constants.AskAQuestionLabel.LABEL_DENY_QUESTION_DETAIL,
                    R.drawable.help_icon_deny_question));

            sections.add(new Section(Constants.AskAQuestionLabel.LABEL_SEND_A_QUESTION_TO_THE_SPEAKER,
                    Constants.AskAQuestionLabel.LABEL_SEND_A_QUESTION_TO_THE_SPEAKER_DETAIL,
                    R.drawable.help_icon_send_to_speaker));

            sections.add(new Section(Constants.AskAQuestionLabel.LABEL_SEND_TO_MONITOR,
                    Constants.AskAQuestionLabel.LABEL_SEND_TO_MONITOR_DETAIL,
                    R.drawable.help_icon_sent_to_screen));

            sections.add(new Section(Constants.AskAQuestionLabel.LABEL_MARK_AS_ANSWERED,
                    Constants.AskAQuestionLabel.LABEL_MARK_AS_ANSWERED_DETAIL,
                    R.drawable.help_icon_mark_as_answered));
        } else if (mScreen.equals("speaker")) {

            // Speakers get like, dislike and mark as answered.
            sections.add(new Section(Constants.AskAQuestionLabel.LABEL_LIKE_A_QUESTION,
                    Constants.AskAQuestionLabel.LABEL_LIKE_A_QUESTION_DETAIL,
                    R.drawable.help_icon_like));
            sections.add(new Section(Constants.AskAQuestionLabel.LABEL_DISLIKE_A_QUESTION,
                    Constants.AskAQuestionLabel.LABEL_DISLIKE_A_QUESTION_DETAIL,
                    R.drawable.help_icon_dislike));

            sections.add(new Section(Constants.AskAQuestionLabel.LABEL_MARK_AS_ANSWERED,
                    Constants.AskAQuestionLabel.LABEL_MARK_AS_ANSWERED_DETAIL,
                    R.drawable.help_icon_mark_as_answered));
        }

        // A reused v may still hold cells from an earlier onCreateView; without clearing them,
        // every section would appear twice.
        linearLayout.removeAllViews();
        addSections(sections);

        return v;
    }

    /**
     * Adds one inflated cell per section, in list order, and alternates the layouts so that
     * neighbouring cells differ.
     */
    private void addSections(ArrayList<Section> sections) {
        final Context context = getContext();

        // When the fragment has no Context, nothing is added and the content layout stays empty
        // after the clear above.
        if (context != null) {
            for (int i = 0; i < sections.size(); i++) {
                final Section section = sections.get(i);

                LinearLayout linearLayout1;
                int resourceId;

                // Cells alternate between normal and inverted layouts; question screens start with the inverted one
                if (mScreen.equalsIgnoreCase("attendee") || mScreen.equalsIgnoreCase("moderator") || mScreen.equalsIgnoreCase("speaker")) {
                    // For moderator, indices 0 to 6 give inverted, normal, inverted, normal,
                    // inverted, normal, inverted. For lead, index 0 is normal and index 1 is
                    // inverted.
                    if (i % 2 == 0) {
                        resourceId = R.layout.cell_help_inverted;
                    } else {
                        resourceId = R.layout.cell_help;
                    }
                } else {
                    if (i % 2 == 0) {
                        resourceId = R.layout.cell_help;
                    } else {
                        resourceId = R.layout.cell_help_inverted;
                    }
                }

                // Inflated without a parent, so the cell root's layout attributes are not applied.
                // addView below attaches the cell with the LinearLayout's default params.
                linearLayout1 = (LinearLayout) layoutInflater.inflate(resourceId, null);

                TextView textView_title = (TextView) linearLayout1.findViewById(R.id.title);
                // The title is looked up by key name for this context instead of being stored as
                // text in Section.
                textView_title.setText(Localization.getStringByName(context, section.titleKey));

                TextView textView_description = (TextView) linearLayout1.findViewById(R.id.description);
                textView_description.setText(Localization.getStringByName(context, section.descriptionKey));

                ImageView imageView = (ImageView) linearLayout1.findViewById(R.id.image);
                imageView.setImageResource(section.imageResourceId);

                // Only the last cell hides its divider line. With the three speaker sections,
                // index 2 hides it and indices 0 and 1 keep theirs.
                if (i == sections.size() - 1)
                    linearLayout1.findViewById(R.id.line).setVisibility(View.GONE);

                linearLayout.addView(linearLayout1);
            }
        }
    }

    /**
     * Holds the data for one help cell: two localization keys and a drawable resource id that
     * addSections reads directly.
     */
    private class Section {
        public String titleKey;
        public String descriptionKey;
        public int imageResourceId;

        public Section(String titleKey, String descriptionKey, int imageResourceId) {
            this.titleKey = titleKey;
            this.descriptionKey = descriptionKey;
            this.imageResourceId = imageResourceId;
        }
    }
}
