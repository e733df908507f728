/*
 * Tests the day statistics screen and its three band lists against eight Data rows that
 * storeReadings saves through xUtils before each test. ShowDataActivity counts today's rows until
 * a day is picked in its CalendarView. Its boolean flag extra selects °C or °F labels. A click on
 * a non-empty band starts a list screen with date and unit extras. The list tests open
 * NormalTempActivity, HighTempActivity and HigherTempActivity directly with those extras.
 */
package com.calrorel.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.CalendarView;
import android.widget.ListView;
import android.widget.TextView;

import com.calrorel.ble.bean.Data;
import com.calrorel.ble.ui.HighTempActivity;
import com.calrorel.ble.ui.HigherTempActivity;
import com.calrorel.ble.ui.NormalTempActivity;
import com.calrorel.ble.ui.ShowDataActivity;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.xutils.ex.DbException;
import org.xutils.x;

public class StatisticsTest extends AppTestBase {
    static final String DAY = "2026-03-05";
    String today;

    void store(float c, float f, String time) throws DbException {
        Data row = new Data();
        row.setValue_c(c);
        row.setValue_f(f);
        row.setTime(time);
        row.setMac_value(MAC);
        row.setLow_high("");
        x.getDb(MyApplication.getApp().getDaoConfig()).save(row);
    }

