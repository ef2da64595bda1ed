package com.linkedin.android.spyglass.tokenization.interfaces;

import android.text.Spanned;

/**
 * Stand-in for LinkedIn Spyglass (mentions in an EditText): finds the token around the cursor and says whether it asks for a mention.
 */
public interface Tokenizer {

	int findTokenStart(Spanned text, int cursor);

	int findTokenEnd(Spanned text, int cursor);

	boolean isValidMention(Spanned text, int start, int end);

	boolean isExplicitChar(char c);
}
