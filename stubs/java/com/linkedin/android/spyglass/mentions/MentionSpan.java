package com.linkedin.android.spyglass.mentions;

import android.text.style.ForegroundColorSpan;

/**
 * Stand-in for LinkedIn Spyglass (mentions in an EditText): the span that marks a mention's text and carries the mentioned item.
 */
public class MentionSpan extends ForegroundColorSpan {

	private final Mentionable mention;

	public MentionSpan(Mentionable mention, MentionSpanConfig config) {
		super(config.NORMAL_TEXT_COLOR);
		this.mention = mention;
	}

	public Mentionable getMention() {
		return mention;
	}
}
