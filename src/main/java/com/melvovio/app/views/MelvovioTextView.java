package com.melvovio.app.views;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A TextView that highlights hashtags (mode 0), links (mode 2) and given literal texts such as
 * mentions (mode 5), and reports taps on them to a ModeClickListener. Modes add up; the spans
 * are built when the text is set, so modes and patterns are set before setText.
 */
public class MelvovioTextView extends AppCompatTextView {
	public static final int MODE_HASHTAG = 0;
	public static final int MODE_URL = 2;
	public static final int MODE_CUSTOM = 5;

	private static final Pattern HASHTAG = Pattern.compile("#[\\p{L}\\p{N}_]+");

	public interface ModeClickListener {
		void onClick(Context context, int type, @NonNull String data, int start, int end);
	}

	private Set<Integer> modes;
	private List<String> customPatterns;
	private ModeClickListener clickListener;

	public MelvovioTextView(Context context) {
		super(context);
	}

	public MelvovioTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MelvovioTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setModeType(int mode) {
		if (modes == null) modes = new LinkedHashSet<>();
		modes.add(mode);
	}

	public void setCustomPattern(ArrayList<String> patterns) {
		customPatterns = patterns == null ? null : new ArrayList<>(patterns);
	}

	/** Taps on highlighted parts go to the listener; without one, the view's own click applies. */
	public void setClickListener(ModeClickListener listener) {
		clickListener = listener;
		setMovementMethod(listener == null ? null : LinkMovementMethod.getInstance());
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		// The super constructor sets the text before the fields exist.
		if (text == null || modes == null || modes.isEmpty()) {
			super.setText(text, type);
			return;
		}
		SpannableString spannable = new SpannableString(text);
		for (int mode : modes) {
			switch (mode) {
				case MODE_HASHTAG:
					addSpans(spannable, HASHTAG.matcher(spannable), mode);
					break;
				case MODE_URL:
					addSpans(spannable, Patterns.WEB_URL.matcher(spannable), mode);
					break;
				case MODE_CUSTOM:
					if (customPatterns != null) {
						String plain = spannable.toString();
						for (String pattern : customPatterns) {
							if (pattern == null || pattern.isEmpty()) continue;
							int start = plain.indexOf(pattern);
							while (start >= 0) {
								addSpan(spannable, mode, start, start + pattern.length());
								start = plain.indexOf(pattern, start + pattern.length());
							}
						}
					}
					break;
			}
		}
		super.setText(spannable, BufferType.SPANNABLE);
	}

	private void addSpans(SpannableString spannable, Matcher matcher, int mode) {
		while (matcher.find()) {
			addSpan(spannable, mode, matcher.start(), matcher.end());
		}
	}

	private void addSpan(final SpannableString spannable, final int mode, final int start, final int end) {
		// A part already highlighted by an earlier mode (e.g. a # inside a link) keeps that mode.
		if (spannable.getSpans(start, end, ModeSpan.class).length > 0) return;
		spannable.setSpan(new ModeSpan(mode, spannable.subSequence(start, end).toString(), start, end),
				start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	private class ModeSpan extends ClickableSpan {
		private final int mode;
		private final String data;
		private final int start;
		private final int end;

		ModeSpan(int mode, String data, int start, int end) {
			this.mode = mode;
			this.data = data;
			this.start = start;
			this.end = end;
		}

		@Override
		public void onClick(View widget) {
			if (clickListener != null) {
				clickListener.onClick(getContext(), mode, data, start, end);
			}
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setColor(getLinkTextColors() != null ? getLinkTextColors().getDefaultColor() : ds.linkColor);
			ds.setUnderlineText(false);
		}
	}
}
