/*
 * Shared state links the watcher and the edits. beforeTextChanged records each mention span that
 * the coming change overlaps, in cut. afterTextChanged then removes those spans and their text
 * whole, and hands the token at the cursor to the receiver. insertMention and deleteCutMentions
 * set editing around their own changes, so the watcher skips those changes instead of treating
 * them as user edits.
 */
package com.linkedin.android.spyglass.ui;

import android.content.Context;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import com.linkedin.android.spyglass.mentions.MentionSpan;
import com.linkedin.android.spyglass.mentions.MentionSpanConfig;
import com.linkedin.android.spyglass.mentions.Mentionable;
import com.linkedin.android.spyglass.tokenization.QueryToken;
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver;
import com.linkedin.android.spyglass.tokenization.interfaces.Tokenizer;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for LinkedIn Spyglass's MentionsEditText: an EditText that hands the token being typed
 * at the cursor (e.g. "@ann") to its QueryTokenReceiver, inserts a picked item as a coloured
 * mention in place of that token, and deletes a mention whole when an edit cuts into it; each
 * mention added or deleted is reported to the MentionWatchers.
 */
public class MentionsEditText extends EditText {

	public interface MentionWatcher {
		void onMentionAdded(Mentionable mention, String text, int start, int end);

		void onMentionPartiallyDeleted(Mentionable mention, String text, int start, int end);

		void onMentionDeleted(Mentionable mention, String text, int start, int end);
	}

	private Tokenizer tokenizer;
	private QueryTokenReceiver queryTokenReceiver;
	private MentionSpanConfig mentionSpanConfig = new MentionSpanConfig.Builder().build();
	private final List<MentionWatcher> mentionWatchers = new ArrayList<>();
	/** Mentions cut into by the edit in progress, with where the edit started. */
	private final List<MentionSpan> cut = new ArrayList<>();
	private int cutStart;
	private boolean editing;

	public MentionsEditText(Context context) {
		super(context);
		init();
	}

	public MentionsEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MentionsEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				if (editing || count == 0 || !(s instanceof Spanned)) return;
				Spanned text = (Spanned) s;
				for (MentionSpan span : text.getSpans(start, start + count, MentionSpan.class)) {
					if (text.getSpanStart(span) < start + count && text.getSpanEnd(span) > start) {
						cut.add(span);
						cutStart = Math.min(start, text.getSpanStart(span));
					}
				}
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (editing) return;
				if (!cut.isEmpty()) deleteCutMentions(s);
				sendQueryToken(s);
			}
		});
	}

	public void setTokenizer(Tokenizer tokenizer) {
		this.tokenizer = tokenizer;
	}

	public void setQueryTokenReceiver(QueryTokenReceiver queryTokenReceiver) {
		this.queryTokenReceiver = queryTokenReceiver;
	}

	public void setMentionSpanConfig(MentionSpanConfig config) {
		this.mentionSpanConfig = config;
	}

	public void addMentionWatcher(MentionWatcher watcher) {
		if (!mentionWatchers.contains(watcher)) mentionWatchers.add(watcher);
	}

	/** Puts the mention in place of the query token at the cursor (or at the cursor), then a space. */
	public void insertMention(Mentionable mention) {
		Editable text = getText();
		int cursor = Math.max(0, getSelectionStart());
		int start = cursor, end = cursor;
		if (tokenizer != null) {
			int ts = tokenizer.findTokenStart(text, cursor);
			int te = tokenizer.findTokenEnd(text, cursor);
			if (tokenizer.isValidMention(text, ts, te) && !hasMention(text, ts, te)) {
				start = ts;
				end = te;
			}
		}
		String display = mention.getTextForDisplayMode(Mentionable.MentionDisplayMode.FULL);
		editing = true;
		text.replace(start, end, display + " ");
		text.setSpan(new MentionSpan(mention, mentionSpanConfig), start, start + display.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		setSelection(start + display.length() + 1);
		editing = false;
		for (MentionWatcher w : new ArrayList<>(mentionWatchers)) {
			w.onMentionAdded(mention, text.toString(), start, start + display.length());
		}
	}

	private void deleteCutMentions(Editable s) {
		List<MentionSpan> spans = new ArrayList<>(cut);
		cut.clear();
		editing = true;
		for (MentionSpan span : spans) {
			int start = s.getSpanStart(span);
			if (start >= 0) {
				int end = s.getSpanEnd(span);
				s.removeSpan(span);
				s.delete(start, end);
			} else {
				start = Math.min(cutStart, s.length());
			}
			for (MentionWatcher w : new ArrayList<>(mentionWatchers)) {
				w.onMentionDeleted(span.getMention(), s.toString(), start, start);
			}
		}
		editing = false;
	}

	private boolean hasMention(Spanned text, int start, int end) {
		for (MentionSpan span : text.getSpans(start, end, MentionSpan.class)) {
			if (text.getSpanStart(span) < end && text.getSpanEnd(span) > start) return true;
		}
		return false;
	}

	private void sendQueryToken(Editable s) {
		if (tokenizer == null || queryTokenReceiver == null) return;
		int cursor = getSelectionStart();
		if (cursor < 0) return;
		int start = tokenizer.findTokenStart(s, cursor);
		int end = tokenizer.findTokenEnd(s, cursor);
		if (!tokenizer.isValidMention(s, start, end) || hasMention(s, start, end)) return;
		String token = s.subSequence(start, end).toString();
		queryTokenReceiver.onQueryReceived(tokenizer.isExplicitChar(token.charAt(0))
				? new QueryToken(token, token.charAt(0)) : new QueryToken(token));
	}
}
