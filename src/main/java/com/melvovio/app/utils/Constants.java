/*
 * Holds string constants only, grouped in nested static classes, of which AskAQuestionLabel is the
 * one shown. Its first values are the literal strings the server and database use, and the rest
 * are keys looked up through Localization. Changing a value therefore changes what matches or
 * which text appears, while renaming a field only affects the code that refers to it.
 */
package com.melvovio.app.utils;

/**
 * Constants shared by the modules.
 */
public class Constants {

    /**
     * Ask a question: the values the server and the database use (roles, moderation levels,
     * question statuses, list orders) and the localization keys of the module's texts (LABEL_*,
     * TITLE_*, NO_INTERNET_CONNECTION), which go through Localization.getStringByName.
     */
    public static class AskAQuestionLabel {
        // first entry of registrant.reg_roles; also the help screen's "screen" argument
        public static final String REGISTRANT_ROLE_ATTENDEE = "attendee";
        /**
         * Moderator and speaker are the other two role values held here; all three are single
         * lowercase words.
         */
        public static final String REGISTRANT_ROLE_MODERATOR = "moderator";
        public static final String REGISTRANT_ROLE_SPEAKER = "speaker";

        // question/get "viewtype"
        public static final String VIEW_TYPE_RECENT = "recent";
        /**
         * The second viewtype value; the keys askaquestion_action_popular and
         * askaquestion_action_recent further down use the same two words.
         */
        public static final String VIEW_TYPE_POPULAR = "popular";

        // questionsettings.moderation
        public static final String MODERATION_LEVEL_NONE_STEP = "none";
        /**
         * The three moderation values are none, onestep and twostep, written without separators.
         */
        public static final String MODERATION_LEVEL_ONE_STEP = "onestep";
        public static final String MODERATION_LEVEL_TWO_STEP = "twostep";

        // question.question_questionstatus
        public static final String QUESTION_STATUS_PENDING = "pending";
        public static final String QUESTION_STATUS_APPROVED = "approved";
        public static final String QUESTION_STATUS_DENIED = "denied";
        /**
         * Written as one word, while the status label key LABEL_QUESTION_STATUS_SEND_TO_SPEAKER
         * spells sent_to_speaker with underscores.
         */
        public static final String QUESTION_STATUS_SENT_TO_SPEAKER = "senttospeaker";

