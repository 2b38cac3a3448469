package com.calrerix.logviewvt;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// The app's start, as its host would start it: `mvn test -Dtest=LaunchMain` (see the README).
// It starts the stand-in server of stubs/ with the sample data behind the proxy setting, launches
// MainActivity through Robolectric as the launcher intent does, prints the buttons' words and saves
// a picture of the screen as target/main-screen.png. No clicks, no checks.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchMain {

    @Test
    public void launch() throws Exception {
        Harness.serve(new String(Files.readAllBytes(Paths.get(Harness.SAMPLE)), UTF_8));
        System.out.println("stand-in server at 127.0.0.1:" + System.getProperty("http.proxyPort"));

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        for (int id : new int[]{R.id.btnServer1, R.id.btnServer2, R.id.btnServer3, R.id.btnExit}) {
            System.out.println("[ " + ((Button) main.findViewById(id)).getText() + " ]");
        }

        View screen = main.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("main-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: target/main-screen.png");
    }
}
