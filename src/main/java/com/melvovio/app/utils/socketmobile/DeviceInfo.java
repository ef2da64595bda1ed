package com.melvovio.app.utils.socketmobile;

/**
 * A scanner connected through the scan API: its friendly name and the handle (guid) that commands
 * and events use.
 */
public class DeviceInfo {

	private final String name;
	private final String guid;

	public DeviceInfo(String name, String guid) {
		this.name = name;
		this.guid = guid;
	}

	public String getName() {
		return name;
	}

	public String getGuid() {
		return guid;
	}
}
