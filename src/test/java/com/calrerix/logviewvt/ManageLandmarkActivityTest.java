/*
 * Reaches the landmark screen by signing in, opening the vehicle list and pressing its landmark
 * button. It then checks the group label, the four names in order, and that typing in the filter
 * field narrows the list and then restores it.
 */
package com.calrerix.logviewvt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ManageLandmarkActivityTest {

    /**
     * Reads the rows through the ListView, which asks its adapter, so the result is what the list
     * currently shows.
     */
    static List<Object> shown(ListView lv) {
        List<Object> names = new ArrayList<Object>();
        for (int i = 0; i < lv.getCount(); i++) names.add(lv.getItemAtPosition(i));
        return names;
    }

    @Test
    public void listsTheLandmarkNamesInOrderAndFiltersThem() throws Exception {
        Harness.serve(Harness.sampleOn(java.time.LocalDate.now()));
        RealTimeActivity list = Robolectric.buildActivity(RealTimeActivity.class, Harness.signIn("demo", "demo1234")).setup().get();
        list.findViewById(R.id.buttonLandmarkList).performClick();
        ManageLandmarkActivity lm = Robolectric.buildActivity(ManageLandmarkActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        assertEquals("DEMO", ((TextView) lm.findViewById(R.id.textViewLMGroupManage)).getText().toString());
        ListView lv = lm.findViewById(R.id.LandmarkListView);
        List<Object> all = Arrays.<Object>asList("คลังสินค้าบางนา", "ปั๊มน้ำมันอุดมสุข", "ลูกค้าพระราม 9", "สาขาลาดพร้าว");
        assertEquals(all, shown(lv));

        EditText filter = lm.findViewById(R.id.editTextLmFillter);
        filter.setText("พระราม");
        assertEquals(Arrays.<Object>asList("ลูกค้าพระราม 9"), shown(lv));
        // An empty filter is expected to bring back every name in the original order.
        filter.setText("");
        assertEquals(all, shown(lv));
    }
}
