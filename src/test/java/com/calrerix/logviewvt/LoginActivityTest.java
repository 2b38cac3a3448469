/*
 * Drives the sign-in screen against the server that Harness runs, and checks the atsinfo database
 * and the dialogs shown. Each test starts from the sample data moved to today. The rule tests then
 * call Harness.serve(RULES), which rewrites the data file without restarting the server, so
 * sign-in downloads that small fleet instead. Harness opens the screens and waits on the main
 * looper for each started activity.
 */
package com.calrerix.logviewvt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    // One vehicle for each status, sensor and landmark case; NOCAR75 and NOCAR85 have no car info.
    static final String RULES = "user u#p#G\n"
            + "landmark 1#100.0000#13.0000#0#0#0#0#0#0#0#0#0#Depot#A#G#-#0.5#A1#0#0\n"
            + "car G#OFF#0#0#0#3.5#7000#0.3#1#200#90\ncar G#IDLE#0#0#0#3.5#7000#0.3#1#200#90\n"
            + "car G#RUN#0#0#0#3.5#7000#0.3#1#200#90\ncar G#FAST#0#0#0#3.5#7000#0.3#1#200#90\n"
            + record("OFF", "13.0010", 0x20000, 3000, 0) + record("IDLE", "13.0100", 0x8000 | 1, -185, 0)
            + record("RUN", "13.0100", 1, 0, 85) + record("FAST", "13.0100", 1, 0, 95)
            + record("NOCAR75", "13.0100", 1, 0, 75) + record("NOCAR85", "13.0100", 1, 0, 85);

    /**
     * Builds one record line for group G at longitude 100.0000, with the speed in two fields and a
     * fixed time and phone number. The tests vary only lat, gpip, fuel and speed.
     */
    static String record(String vin, String lat, int gpip, int fuel, int speed) {
        return "record G;" + vin + ";" + lat + ";100.0000;0;" + gpip + ";" + fuel + ";" + speed + ";" + speed
                + ";0;2026-12-16 00:00:00;1;ID;0;-;0800000000\n";
    }

    /**
     * Runs before each test, so the server is started once for the JVM and every test begins from
     * today's sample data.
     */
    @Before
    public void serve() throws Exception {
        Harness.serve(Harness.sampleOn(java.time.LocalDate.now()));
    }

    @Test
    public void aGoodPairSavesTheUserAndDownloadsTheFleet() throws Exception {
        assertEquals(RealTimeActivity.class.getName(), Harness.signIn("demo", "demo1234").getComponent().getClassName());
        assertEquals(Arrays.asList("demo|demo1234|DEMO"), Harness.query("Select _username,_pwd,_lmgroup1 From _myuser Where ID=9"));
        assertEquals(Arrays.asList("4"), Harness.query("Select count(*) From _landmark"));
        assertEquals(Arrays.asList("70-1234|90", "80-5678|80"), Harness.query("Select GVin,LimitedSpd From _carinfo Order By GVin"));
        String today = java.time.LocalDate.now().toString();
        assertEquals(Arrays.asList("70-1234|" + today + " 16:50:00", "80-5678|" + today + " 10:30:00"),
                Harness.query("Select GVin,GTime From _realtime Order By GVin"));

        // A fresh login screen is expected to show the user and password saved by the sign-in
        // above.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("demo", ((EditText) again.findViewById(R.id.txtUserName)).getText().toString());
        assertEquals("demo1234", ((EditText) again.findViewById(R.id.txtPassword)).getText().toString());
    }

    @Test
    public void anEmptyUserNameIsRefusedWithoutSending() throws Exception {
        LoginActivity login = Harness.openLogin();
        // A name of spaces only counts as empty. The dialog appears at once and the progress bar
        // stays GONE.
        Harness.typeAndSignIn(login, "  ", "demo1234");
        assertEquals("คุณต้องใส่ชื่อผู้ใช้", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(View.GONE, login.findViewById(R.id.progressBarLogin).getVisibility());
    }

    @Test
    public void aWrongPasswordGivesTheErrorDialog() throws Exception {
        LoginActivity login = Harness.openLogin();
        Harness.typeAndSignIn(login, "demo", "wrong");
        // The reply arrives from a background thread, so the main looper is idled until the dialog
        // exists.
        Harness.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("ชื่อผู้ใช้หรือรหัสผ่านไม่ถูกต้อง!!!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void forbiddenCharactersInEitherFieldAreRefused() throws Exception {
        LoginActivity login = Harness.openLogin();
        // Each of the twelve characters is tried inside the user name and then inside the
        // password. Each field gets its own dialog title.
        for (String c : new String[]{"'", "\"", "#", ":", ";", "&", "=", "%", "$", "/", "\\", "\n"}) {
            Harness.typeAndSignIn(login, "de" + c + "mo", "demo1234");
            assertEquals(c, "ชื่อผู้ใช้ผิดพลาด!!!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            Harness.typeAndSignIn(login, "demo", "demo" + c + "1234");
            assertEquals(c, "รหัสผ่านผิดพลาด!!!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        }
        assertEquals(View.GONE, login.findViewById(R.id.progressBarLogin).getVisibility());
    }

    @Test
    public void statusComesFromTheEngineBitAndSpeedAgainstTheLimitOr80() throws Exception {
        Harness.serve(RULES);
        Harness.signIn("u", "p");
        // OFF, whose gpip lacks bit 0, expects status 1, and IDLE, with bit 0 and speed 0, expects
        // 2. RUN at 85 and FAST at 95, whose car lines end in 90, expect 3 and 4. NOCAR75 and
        // NOCAR85 have no car line and expect 3 at 75 and 4 at 85.
        assertEquals(Arrays.asList("FAST|4|ขับเร็วเกินกำหนด!!!", "IDLE|2|จอดติดเครื่อง", "NOCAR75|3|กำลังวิ่ง",
                "NOCAR85|4|ขับเร็วเกินกำหนด!!!", "OFF|1|จอดดับเครื่อง", "RUN|3|กำลังวิ่ง"),
                Harness.query("Select GVin,GStatus,GStatusText From _realtime Order By GVin"));
    }

    @Test
    public void fuelIsInLitresOfTheTankAndTemperatureInDegrees() throws Exception {
        Harness.serve(RULES);
        Harness.signIn("u", "p");
        // OFF (gpip 0x20000, reading 3000) expects 131/200. IDLE (gpip with 0x8000, reading -185)
        // expects -18.5. RUN (gpip 1, reading 0) expects empty text.
        assertEquals(Arrays.asList("IDLE|อุณหภูมิ = -18.5 C", "OFF|น้ำมัน = 131/200 ลิตร", "RUN|"),
                Harness.query("Select GVin,FuelText From _realtime Where GVin In ('OFF','IDLE','RUN') Order By GVin"));
    }

    @Test
    public void theNearestLandmarkCountsOnlyInsideItsRadius() throws Exception {
        // a vehicle without a phone number and a landmark without its last ids: lines ending in empty fields
        Harness.serve(RULES + record("NOTEL", "13.0010", 0, 0, 0).replace("0800000000", "")
                + "landmark 2#101.0000#14.0000#0#0#0#0#0#0#0#0#0#Far#A#G#-#0.5###\n");
        Harness.signIn("u", "p");
        // OFF and NOTEL stand 0.001 degrees from Depot and get its name, IDLE at 0.01 degrees gets
        // none, and NOTEL keeps an empty phone.
        assertEquals(Arrays.asList("IDLE||0800000000", "NOTEL|Depot|", "OFF|Depot|0800000000"),
                Harness.query("Select GVin,GNearLM,GTel From _realtime Where GVin In ('OFF','IDLE','NOTEL') Order By GVin"));
    }
}
