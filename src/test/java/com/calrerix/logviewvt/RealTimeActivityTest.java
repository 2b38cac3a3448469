/*
 * Opens the vehicle list with the intent that sign-in started. It checks the two rows and the
 * intents started by a row click and by the landmark button.
 */
package com.calrerix.logviewvt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RealTimeActivityTest {

    @Test
    public void listsTheVehiclesAndOpensTheirTachographAndTheLandmarks() throws Exception {
        Harness.serve(Harness.sampleOn(java.time.LocalDate.now()));
        RealTimeActivity list = Robolectric.buildActivity(RealTimeActivity.class, Harness.signIn("demo", "demo1234")).setup().get();
        ListView lv = list.findViewById(R.id.listViewRealTime);
        assertEquals(2, lv.getCount());
        // Each row holds GVin, the status text, the nearest landmark and the fuel or temperature
        // line, one per line.
        assertEquals("70-1234\nจอดดับเครื่อง\nคลังสินค้าบางนา\nน้ำมัน = 120/200 ลิตร", lv.getItemAtPosition(0));
        assertEquals("80-5678\nจอดดับเครื่อง\nคลังสินค้าบางนา\nอุณหภูมิ = -14.3 C", lv.getItemAtPosition(1));

        // Row 1 is 80-5678 because the list is ordered by GVin. Its key joins the vehicle and the
        // group with four colons.
        shadowOf(lv).performItemClick(1);
        Intent techo = shadowOf(list).getNextStartedActivity();
        assertEquals(TechoActivity.class.getName(), techo.getComponent().getClassName());
        assertEquals("80-5678::::DEMO", techo.getStringExtra("gCurVinGroup"));
        // The saved host, password, user and landmark group travel as extras on both intents.
        assertEquals("http://atsmarket.thaiddns.com", techo.getStringExtra("gMyHost"));
        assertEquals("demo1234", techo.getStringExtra("gCurPwd"));

        list.findViewById(R.id.buttonLandmarkList).performClick();
        Intent landmarks = shadowOf(list).getNextStartedActivity();
        assertEquals(ManageLandmarkActivity.class.getName(), landmarks.getComponent().getClassName());
        assertEquals("demo", landmarks.getStringExtra("gCurUser"));
        assertEquals("DEMO", landmarks.getStringExtra("gCurLMGroup"));
    }
}
