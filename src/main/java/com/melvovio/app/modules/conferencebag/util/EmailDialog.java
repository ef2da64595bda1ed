package com.melvovio.app.modules.conferencebag.util;

/**
 * Holds the type of the listener of the conference bag's e-mail dialog, which ManualInputDialog
 * declares a field of; no code here calls it.
 */
public class EmailDialog {
	public interface EmailDialogListener {
	}
}