    /** Rows at the bands' edges on DAY, one on another day, and a normal one today. */
    @Before
    public void storeReadings() throws DbException {
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH counts from 0, hence the +1, and zero padding gives the stored yyyy-MM-dd
        // form: 5 March 2026 becomes 2026-03-05.
        today = String.format("%d-%02d-%02d", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
        store(32.0f, 89.7f, DAY + " 08:05:09");
        store(37.3f, 99.2f, DAY + " 21:30:00");
        store(37.4f, 99.3f, DAY + " 10:00:00");
        store(38.5f, 101.2f, DAY + " 11:00:00");
        store(42.0f, 101.3f, DAY + " 12:00:00");
        store(42.1f, 107.7f, DAY + " 13:00:00");
        store(36.0f, 96.8f, "2026-03-06 08:00:00");
        store(36.0f, 96.8f, today + " 07:00:00");
    }

    ShowDataActivity statistics(boolean fahrenheit) {
        Intent intent = new Intent(app, ShowDataActivity.class);
        // flag true selects Fahrenheit, and the list intents then carry unit F; false gives C.
        intent.putExtra("flag", fahrenheit);
        return open(ShowDataActivity.class, intent);
    }

    static TextView view(Activity screen, int id) {
        return screen.findViewById(id);
    }

    @Test
    public void countsTodayThenAPickedDayByBand() throws Exception {
        ShowDataActivity screen = statistics(false);
        // With no day picked, only today's 07:00 row at 36.0 °C counts, and it falls in the normal
        // band.
        assertEquals("1", text(screen, R.id.data_tv_total_value));
        assertEquals("1", text(screen, R.id.data_tv_normal_value));
        assertEquals(Color.WHITE, view(screen, R.id.data_tv_normal_value).getCurrentTextColor());
        assertEquals(R.drawable.data_normal_bg,
                shadowOf(view(screen, R.id.data_tv_normal_value).getBackground()).getCreatedFromResId());
        assertEquals("0", text(screen, R.id.data_tv_high_value));
        // An empty band is drawn in gray 0xFFBFBFBF, while the non-empty normal band gets white
        // text on data_normal_bg.
        assertEquals(0xFFBFBFBF, view(screen, R.id.data_tv_high_value).getCurrentTextColor());
        screen.findViewById(R.id.data_rea_high).performClick();
        assertNull("an empty band opens nothing", shadowOf(screen).getNextStartedActivity());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.data_tv_normal_c).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.data_tv_normal_f).getVisibility());

        CalendarView calendar = screen.findViewById(R.id.data_cal);
        // CalendarView keeps its listener in a private delegate, so the test reads it by
        // reflection through field() and calls it as a tap on a day would.
        CalendarView.OnDateChangeListener pick = field(field(calendar, "mDelegate"), "mOnDateChangeListener");
        // CalendarView months count from 0, so month 2 is March and the pick is DAY, 2026-03-05.
        pick.onSelectedDayChange(calendar, 2026, 2, 5);
        // Six rows fall on DAY, and the next-day and today rows are left out. The bands shown add
        // up to 2 + 2 + 1 = 5, so one of the six counts in none of them.
        assertEquals("6", text(screen, R.id.data_tv_total_value));
        assertEquals("2", text(screen, R.id.data_tv_normal_value));
        assertEquals("2", text(screen, R.id.data_tv_high_value));
        assertEquals("1", text(screen, R.id.data_tv_higher_value));
        screen.findViewById(R.id.data_rea_higher).performClick();
        Intent list = shadowOf(screen).getNextStartedActivity();
        assertEquals(HigherTempActivity.class.getName(), list.getComponent().getClassName());
        // The picked day is passed on in the same form as DAY, with unit C because the screen was
        // opened with flag false.
        assertEquals(DAY, list.getExtras().getString("date"));
        assertEquals("C", list.getStringExtra("unit"));
    }

    @Test
    public void fahrenheitShowsItsLabelsAndOpensListsInFahrenheit() {
        ShowDataActivity screen = statistics(true);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.data_tv_high_f).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.data_tv_high_c).getVisibility());
        screen.findViewById(R.id.data_rea_normal).performClick();
        Intent list = shadowOf(screen).getNextStartedActivity();
        assertEquals(NormalTempActivity.class.getName(), list.getComponent().getClassName());
        // With no pick, the list is asked for today's date.
        assertEquals(today, list.getExtras().getString("date"));
        assertEquals("F", list.getStringExtra("unit"));
        screen.findViewById(R.id.index_ble_back_img).performClick();
        assertTrue(screen.isFinishing());
    }

    Activity list(Class<? extends Activity> band, String unit) {
        Intent intent = new Intent(app, band);
        intent.putExtra("date", DAY);
        intent.putExtra("unit", unit);
        return open(band, intent);
    }

    @Test
    public void listsShowTheDaysRowsOfTheirBandInTheirUnit() {
        Activity normal = list(NormalTempActivity.class, "C");
        // In °C the normal list holds the 32.0 and 37.3 rows, numbered from 1, with times cut to
        // hours and minutes.
        assertEquals("2", text(normal, R.id.normal_temp_count_tv));
        assertEquals("Temperature (°C)", text(normal, R.id.val_title));
        assertEquals(normal.getString(R.string.normal_c), text(normal, R.id.tv_value));
        ListView rows = normal.findViewById(R.id.normal_temp_data_tv);
        String[][] shown = {{"1", "32.0", "08:05"}, {"2", "37.3", "21:30"}};
        // Row 0 must get item_selector and row 1 item_selector1.
        int[] stripes = {R.drawable.item_selector, R.drawable.item_selector1};
        for (int i = 0; i < 2; i++) {
            // getView is called with no view to reuse, so each row is built afresh from the
            // adapter's data.
            View row = rows.getAdapter().getView(i, null, rows);
            assertEquals(shown[i][0], view(row, R.id.normal_item_serial_tv));
            assertEquals(shown[i][1], view(row, R.id.normal_item_temp_tv));
            assertEquals(shown[i][2], view(row, R.id.normal_item_time_tv));
            assertEquals(stripes[i], shadowOf(row.getBackground()).getCreatedFromResId());
        }
        normal.findViewById(R.id.normal_temp_back_img).performClick();
        assertTrue(normal.isFinishing());

        assertEquals("2", view(list(NormalTempActivity.class, "F"), R.id.normal_temp_count_tv).getText().toString());
        // For DAY in °C the lists count 1 high row and 2 higher rows, where the statistics screen
        // showed 2 and 1, so the lists and that screen place the edge rows in different bands.
        assertEquals("1", view(list(HighTempActivity.class, "C"), R.id.high_temp_count_tv).getText().toString());
        Activity highF = list(HighTempActivity.class, "F");
        assertEquals("2", text(highF, R.id.high_temp_count_tv));
        assertEquals("Temperature (°F)", text(highF, R.id.val_title));
        assertEquals("2", view(list(HigherTempActivity.class, "C"), R.id.higher_temp_count_tv).getText().toString());
        assertEquals("1", view(list(HigherTempActivity.class, "F"), R.id.higher_temp_count_tv).getText().toString());
    }

    /**
     * Unlike the Activity overload above, this one takes a list row and returns its text.
     */
    static String view(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
