/*
 * Drives IndexBleActivity from first launch through scanning, connecting, readings, alarms, the
 * unit switch, rename, about and exit, each on a phone freshly set up by AppTestBase. Readings
 * arrive through send, as the thermometer would notify them, or through direct calls to identifyC
 * and identifyF to check band boundaries. Alarms are checked by reflection on the screen's two
 * alarm fields and their players. Screens the app starts are read from the shadow's
 * started-activity queue, and a test opens one itself, with that same intent, only when it needs
 * to act on it.
 */
package com.calrorel.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.calrorel.ble.bean.Data;
import com.calrorel.ble.ui.AboutDeviceActivity;
import com.calrorel.ble.ui.ErrorMacDialog;
import com.calrorel.ble.ui.IndexBleActivity;
import com.calrorel.ble.ui.PrivacyPolicyActivity;
import com.calrorel.ble.ui.ShowDataActivity;
import com.calrorel.ble.ui.UpdateBleDialog;
import com.calrorel.ble.ui.UserAgreementActivity;
import com.clj.fastble.data.BleDevice;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends AppTestBase {

    IndexBleActivity scanningMainScreen() {
        return scanning(IndexBleActivity.class);
    }

    /**
     * Lists the thermometer and taps its row, so the screen starts out connected.
     */
    IndexBleActivity connectedMainScreen() {
        IndexBleActivity screen = scanningMainScreen();
        connectListed(screen.findViewById(R.id.index_ble_scan_lv), 0);
        return screen;
    }

    /**
     * getCreatedFromResId gives the resource the icon's drawable was loaded from, for comparison
     * with R.mipmap ids.
     */
    static int icon(Activity screen) {
        ImageView state = screen.findViewById(R.id.index_ble_img_normothermia);
        return shadowOf(state.getDrawable()).getCreatedFromResId();
    }

    /**
     * Reads the screen's alarm field, then that object's mediaPlayer, which both alarms inherit
     * from SoundPoolCtrl.
     */
    static boolean playing(Activity screen, String alarm) throws ReflectiveOperationException {
        MediaPlayer player = field(field(screen, alarm), "mediaPlayer");
        return player.isPlaying();
    }

    /**
     * In a Chinese locale the agreement dialog shows, and agreeing is remembered: the next screen
     * opened afterwards shows none.
     */
    @Test
    @Config(qualifiers = "zh")
    public void firstLaunchInChineseAsksForAgreementOnce() {
        IndexBleActivity screen = open(IndexBleActivity.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView content = dialog.findViewById(R.id.tv_content);
        Spanned text = (Spanned) content.getText();
        Class<?>[] opened = {UserAgreementActivity.class, PrivacyPolicyActivity.class};
        String[] titles = {"《用户协议》", "《隐私政策》"};
        // The links come in span order: the user agreement first, then the privacy policy, and
        // each starts its own screen with the main extra.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        for (int i = 0; i < 2; i++) {
            assertEquals(titles[i], text.subSequence(text.getSpanStart(links[i]), text.getSpanEnd(links[i])).toString());
            links[i].onClick(content);
            Intent intent = shadowOf(screen).getNextStartedActivity();
            assertEquals(opened[i].getName(), intent.getComponent().getClassName());
            assertEquals("main", intent.getStringExtra("main"));
        }
        // Cancel only shows a toast and leaves the dialog open, so there is no way in without
        // agreeing.
        dialog.findViewById(R.id.open_dialog_cancel).performClick();
        assertEquals("需要同意才可进入应用", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.open_dialog_agree).performClick();
        assertFalse(dialog.isShowing());
        // Agreeing goes on to ask for one permission only, storage writing.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(screen).getLastRequestedPermission().requestedPermissions);

        // Reset so the dialog recorded from the first screen cannot count against the null check.
        ShadowAlertDialog.reset();
        open(IndexBleActivity.class);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Three devices advertise. Only the two with the thermometer service are listed, each once,
     * with its name as the title or its MAC when it has no name.
     */
    @Test
    public void scanListsEachThermometerOnceByNameElseMac() {
        String unnamed = "A4:C1:38:00:00:02";
        advertise(unnamed, null, THERMOMETER_SERVICE);
        advertise("11:22:33:44:55:66", "Heart", 0x180d);
        IndexBleActivity screen = scanningMainScreen();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // After the scan the list frame shows, the progress ring is gone, and the status reads
        // scan_over.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.index_ble_scan_bluetooth_fra).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.index_ble_roundprogress).getVisibility());
        assertEquals(screen.getString(R.string.scan_over), text(screen, R.id.index_ble_scan_ok_tv));
        ListView list = screen.findViewById(R.id.index_ble_scan_lv);
        assertEquals(2, list.getAdapter().getCount());
        // The list order is not fixed, so the named row is found by its ItemText, which holds the
        // MAC.
        int named = MAC.equals(((HashMap<?, ?>) list.getAdapter().getItem(0)).get("ItemText")) ? 0 : 1;
        assertEquals("TM-01", ((HashMap<?, ?>) list.getAdapter().getItem(named)).get("ItemTitle"));
        assertEquals(unnamed, ((HashMap<?, ?>) list.getAdapter().getItem(1 - named)).get("ItemTitle"));

        shadowOf(adapter.getRemoteDevice(unnamed)).setName("TM-02");
        // Adding a listed device again replaces that row's title with the new name instead of
        // adding a row.
        screen.Add_DeviceToList(new BleDevice(adapter.getRemoteDevice(unnamed)));
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("TM-02", ((HashMap<?, ?>) list.getAdapter().getItem(1 - named)).get("ItemTitle"));

        // With nothing connected, tapping the name opens no rename dialog.
        screen.findViewById(R.id.index_ble_name_tv).performClick();
        assertNull("rename while not connected", shadowOf(screen).getNextStartedActivity());
    }

    /**
     * With Bluetooth off, the scan tap shows the closed frame, and its button asks the system, for
     * a result, to enable Bluetooth.
     */
    @Test
    public void bluetoothOffAsksToEnableItThenScans() {
        shadowOf(adapter).setEnabled(false);
        IndexBleActivity screen = open(IndexBleActivity.class);
        screen.findViewById(R.id.index_ble_device_connected_btn).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.index_ble_closed_fra).getVisibility());
        screen.findViewById(R.id.index_ble_closed_btn_toopen).performClick();
        assertEquals(screen.getString(R.string.please_open_blue), ShadowToast.getTextOfLatestToast());
        Intent enable = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        // A refusal ends it: no second request follows.
        shadowOf(screen).receiveResult(enable, Activity.RESULT_CANCELED, null);
        assertNull("declined: not asked again", shadowOf(screen).getNextStartedActivityForResult());

        shadowOf(adapter).setEnabled(true);
        // Accepting with the adapter on starts exactly one scan.
        shadowOf(screen).receiveResult(enable, Activity.RESULT_OK, null);
        idle();
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size());
    }

    @Test
    public void gpsOffOffersSettingsOrCloses() {
        LocationManager location = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        IndexBleActivity screen = scanningMainScreen();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A scan tap with GPS off shows this dialog instead of scanning.
        assertEquals(screen.getString(R.string.gpsNotifyMsg), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Positive opens location settings for a result; coming back with GPS on scans and lists
        // the thermometer.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        idle();
        assertEquals(1, ((ListView) screen.findViewById(R.id.index_ble_scan_lv)).getAdapter().getCount());

        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        screen.findViewById(R.id.index_ble_device_connected_btn).performClick();
        // Negative finishes the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(screen.isFinishing());
    }

    /**
     * Connected: the scan frame is gone, the opened frame shows the device name, and the about and
     * statistics buttons are enabled.
     */
    @Test
    public void tappedThermometerConnects() {
        IndexBleActivity screen = connectedMainScreen();
        assertEquals(View.GONE, screen.findViewById(R.id.index_ble_scan_bluetooth_fra).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.index_ble_opened_fra).getVisibility());
        assertEquals("TM-01", text(screen, R.id.index_ble_name_tv));
        assertEquals(screen.getString(R.string.index_ble_device_connected), text(screen, R.id.index_ble_device_connected_btn));
        assertTrue(screen.findViewById(R.id.index_ble_about_devices_btn).isEnabled());
        assertTrue(screen.findViewById(R.id.index_ble_data_statistics_btn).isEnabled());
    }

    /**
     * The first attempt is never accepted. After 25 s of looper time a second gatt shows the retry
     * and no failure toast has appeared yet; by 45 s the toast is connect_fail.
     */
    @Test
    public void failedConnectIsRetriedOnceAfterFiveSecondsThenReported() {
        IndexBleActivity screen = scanningMainScreen();
        shadowOf((ListView) screen.findViewById(R.id.index_ble_scan_lv)).performItemClick(0);
        List<?> gatts = shadowOf(adapter.getRemoteDevice(MAC)).getBluetoothGatts();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertEquals(2, gatts.size());
        assertFalse(screen.getString(R.string.connect_fail).equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(screen.getString(R.string.connect_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void celsiusReadingIsShownStoredAndUploaded() throws Exception {
        IndexBleActivity screen = connectedMainScreen();
        send("temp:36.5C");
        TextView value = screen.findViewById(R.id.index_ble_tv_normothermia);
        assertEquals("36.5", value.getText().toString());
        // 36.5 is shown in the lowest band's colour.
        assertEquals(0xFF54C4A2, value.getCurrentTextColor());
        // The reading is stored at once; ErrorMacDialog starts later, so the test waits for it
        // while the background work runs.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(ErrorMacDialog.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        Data row = rows().get(0);
        assertEquals(36.5, row.getValue_c(), 0.01);
        // Stored in both units: 36.5 × 1.8 + 32 = 97.7.
        assertEquals(97.7, row.getValue_f(), 0.01);
        assertEquals(MAC, row.getMac_value());
        // The time is stored as yyyy-MM-dd HH:mm:ss, and the upload sends the same text as
        // picktime.
        assertTrue(row.getTime(), row.getTime().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // net_up turns 1 once the upload has gone through; the test waits for this on its own,
        // after the dialog.
        waitFor(() -> {
            try {
                return rows().get(0).getNet_up() == 1;
            } catch (Exception e) {
                return false;
            }
        });
        // The body is a JSON array of one object with id 0, and its time matches the stored row.
        assertEquals("[{\"id\":0,\"mac\":\"" + MAC + "\",\"picktime\":\"" + row.getTime() + "\",\"tempera\":36.5}]",
                uploads().toString());
    }

    @Test
    public void celsiusBandsSetColourIconAndAlarm() throws Exception {
        IndexBleActivity screen = connectedMainScreen();
        TextView value = screen.findViewById(R.id.index_ble_tv_normothermia);
        // Pairs on each side of two boundaries, 37.3/37.4 and 38.4/38.5: from 37.4 a reading takes
        // the middle band and the first alarm, from 38.5 the top band and the second alarm.
        float[] readings = {32f, 37.3f, 37.4f, 38.4f, 38.5f, 42f};
        int[] colours = {0xFF54C4A2, 0xFF54C4A2, 0xFFED9A5A, 0xFFED9A5A, 0xFFFF0000, 0xFFFF0000};
        int[] icons = {R.mipmap.index_ble_normol, R.mipmap.index_ble_normol, R.mipmap.index_ble_normothermia,
                R.mipmap.index_ble_normothermia, R.mipmap.index_ble_high, R.mipmap.index_ble_high};
        for (int i = 0; i < readings.length; i++) {
            // Called directly, so each boundary is checked without the notify path.
            screen.identifyC(readings[i]);
            assertEquals("" + readings[i], colours[i], value.getCurrentTextColor());
            assertEquals("" + readings[i], icons[i], icon(screen));
            assertEquals("" + readings[i], i == 2 || i == 3, playing(screen, "soundPoolCtrl"));
            assertEquals("" + readings[i], i >= 4, playing(screen, "soundPoolCtrl2"));
            // Both alarms are stopped after each reading, so the next check sees only that
            // reading's alarm.
            stopAlarms(screen);
        }
        // Below 32 the colour is the top band's again, though 32 itself is in the lowest band.
        screen.identifyC(31.9f);
        assertEquals(0xFFFF0000, value.getCurrentTextColor());
    }

    static void stopAlarms(Activity screen) throws ReflectiveOperationException {
        ((com.calrorel.ble.util.SoundPoolCtrl) field(screen, "soundPoolCtrl")).stop("");
        ((com.calrorel.ble.util.SoundPoolCtrl) field(screen, "soundPoolCtrl2")).stop("");
    }

    @Test
    public void fahrenheitBandsSetColour() {
        IndexBleActivity screen = connectedMainScreen();
        TextView value = screen.findViewById(R.id.index_ble_tv_normothermia);
        // Fahrenheit bands: up to 99.3 lowest, 99.4 to 101.2 middle, from 101.3 top; 37.4 °C is
        // 99.32 °F and 38.5 °C is 101.3 °F.
        float[] readings = {99.3f, 99.4f, 101.2f, 101.3f, 107.6f};
        int[] colours = {0xFF54C4A2, 0xFFED9A5A, 0xFFED9A5A, 0xFFFF0000, 0xFFFF0000};
        for (int i = 0; i < readings.length; i++) {
            screen.identifyF(readings[i]);
            assertEquals("" + readings[i], colours[i], value.getCurrentTextColor());
        }
    }

    @Test
    public void fahrenheitReadingIsShownInCelsiusAndStoredNotUploaded() throws Exception {
        IndexBleActivity screen = connectedMainScreen();
        send("temp:98.6F");
        // (98.6 - 32) / 1.8 = 37.0, shown in Celsius.
        assertEquals("37.0", text(screen, R.id.index_ble_tv_normothermia));
        Data row = rows().get(0);
        assertEquals(37.0, row.getValue_c(), 0.01);
        assertEquals(98.6, row.getValue_f(), 0.01);
        // Half a second for background work; even then a Fahrenheit reading leads to no upload and
        // no ErrorMacDialog.
        Thread.sleep(500);
        idle();
        assertTrue(uploads().isEmpty());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void loAndHiAreShownInRedAndStored() throws Exception {
        IndexBleActivity screen = connectedMainScreen();
        send("temp:Lo");
        TextView value = screen.findViewById(R.id.index_ble_tv_normothermia);
        // Lo and Hi are shown as Low and High, in red with the top band's icon; they are stored as
        // sent, in low_high, and the rows come back in arrival order.
        assertEquals("Low", value.getText().toString());
        assertEquals(0xFFFF0000, value.getCurrentTextColor());
        assertEquals(R.mipmap.index_ble_high, icon(screen));
        send("temp:Hi");
        assertEquals("High", value.getText().toString());
        assertEquals("Lo", rows().get(0).getLow_high());
        assertEquals("Hi", rows().get(1).getLow_high());
    }

    @Test
    public void switchConvertsTheReadingAndSetsTheStatisticsUnit() {
        IndexBleActivity screen = connectedMainScreen();
        send("temp:37.0C");
        Switch unit = screen.findViewById(R.id.index_ble_sw_cf);
        // Switching on converts the shown value, so 37.0 °C becomes 98.6 °F, and the unit label
        // follows.
        unit.setChecked(true);
        assertEquals("98.6", text(screen, R.id.index_ble_tv_normothermia));
        assertEquals("°F", text(screen, R.id.index_ble_tv_c));
        // While the switch is on, a new Celsius reading is shown converted: 36.5 gives 97.7.
        send("temp:36.5C");
        assertEquals("97.7", text(screen, R.id.index_ble_tv_normothermia));
        screen.findViewById(R.id.index_ble_data_statistics_btn).performClick();
        Intent statistics = shadowOf(screen).getNextStartedActivity();
        assertEquals(ShowDataActivity.class.getName(), statistics.getComponent().getClassName());
        // flag is true while Fahrenheit is shown.
        assertTrue(statistics.getExtras().getBoolean("flag"));
        // Switching off shows the latest reading in Celsius again.
        unit.setChecked(false);
        assertEquals("36.5", text(screen, R.id.index_ble_tv_normothermia));
        assertEquals("°C", text(screen, R.id.index_ble_tv_c));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void formatFloatKeepsTwoDigitsAndADecimalPointOnAGermanPhone() throws Exception {
        IndexBleActivity screen = connectedMainScreen();
        // At least two integer digits and one rounded decimal: 5 gives 05.0, 9.96 rounds up to
        // 10.0 and 100.44 to 100.4, always with a point, though a German locale writes a comma.
        assertEquals("05.0", screen.formatFloat(5f));
        assertEquals("10.0", screen.formatFloat(9.96f));
        assertEquals("100.4", screen.formatFloat(100.44f));

        send("temp:37.9C");
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        // The upload keeps the point too; 37.9 × 1.8 + 32 = 100.22, stored as 100.2.
        assertTrue(uploads().get(0), uploads().get(0).endsWith("\"tempera\":37.9}"));
        assertEquals(100.2, rows().get(0).getValue_f(), 0.01);
        Switch unit = screen.findViewById(R.id.index_ble_sw_cf);
        unit.setChecked(true);
        assertEquals("100.2", text(screen, R.id.index_ble_tv_normothermia));
        unit.setChecked(false);
        assertEquals("37.9", text(screen, R.id.index_ble_tv_normothermia));
    }

    @Test
    public void connectedButtonDisconnectsWithoutRetry() throws Exception {
        IndexBleActivity screen = connectedMainScreen();
        // When connected, this button disconnects, and its text goes back to please_connect.
        screen.findViewById(R.id.index_ble_device_connected_btn).performClick();
        idle();
        assertEquals(screen.getString(R.string.index_ble_please_connect), text(screen, R.id.index_ble_device_connected_btn));
        assertFalse(screen.findViewById(R.id.index_ble_about_devices_btn).isEnabled());
        // 3.5 s of real time, the same wait in which the other retry tests see the retry, yet only
        // the first gatt exists: a disconnect the user asks for is not retried.
        Thread.sleep(3500);
        idle();
        assertEquals(1, shadowOf(adapter.getRemoteDevice(MAC)).getBluetoothGatts().size());
    }

    @Test
    public void disconnectNotAskedForIsRetriedUntilConnected() throws Exception {
        IndexBleActivity screen = connectedMainScreen();
        // A disconnect the user did not ask for resets the button, and the app opens a second gatt
        // by itself; accepting that gatt connects again.
        shadowOf(gatt).notifyDisconnection(MAC);
        idle();
        assertEquals(screen.getString(R.string.index_ble_please_connect), text(screen, R.id.index_ble_device_connected_btn));
        List<?> gatts = shadowOf(adapter.getRemoteDevice(MAC)).getBluetoothGatts();
        waitFor(() -> gatts.size() == 2);
        accept((android.bluetooth.BluetoothGatt) gatts.get(1));
        assertEquals(screen.getString(R.string.index_ble_device_connected), text(screen, R.id.index_ble_device_connected_btn));
    }

    /**
     * The two gatts are the first connection and the one reconnected by hand. The retry the
     * unrequested disconnect set up arrives while connected again and opens none. The later
     * disconnect the user asks for is not retried, so the count stays 2.
     */
    @Test
    public void retryEndsOnceConnectedSoADisconnectAskedForStays() throws Exception {
        IndexBleActivity screen = connectedMainScreen();
        shadowOf(gatt).notifyDisconnection(MAC);
        idle();
        screen.findViewById(R.id.index_ble_device_connected_btn).performClick();
        idle();
        connectListed(screen.findViewById(R.id.index_ble_scan_lv), 0);
        Thread.sleep(3500); // the retry comes while connected again by hand
        idle();
        screen.findViewById(R.id.index_ble_device_connected_btn).performClick();
        idle();
        Thread.sleep(3500);
        idle();
        assertEquals(2, shadowOf(adapter.getRemoteDevice(MAC)).getBluetoothGatts().size());
    }

    @Test
    public void destroyedScreenStopsItsRingTimer() throws Exception {
        IndexBleActivity screen = open(IndexBleActivity.class);
        // Removed from screens so closeScreens does not destroy it again.
        screens.remove(0).destroy();
        int value = field(screen, "currentValue");
        // If the ring's timer still ran, currentValue would change over these 200 ms.
        Thread.sleep(200);
        assertEquals(value, (int) field(screen, "currentValue"));
    }

    /**
     * The pencil opens UpdateBleDialog, filled in with the current name.
     */
    @Test
    public void renameWritesTheNameThenResetsAndShowsIt() {
        IndexBleActivity screen = connectedMainScreen();
        screen.findViewById(R.id.index_ble_update_blename_img).performClick();
        Intent rename = shadowOf(screen).getNextStartedActivity();
        assertEquals(UpdateBleDialog.class.getName(), rename.getComponent().getClassName());
        UpdateBleDialog dialog = open(UpdateBleDialog.class, rename);
        EditText name = dialog.findViewById(R.id.update_edit_et);
        assertEquals("TM-01", name.getText().toString());
        // The clear image empties the field.
        dialog.findViewById(R.id.update_edit_cancel_img).performClick();
        assertEquals("", name.getText().toString());
        name.setText("TM-09");
        dialog.findViewById(R.id.update_finish_btn).performClick();
        idle();
        // After the new name is written, the last command written is AT+REST, and the screen shows
        // the new name.
        assertEquals("AT+REST", new String(shadowOf(gatt).getLatestWrittenBytes(), StandardCharsets.UTF_8));
        assertEquals("TM-09", text(screen, R.id.index_ble_name_tv));
        assertTrue(dialog.isFinishing());

        // A second dialog from the same intent: the cancel text just finishes it.
        UpdateBleDialog cancelled = open(UpdateBleDialog.class, rename);
        cancelled.findViewById(R.id.update_cancel_tv).performClick();
        assertTrue(cancelled.isFinishing());
    }

    @Test
    public void aboutShowsTheDeviceAndOpensTheMarket() {
        IndexBleActivity screen = connectedMainScreen();
        screen.findViewById(R.id.index_ble_about_devices_btn).performClick();
        Intent about = shadowOf(screen).getNextStartedActivity();
        AboutDeviceActivity aboutScreen = open(AboutDeviceActivity.class, about);
        // About shows the connected device's MAC and the version, with the privacy row hidden.
        assertEquals(MAC, text(aboutScreen, R.id.about_tv_mac_value));
        assertEquals("1.0.7", text(aboutScreen, R.id.tv_version));
        assertEquals(View.INVISIBLE, aboutScreen.findViewById(R.id.about_rea_privacy).getVisibility());
        aboutScreen.findViewById(R.id.about_rea_update).performClick();
        // The update row opens the app's store page by URI.
        assertEquals("market://details?id=com.calrorel.bletm",
                shadowOf(aboutScreen).getNextStartedActivity().getData().toString());
        // With checkActivities on, starting an activity that nothing resolves throws
        // ActivityNotFoundException; the app shows this toast in its place.
        shadowOf(app).checkActivities(true);
        aboutScreen.findViewById(R.id.about_rea_update).performClick();
        assertEquals("open market failed", ShadowToast.getTextOfLatestToast());
        aboutScreen.findViewById(R.id.about_exit_img).performClick();
        assertTrue(aboutScreen.isFinishing());
    }

    /**
     * Each of the three back images ends the process with status 0.
     */
    @Test
    public void backImagesEndTheApp() {
        IndexBleActivity screen = scanningMainScreen();
        clickUpToExit(screen.findViewById(R.id.index_ble_back_img));
        clickUpToExit(screen.findViewById(R.id.index_ble_scan_back_img));
        clickUpToExit(screen.findViewById(R.id.index_ble_unnited_back_img));
    }
}
