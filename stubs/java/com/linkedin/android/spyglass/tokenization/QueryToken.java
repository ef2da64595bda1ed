package com.linkedin.android.spyglass.tokenization;

/**
 * Stand-in for LinkedIn Spyglass (mentions in an EditText): the word being typed that asks for suggestions, e.g. "@ann".
 */
public class QueryToken {

	private final String tokenString;
	private final char explicitChar;

	public QueryToken(String tokenString) {
		this(tokenString, (char) 0);
	}

	public QueryToken(String tokenString, char explicitChar) {
		this.tokenString = tokenString;
		this.explicitChar = explicitChar;
	}

	/** The words typed, without the explicit character: "@ann" gives "ann". */
	public String getKeywords() {
		return explicitChar != 0 ? tokenString.substring(1) : tokenString;
	}
}
