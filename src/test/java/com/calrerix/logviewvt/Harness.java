package com.calrerix.logviewvt;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

// The host's part in the tests: the stand-in server of stubs/ behind the proxy setting, the app's
// data folder, the main looper, and the way from the server screen through sign-in.
final class Harness {

    static final String SAMPLE = "../stubs/trackserver/sample-data.txt";
    static final File DATA = new File("test-data.txt");

    // Writes the server's data (it reads it on every request); starts it once for the JVM.
    static void serve(String data) throws Exception {
        new File("data/data/com.calrerix.logviewvt").mkdirs();
        Files.write(DATA.toPath(), data.getBytes(UTF_8));
        if (System.getProperty("http.proxyPort") != null) return;
        String java = System.getProperty("java.home") + "/bin/java";
        final Process server = new ProcessBuilder(java, "../stubs/trackserver/TrackServer.java", "0", DATA.getPath())
                .redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        String line = new BufferedReader(new InputStreamReader(server.getInputStream(), UTF_8)).readLine();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", line.substring(line.lastIndexOf(' ') + 1));
    }

    // The sample day moved to the given day, so that the tachograph's today has records.
    static String sampleOn(LocalDate day) throws Exception {
        String sample = new String(Files.readAllBytes(Paths.get(SAMPLE)), UTF_8);
        return sample.replace("2026-12-16", day.toString()).replace("2026-12-15", day.minusDays(1).toString());
    }

    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    static Intent nextStarted(final Activity from) throws InterruptedException {
        idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    // Server 1 on the server screen, then the sign-in screen as it opens from there.
    static LoginActivity openLogin() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnServer1).performClick();
        return Robolectric.buildActivity(LoginActivity.class, nextStarted(main)).setup().get();
    }

    static void typeAndSignIn(LoginActivity login, String user, String pwd) {
        ((EditText) login.findViewById(R.id.txtUserName)).setText(user);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(pwd);
        login.findViewById(R.id.btnSignIn).performClick();
    }

    // Signs in and returns the intent that opens the vehicle list.
    static Intent signIn(String user, String pwd) throws Exception {
        LoginActivity login = openLogin();
        typeAndSignIn(login, user, pwd);
        return nextStarted(login);
    }

    static List<String> query(String sql) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase("data/data/com.calrerix.logviewvt/atsinfo", null, 0);
        List<String> rows = new ArrayList<String>();
        Cursor c = db.rawQuery(sql, null);
        while (c.moveToNext()) {
            StringBuilder row = new StringBuilder(c.getString(0));
            for (int i = 1; i < c.getColumnCount(); i++) row.append('|').append(c.getString(i));
            rows.add(row.toString());
        }
        c.close();
        db.close();
        return rows;
    }
}
