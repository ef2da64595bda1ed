package com.linkedin.android.spyglass.tokenization.impl;

/**
 * Stand-in for LinkedIn Spyglass (mentions in an EditText): the characters that start a mention explicitly (e.g. "@") and how many characters of a
 * plain word ask for suggestions (threshold).
 */
public class WordTokenizerConfig {

	public final String EXPLICIT_CHARS;
	public final int THRESHOLD;

	WordTokenizerConfig(String explicitChars, int threshold) {
		EXPLICIT_CHARS = explicitChars;
		THRESHOLD = threshold;
	}

	public static class Builder {
		private String explicitChars = "@";
		private int threshold = 4;

		public Builder setExplicitChars(String explicitChars) {
			this.explicitChars = explicitChars;
			return this;
		}

		public Builder setThreshold(int threshold) {
			this.threshold = threshold;
			return this;
		}

		public WordTokenizerConfig build() {
			return new WordTokenizerConfig(explicitChars, threshold);
		}
	}
}
