/*
 * Hosts a camera barcode scanner and hands the scanned text back to its caller. After the activity
 * is created, it asks for the camera permission if needed, then wires the ZXingScannerView to
 * itself as result handler. Each decoded barcode is put under the "SCAN_RESULT" extra of an OK
 * result, and the fragment closes through Navigation. The camera runs only between onResume and
 * onPause, once the scanner exists. An OK result arriving with request code SOCKET_MOBILE is
 * passed on unchanged as this fragment's own result.
 */
package com.melvovio.app.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.Result;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.views.zxing.ZXingScannerView;
import com.melvovio.westpac2017600000078.R;

public class ScanFragment extends BaseFragment implements ZXingScannerView.ResultHandler {

	/**
	 * Request code matched in onActivityResult; only results carrying it are forwarded.
	 */
	private final int SOCKET_MOBILE = 145;
	/**
	 * Request code for the camera permission prompt, matched in onRequestPermissionsResult.
	 */
	private final int REQUEST_PERMISSIONS = 185;

	/**
	 * Stays null until initZXingView finds the view, so the lifecycle methods below do nothing
	 * before the permission is granted.
	 */
	protected ZXingScannerView scanner;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// A retained view is reused instead of inflated. It must first be detached from its old
		// parent, because a View can have only one parent and returning it while still attached
		// would fail when it is added again.
		if (Check.inflateView(v)) {
			v = inflater.inflate(R.layout.fragment_scan, container, false);
		} else {
			retained = true;
			if (v.getParent() != null) ((ViewGroup) v.getParent()).removeView(v);
		}
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after the view exists, so getView() inside initZXingView is usable. Without the
		// permission, setup waits for the prompt's answer.
		if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(getActivity(),
					new String[]{Manifest.permission.CAMERA},
					REQUEST_PERMISSIONS);
		} else {
			initZXingView();
		}
	}

	private void initZXingView() {
		// Results only reach handleResult once setResultHandler has run, so it is called after the
		// camera is started and configured.
		scanner = (ZXingScannerView) getView().findViewById(R.id.scanner);
		if (scanner != null) {
			scanner.setupLayout();
			scanner.invalidate();
			scanner.setAutoFocus(true);
			scanner.startCamera();
			scanner.setResultHandler(this);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case REQUEST_PERMISSIONS: {
				// Re-checks the real permission state instead of reading grantResults. The
				// activity check covers a fragment that was detached while the prompt was open. A
				// denial closes the screen.
				if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
					Activity a = getActivity();
					if (a != null) {
						initZXingView();
					}
				} else {
					Navigation.finish(ScanFragment.this);
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Also runs right after first creation, when the scanner is still null until the
		// permission path has set it up.
		if (scanner != null) {
			scanner.startCamera();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Releases the camera whenever the fragment is not in the foreground.
		if (scanner != null) {
			scanner.stopCamera();
		}
	}

	@Override
	public void handleResult(Result rawResult) {
		// "SCAN_RESULT" is the one key used by every return path here and in the manual-input
		// subclass, so callers read the same extra whatever the source.
		final String barcode = rawResult.getText();
		Intent data = new Intent();
		data.putExtra("SCAN_RESULT", barcode);
		setResult(Activity.RESULT_OK, data);
		Navigation.finish(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Other request codes and non-OK results are ignored. Unlike handleResult, this path
		// closes through the activity's back press.
		if (resultCode == Activity.RESULT_OK && requestCode == SOCKET_MOBILE) {
			String barcode = data.getStringExtra("SCAN_RESULT");
			Intent data1 = new Intent();
			data1.putExtra("SCAN_RESULT", barcode);
			setResult(Activity.RESULT_OK, data1);
			getActivity().onBackPressed();
		}
	}
}
