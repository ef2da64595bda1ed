package com.melvovio.app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.melvovio.app.BaseActivity;
import com.melvovio.app.views.zxing.ZXingScannerView;
import com.melvovio.westpac2017600000078.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Jobs 23 and 24: the scan screens, opened for a result as their callers open them, return SCAN_RESULT. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    static ShadowActivity.IntentForResult started;

    @After
    public void noBarcode() {
        System.clearProperty("socketmobile.barcode");
    }

    /** Opens clazz from the opener through Navigation.openForResult and starts the screen it asked for. */
    static ActivityController<BaseActivity> openForResult(FragmentActivity opener, String clazz, int requestCode) {
        Navigation.openForResult(opener, new Intent(), clazz, "Scan", requestCode);
        started = shadowOf(opener).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        ActivityController<BaseActivity> c = Robolectric.buildActivity(BaseActivity.class, started.intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    static FragmentActivity opener() {
        return Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    static String scanResult(Activity a) {
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        return shadowOf(a).getResultIntent().getStringExtra("SCAN_RESULT");
    }

    @Test
    public void manualEntryReturnsTheTypedCode() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        BaseActivity scan = openForResult(opener(), Navigation.SCAN_MANUAL, 7).get();

        scan.findViewById(R.id.scan_manual_input).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.email)).setText("SC304");
        dialog.findViewById(R.id.cancel).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(scan.isFinishing());

        scan.findViewById(R.id.scan_manual_input).performClick();
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.email)).setText("SC304");
        dialog.findViewById(R.id.ok).performClick();
        assertEquals("SC304", scanResult(scan));
        assertTrue(scan.isFinishing());

        // an empty entry is passed on as the code
        scan = openForResult(opener(), Navigation.SCAN_MANUAL, 7).get();
        scan.findViewById(R.id.scan_manual_input).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        assertEquals("", scanResult(scan));
    }

    @Test
    public void cameraScreenAsksForThePermissionDecodesAFrameAndClosesCleanly() throws Exception {
        String scanFragment = ScanFragment.class.getName();
        // refused: the screen closes
        BaseActivity scan = openForResult(opener(), scanFragment, 8).get();
        assertEquals(CAMERA, shadowOf(scan).getLastRequestedPermission().requestedPermissions[0]);
        scan.onRequestPermissionsResult(185, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(scan.isFinishing());

        // granted: the camera starts; a frame without a code gives nothing, one with a code is returned
        ActivityController<BaseActivity> c = openForResult(opener(), scanFragment, 8);
        scan = c.get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        scan.onRequestPermissionsResult(185, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        ZXingScannerView scanner = scan.findViewById(R.id.scanner);
        Camera camera = Camera.open();
        Camera.Parameters p = camera.getParameters();
        p.setPreviewSize(240, 240);
        camera.setParameters(p);
        scanner.onPreviewFrame(frame(null, 240), camera);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(scan.isFinishing());
        scanner.onPreviewFrame(frame("SC304", 240), camera);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("SC304", scanResult(scan));
        assertTrue(scan.isFinishing());
        c.pause().stop().destroy();
    }

    @Test
    public void socketMobileScreenReturnsTheScannersBarcode() {
        System.setProperty("socketmobile.barcode", "SC305");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        // the camera screen opens the Socket Mobile screen under request 145 and passes its barcode on
        BaseActivity camera = openForResult(opener(), ScanFragment.class.getName(), 8).get();
        ActivityController<BaseActivity> c = openForResult(camera, Navigation.SOCKET_MOBILE, 145);
        BaseActivity socket = c.get();
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the scanner arrived: loading closed
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String barcode = scanResult(socket);
        assertEquals("SC305", barcode);
        assertTrue(socket.isFinishing());
        c.pause().stop().destroy();

        shadowOf(camera).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(socket).getResultIntent());
        assertEquals("SC305", scanResult(camera));
    }

    /** An NV21 preview frame (side x side) showing the QR code of text, or a blank one. */
    static byte[] frame(String text, int side) throws Exception {
        byte[] f = new byte[side * side * 3 / 2];
        java.util.Arrays.fill(f, (byte) 255);
        if (text == null) return f;
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        for (int y = 0; y < side; y++) for (int x = 0; x < side; x++) if (m.get(x, y)) f[y * side + x] = 0;
        return f;
    }
}
