package com.SocketMobile.ScanAPI;

import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

/**
 * Stand-in for Socket Mobile's ScanAPI service with one Bluetooth scanner attached (a device).
 * After open() the scanner arrives; one second later it reads the barcode that the run names in
 * the system property "socketmobile.barcode" (none named: it reads nothing). Events come on the
 * main looper, after open() has returned, as the service's events would.
 */
public class SktScanApi {

	public static final long ESKT_NOERROR = 0;
	public static final long ESKT_ALREADYDONE = 1;
	public static final long ESKT_NOTINITIALIZED = -19;
	public static final long ESKT_INVALIDHANDLE = -22;

	public static final String PROPERTY_BARCODE = "socketmobile.barcode";
	public static final String DEVICE_NAME = "Scanner (stand-in)";
	static final long READ_DELAY_MS = 1000;

	public interface Listener {
		void onDeviceArrival(String name, String guid);

		void onDeviceRemoval(String guid);

		void onDecodedData(String guid, ISktScanDecodedData data);

		void onTerminated();
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private Listener listener;
	private String deviceGuid;

	public long open(Listener l) {
		if (listener != null) return ESKT_ALREADYDONE;
		listener = l;
		deviceGuid = UUID.randomUUID().toString();
		final String guid = deviceGuid;
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onDeviceArrival(DEVICE_NAME, guid);
				final String barcode = System.getProperty(PROPERTY_BARCODE);
				if (barcode == null || barcode.isEmpty()) return;
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						listener.onDecodedData(guid, new ISktScanDecodedData() {
							@Override
							public char[] getData() {
								return barcode.toCharArray();
							}

							@Override
							public String getSymbologyName() {
								return "Code 128";
							}
						});
					}
				}, READ_DELAY_MS);
			}
		});
		return ESKT_NOERROR;
	}

	/** The scanner's good-read confirmation (its beep) for the last barcode of the device. */
	public long confirmData(String guid) {
		if (listener == null) return ESKT_NOTINITIALIZED;
		if (!guid.equals(deviceGuid)) return ESKT_INVALIDHANDLE;
		return ESKT_NOERROR;
	}

	/** Stops the service: pending events are dropped, the scanner leaves, then it terminates. */
	public long close() {
		if (listener == null) return ESKT_NOTINITIALIZED;
		handler.removeCallbacksAndMessages(null);
		Listener l = listener;
		listener = null;
		l.onDeviceRemoval(deviceGuid);
		l.onTerminated();
		deviceGuid = null;
		return ESKT_NOERROR;
	}
}
