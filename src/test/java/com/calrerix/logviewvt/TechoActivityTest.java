/*
 * Robolectric tests that open TechoActivity the way a user reaches it, by signing in and tapping
 * the first row of the RealTimeActivity list. They then check the heading text, the rows stored in
 * the local _techograph table, the calendar day picker, the graph type button, and the detail
 * shown after a touch on the graph. Every test first waits in Harness.idleUntil for the heading to
 * gain its distance label, because the day's data arrives after setup returns. Graph checks read
 * single pixels from the bitmap inside the image view.
 */
package com.calrerix.logviewvt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * NATIVE graphics mode makes Robolectric really rasterize canvas drawing, so the pixel colours
 * read from the graph bitmap reflect what the activity drew.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TechoActivityTest {

    // Signs in with the data, then opens 70-1234's tachograph from the vehicle list.
    static TechoActivity openTecho(String data) throws Exception {
        Harness.serve(data);
        RealTimeActivity list = Robolectric.buildActivity(RealTimeActivity.class, Harness.signIn("demo", "demo1234")).setup().get();
        // The click makes the list start the tachograph screen, and the shadow records that intent
        // instead of launching it.
        shadowOf((ListView) list.findViewById(R.id.listViewRealTime)).performItemClick(0);
        // TechoActivity is built from the intent the list actually started, so it receives
        // whatever extras RealTimeActivity put there for the clicked vehicle.
        return Robolectric.buildActivity(TechoActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    static String text(TechoActivity techo, int id) {
        return ((TextView) techo.findViewById(id)).getText().toString();
    }

    static Bitmap graph(TechoActivity techo) {
        // The casts assume the image view holds a BitmapDrawable; anything else fails the test
        // with a ClassCastException.
        return ((BitmapDrawable) ((ImageView) techo.findViewById(R.id.techo_imageview)).getDrawable()).getBitmap();
    }

    // A touch on the graph at a minute of the day (0 = 07:00 Thai time).
    static void touch(TechoActivity techo, int minute) {
        // Down time and event time are both now, and only an ACTION_UP is dispatched, so the
        // view's touch handling must act on the up event alone.
        long now = SystemClock.uptimeMillis();
        // The x coordinate gives 3 pixels per minute after a 540-pixel offset, with +1 to land
        // inside the minute's column; for example, minute 425 gives (180 + 425) * 3 + 1 = 1816.
        // The y value of 300 is fixed.
        techo.findViewById(R.id.techo_imageview).dispatchTouchEvent(
                MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, (180 + minute) * 3 + 1, 300, 0));
    }

    // The sample day as today, and as itself.
    static TechoActivity openTecho() throws Exception {
        // Serving both days lets the first load find records for today, while the fixed date keeps
        // its own copy.
        return openTecho(Harness.sampleOn(LocalDate.now()) + Harness.sampleOn(LocalDate.of(2026, 12, 16)));
    }

    @Test
    public void theDayIsSavedDrawnAndMeasured() throws Exception {
        TechoActivity techo = openTecho();
        Harness.idleUntil(() -> text(techo, R.id.textViewVinTecho).contains("ระยะทาง"));
        assertEquals("70-1234 ระยะทาง( 21 ก.ม.)", text(techo, R.id.textViewVinTecho));
        // 37 is the number of sample rows the day should leave in the table for this vehicle.
        assertEquals(Arrays.asList("37"), Harness.query("Select count(*) From _techograph Where GVin='70-1234'"));
        // 06:20 Thai time, running at 45: the status strip is green, the speed bar black up to 45
        Bitmap bitmap = graph(techo);
        // x = 1680 is (180 + 380) * 3 under the touch mapping; the three y values go from the
        // status strip at the bottom, to inside the speed bar, to the background colour above it.
        assertEquals(Color.GREEN, bitmap.getPixel(1680, 660));
        assertEquals(Color.BLACK, bitmap.getPixel(1680, 560));
        assertEquals(Color.rgb(253, 254, 174), bitmap.getPixel(1680, 480));
    }

    @Test
    public void anotherDayPickedInTheCalendarLoads() throws Exception {
        // that day's records come without the phone number, their last field
        TechoActivity techo = openTecho(Harness.sampleOn(LocalDate.now())
                + Harness.sampleOn(LocalDate.of(2026, 12, 16)).replace(";0812345678\n", ";\n"));
        Harness.idleUntil(() -> text(techo, R.id.textViewVinTecho).contains("ระยะทาง"));
        techo.findViewById(R.id.buttonDateTecho).performClick();
        CalendarView calendar = techo.findViewById(R.id.calendarTecho);
        assertEquals(View.VISIBLE, calendar.getVisibility());
        // The calendar's day cells can't be tapped here, so reflection fetches the listener that
        // CalendarView keeps inside its delegate and calls it directly.
        Object delegate = ReflectionHelpers.getField(calendar, "mDelegate");
        CalendarView.OnDateChangeListener pick = ReflectionHelpers.getField(delegate, "mOnDateChangeListener");
        // CalendarView months are zero-based, so 11 is December, which the button then shows as
        // 16/12/2026.
        pick.onSelectedDayChange(calendar, 2026, 11, 16);
        assertEquals(View.GONE, calendar.getVisibility());
        assertEquals("16/12/2026", text(techo, R.id.buttonDateTecho));
        // The wait is on the table's earliest time, because the heading already holds a distance
        // from the first day and can't signal the new load.
        Harness.idleUntil(() -> Harness.query("Select min(GTime) From _techograph").equals(Arrays.asList("2026-12-15 17:00:00")));
        // The stored rows run from 17:00 on the day before to 16:50 on the picked day. All 37
        // still load even though their last field is empty.
        assertEquals(Arrays.asList("2026-12-15 17:00:00|2026-12-16 16:50:00|37"), Harness.query("Select min(GTime),max(GTime),count(*) From _techograph"));

        // a day without records leaves none of the last day's
        pick.onSelectedDayChange(calendar, 2026, 11, 1);
        // A count of 0 shows that the earlier day's rows are removed, not merely left in place,
        // when the new day returns nothing.
        Harness.idleUntil(() -> Harness.query("Select count(*) From _techograph").equals(Arrays.asList("0")));
        assertEquals(Arrays.asList("0"), Harness.query("Select count(*) From _techograph"));
    }

    @Test
    public void theTypeButtonStepsSpeedFuelAndTemperature() throws Exception {
        TechoActivity techo = openTecho();
        Harness.idleUntil(() -> text(techo, R.id.textViewVinTecho).contains("ระยะทาง"));
        Button type = techo.findViewById(R.id.buttonTechoType);
        assertEquals("กราฟความเร็ว", type.getText().toString());
        Bitmap speed = graph(techo);
        type.performClick();
        assertEquals("กราฟน้ำมัน", type.getText().toString());
        Bitmap fuel = graph(techo);
        assertFalse(fuel.sameAs(speed));
        type.performClick();
        assertEquals("กราฟอุณหภูมิ", type.getText().toString());
        assertFalse(graph(techo).sameAs(fuel));
        // The third click wraps back to speed, and sameAs on the first speed bitmap shows that
        // redrawing the same data gives identical pixels.
        type.performClick();
        assertEquals("กราฟความเร็ว", type.getText().toString());
        assertTrue(graph(techo).sameAs(speed));
    }

    @Test
    public void aTouchOnTheGraphPicksAMinuteAndShowsItsDetail() throws Exception {
        TechoActivity techo = openTecho();
        Harness.idleUntil(() -> text(techo, R.id.textViewVinTecho).contains("ระยะทาง"));
        touch(techo, 425);
        Harness.idleUntil(() -> text(techo, R.id.textViewTechoDetail).contains("อยู่ที่"));
        // The date line uses today's date because openTecho() serves the sample as today.
        assertEquals("รายละเอียด\nทะเบียน : 70-1234\nกำลังวิ่ง\nอยู่ที่ : ถนนสุขุมวิท\n0812345678\nวันที่ : "
                + LocalDate.now().format(java.time.format.DateTimeFormatter.ofPattern("dd-MM-yyyy")) + "\nเวลา : 07:10\n"
                + "ความเร็ว : 88 ก.ม./ช.ม.\nสถานที่ : \nID Card : 3100100123456\nน้ำมัน = 156/200 ลิตร",
                text(techo, R.id.textViewTechoDetail));
        // the red cursor at the picked minute
        int cursor = graph(techo).getPixel((180 + 425) * 3 + 1, 10);
        // The cursor is read at the touched column near the top edge; the red and green thresholds
        // allow for blending with the graph behind it.
        assertTrue(Color.red(cursor) > 240 && Color.green(cursor) < 160);
    }
}
