/*
 * Shows a full-screen wait for a ScanAPI scanner, then returns the first decoded barcode as this
 * fragment's result and navigates back. onActivityCreated claims ScanAPI ownership, opens the
 * helper, and shows a loading dialog. Helper callbacks then drive the flow: a device arriving or
 * ScanAPI terminating dismisses the dialog, decoded data finishes with a result, and either error
 * callback backs out with a toast. The activity toolbar is hidden while the fragment is resumed,
 * and onDestroyView closes ScanAPI again.
 */
package com.melvovio.app.modules.socketmobile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.SocketMobile.ScanAPI.ISktScanDecodedData;
import com.SocketMobile.ScanAPI.SktScanApiOwnership;
import com.telratix.loopdmodules.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.socketmobile.DeviceInfo;
import com.melvovio.app.utils.socketmobile.ScanApiHelper;

public class SocketMobileFragment extends com.melvovio.app.BaseFragment implements ScanApiHelper.ScanApiHelperNotification, SktScanApiOwnership.Notification {

    private ScanApiHelper scanApiHelper;
    private SktScanApiOwnership sktScanApiOwnership = null;
    private ProgressDialog dialog;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The helper and ownership objects are created once and reused if onActivityCreated runs
        // again on the same instance, so callbacks keep reaching this fragment.
        if (scanApiHelper == null) {
            scanApiHelper = new ScanApiHelper();
            scanApiHelper.setNotification(this);
        }
        if (sktScanApiOwnership == null)
            sktScanApiOwnership = new SktScanApiOwnership(this, getString(R.string.app_name));

        // Registering and opening happen only when ScanAPI is not already open; onDestroyView
        // checks the same flag, so each open is paired with one close.
        if (!scanApiHelper.isScanApiOpen()) {
            registerScanApiOwnership();

            openScanApi();
        }

        // The dialog cannot be cancelled by the user, so it stays up until a device arrives,
        // ScanAPI terminates, or an error callback dismisses it.
        dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getString(com.paging.listview.R.string.loading));
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause makes the toolbar visible again, so it is hidden only while this fragment is
        // resumed.
        getActivity().findViewById(com.melvovio.westpac2017600000078.R.id.toolbar).setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().findViewById(com.melvovio.westpac2017600000078.R.id.toolbar).setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // scanApiHelper is expected to be non-null here because onActivityCreated always creates
        // it.
        if (scanApiHelper.isScanApiOpen()) {
            unregisterScanApiOwnership();

            closeScanApi();
        }

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

	private void registerScanApiOwnership() {
        sktScanApiOwnership.register(getActivity());
	}
	private void unregisterScanApiOwnership() {
        sktScanApiOwnership.unregister();
    }

    /**
     * Ownership is claimed before the helper opens, and closeScanApi releases ownership before
     * closing, keeping the two in step.
     */
    private void openScanApi(){
        sktScanApiOwnership.claimOwnership();
        scanApiHelper.removeCommands(null);
        scanApiHelper.open();
	}

    private void closeScanApi(){
        sktScanApiOwnership.releaseOwnership();
        scanApiHelper.close();
    }

    @Override
    public void onDeviceArrival(long result, DeviceInfo newDevice) {
        // Only the first arrival has an effect; later arrivals find the dialog already dismissed.
        if(dialog.isShowing()){
            dialog.dismiss();
        }
    }

    @Override
    public void onDeviceRemoval(DeviceInfo deviceRemoved) {

    }

    @Override
    public void onError(long result) {
        // Without an attached activity nothing happens, because both the dialog and the toast need
        // it.
        if (getActivity() != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getActivity().onBackPressed();
                    Toast.makeText(getActivity(), com.melvovio.westpac2017600000078.R.string.somethingwrong, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void onDecodedData(DeviceInfo deviceInfo, final ISktScanDecodedData decodedData) {
        // The bytes are decoded with the platform default charset, so scanned bytes for "12345"
        // become the string "12345".
        final String barcode = new String(decodedData.getData());
        if (getActivity() == null) {
            return;
        }
        // The result goes back under the key "SCAN_RESULT" with RESULT_OK, and back navigation
        // then leaves the scan screen.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent data = new Intent();
                data.putExtra("SCAN_RESULT", barcode);
                setResult(Activity.RESULT_OK, data);
                getActivity().onBackPressed();
            }
        });
    }

    @Override
    public void onScanApiInitializeComplete(long result) {

    }

    @Override
    public void onScanApiTerminated() {
        if(dialog.isShowing()){
            dialog.dismiss();
        }
    }

    /**
     * This failure is handled the same way as onError: the dialog is dismissed and the screen is
     * left with a toast.
     */
    @Override
    public void onErrorRetrievingScanObject(long result) {
        if (getActivity() != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getActivity().onBackPressed();
                    Toast.makeText(getActivity(), com.melvovio.westpac2017600000078.R.string.somethingwrong, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void onScanApiOwnershipChange(Context context, boolean release) {

    }

    @Override
    public void onScanApiOwnershipFailed(Context context, String applicationGettingOwnership) {

    }
}
