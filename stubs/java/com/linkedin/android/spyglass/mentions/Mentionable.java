package com.linkedin.android.spyglass.mentions;

import com.linkedin.android.spyglass.suggestions.interfaces.Suggestible;

/**
 * Stand-in for LinkedIn Spyglass (mentions in an EditText): an item that can be inserted as a mention, with the text it shows and how a backspace
 * into it deletes it.
 */
public interface Mentionable extends Suggestible {

	enum MentionDisplayMode {
		FULL, PARTIAL, NONE
	}

	enum MentionDeleteStyle {
		FULL_DELETE, PARTIAL_NAME_DELETE, PARTIAL_LOOKUP_DELETE
	}

	String getTextForDisplayMode(MentionDisplayMode mode);

	MentionDeleteStyle getDeleteStyle();
}
