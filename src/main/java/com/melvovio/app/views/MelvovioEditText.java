package com.melvovio.app.views;

import android.content.Context;
import android.util.AttributeSet;

import com.linkedin.android.spyglass.ui.MentionsEditText;

/**
 * The app's text field for posts: a mentions field (an "@" followed by letters asks for
 * suggestions, a picked person becomes a mention). The app font is applied with the rest of the
 * screen by UI.setFont.
 */
public class MelvovioEditText extends MentionsEditText {

	public MelvovioEditText(Context context) {
		super(context);
	}

	public MelvovioEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MelvovioEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
