package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.util.Log;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for FastBle's BleManager, which no registry here serves. Written from this app's
 * calls, it does the Bluetooth LE work through Android's own android.bluetooth API: a scan for the
 * rule's services, connects with retries and a timeout, notifications and writes. Every callback
 * is handed on on the main thread.
 */
public class BleManager {
    private static final String TAG = "BleManager";
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final BleManager instance = new BleManager();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Connection> connections = new HashMap<>();
    private Application context;
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();
    private Scan scan;
    private boolean log;
    private int reConnectCount;
    private long reConnectInterval;
    private long connectOverTime = 10000;
    private long operateTimeout = 5000;

    public static BleManager getInstance() {
        return instance;
    }

    public void init(Application app) {
        context = app;
    }

    public BleManager enableLog(boolean enable) {
        log = enable;
        return this;
    }

    /** A connect that fails is tried again count times, interval ms apart. */
    public BleManager setReConnectCount(int count, long interval) {
        reConnectCount = count;
        reConnectInterval = interval;
        return this;
    }

    public BleManager setConnectOverTime(long time) {
        connectOverTime = time;
        return this;
    }

    public BleManager setOperateTimeout(int time) {
        operateTimeout = time;
        return this;
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRule = config;
    }

    private void log(String message) {
        if (log) {
            Log.i(TAG, message);
        }
    }

