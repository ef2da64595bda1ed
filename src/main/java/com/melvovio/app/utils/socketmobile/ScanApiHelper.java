package com.melvovio.app.utils.socketmobile;

import com.SocketMobile.ScanAPI.ISktScanDecodedData;
import com.SocketMobile.ScanAPI.SktScanApi;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Opens and closes the scan API, keeps the scanners that arrived, sends their commands in order
 * (the good-read confirmation of every barcode) and reports everything to one notification.
 */
public class ScanApiHelper {

	public interface ScanApiHelperNotification {
		void onDeviceArrival(long result, DeviceInfo newDevice);

		void onDeviceRemoval(DeviceInfo deviceRemoved);

		void onError(long result);

		void onDecodedData(DeviceInfo deviceInfo, ISktScanDecodedData decodedData);

		void onScanApiInitializeComplete(long result);

		void onScanApiTerminated();

		void onErrorRetrievingScanObject(long result);
	}

	private final SktScanApi scanApi = new SktScanApi();
	private final List<DeviceInfo> devices = new ArrayList<>();
	/** Devices whose barcode still waits for its confirmation, oldest first. */
	private final List<DeviceInfo> commands = new ArrayList<>();
	private ScanApiHelperNotification notification;
	private boolean open;

	public void setNotification(ScanApiHelperNotification notification) {
		this.notification = notification;
	}

	public boolean isScanApiOpen() {
		return open;
	}

	/** Drops the commands not yet sent to this device, or to every device when it is null. */
	public void removeCommands(DeviceInfo device) {
		for (Iterator<DeviceInfo> it = commands.iterator(); it.hasNext(); ) {
			DeviceInfo d = it.next();
			if (device == null || d == device) it.remove();
		}
	}

	public void open() {
		long result = scanApi.open(listener);
		if (result < 0) {
			notification.onErrorRetrievingScanObject(result);
			return;
		}
		open = true;
		notification.onScanApiInitializeComplete(result);
	}

	public void close() {
		removeCommands(null);
		open = false;
		scanApi.close();
	}

	private DeviceInfo getDevice(String guid) {
		for (DeviceInfo d : devices) if (d.getGuid().equals(guid)) return d;
		return null;
	}

	private void sendCommands() {
		while (!commands.isEmpty()) {
			long result = scanApi.confirmData(commands.remove(0).getGuid());
			if (result < 0) {
				notification.onError(result);
				return;
			}
		}
	}

	private final SktScanApi.Listener listener = new SktScanApi.Listener() {
		@Override
		public void onDeviceArrival(String name, String guid) {
			DeviceInfo device = new DeviceInfo(name, guid);
			devices.add(device);
			notification.onDeviceArrival(SktScanApi.ESKT_NOERROR, device);
		}

		@Override
		public void onDeviceRemoval(String guid) {
			DeviceInfo device = getDevice(guid);
			if (device == null) return;
			removeCommands(device);
			devices.remove(device);
			notification.onDeviceRemoval(device);
		}

		@Override
		public void onDecodedData(String guid, ISktScanDecodedData data) {
			DeviceInfo device = getDevice(guid);
			if (device == null) return;
			// confirmed before the notification, which may close the scan API
			commands.add(device);
			sendCommands();
			notification.onDecodedData(device, data);
		}

		@Override
		public void onTerminated() {
			devices.clear();
			notification.onScanApiTerminated();
		}
	};
}
