package com.linkedin.android.spyglass.mentions;

/**
 * Stand-in for LinkedIn Spyglass (mentions in an EditText): how mentions are drawn (their text colour).
 */
public class MentionSpanConfig {

	public final int NORMAL_TEXT_COLOR;

	MentionSpanConfig(int normalTextColor) {
		NORMAL_TEXT_COLOR = normalTextColor;
	}

	public static class Builder {
		private int mentionTextColor = 0xFF00A0DC;

		public Builder setMentionTextColor(int color) {
			mentionTextColor = color;
			return this;
		}

		public MentionSpanConfig build() {
			return new MentionSpanConfig(mentionTextColor);
		}
	}
}
