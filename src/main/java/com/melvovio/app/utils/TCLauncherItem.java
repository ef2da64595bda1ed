package com.melvovio.app.utils;

/**
 * One home-screen tile: launcher id, title, icon url, badge text (null = no badge) and module type.
 */
public class TCLauncherItem {
	private String id, text, iconurl, badge, moduletypeid;

	public TCLauncherItem(String id, String text, String iconurl, String badge, String moduletypeid) {
		this.id = id;
		this.text = text;
		this.iconurl = iconurl;
		this.badge = badge;
		this.moduletypeid = moduletypeid;
	}

	public String getId() { return id; }
	public String getText() { return text; }
	public String getIconurl() { return iconurl; }
	public String getBadge() { return badge; }
	public void setBadge(String badge) { this.badge = badge; }
	public String getModuleTypeId() { return moduletypeid; }
}