    public void scan(BleScanCallback callback) {
        cancelScan();
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner == null) {
            callback.onScanStarted(false);
            return;
        }
        List<ScanFilter> filters = new ArrayList<>();
        for (UUID uuid : scanRule.getServiceUuids()) {
            filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build());
        }
        scan = new Scan(callback);
        callback.onScanStarted(true);
        scanner.startScan(filters, new ScanSettings.Builder().build(), scan);
        if (scanRule.getScanTimeOut() > 0) {
            handler.postDelayed(scan, scanRule.getScanTimeOut());
        }
        log("scan started");
    }

    public void cancelScan() {
        if (scan != null) {
            scan.run();
        }
    }

    public void connect(String mac, BleGattCallback callback) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        Connection connection = new Connection(new BleDevice(device), callback);
        connections.put(mac, connection);
        callback.onStartConnect();
        connection.attempt();
    }

    public void notify(BleDevice bleDevice, String serviceUuid, String characteristicUuid,
                       BleNotifyCallback callback) {
        Connection connection = connected(bleDevice);
        BluetoothGattCharacteristic characteristic = connection == null ? null
                : connection.characteristic(serviceUuid, characteristicUuid);
        if (characteristic == null || !connection.gatt.setCharacteristicNotification(characteristic, true)) {
            callback.onNotifyFailure(new BleException("notify: no such characteristic " + characteristicUuid));
            return;
        }
        connection.notifyCallback = callback;
        connection.notifyUuid = characteristic.getUuid();
        BluetoothGattDescriptor config = characteristic.getDescriptor(CLIENT_CONFIG);
        if (config == null) {
            callback.onNotifySuccess();
            return;
        }
        config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        connection.begin(callback, null);
        if (!connection.gatt.writeDescriptor(config)) {
            connection.finish(false, "notify: descriptor not written");
        }
    }

    public void write(BleDevice bleDevice, String serviceUuid, String characteristicUuid, byte[] data,
                      BleWriteCallback callback) {
        Connection connection = connected(bleDevice);
        BluetoothGattCharacteristic characteristic = connection == null ? null
                : connection.characteristic(serviceUuid, characteristicUuid);
        if (characteristic == null) {
            callback.onWriteFailure(new BleException("write: no such characteristic " + characteristicUuid));
            return;
        }
        characteristic.setValue(data);
        connection.begin(callback, data);
        if (!connection.gatt.writeCharacteristic(characteristic)) {
            connection.finish(false, "write: not sent");
        }
    }

    public boolean isConnected(BleDevice bleDevice) {
        return connected(bleDevice) != null;
    }

    public boolean isConnected(String mac) {
        Connection connection = connections.get(mac);
        return connection != null && connection.connected;
    }

    private Connection connected(BleDevice bleDevice) {
        return bleDevice != null && isConnected(bleDevice.getMac()) ? connections.get(bleDevice.getMac()) : null;
    }

    public void disconnect(BleDevice bleDevice) {
        Connection connection = bleDevice == null ? null : connections.get(bleDevice.getMac());
        if (connection != null && connection.gatt != null) {
            connection.activeDisconnect = true;
            connection.gatt.disconnect();
        }
    }

    public void disconnectAllDevice() {
        for (Connection connection : new ArrayList<>(connections.values())) {
            disconnect(connection.device);
        }
    }

    /** Ends the scan and every connection, with no more callbacks. */
    public void destroy() {
        cancelScan();
        for (Connection connection : connections.values()) {
            handler.removeCallbacksAndMessages(connection);
            connection.pending = null;
            if (connection.gatt != null) {
                connection.gatt.disconnect();
                connection.gatt.close();
            }
        }
        connections.clear();
    }

    /** The scan under way: run() ends it, at its timeout or when cancelled. */
    private class Scan extends ScanCallback implements Runnable {
        private final BleScanCallback callback;
        private final List<BleDevice> found = new ArrayList<>();

        Scan(BleScanCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            handler.post(() -> {
                BluetoothDevice device = result.getDevice();
                if (scan != this || !scanRule.accepts(device)) {
                    return;
                }
                BleDevice bleDevice = new BleDevice(device);
                callback.onLeScan(bleDevice);
                for (BleDevice seen : found) {
                    if (seen.getMac().equals(device.getAddress())) {
                        return;
                    }
                }
                found.add(bleDevice);
                callback.onScanning(bleDevice);
            });
        }

        @Override
        public void onScanFailed(int errorCode) {
            log("scan failed: " + errorCode);
            handler.post(this);
        }

        @Override
        public void run() {
            if (scan != this) {
                return;
            }
            scan = null;
            handler.removeCallbacks(this);
            BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
            if (scanner != null) {
                scanner.stopScan(this);
            }
            log("scan finished: " + found.size());
            callback.onScanFinished(found);
        }
    }

    /** One device's connection; the Handler's messages for it carry it as their token. */
    private class Connection extends BluetoothGattCallback {
        private final BleDevice device;
        private final BleGattCallback callback;
        private BluetoothGatt gatt;
        private boolean connected;
        private boolean activeDisconnect;
        private int retries;
        private BleNotifyCallback notifyCallback;
        private UUID notifyUuid;
        private Object pending;
        private byte[] pendingData;

        Connection(BleDevice device, BleGattCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        void attempt() {
            log("connect " + device.getMac());
            BluetoothDevice remote = device.getDevice();
            gatt = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    ? remote.connectGatt(context, scanRule.isAutoConnect(), this, BluetoothDevice.TRANSPORT_LE)
                    : remote.connectGatt(context, scanRule.isAutoConnect(), this);
            handler.postAtTime(() -> failed("connect timed out"), this,
                    SystemClock.uptimeMillis() + connectOverTime);
        }

        void failed(String why) {
            handler.removeCallbacksAndMessages(this);
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
                gatt = null;
            }
            if (connections.get(device.getMac()) != this) {
                return; // a newer connect to the device took its place
            }
            if (retries++ < reConnectCount) {
                handler.postAtTime(this::attempt, this, SystemClock.uptimeMillis() + reConnectInterval);
            } else {
                connections.remove(device.getMac());
                callback.onConnectFail(device, new BleException(why));
            }
        }

        BluetoothGattCharacteristic characteristic(String serviceUuid, String characteristicUuid) {
            BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuid));
            return service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUuid));
        }

        /** A write or a notify waits for its answer, until the operate timeout. */
        void begin(Object operationCallback, byte[] data) {
            pending = operationCallback;
            pendingData = data;
            handler.postAtTime(() -> finish(false, "timed out"), pending,
                    SystemClock.uptimeMillis() + operateTimeout);
        }

        void finish(boolean success, String why) {
            Object operationCallback = pending;
            if (operationCallback == null) {
                return;
            }
            pending = null;
            handler.removeCallbacksAndMessages(operationCallback);
            if (operationCallback instanceof BleWriteCallback) {
                BleWriteCallback write = (BleWriteCallback) operationCallback;
                if (success) {
                    // Reports the whole data as packet 1 of 1, and write() sends it in one
                    // characteristic write; FastBle's write by default splits data longer than 20
                    // bytes into packets and reports each packet's index and the packet count.
                    write.onWriteSuccess(1, 1, pendingData);
                } else {
                    write.onWriteFailure(new BleException(why));
                }
            } else if (success) {
                ((BleNotifyCallback) operationCallback).onNotifySuccess();
            } else {
                ((BleNotifyCallback) operationCallback).onNotifyFailure(new BleException(why));
            }
        }

        /** Runs the callback's work on the main thread, if g is still this connection's gatt. */
        private void onMain(BluetoothGatt g, Runnable work) {
            handler.post(() -> {
                if (g == gatt && connections.get(device.getMac()) == this) {
                    work.run();
                }
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            onMain(g, () -> {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    if (!g.discoverServices()) {
                        failed("services not discovered");
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    if (!connected) {
                        failed("connect failed, status " + status);
                        return;
                    }
                    connected = false;
                    connections.remove(device.getMac());
                    g.close();
                    log("disconnected " + device.getMac() + (activeDisconnect ? " as asked" : ""));
                    callback.onDisConnected(activeDisconnect, device, g, status);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            onMain(g, () -> {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    failed("services not discovered, status " + status);
                    return;
                }
                handler.removeCallbacksAndMessages(this);
                connected = true;
                callback.onConnectSuccess(device, g, status);
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            onMain(g, () -> {
                if (notifyCallback != null && characteristic.getUuid().equals(notifyUuid)) {
                    notifyCallback.onCharacteristicChanged(value);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            onMain(g, () -> finish(status == BluetoothGatt.GATT_SUCCESS, "write failed, status " + status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            onMain(g, () -> finish(status == BluetoothGatt.GATT_SUCCESS, "notify failed, status " + status));
        }
    }
}
