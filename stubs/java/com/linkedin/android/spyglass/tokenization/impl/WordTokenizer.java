package com.linkedin.android.spyglass.tokenization.impl;

import android.text.Spanned;

import com.linkedin.android.spyglass.tokenization.interfaces.Tokenizer;

/**
 * Stand-in for LinkedIn Spyglass (mentions in an EditText): a token is the word (up to white space) around the cursor; it asks for a mention when it
 * starts with an explicit character or is at least the threshold long.
 */
public class WordTokenizer implements Tokenizer {

	private final WordTokenizerConfig config;

	public WordTokenizer(WordTokenizerConfig config) {
		this.config = config;
	}

	@Override
	public int findTokenStart(Spanned text, int cursor) {
		int start = Math.min(cursor, text.length());
		while (start > 0 && !Character.isWhitespace(text.charAt(start - 1))) start--;
		return start;
	}

	@Override
	public int findTokenEnd(Spanned text, int cursor) {
		int end = Math.max(0, Math.min(cursor, text.length()));
		while (end < text.length() && !Character.isWhitespace(text.charAt(end))) end++;
		return end;
	}

	@Override
	public boolean isValidMention(Spanned text, int start, int end) {
		if (start < 0 || end <= start || end > text.length()) return false;
		return isExplicitChar(text.charAt(start)) || end - start >= config.THRESHOLD;
	}

	@Override
	public boolean isExplicitChar(char c) {
		return config.EXPLICIT_CHARS.indexOf(c) >= 0;
	}
}
