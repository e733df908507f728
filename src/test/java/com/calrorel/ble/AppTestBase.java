/*
 * Each test starts from an empty uploads file and a deleted database, and the adapter, permission,
 * GPS and media shadows are set before any screen opens. Screens are opened through open, which
 * records them so closeScreens can destroy them afterwards. A test reaches a connected thermometer
 * through advertise, a click that scans, then connectListed or accept. These remember the gatt and
 * characteristic that send later uses, so send needs one of them to have run first.
 */
package com.calrorel.ble;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;

import com.calrorel.ble.bean.Data;
import com.calrorel.ble.util.Constant;

import java.io.IOException;
import java.net.BindException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.xutils.ex.DbException;
import org.xutils.x;

import uploadserver.UploadServer;

/**
 * What the tests share: the upload server stand-in on the address of the bletm.server setting, a
 * phone with Bluetooth on, location granted and GPS on, and the thermometer played through
 * Robolectric's Bluetooth shadows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * The address the thermometer advertises from; connectListed and accept always look up this
     * device.
     */
    static final String MAC = "A4:C1:38:00:00:01";
    /**
     * advertise writes this number into the advertisement; a device advertising another number is
     * left out of the list.
     */
    static final int THERMOMETER_SERVICE = 0xffc6;
    static final Path UPLOADS = Paths.get("target/test-uploads.txt");

    /**
     * Every controller open started, in order, so closeScreens can destroy them newest first.
     */
    final List<ActivityController<?>> screens = new ArrayList<>();
    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both are set by accept and used by send.
     */
    BluetoothGatt gatt;
    BluetoothGattCharacteristic characteristic;

    @Before
    public void setUpPhone() throws IOException, DbException {
        try {
            // The server outlives a test, so a later start finds the port taken; the first server
            // keeps running and writes to the same UPLOADS path.
            UploadServer.start(URI.create(Constant.server).getPort(), UPLOADS);
        } catch (BindException alreadyRunning) {
            // started by an earlier test of this run
        }
        // Deleted after the server is up, so uploads() sees only this test's uploads.
        Files.deleteIfExists(UPLOADS);
        // Closing the connection first means the database is not held open while its file is
        // deleted.
        x.getDb(MyApplication.getApp().getDaoConfig()).close();
        x.app().deleteDatabase("data.db"); // xUtils keeps the first test's Application
        // Bluetooth on, fine location granted and GPS on make up the default phone; a test turns
        // one off to reach the screen that asks for it.
        shadowOf(adapter).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Robolectric's media player plays only registered sources; the alarm's resource URI gets
        // a 600 ms duration and no preparation delay, so an alarm plays without waiting.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName()
                + "/" + R.raw.alarm_37), new ShadowMediaPlayer.MediaInfo(600, 0));
    }

    @After
    public void closeScreens() {
        // Newest first, so a screen opened from another one is destroyed before the one beneath
        // it.
        Collections.reverse(screens);
        for (ActivityController<?> screen : screens) {
            // A test may already have destroyed a screen itself; that screen is not destroyed
            // again.
            if (!screen.get().isDestroyed()) {
                screen.destroy();
            }
        }
        // Runs the work posted by onDestroy before the next test begins.
        idle();
    }

    <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup drives create, start, resume and visible; the idle then runs what those steps
        // posted.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        idle();
        return screen.get();
    }

    <T extends Activity> T open(Class<T> type) {
        return open(type, new Intent(app, type));
    }

    /** Opens a BLE screen with the thermometer nearby and taps "please connect", which scans. */
    <T extends Activity> T scanning(Class<T> type) {
        T screen = open(type);
        // Advertised before the click, so the scan the click starts finds the thermometer.
        advertise(MAC, "TM-01", THERMOMETER_SERVICE);
        screen.findViewById(R.id.index_ble_device_connected_btn).performClick();
        idle();
        return screen;
    }

    static String text(Activity screen, int id) {
        // Throws ClassCastException when the id is not a TextView.
        return ((android.widget.TextView) screen.findViewById(id)).getText().toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds, for at most about 8 s of the background's work. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 160 rounds of 50 ms. The sleep lets background threads move on, and idle delivers what
        // they posted to the main thread.
        for (int i = 0; i < 160 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        // The condition is checked once more after the loop, so a timeout fails as a plain
        // assertion.
        assertTrue(done.getAsBoolean());
    }

    /** A device nearby advertises one 16-bit service UUID; the next scan may see it. */
    BluetoothDevice advertise(String mac, String name, int service) {
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setBluetoothClass(new BluetoothClass(BluetoothClass.Device.Major.HEALTH));
        // The service comes after two leading bytes, low byte first: 0xffc6 becomes 0xc6 then
        // 0xff.
        byte[] record = {3, 0x03, (byte) service, (byte) (service >> 8)};
        // RSSI -50 and timestamp 0; the result waits in the scanner's shadow until a scan delivers
        // it.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(record), -50, 0));
        return device;
    }

    /** Taps a listed device; the thermometer accepts the connection and offers its service. */
    void connectListed(ListView list, int position) {
        // The tap makes the app connect, and each attempt adds a gatt to the device's list, so the
        // newest one is the one to accept.
        shadowOf(list).performItemClick(position);
        idle();
        List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(MAC)).getBluetoothGatts();
        accept(gatts.get(gatts.size() - 1));
    }

    /** The thermometer accepts the connection of this gatt and offers its service. */
    void accept(BluetoothGatt connecting) {
        gatt = connecting;
        // The UUIDs come from Constant so the app finds this service and characteristic; NOTIFY
        // together with WRITE lets the app both subscribe and write commands.
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(Constant.uuid_service),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(UUID.fromString(Constant.uuid_characteristic_write),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(characteristic);
        shadowOf(gatt).addDiscoverableService(service);
        // Discoverable service and notification permission are set before notifyConnection, so
        // they are in place when the app's connection callback runs.
        shadowOf(gatt).allowCharacteristicNotification(characteristic);
        shadowOf(gatt).notifyConnection(MAC);
        idle();
    }

    /** The thermometer notifies a message on its characteristic. */
    void send(String message) {
        // The message goes out as its UTF-8 bytes; "temp:36.5C", for example, is ten bytes.
        characteristic.setValue(message.getBytes(UTF_8));
        // Calls the app's callback directly on the test thread; the idle then runs the UI updates
        // it posted.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
        idle();
    }

    /** A field of the object, read as the code beside it would see it. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object object, String name) throws ReflectiveOperationException {
        // Searches the runtime class, then each superclass, so mediaPlayer is found on a
        // SoundPoolCtrl2 through SoundPoolCtrl. Past the top class, whose superclass is null, the
        // last NoSuchFieldException is rethrown.
        for (Class<?> type = object.getClass(); ; type = type.getSuperclass()) {
            try {
                java.lang.reflect.Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                // The cast is unchecked, so a wrong T only fails at the caller, as a
                // ClassCastException.
                return (T) field.get(object);
            } catch (NoSuchFieldException inSuperclass) {
                if (type.getSuperclass() == null) {
                    throw inSuperclass;
                }
            }
        }
    }

    /** Runs the click, which would end the process, up to its System.exit(0). */
    static void clickUpToExit(android.view.View view) {
        // Turns exit into a SecurityException that carries the status; the empty checkPermission
        // lets everything else pass, including removing this manager in the finally.
        SecurityManager noExit = new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(java.security.Permission permission) {
            }
        };
        System.setSecurityManager(noExit);
        try {
            view.performClick();
            // fail throws an AssertionError, which the catch does not take, so a click that never
            // exits fails the test.
            org.junit.Assert.fail("no exit");
        } catch (SecurityException exit) {
            // Only status 0 passes; any other status fails here.
            org.junit.Assert.assertEquals("exit 0", exit.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
    }

    static List<String> uploads() throws IOException {
        // A missing file means nothing was uploaded since setUpPhone deleted it.
        return Files.exists(UPLOADS) ? Files.readAllLines(UPLOADS) : Collections.emptyList();
    }

    static List<Data> rows() throws DbException {
        List<Data> rows = x.getDb(MyApplication.getApp().getDaoConfig()).findAll(Data.class);
        // A null result becomes an empty list, so callers can always test size or isEmpty.
        return rows == null ? Collections.emptyList() : rows;
    }
}
