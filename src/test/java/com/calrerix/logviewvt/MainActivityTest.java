/*
 * Checks the server screen against the server Harness runs. Choosing server 1 should save its
 * address in the _myuser row with ID 9 and open sign-in. With no network, the system settings
 * should be offered. An unreachable server should show an error dialog and start nothing.
 */
package com.calrerix.logviewvt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.provider.Settings;

import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void serve() throws Exception {
        Harness.serve(Harness.sampleOn(java.time.LocalDate.now()));
    }

    @Test
    public void server1IsCheckedSavedAsHostAndOpensSignIn() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnServer1).performClick();
        assertEquals(LoginActivity.class.getName(), Harness.nextStarted(main).getComponent().getClassName());
        assertEquals(Arrays.asList("http://atsmarket.thaiddns.com"), Harness.query("Select _url From _myuser Where ID=9"));

        main.findViewById(R.id.btnExit).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void withoutNetworkTheSettingsAreOffered() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Setting the active network to null before setup makes onCreate see no connection. The
        // positive button is expected to start the settings action.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("ต้องเชื่อมต่อ อินเตอร์เน็ต กรุณาเปิด...", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Settings.ACTION_SETTINGS, Harness.nextStarted(main).getAction());
    }

    @Test
    public void aServerThatCannotBeReachedGivesTheErrorDialog() throws Exception {
        String port = System.getProperty("http.proxyPort");
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
        // so requests through the proxy setting fail to connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            main.findViewById(R.id.btnServer2).performClick();
            // The failure comes back from a background thread, so the main looper is idled until
            // the dialog appears.
            Harness.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals("ติดต่อ Server 2 ไม่ได้ลองเลือก Server อื่น",
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            assertEquals(null, shadowOf(main).getNextStartedActivity());
        } finally {
            // Restoring the port matters because Harness.serve returns early whenever the proxy
            // port is set. Without this, later tests in the same JVM would keep the dead port.
            System.setProperty("http.proxyPort", port);
        }
    }
}
