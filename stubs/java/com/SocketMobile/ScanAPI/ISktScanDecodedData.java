package com.SocketMobile.ScanAPI;

/**
 * Stand-in for Socket Mobile ScanAPI's ISktScanDecodedData: one barcode as a scanner decoded it.
 */
public interface ISktScanDecodedData {

	/** The decoded characters. */
	char[] getData();

	String getSymbologyName();
}
