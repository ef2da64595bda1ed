/*
 * Drives the app's login gate against a backend started from edited sample data. The class
 * server's data sets "access" to "login", while the pincode test runs its own server with
 * "pincode" access and one pincode user. Each test starts the app through AppRun.homeIntent,
 * checks that Splash opens Login in the matching mode, and types credentials with logIn. It then
 * checks that a wrong answer leaves the user on Login and a right one leads back through Splash to
 * Launcher with the server's user id. logIn returns once Login finishes or an error alert shows,
 * so failed logins need no next screen.
 */
package com.melvovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.melvovio.app.modules.launcher.Launcher;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.westpac2017600000078.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.Description;
import org.junit.runner.RunWith;
import org.junit.runners.model.Statement;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 2: the server asks for a login -> Login -> credentials checked -> home. */
@RunWith(RobolectricTestRunner.class)
public class LoginGateTest {
    /**
     * One server serves every test of the class and sets base_api_url to its port; the pincode
     * test points that setting elsewhere and has to set it back at its end.
     */
    @ClassRule
    public static StandInServer server = new StandInServer(StandInServer.sample("login-app", "access", "\"login\""));

    /** Types the credentials, presses OK and runs the looper until the login task has answered. */
    public static void logIn(Login login, String user, String password) throws InterruptedException {
        ((EditText) login.findViewById(R.id.login)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.ok).performClick();
        // At most 600 rounds of looper work plus a 50 ms sleep, about 30 s; a successful login
        // finishes Login and ends the loop early.
        for (int i = 0; i < 600 && !login.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog is a subclass of AlertDialog, so it is skipped here; otherwise the
            // busy spinner shown while the login task runs would end the wait before the server's
            // answer arrived.
            if (d != null && !(d instanceof ProgressDialog) && d.isShowing()) return;
            Thread.sleep(50);
        }
    }

    @Test
    public void privateAppOpensHomeOnlyWithGoodCredentials() throws Exception {
        Intent next = AppRun.homeIntent(null);
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        // With true as the default, this passes only when the extra is present and false, so a
        // missing extra also fails.
        assertFalse(next.getBooleanExtra("isPincode", true));
        Login login = Robolectric.buildActivity(Login.class, next).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.login).getVisibility());

        logIn(login, "demo@example.com", "wrong");
        // The failure path shows the login_failed string in an alert, starts no screen and leaves
        // the user module logged out.
        assertEquals(login.getString(R.string.login_failed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(UserModule.isLoggedIn(login));

        logIn(login, "demo@example.com", "demo1234");
        // A good login starts Splash again rather than the home; that intent goes back through
        // homeIntent, which now resolves to Launcher.
        Intent again = AppRun.nextStarted(login);
        assertEquals(Splash.class.getName(), again.getComponent().getClassName());
        Intent home = AppRun.homeIntent(again);
        assertEquals(Launcher.class.getName(), home.getComponent().getClassName());
        assertEquals("501", UserModule.getUserId(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void pincodeAppAsksForThePincodeOnly() throws Throwable {
        StandInServer pin = new StandInServer(StandInServer.sample("pincode-app", "access", "\"pincode\"", "users", "[{pincode:'4711',userid:'507'}]"));
        // apply wraps the body so this server's before() runs first, pointing base_api_url at it,
        // and its after() stops it once evaluate returns.
        pin.apply(new Statement() {
            @Override
            public void evaluate() throws Throwable {
                Intent next = AppRun.homeIntent(null);
                assertTrue(next.getBooleanExtra("isPincode", false));
                Login login = Robolectric.buildActivity(Login.class, next).setup().get();
                // In pincode mode the login field is hidden, so only the password field carries
                // the pincode and the user name stays empty.
                assertEquals(View.GONE, login.findViewById(R.id.login).getVisibility());
                logIn(login, "", "1234");
                assertNull(shadowOf(login).getNextStartedActivity());
                logIn(login, "", "4711");
                Intent home = AppRun.homeIntent(AppRun.nextStarted(login));
                assertEquals(Launcher.class.getName(), home.getComponent().getClassName());
                assertEquals("507", UserModule.getUserId(login));
            }
        }, Description.EMPTY).evaluate();
        // Only base_api_url is set back to the class server here.
        System.setProperty("base_api_url", "http://localhost:" + server.server.getPort() + "/"); // the class's server again
    }
}