        // localization keys
        public static final String NO_INTERNET_CONNECTION = "general_alert_message_please_check_your_connection";
        /**
         * From here to the end, every value starts with askaquestion_ and is a localization key,
         * not a server value.
         */
        public static final String TITLE_LABEL_INFO = "askaquestion_title_info";
        /**
         * Keys follow askaquestion_ plus a kind (title, action, alert or label) plus a name; the
         * constant's prefix does not always show the kind, e.g. LABEL_QUESTIONS holds a title_
         * key.
         */
        public static final String LABEL_QUESTIONS = "askaquestion_title_questions";
        public static final String LABEL_ACTION_EDIT = "askaquestion_action_edit";
        public static final String LABEL_EDITING_DONE = "askaquestion_action_editing_done";
        public static final String LABEL_SEND = "askaquestion_action_send";
        public static final String LABEL_POPULAR = "askaquestion_action_popular";
        public static final String LABEL_RECENT = "askaquestion_action_recent";
        /**
         * Alert keys: two button texts here, then a title and a message, all under
         * askaquestion_alert_.
         */
        public static final String LABEL_YES = "askaquestion_alert_button_yes";
        public static final String LABEL_NO = "askaquestion_alert_button_no";
        public static final String LABEL_ARE_YOU_SURE = "askaquestion_alert_title_are_you_sure";
        public static final String LABEL_DELETE_QUESTION = "askaquestion_alert_message_delete_question";
        /**
         * Confirmation texts for a deleted question, a sent question and a sent answer.
         */
        public static final String LABEL_QUESTION_DELETED = "askaquestion_label_question_deleted";
        public static final String LABEL_QUESTION_SENT = "askaquestion_label_question_sent";
        public static final String LABEL_ANSWER_SENT = "askaquestion_label_answer_sent";
        public static final String LABEL_ALL = "askaquestion_label_all";
        public static final String LABEL_MODERATED = "askaquestion_label_moderated";
        public static final String LABEL_Anonymous = "askaquestion_label_anonymous";
        /**
         * Name and company each have a plain key and an _optional key, and the constant names add
         * _OPTIONAL the same way.
         */
        public static final String LABEL_NAME = "askaquestion_label_name";
        public static final String LABEL_NAME_OPTIONAL = "askaquestion_label_name_optional";
        public static final String LABEL_COMPANY = "askaquestion_label_company";
        public static final String LABEL_COMPANY_OPTIONAL = "askaquestion_label_company_optional";
        public static final String LABEL_CONTENT_NOT_UNAVAILABLE = "askaquestion_label_content_not_available";
        public static final String LABEL_MARK_POST_ANONYMOUS = "askaquestion_label_mark_post_anonymous";
        public static final String LABEL_POST_YOUR_QUESTION_ANONYMOUSLY = "askaquestion_label_post_your_question_anonymously";
        public static final String LABEL_PLEASE_TYPE_ANSWER = "askaquestion_label_please_type_answer";
        public static final String LABEL_PLEASE_TYPE_QUESTION = "askaquestion_label_please_type_question";
        public static final String LABEL_TYPE_YOUR_QUESTION = "askaquestion_label_type_your_question";
        /**
         * These three constants carry TYPE_ in their names, but their values read
         * askaquestion_label_fill_ without it; the third covers name and company together.
         */
        public static final String LABEL_TYPE_FILL_NAME = "askaquestion_label_fill_name";
        public static final String LABEL_TYPE_FILL_COMPANY = "askaquestion_label_fill_company";
        public static final String LABEL_TYPE_NAME_AND_COMPANY = "askaquestion_label_fill_name_and_company";
        public static final String LABEL_SELECT_SPEAKER = "askaquestion_label_select_speaker";
        public static final String LABEL_SPEAKER = "askaquestion_label_speaker";
        public static final String LABEL_TO_ALL = "askaquestion_label_to_all";
        /**
         * Speaker list heading in two keys, one ending moderator_off and one moderator_on.
         */
        public static final String LABEL_SPEAKER_LIST_HEADING_MODERATOR_OFF = "askaquestion_label_speaker_heading_moderator_off";
        public static final String LABEL_SPEAKER_LIST_HEADING_MODERATOR_ON = "askaquestion_label_speaker_heading_moderator_on";
        public static final String LABEL_QUESTION_ANSWERED_DURING_PRESENTATION = "askaquestion_label_answered_during_presentation";
        public static final String LABEL_WAITING_FOR_AN_ANSWER_FROM_THE_SPEAKER = "askaquestion_label_waiting_for_answer";
        /**
         * Four of these status keys correspond to the four QUESTION_STATUS_ values above; the
         * answered key has no matching status value in this class.
         */
        public static final String LABEL_QUESTION_STATUS_PENDING = "askaquestion_label_status_pending";
        public static final String LABEL_QUESTION_STATUS_APPROVED = "askaquestion_label_status_approved";
        public static final String LABEL_QUESTION_STATUS_DENIED = "askaquestion_label_status_denied";
        public static final String LABEL_QUESTION_STATUS_SEND_TO_SPEAKER = "askaquestion_label_status_sent_to_speaker";
        public static final String LABEL_QUESTION_STATUS_ANSWERED = "askaquestion_label_status_answered";

        // help screen (HelpFragment): a title and a text per action
        public static final String LABEL_LIKE_A_QUESTION = "askaquestion_label_explain_like_title";
        public static final String LABEL_LIKE_A_QUESTION_DETAIL = "askaquestion_label_explain_like_text";
        /**
         * Every help action has a _title key and a _text key that differ only in suffix; there are
         * seven such pairs, from like through mark as answered.
         */
        public static final String LABEL_DISLIKE_A_QUESTION = "askaquestion_label_explain_dislike_title";
        public static final String LABEL_DISLIKE_A_QUESTION_DETAIL = "askaquestion_label_explain_dislike_text";
        public static final String LABEL_APPROVE_QUESTION = "askaquestion_label_explain_approve_title";
        public static final String LABEL_APPROVE_QUESTION_DETAIL = "askaquestion_label_explain_approve_text";
        public static final String LABEL_DENY_QUESTION = "askaquestion_label_explain_deny_title";
        public static final String LABEL_DENY_QUESTION_DETAIL = "askaquestion_label_explain_deny_text";
        /**
         * Send to speaker and send to monitor are separate pairs, and only send to speaker has a
         * matching question status value above.
         */
        public static final String LABEL_SEND_A_QUESTION_TO_THE_SPEAKER = "askaquestion_label_explain_send_to_speaker_title";
        public static final String LABEL_SEND_A_QUESTION_TO_THE_SPEAKER_DETAIL = "askaquestion_label_explain_send_to_speaker_text";
        public static final String LABEL_SEND_TO_MONITOR = "askaquestion_label_explain_send_to_monitor_title";
        public static final String LABEL_SEND_TO_MONITOR_DETAIL = "askaquestion_label_explain_send_to_monitor_text";
        public static final String LABEL_MARK_AS_ANSWERED = "askaquestion_label_explain_mark_as_answered_title";
        public static final String LABEL_MARK_AS_ANSWERED_DETAIL = "askaquestion_label_explain_mark_as_answered_text";
    }
}
