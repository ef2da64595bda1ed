package com.linkedin.android.spyglass.suggestions.interfaces;

import android.os.Parcelable;

/**
 * Stand-in for LinkedIn Spyglass (mentions in an EditText): an item that can be suggested, with an id and the text shown for it.
 */
public interface Suggestible extends Parcelable {

	int getSuggestibleId();

	String getSuggestiblePrimaryText();
}
