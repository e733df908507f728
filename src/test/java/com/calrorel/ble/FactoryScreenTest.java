/*
 * Drives FactoryBleActivity through one scan, a connection and a reading, then rescan, clean and a
 * disconnect the user did not ask for, which the app retries; a second test covers a connection
 * that is never accepted. A reading is stored and uploaded as on the main screen. This screen also
 * has rescan and clean buttons, shows the agreement dialog without a Chinese locale, and writes
 * connect_fail in the name field.
 */
package com.calrorel.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calrorel.ble.ui.ErrorMacDialog;
import com.calrorel.ble.ui.FactoryBleActivity;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class FactoryScreenTest extends AppTestBase {


    @Test
    public void readsRescansCleansAndShowsADisconnect() throws Exception {
        FactoryBleActivity screen = scanning(FactoryBleActivity.class);
        assertTrue("agreement in any locale", ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_rescan).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_clean).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.index_ble_device_connected_btn).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.scan_ing).getVisibility());
        ListView list = screen.findViewById(R.id.index_ble_scan_lv);
        connectListed(list, 0);
        // Once connected, the scan indicator becomes INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.scan_ing).getVisibility());
        assertEquals("TM-01", text(screen, R.id.index_ble_name_tv));

        send("temp:38.6C");
        assertEquals("38.6", text(screen, R.id.index_ble_tv_normothermia));
        // 38.6 is in the top band, and this screen uses the same colour for it as the main screen.
        assertEquals(0xFFFF0000, ((TextView) screen.findViewById(R.id.index_ble_tv_normothermia)).getCurrentTextColor());
        assertEquals(38.6, rows().get(0).getValue_c(), 0.01);
        // The uploads file is read only after ErrorMacDialog has started, which leaves the
        // background upload time to finish.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(ErrorMacDialog.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(uploads().get(0), uploads().get(0).contains("\"tempera\":38.6"));

        screen.findViewById(R.id.btn_rescan).performClick();
        // Rescan clears the reading at once; the idle then lets the new scan list the thermometer
        // again.
        assertEquals("", text(screen, R.id.index_ble_tv_normothermia));
        idle();
        list = screen.findViewById(R.id.index_ble_scan_lv);
        assertEquals(1, list.getAdapter().getCount());
        // Clean empties the list at once, with no idle needed.
        screen.findViewById(R.id.btn_clean).performClick();
        assertEquals(0, list.getAdapter().getCount());

        // A disconnect the user did not ask for: the name goes back to its default text, and the
        // app opens a second gatt on its own.
        shadowOf(gatt).notifyDisconnection(MAC);
        idle();
        assertEquals(screen.getString(R.string.index_blr_name), text(screen, R.id.index_ble_name_tv));
        List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(MAC)).getBluetoothGatts();
        waitFor(() -> gatts.size() == 2);
        accept(gatts.get(1)); // the retry connects a device that the cleaned list no longer holds
        // Shown in Celsius: (97.7 - 32) / 1.8 = 36.5.
        send("temp:97.7F");
        assertEquals("36.5", text(screen, R.id.index_ble_tv_normothermia));
    }

    @Test
    public void failedConnectShowsConnectFailAsTheName() {
        FactoryBleActivity screen = scanning(FactoryBleActivity.class);
        shadowOf((ListView) screen.findViewById(R.id.index_ble_scan_lv)).performItemClick(0);
        // Nothing accepts the connection, so 60 s of looper time lets every wait and retry run out
        // before the name is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(screen.getString(R.string.connect_fail), text(screen, R.id.index_ble_name_tv));
    }
}
