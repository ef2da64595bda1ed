package com.SocketMobile.ScanAPI;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Socket Mobile ScanAPI's SktScanApiOwnership: the scanner can be used by one app at a
 * time. A claim takes the ownership from the current owner, which is told to release the scanner;
 * a release tells the other registered apps that they may claim it again. Here the apps are the
 * registered instances of this process.
 */
public class SktScanApiOwnership {

	public interface Notification {
		void onScanApiOwnershipChange(Context context, boolean release);

		void onScanApiOwnershipFailed(Context context, String applicationGettingOwnership);
	}

	private static final List<SktScanApiOwnership> registered = new ArrayList<>();
	private static SktScanApiOwnership owner;

	private final Notification notification;
	private final String applicationName;
	private Context context;

	public SktScanApiOwnership(Notification notification, String applicationName) {
		this.notification = notification;
		this.applicationName = applicationName;
	}

	public void register(Context context) {
		synchronized (registered) {
			this.context = context;
			if (!registered.contains(this)) registered.add(this);
		}
	}

	public void unregister() {
		synchronized (registered) {
			registered.remove(this);
			if (owner == this) owner = null;
		}
	}

	/** Takes the scanner; the previous owner is asked to release it. Fails when not registered. */
	public void claimOwnership() {
		SktScanApiOwnership previous = null;
		boolean claimed;
		synchronized (registered) {
			claimed = registered.contains(this);
			if (claimed) {
				previous = owner;
				owner = this;
			}
		}
		if (!claimed) {
			notification.onScanApiOwnershipFailed(context, applicationName);
		} else if (previous != null && previous != this) {
			previous.notification.onScanApiOwnershipChange(previous.context, true);
		}
	}

	/** Gives the scanner up; the other registered apps may claim it. */
	public void releaseOwnership() {
		List<SktScanApiOwnership> others = new ArrayList<>();
		synchronized (registered) {
			if (owner != this) return;
			owner = null;
			for (SktScanApiOwnership o : registered) if (o != this) others.add(o);
		}
		for (SktScanApiOwnership o : others) o.notification.onScanApiOwnershipChange(o.context, false);
	}
}
