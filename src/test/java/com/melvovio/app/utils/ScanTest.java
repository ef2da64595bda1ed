/*
 * Opens the check-in tile and feeds it codes through each input path: a camera preview frame, a
 * typed code, and an external scanner whose code comes from a system property. scanned() clears
 * the answer view, runs one scan, and returns the answer together with the in and out counts, so
 * each assertion traces the running totals. scanner() and typed() open the scanner activity and
 * hand its result back to the check-in screen. The steps of the main test must stay in order
 * because the counts accumulate. The second test covers a refused camera permission.
 */
package com.melvovio.app.utils;

import static com.melvovio.app.AppRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.widget.EditText;
import android.widget.TextView;

import com.melvovio.app.StandInServer;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.views.zxing.ZXingScannerView;
import com.melvovio.westpac2017600000078.R;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 23 and 24: the Check-in tile checks codes in and out, scanned with the camera, typed or read by the Socket Mobile scanner. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    private static final String CAMERA = Manifest.permission.CAMERA;

    @ClassRule
    public static StandInServer server = new StandInServer();

    /**
     * System properties are global to the JVM, so the barcode is cleared after every test.
     */
    @After
    public void noBarcode() {
        System.clearProperty("socketmobile.barcode");
    }

    /**
     * Lets a scan step throw checked exceptions, which Runnable does not allow.
     */
    interface Scan {
        void run() throws Exception;
    }

    /** The tile's screen opens a scanner, which hands its code back; returns the answer shown and the counts. */
    static String scanned(Activity checkin, Scan scan) throws Exception {
        // Emptying the answer first lets the wait below tell a new answer from the previous one.
        TextView answer = checkin.findViewById(R.id.checkin_answer);
        answer.setText("");
        scan.run();
        until(() -> answer.length() > 0);
        // The answer and counts are joined with a slash, for example an answer followed by 1
        // checked in, 0 checked out.
        return answer.getText() + " / " + ((TextView) checkin.findViewById(R.id.checkin_count)).getText();
    }

    static Activity scanner(Activity checkin, String button) throws Exception {
        tap(checkin, button);
        // nextStarted gives the intent the tap started, and show() launches it as the scanner
        // activity.
        return show(nextStarted(checkin));
    }

    static void typed(Activity checkin, String code) throws Exception {
        Activity scan = scanner(checkin, "Scan or type a code");
        // The manual-input button opens a dialog whose email field takes the code. OK ends the
        // input, and handBack passes the scanner's result to check-in.
        scan.findViewById(R.id.scan_manual_input).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.email)).setText(code);
        dialog.findViewById(R.id.ok).performClick();
        handBack(scan, checkin);
    }

    @Test
    public void checkinTileChecksCodesInAndOut() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        // Set before any screen starts; the external scanner later reads this code, SC304, which
        // the typed step checks in first.
        System.setProperty("socketmobile.barcode", "SC304");
        Activity home = start();
        Intent next = tapAndGetNext(home, "Check-in");
        assertEquals(Navigation.CHECKIN_TYPE, next.getStringExtra("clazz"));
        Activity checkin = show(next);
        // Both counts start at zero.
        assertEquals("0 checked in, 0 checked out", ((TextView) checkin.findViewById(R.id.checkin_count)).getText().toString());

        // the camera: a frame showing SC303's code
        assertEquals("Thanks, you are checked in for Sample Bank Summit 2017 / 1 checked in, 0 checked out", scanned(checkin, () -> {
            Activity scan = scanner(checkin, "Scan or type a code");
            Camera camera = Camera.open();
            Camera.Parameters p = camera.getParameters();
            // The preview size is set to 240, the size cameraFrame is given for the frame it
            // builds.
            p.setPreviewSize(240, 240);
            camera.setParameters(p);
            ((ZXingScannerView) scan.findViewById(R.id.scanner)).onPreviewFrame(cameraFrame("SC303", 240), camera);
            handBack(scan, checkin);
        }));
        // typed
        assertEquals("Thanks, you are checked in for Sample Bank Summit 2017 / 2 checked in, 0 checked out", scanned(checkin, () -> typed(checkin, "SC304")));
        // check-out, the code read by the Socket Mobile scanner
        checkin.findViewById(R.id.checkin_out).performClick();
        // After switching to check-out, the external scanner's SC304 moves one count from in to
        // out, giving 1 and 1.
        assertEquals("Thanks, you are checked out of Sample Bank Summit 2017 / 1 checked in, 1 checked out", scanned(checkin, () -> {
            Activity socket = scanner(checkin, "Socket Mobile scanner");
            // Polls until the scanner activity finishes itself, with settle() running pending work
            // on each poll.
            until(() -> {
                settle();
                return socket.isFinishing();
            });
            handBack(socket, checkin);
        }));
        // An unknown code leaves both counts as they were.
        assertEquals("Unknown code: NOPE / 1 checked in, 1 checked out", scanned(checkin, () -> typed(checkin, "NOPE")));
        assertEquals("0", DB.getFirstObject("checkins", "scancode", "NOPE").get("synced")); // kept to send again

        // the screen turned before the answer comes: the code is still sent
        Activity scan = scanner(checkin, "Scan or type a code");
        // The result reaches check-in and the activity is recreated straight away, before the
        // answer is shown.
        shadowOf(checkin).receiveResult(scan.getIntent(), Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "SC303"));
        checkin.recreate();
        // Two synced SC303 rows means both the earlier camera scan and this result reached the
        // server.
        until(() -> DB.getSize("checkins", "scancode = 'SC303' AND synced", "1") == 2);
    }

    @Test
    public void cameraScreenClosesWhenThePermissionIsRefused() throws Exception {
        Activity checkin = show(tapAndGetNext(start(), "Check-in"));
        Activity scan = scanner(checkin, "Scan or type a code");
        assertEquals(CAMERA, shadowOf(scan).getLastRequestedPermission().requestedPermissions[0]);
        // Reporting the camera permission as denied must make the scanner finish.
        scan.onRequestPermissionsResult(185, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(scan.isFinishing());
    }
}
