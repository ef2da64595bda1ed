/*
 * Holds the id of the current event in one shared instance, which Dateparser reads for its
 * lookups.
 */
package com.melvovio.app.utils;

import android.content.Context;

public class Event {

	private String id;
	private static Event event;
	
	private Event() {
		
	}
	
	public static Event getInstance() {
		if(event == null)
			event = new Event();
		return event;
	}
	
	public String getId() {
		return id;
	}
	
	/**
	 * Stores the id before the analytics handler initialises and registers its properties.
	 */
	public void setId(Context context, String id) {
		this.id = id;
		MixpanelHandler.INSTANCE.init(context);
		MixpanelHandler.INSTANCE.registerSuperProperties();
		MixpanelHandler.INSTANCE.registerUserIdentities();
	}
	
	public void clear() {
		this.id = null;
	}
}
