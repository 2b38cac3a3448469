/*
 * Goes from the tachograph screen to the map and reads pixels of the drawn bitmap. NATIVE graphics
 * mode makes the canvas really paint, so getPixel returns drawn colours. One test presses the map
 * button with no point picked. The other picks a point, builds ShowMapActivity from the started
 * intent, and checks the vehicle disc, the heading line and a landmark, whose blue 6-pixel dot
 * sits at (675, 450).
 */
package com.calrerix.logviewvt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowMapActivityTest {

    @Test
    public void withoutAPickedPointTheMapButtonGivesItsDialog() throws Exception {
        // Passing the sample's own day leaves the data's dates unchanged.
        TechoActivity techo = TechoActivityTest.openTecho(Harness.sampleOn(LocalDate.of(2026, 12, 16)));
        Harness.idleUntil(() -> TechoActivityTest.text(techo, R.id.textViewVinTecho).contains("ระยะทาง"));
        techo.findViewById(R.id.buttonMapTecho).performClick();
        assertEquals("คุณต้องมีรายละเอียด!!!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(null, shadowOf(techo).getNextStartedActivity());
    }

    @Test
    public void thePickedPointIsDrawnWithItsStatusHeadingAndLandmarks() throws Exception {
        // a landmark 0.1 km east of where 70-1234 stands at 08:00, Thai time
        String near = "landmark 9#100.5659#13.7560#0#0#0#0#0#0#0#0#0#ประตู 2#A#DEMO#-#0.05#A9#0#0\n";
        TechoActivity techo = TechoActivityTest.openTecho(Harness.sampleOn(LocalDate.now()) + near);
        Harness.idleUntil(() -> TechoActivityTest.text(techo, R.id.textViewVinTecho).contains("ระยะทาง"));
        // After the touch, the test waits for the detail text, then presses the map button, whose
        // intent carries the picked latitude.
        TechoActivityTest.touch(techo, 475);
        Harness.idleUntil(() -> TechoActivityTest.text(techo, R.id.textViewTechoDetail).contains("อยู่ที่"));
        techo.findViewById(R.id.buttonMapTecho).performClick();
        Intent intent = shadowOf(techo).getNextStartedActivity();
        assertEquals(13.756, intent.getDoubleExtra("gCurVinLat", 0), 1e-9);

        ShowMapActivity map = Robolectric.buildActivity(ShowMapActivity.class, intent).setup().get();
        assertEquals("70-1234", ((TextView) map.findViewById(R.id.textViewMapVin)).getText().toString());
        String detail = ((TextView) map.findViewById(R.id.textViewMapDetail)).getText().toString();
        assertTrue(detail, detail.startsWith("จอดติดเครื่อง\nอยู่ที่ : ถนนพระราม 9\n"));
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) map.findViewById(R.id.map_imageview)).getDrawable()).getBitmap();
        // parked with the engine on: yellow at the centre; heading 330 degrees: red up and to the left
        assertEquals(Color.YELLOW, bitmap.getPixel(450, 450));
        // This pixel lies on the 330-degree line from (450, 450). At 40 pixels along it, x = 450 -
        // 0.5 x 40 = 430 and y = 450 - 0.866 x 40 ≈ 415.
        int heading = bitmap.getPixel(430, 415);
        // The 3-pixel anti-aliased stroke can blend at this pixel, hence loose red and green
        // bounds instead of an exact colour.
        assertTrue(Color.red(heading) > 200 && Color.green(heading) < 100);
        // the landmark 0.1 km east, at 2250 pixels a km
        assertEquals(Color.BLUE, bitmap.getPixel(675, 450));
    }
}
