package com.linkedin.android.spyglass.tokenization.interfaces;

import com.linkedin.android.spyglass.tokenization.QueryToken;

/**
 * Stand-in for LinkedIn Spyglass (mentions in an EditText): receives each query token typed; returns the names of the suggestion lists it fills.
 */
public interface QueryTokenReceiver {

	java.util.List<String> onQueryReceived(QueryToken queryToken);
}
