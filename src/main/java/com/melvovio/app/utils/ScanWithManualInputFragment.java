/*
 * Scanner screen that uses a different layout, adds a flash toggle and a manual-entry button, and
 * keeps the permission and scanning logic of ScanFragment. Typed text goes back through
 * onManualInputReceived under the same "SCAN_RESULT" key as a scanned code. Because the layout is
 * swapped here, the inherited initZXingView only works if this layout also contains R.id.scanner.
 */
package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.melvovio.app.views.zxing.ZXingScannerView;
import com.melvovio.westpac2017600000078.R;

public class ScanWithManualInputFragment extends ScanFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Shown on every onCreateView, including when a retained view is reused.
		Toast.makeText(getContext(), "Tapping helps to scan", Toast.LENGTH_LONG).show();

		// Same reuse rule as the parent, but it replaces the parent's layout with the manual-input
		// one.
		if (Check.inflateView(v)) {
			v = inflater.inflate(R.layout.fragment_scan_manual_input, container, false);
		} else {
			retained = true;
			if (v.getParent() != null) ((ViewGroup) v.getParent()).removeView(v);
		}
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		final ZXingScannerView scannerView = (ZXingScannerView) getActivity().findViewById(R.id.scanner);

		// The button is hidden up front on devices without a camera flash. The click handler below
		// also hides it if the scanner reports no flash support at tap time.
		if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
			ImageButton m = (ImageButton) v.findViewById(R.id.scan_flash);
			m.setVisibility(View.GONE);
		}
		// Each tap flips the flash state and swaps the icon so it shows what the next tap will do.
		// Turning the flash on shows flash_off, and turning it off shows flash_on.
		UI.tidyUpImageButton(this, R.id.scan_flash, R.drawable.flash_on, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ImageButton ib = (ImageButton) v;
				// The scanner is looked up again at click time rather than captured, so the
				// current view is used.
				ZXingScannerView scannerView = ((ZXingScannerView) getActivity().findViewById(R.id.scanner));
				if (scannerView.isFlashSupported()) {
					if (scannerView.getFlash()) {
						scannerView.setFlash(false);
						ib.setImageResource(R.drawable.flash_on);
					} else {
						scannerView.setFlash(true);
						ib.setImageResource(R.drawable.flash_off);
					}
				} else {
					ib.setVisibility(View.GONE);
				}
			}
		});

		UI.tidyUpImageButton(this, R.id.scan_manual_input, R.drawable.manual_input, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Routes text typed into the dialog into the same return path as a scan.
				ManualInputDialog.ManualInputCallback callback = new ManualInputDialog.ManualInputCallback() {

					@Override
					public void manualInputReceived(String manualInput) {
						ScanWithManualInputFragment.this.onManualInputReceived(manualInput);
					}
				};
				new ManualInputDialog(getContext(), callback).show();
			}
		});
	}

	/**
	 * Closes through the activity's back press, matching the forwarding path in ScanFragment
	 * rather than Navigation.finish.
	 */
	public void onManualInputReceived(String manualInput) {
		Intent data = new Intent();
		data.putExtra("SCAN_RESULT", manualInput);
		setResult(Activity.RESULT_OK, data);
		getActivity().onBackPressed();
	}
}
