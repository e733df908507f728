/*
 * Drives a screen for a Bluetooth LE thermometer. It leads the user from a closed state through
 * turning on Bluetooth, granting location permission and enabling GPS, then runs a filtered scan,
 * lists the devices found, connects to the one tapped and subscribes to its notifications. Each
 * notification is decoded as text such as "temp:36.5C", shown with a color and icon for its range,
 * converted to Fahrenheit if that unit is selected, and saved to the local database; Celsius
 * readings are also posted over HTTP. State is shared through fields: list_item backs the scan
 * list, curDev is the connected row and address is the MAC used for reconnects and saving.
 * initView must run before any scan or connection callback, because it creates the list and
 * adapter those callbacks update.
 */
package com.calrorel.ble.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.calrorel.ble.MyApplication;
import com.calrorel.ble.R;
import com.calrorel.ble.bean.Data;
import com.calrorel.ble.event.EventNewBleName;
import com.calrorel.ble.event.ReConnectEvent;
import com.calrorel.ble.event.StartTryConnectThreadEvent;
import com.calrorel.ble.style.RoundProgressBar;
import com.calrorel.ble.util.Constant;
import com.calrorel.ble.util.SoundPoolCtrl;
import com.calrorel.ble.util.SoundPoolCtrl2;
import com.calrorel.common.utils.AppLanguageUtils;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;
import org.xutils.DbManager;
import org.xutils.common.Callback;
import org.xutils.ex.DbException;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * The activity is its own click listener, and onClick dispatches on view id, so every view given
 * this listener needs a case there or it only reaches the warning log.
 */
public class IndexBleActivity extends AppCompatActivity implements View.OnClickListener {

    private static String TAG = "IndexBleActivity";
    /**
     * Stays null if x.getDb throws in onCreate; save uses it for every reading.
     */
    DbManager db;
    public FrameLayout opendFrameLayout;
    public FrameLayout closedFrameLayout;
    public FrameLayout scanFramLayout;
    private ImageView imgUpdateBleName;

    /**
     * Static list that exit() finishes one activity at a time before ending the process.
     */
    private static List<Activity> activityList = new LinkedList<>();
    /**
     * Request code 1 is used twice: for the storage permission request in checkPermissions2 and
     * for the location-settings screen, whose result onActivityResult checks.
     */
    private static final int REQUEST_CODE_OPEN_GPS = 1;
    private static final int REQUEST_CODE_PERMISSION_LOCATION = 2;
    public ImageView closedImg;
    public Button toOpenBtn;
    private ImageView scanFinishImg;
    private TextView tvBlueName;
    private TextView tvTemperature;
    private TextView tvUnit;
    private Switch swCF;
    private ImageView imgTemprtState;
    private RelativeLayout tempratureRea;
    private RelativeLayout reaUpdateBleName;
    private Button deviceConnectedBtn;
    /**
     * Counter for the scanning progress ring; the timer task steps it from 1 to 100 and then
     * resets it to 0.
     */
    int currentValue = 0;
    private ImageView ununitedImg;
    public Button aboutBtn, showDataBtn;
    private ImageView connectedImg;
    /**
     * Has the same value 2 as REQUEST_CODE_PERMISSION_LOCATION; they do not clash because
     * permission results arrive in onRequestPermissionsResult and activity results in
     * onActivityResult.
     */
    private static final int REQUEST_ENABLE = 2;
    /**
     * MAC of the last row the user tapped; connect, the reconnect loop, save and the about screen
     * all read it.
     */
    String address;
    /**
     * Set only in onDisConnected, true when the disconnect was not reported as active; while it is
     * true, each failed connect posts another retry.
     */
    private boolean isReconnect = false;
    /**
     * Row map of the currently connected device, or null when none is connected or its row is no
     * longer in the list.
     */
    private HashMap<String, Object> curDev;
    private MyApplication myApplication;
    private SoundPoolCtrl soundPoolCtrl;
    private SoundPoolCtrl2 soundPoolCtrl2;

    private TextView scanBluetooth;
    public ImageView scanImg;
    RoundProgressBar barStroke, barFill, barStrokeText;
    public ImageView opendImg;
    BluetoothAdapter bluetoothAdapter;
    public ListView mScanListView;
    /**
     * Each row map holds ItemImage (icon id), ItemTitle (name or MAC), ItemText (MAC), ClassOfDev
     * (major class as text) and BleDev (the BleDevice).
     */
    ArrayList<HashMap<String, Object>> list_item;
    SimpleAdapter list_itemAdapter;
    /**
     * The timer runs on its own thread from onCreate until onDestroy cancels it.
     */
    Timer updateTimer;
    TimerTask updateTimerTask;
    /**
     * Numeric text cut from the last notification, before any unit conversion.
     */
    String temperatureStr;
    /**
     * True while the unit switch is on Fahrenheit; it is passed to ShowDataActivity so that screen
     * can pick its unit.
     */
    boolean flag = false;//控制温度单位标志


    /**
     * Keeps the screen on, binds views (init also wires the unit switch), runs the one-time
     * agreement check, opens the database, starts the progress-ring timer and registers for
     * EventBus events. Bluetooth itself is not touched until the user presses toOpenBtn or
     * deviceConnectedBtn.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_index_ble);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        init();
        myApplication = (MyApplication) getApplication();
        DbManager.DaoConfig daoConfig = myApplication.getDaoConfig();
        firstRun();
        deviceConnectedBtn.setOnClickListener(this);

        try {
            // If this throws, the exception is only printed and db stays null.
            db = x.getDb(daoConfig);
        } catch (DbException e) {
            e.printStackTrace();
        }
        //语音
        soundPoolCtrl = new SoundPoolCtrl(this);
        soundPoolCtrl2 = new SoundPoolCtrl2(this);

        aboutBtn = findViewById(R.id.index_ble_about_devices_btn);
        showDataBtn = findViewById(R.id.index_ble_data_statistics_btn);
        scanBluetooth = findViewById(R.id.index_ble_scan_ok_tv);
        opendImg = findViewById(R.id.index_ble_back_img);
        opendImg.setOnClickListener(this);
        barStroke = findViewById(R.id.index_ble_roundprogress);
        barStroke.setMax(100);
        updateTimer = new Timer();
        // Runs every 50 ms on the Timer thread, so one sweep from 1 to 100 takes about 100 × 50 =
        // 5000 ms before the counter wraps to 0.
        updateTimerTask = new TimerTask() {
            @Override
            public void run() {
                //update progressbar
                currentValue++;
                barStroke.setValue(currentValue);
                if (currentValue >= 100) {
                    currentValue = 0;
                }
            }
        };
        updateTimer.schedule(updateTimerTask, 0, 50);//0毫秒后启动定时器，定时器执行间隔50毫秒

        reaUpdateBleName.setOnClickListener(this);
        closedImg.setOnClickListener(this);
        toOpenBtn.setOnClickListener(this);
        if (curDev == null) {
            deviceConnectedBtn.setOnClickListener(this);
        }

        // Paired with unregister in onDestroy; without this registration retryConnect,
        // onReConnectEvent and newBTName never run.
        EventBus.getDefault().register(this);
    }

    /**
     * The flag is written false before the dialog is shown, so the agreement dialog appears at
     * most once per install, even if the user leaves without agreeing. With any language other
     * than "zh" the flag is still cleared and no dialog appears.
     */
    private void firstRun() {
        SharedPreferences sharedPreferences = getSharedPreferences("FirstRun", Context.MODE_PRIVATE);
        boolean user_first = sharedPreferences.getBoolean("First", true);
        if (user_first) {
            sharedPreferences.edit().putBoolean("First", false).commit();
            String currentLan = AppLanguageUtils.getContextLang(this);
            Log.i(TAG, "firstRun lang = " + currentLan);
            if (currentLan.equals("zh")) {
                startDialog();
            }
        }
    }

    /**
     * Shows a non-cancelable agreement dialog with a custom layout; only the agree view closes it,
     * and closing it leads to the storage permission request.
     */
    private void startDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        alertDialog.setCancelable(false);
        Window window = alertDialog.getWindow();
        if (window != null) {
            window.setContentView(R.layout.open_dialog);
            window.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            RelativeLayout reaDialog = window.findViewById(R.id.open_dialog_rea);
            // Measures the layout with unspecified size to get its natural width; the window is
            // then set 50 px wider than that and dims the content behind it by half.
            reaDialog.measure(View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED));
            layoutParams.width = reaDialog.getMeasuredWidth() + 50;
            layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            layoutParams.dimAmount = 0.5f;
            window.setAttributes(layoutParams);
            TextView tvContent = window.findViewById(R.id.tv_content);
            TextView tvCancel = window.findViewById(R.id.open_dialog_cancel);
            TextView tvAgree = window.findViewById(R.id.open_dialog_agree);
            // Cancel only shows a toast; since the dialog cannot be cancelled, it stays open until
            // agree is tapped.
            tvCancel.setOnClickListener(v -> Toast.makeText(this, "需要同意才可进入应用", Toast.LENGTH_SHORT).show());
            tvAgree.setOnClickListener(v -> {
                alertDialog.cancel();
                checkPermissions2();
            });
            String content = tvContent.getText().toString();
            SpannableStringBuilder style = new SpannableStringBuilder();
            style.append(content);
            // Each link is a six-character span starting at the first or last 《 in the layout
            // text. That character must be present, because indexOf returning -1 would hand
            // setSpan a negative start.
            int startBuIndex = content.indexOf("《");
            style.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    Intent intent = new Intent(IndexBleActivity.this, UserAgreementActivity.class);
                    intent.putExtra("main", "main");
                    startActivity(intent);
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    // Draws the link in a fixed color without the default underline.
                    ds.setColor(0xFF70BFEA);
                    ds.setUnderlineText(false);
                }
            }, startBuIndex, startBuIndex + 6, 0);
            int endBuIndex = content.lastIndexOf("《");
            style.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    Intent intent = new Intent(IndexBleActivity.this, PrivacyPolicyActivity.class);
                    intent.putExtra("main", "main");
                    startActivity(intent);
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(0xFF70BFEA);
                    ds.setUnderlineText(false);
                }
            }, endBuIndex, endBuIndex + 6, 0);

            // LinkMovementMethod is what makes the ClickableSpans respond to taps; the styled text
            // alone would draw them without handling clicks.
            tvContent.setMovementMethod(LinkMovementMethod.getInstance());
            tvContent.setText(style, TextView.BufferType.SPANNABLE);
        }
    }

    /**
     * Requests write-storage permission only if it is not yet granted. The answer comes back with
     * request code 1, which onRequestPermissionsResult does not act on.
     */
    private void checkPermissions2() {
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        List<String> needRequestPermissionList = new ArrayList<>();
        for (String perm : permissions) {
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                needRequestPermissionList.add(perm);
            }
        }
        if (!needRequestPermissionList.isEmpty()) {//如果列表为空，就是全部权限都获取了
            String[] requestPermissions = new String[needRequestPermissionList.size()];//将List转为数组
            ActivityCompat.requestPermissions(this, needRequestPermissionList.toArray(requestPermissions), REQUEST_CODE_OPEN_GPS);
        }
    }

    /**
     * Must run before anything touches these views; it also attaches the unit-switch listener
     * through switchState.
     */
    private void init() {
        opendFrameLayout = findViewById(R.id.index_ble_opened_fra);
        closedFrameLayout = findViewById(R.id.index_ble_closed_fra);
        scanFramLayout = findViewById(R.id.index_ble_scan_bluetooth_fra);
        closedImg = findViewById(R.id.index_ble_unnited_back_img);
        toOpenBtn = findViewById(R.id.index_ble_closed_btn_toopen);
        scanFinishImg = findViewById(R.id.index_ble_img_scan_finish);
        tvBlueName = findViewById(R.id.index_ble_name_tv);
        tvTemperature = findViewById(R.id.index_ble_tv_normothermia);
        tvUnit = findViewById(R.id.index_ble_tv_c);
        swCF = findViewById(R.id.index_ble_sw_cf);
        imgTemprtState = findViewById(R.id.index_ble_img_normothermia);
        imgUpdateBleName = findViewById(R.id.index_ble_update_blename_img);
        reaUpdateBleName = findViewById(R.id.index_ble_update_blename_rea);
        ununitedImg = findViewById(R.id.index_ble_ununited_img);
        deviceConnectedBtn = findViewById(R.id.index_ble_device_connected_btn);
        connectedImg = findViewById(R.id.index_ble_connected_img);
        tempratureRea = findViewById(R.id.temprature_state);

        switchState();//切换温度单位

        imgUpdateBleName.setOnClickListener(this);
        tvBlueName.setOnClickListener(this);
    }

    /**
     * Creates the list behind the scan ListView. The SimpleAdapter binds only the ItemTitle key to
     * the row text, so the other keys are data for this class, not display. It runs each time the
     * scan screen opens and replaces list_item, dropping earlier rows.
     */
    private void initView() {
        mScanListView = findViewById(R.id.index_ble_scan_lv);
        list_item = new ArrayList<HashMap<String, Object>>();
        list_itemAdapter = new SimpleAdapter(this, list_item, R.layout.scan_list_item, new String[]{"ItemTitle"}, new int[]{R.id.scan_item_tv_dev_name});
        mScanListView.setAdapter(list_itemAdapter);
        mScanListView.setOnItemClickListener(Item_Click_Callback);
    }

    /**
     * Returns the major device class that Add_DeviceToList stored as a string under ClassOfDev.
     */
    String Get_Class_Of_Device(int position) {
        HashMap<String, Object> item = list_item.get(position);
        return (String) item.get("ClassOfDev");
    }

    boolean Check_valid_bt_device(int position) {
        return true;
    }

    /**
     * Linear search of list_item by the MAC stored under ItemText. Returns null when no row
     * matches, for example after a new scan cleared the list while the device stayed connected.
     */
    HashMap<String, Object> getConnectItemByMac(String mac) {
        for (int i = 0; i < list_item.size(); i++) {
            HashMap<String, Object> item = list_item.get(i);
            String name = (String) item.get("ItemText");
            if (name.equals(mac)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Records the tapped row's MAC in address first, because connect, the reconnect loop and save
     * all read that field.
     */
    AdapterView.OnItemClickListener Item_Click_Callback = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            HashMap<String, Object> item = list_item.get(position);
            address = (String) item.get("ItemText");

            String title = (String) item.get("ItemTitle");
            BleDevice device = (BleDevice) item.get("BleDev");

            // Only one device is kept: the previous connection is dropped before a new one is
            // attempted.
            if (curDev != null) {
                BleManager.getInstance().disconnect((BleDevice) curDev.get("BleDev"));
            }

            if (Check_valid_bt_device(position)) {
                // The scan is cancelled before connecting, and the name label shows the tapped
                // title at once, before the connection result is known.
                if (BleManager.getInstance().isConnected(device) == false) {
                    BleManager.getInstance().cancelScan();
                    connect(address);


                    tvBlueName.setText(title);
                }
            } else {
                String ret = Get_Class_Of_Device(position);
                Log.i(TAG, "不支持的设备: COD=" + ret);
            }
        }
    };

    /**
     * Runs on an EventBus background thread, so the 3000 ms sleep does not block the UI; it then
     * posts ReConnectEvent, which is handled on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void retryConnect(StartTryConnectThreadEvent event) throws InterruptedException {
        Thread.sleep(3000);
        EventBus.getDefault().post(new ReConnectEvent());
    }

    /**
     * Reconnects to the last tapped MAC if it is not connected. Together with onConnectFail, which
     * posts the start event again while isReconnect is true, this forms a loop that tries about
     * every three seconds until a connection succeeds.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReConnectEvent(ReConnectEvent event) {
        Log.i(TAG, "onRecountEvent.address=" + address);
        if (!BleManager.getInstance().isConnected(address)) {
            connect(address);
        }
    }

    /**
     * Every outcome of the connection is handled in this callback: failure, success (which also
     * subscribes to readings) and disconnection.
     */
    private void connect(final String address) {
        BleManager.getInstance().connect(address, new BleGattCallback() {

            @Override
            public void onStartConnect() {
                Log.i(TAG, "开始建立连接");
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                Log.i(TAG, "连接失败");
                // Resets the icon of any previously connected row before reporting the failure.
                if (curDev != null) {
                    updateConnectUI(curDev, false);
                    curDev = null;
                }
                ShowToast(getString(R.string.connect_fail));
                // A failure during a reconnect attempt schedules the next try.
                if (isReconnect) {
                    EventBus.getDefault().post(new StartTryConnectThreadEvent());
                }
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                Log.i(TAG, "连接成功");
                ShowToast("连接成功");
                // Switches from the scan screen to the reading screen and re-enables the bottom
                // buttons that onDisConnected greys out and disables.
                scanFramLayout.setVisibility(View.GONE);
                opendFrameLayout.setVisibility(View.VISIBLE);
                ununitedImg.setVisibility(View.GONE);
                connectedImg.setVisibility(View.VISIBLE);
                reaUpdateBleName.setVisibility(View.VISIBLE);
                // Clearing the text means a unit toggle before the first reading has nothing stale
                // to convert.
                tvTemperature.setText("");
                tvTemperature.setVisibility(View.VISIBLE);
                tempratureRea.setVisibility(View.VISIBLE);
                deviceConnectedBtn.setText(getString(R.string.index_ble_device_connected));
                aboutBtn.setEnabled(true);
                aboutBtn.setOnClickListener(IndexBleActivity.this);
                showDataBtn.setEnabled(true);
                showDataBtn.setOnClickListener(IndexBleActivity.this);
                showDataBtn.setTextColor(Color.BLACK);
                showDataBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.index_ble_bottom_btnbg));
                aboutBtn.setTextColor(Color.BLACK);
                aboutBtn.setBackground(getResources().getDrawable(R.drawable.index_ble_bottom_btnbg));

                // Any earlier row goes back to the disconnected icon before the new row is looked
                // up and marked.
                if (curDev != null) {
                    updateConnectUI(curDev, false);
                    curDev = null;
                }

                // May be null if the device is not in the current list; then no row icon changes.
                curDev = getConnectItemByMac(bleDevice.getMac());

                // Stored on the application so the rename check in onClick and other screens can
                // reach the connected device.
                myApplication.setBleDevice(bleDevice);
                if (curDev != null) {
                    updateConnectUI(curDev, true);
                }
                list_itemAdapter.notifyDataSetChanged();
                // Subscribes to notifications on the service and characteristic named by Constant;
                // every reading arrives through onCharacteristicChanged below.
                BleManager.getInstance().notify(
                        bleDevice,
                        Constant.uuid_service,
                        Constant.uuid_characteristic_write,
                        new BleNotifyCallback() {

                            @Override
                            public void onNotifySuccess() {

                            }

                            @Override
                            public void onNotifyFailure(BleException exception) {
                            }

                            // The payload is UTF-8 text with a five-character "temp:" prefix, and
                            // branches are tested in the order C, F, Lo, Hi. Example: "temp:36.5C"
                            // gives temperatureStr "36.5", which falls in identifyC's first range;
                            // with °F selected it becomes 1.8 × 36.5 + 32 = 97.7, shown as "97.7".
                            @Override
                            public void onCharacteristicChanged(byte[] data) {
                                tvUnit.setVisibility(View.VISIBLE);
                                try {
                                    String s = new String(data, "UTF-8");
                                    Log.i(TAG, "未处理的数据=" + s);
                                    if (s.contains("temp:") && s.contains("C")) {
                                        // Cuts the text between the prefix and the unit letter;
                                        // the display first shows this raw value, then replaces it
                                        // if the unit label disagrees.
                                        temperatureStr = s.substring(5, s.indexOf("C"));
                                        float valueC = Float.parseFloat(temperatureStr);
                                        Log.i(TAG, "接收到数据= " + temperatureStr);
                                        identifyC(valueC);
                                        tvTemperature.setText(temperatureStr);
                                        // Alpha is set to 0 and back to 1 while a 0-to-1 animation
                                        // over 2000 ms plays, so each new value fades in; the
                                        // Fahrenheit branch does the same over 1000 ms.
                                        tvTemperature.setAlpha(0);
                                        AlphaAnimation alphaAnimationShow = new AlphaAnimation(0, 1);
                                        alphaAnimationShow.setDuration(2000);
                                        alphaAnimationShow.setFillAfter(true);
                                        tvTemperature.setAlpha(1);
                                        tvTemperature.setAnimation(alphaAnimationShow);
                                        alphaAnimationShow.start();

                                        /**
                                         * 切换单位时进行转换操作
                                         */
                                        if (tvUnit.getText().toString().equals("°F")) {
                                            float f = (float) (1.8 * valueC + 32);
                                            String s1 = formatFloat(f);
                                            tvTemperature.setText(s1);
                                        }
                                        // Saving is wrapped so a parse or database failure inside
                                        // save does not undo the display update already made.
                                        try {
                                            save(data);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else if (s.contains("temp:") && s.contains("F")) {
                                        // Example: "temp:98.6F" gives "98.6"; if the label reads
                                        // °C, it is shown as (98.6 − 32) / 1.8 = 37.0, formatted
                                        // "37.0".
                                        temperatureStr = s.substring(5, s.indexOf("F"));
                                        float valueF = Float.parseFloat(temperatureStr);
                                        tvTemperature.setText(temperatureStr);
                                        tvTemperature.setAlpha(0);
                                        AlphaAnimation alphaAnimationShow = new AlphaAnimation(0, 1);
                                        alphaAnimationShow.setDuration(1000);
                                        alphaAnimationShow.setFillAfter(true);
                                        tvTemperature.setAlpha(1);
                                        tvTemperature.setAnimation(alphaAnimationShow);
                                        alphaAnimationShow.start();

                                        identifyF(valueF);
                                        /**
                                         * 转成摄氏度
                                         */
                                        if (tvUnit.getText().toString().equals("°C")) {
                                            double f = (valueF - 32) / 1.8;
                                            String s1 = formatFloat((float) f);
                                            tvTemperature.setText(s1);
                                        }
                                        try {
                                            save(data);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }else if (s.contains("Lo")) {
                                        // Out-of-range readings show a fixed word in red and set
                                        // the state icon; no number is parsed, so unit conversion
                                        // does not apply and identifyC/identifyF are not called.
                                        Log.i(TAG, "温度异常=" + s);
                                        String temperature_abnormal = s.substring(5);
                                        Log.i(TAG, "异常温度：" + temperature_abnormal);

                                        tvTemperature.setText("Low");
                                        tvTemperature.setTextColor(Color.RED);
                                        Drawable drawable1 = getResources().getDrawable(R.mipmap.index_ble_high);
                                        imgTemprtState.setImageDrawable(drawable1);
                                        try {
                                            save(data);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }else if (s.contains("Hi")) {
                                        // Same handling as the Lo case, with the word "High".
                                        tvTemperature.setText("High");
                                        tvTemperature.setTextColor(Color.RED);
                                        Drawable drawable1 = getResources().getDrawable(R.mipmap.index_ble_high);
                                        imgTemprtState.setImageDrawable(drawable1);
                                        try {
                                            save(data);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
            }

            // Returns the row icon and the reading screen to the unconnected look. Only
            // disconnects not reported as active start the retry loop; the user's own disconnect
            // from deviceConnectedBtn is expected to arrive as active and leaves isReconnect
            // false.
            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                if (curDev != null) {
                    updateConnectUI(curDev, false);
                    curDev = null;
                }
                isReconnect = !isActiveDisConnected;
                if (!isActiveDisConnected) {
                    Log.i(TAG, "isActiveDisConnected = " + isActiveDisConnected);
                    EventBus.getDefault().post(new StartTryConnectThreadEvent());
                }
                Toast.makeText(IndexBleActivity.this, getString(R.string.disconnected), Toast.LENGTH_LONG).show();
                reaUpdateBleName.setVisibility(View.GONE);
                imgTemprtState.setVisibility(View.GONE);
                tvUnit.setVisibility(View.INVISIBLE);
                tvTemperature.setAlpha(0);
                ununitedImg.setVisibility(View.VISIBLE);
                showDataBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.index_ble_bottom_btnbg_before));
                showDataBtn.setTextColor(0xff959595);
                showDataBtn.setEnabled(false);
                aboutBtn.setBackground(getResources().getDrawable(R.drawable.index_ble_bottom_btnbg_before));
                aboutBtn.setTextColor(0xff959595);
                aboutBtn.setEnabled(false);
                // The button label is the connection state that onClick reads, so it must be set
                // back here for the next tap to start a scan instead of disconnecting.
                deviceConnectedBtn.setText(getString(R.string.index_ble_please_connect));
                deviceConnectedBtn.setOnClickListener(IndexBleActivity.this);
                Log.i(TAG, "蓝牙断开.....");
            }
        });
    }

    /**
     * 摄氏度的判断
     */
    @SuppressLint("ResourceAsColor")
    public void identifyC(float valueC) {
        // Maps a Celsius value to color, icon and sound. 32 ≤ v < 37.4 gets the first color and
        // icon; 37.4 ≤ v < 38.5 plays soundPoolCtrl with the second pair; 38.5 ≤ v ≤ 42 plays
        // soundPoolCtrl2 with red. Outside 32–42 nothing matches, so the icon becomes visible with
        // its previous drawable and the text keeps its previous color. Example: 37.9 falls in the
        // middle range.
        imgTemprtState.setVisibility(View.VISIBLE);
        if (valueC >= 32 && valueC < 37.4) {
            tvTemperature.setTextColor(0xFF54C4A2);
            Drawable drawable1 = getResources().getDrawable(R.mipmap.index_ble_normol);
            imgTemprtState.setImageDrawable(drawable1);
        } else if (valueC >= 37.4 && valueC < 38.5) {
            soundPoolCtrl.stop("");
            soundPoolCtrl.player("2");
            tvTemperature.setTextColor(0xFFED9A5A);
            Drawable drawable1 = getResources().getDrawable(R.mipmap.index_ble_normothermia);
            imgTemprtState.setImageDrawable(drawable1);
        } else if (valueC >= 38.5 && valueC <= 42) {
            soundPoolCtrl2.stop("");
            soundPoolCtrl2.player("2");
            tvTemperature.setTextColor(Color.RED);
            Drawable drawable1 = getResources().getDrawable(R.mipmap.index_ble_high);
            imgTemprtState.setImageDrawable(drawable1);
        }
    }

    /**
     * 华氏度的判断
     */
    @SuppressLint("ResourceAsColor")
    public void identifyF(float valueF) {
        // Uses the Celsius bounds converted by 1.8 × c + 32: 32 → 89.6, 37.4 → 99.32, 38.5 → 101.3
        // and 42 → 107.6, so a reading lands in the same band in either unit. Unlike identifyC, it
        // plays no sound.
        imgTemprtState.setVisibility(View.VISIBLE);
        if (valueF >= 89.6 && valueF < 99.32) {
            tvTemperature.setTextColor(0xFF54C4A2);
            Drawable drawable1 = getResources().getDrawable(R.mipmap.index_ble_normol);
            imgTemprtState.setImageDrawable(drawable1);
        } else if (valueF >= 99.32 && valueF < 101.3) {
            tvTemperature.setTextColor(0xFFED9A5A);
            Drawable drawable1 = getResources().getDrawable(R.mipmap.index_ble_normothermia);
            imgTemprtState.setImageDrawable(drawable1);
        } else if (valueF >= 101.3 && valueF <= 107.6) {
            tvTemperature.setTextColor(Color.RED);
            Drawable drawable1 = getResources().getDrawable(R.mipmap.index_ble_high);
            imgTemprtState.setImageDrawable(drawable1);
        }
    }

    /**
     * 控制温度的单位，显示，或者转换
     */

    public void switchState() {
        // Converts whatever number is on display when the switch flips, treating it as being in
        // the previous unit. Example: 36.5 becomes 97.7 with °F, and switching back gives (97.7 −
        // 32) / 1.8 = 36.5. Text that is not a number, such as "Low" or "High", fails parseFloat,
        // the error is caught, and the text stays as it is.
        swCF.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String temprture = tvTemperature.getText().toString();
                if (isChecked == true) {
                    // flag is what the data-statistics button passes on; the label text is what
                    // onCharacteristicChanged checks.
                    flag = true;
                    tvUnit.setText("°F");
                    if (!TextUtils.isEmpty(temprture)) {
                        try {
                            float value_c = Float.parseFloat(temprture);
                            float f = (float) (1.8 * value_c + 32);
                            String s = formatFloat(f);
                            tvTemperature.setText(s);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    flag = false;
                    tvUnit.setText("°C");
                    if (!TextUtils.isEmpty(temprture)) {
                        try {
                            float value_f = Float.parseFloat(temprture);
                            float s = (float) ((value_f - 32) / 1.8);
                            String s1 = formatFloat(s);
                            tvTemperature.setText(s1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * The pattern "00.0" forces at least two integer digits and one decimal, and Locale.US keeps
     * the separator a dot on every device locale, which the later parseFloat calls rely on.
     * Examples: 9.5 → "09.5" and 100.4 → "100.4"; DecimalFormat rounds half-even by default.
     */
    public String formatFloat(float temperature) {
        DecimalFormat df = new DecimalFormat("00.0", DecimalFormatSymbols.getInstance(Locale.US));
        return df.format(temperature);
    }

    /**
     * Decodes the payload again and stores one Data row per notification, choosing the branch in
     * the same C, F, Lo, Hi order as the display code. Only the Celsius branch also uploads.
     */
    public void save(byte[] data) throws UnsupportedEncodingException {
        Data pick = new Data();
        pick.setId(0);
        String s = new String(data, "UTF-8");
        if (s.contains("C")) {
            Log.i(TAG, "存储到数据库中s=" + s);
            // For "temp:36.5C", value_c is 36.5 and value_f is 97.7 after formatFloat and
            // parseFloat round it to one decimal.
            float valueC = Float.parseFloat(s.substring(5, s.indexOf("C")));
            Log.i(TAG, "cValue=" + valueC);
            float valueF = (float) (1.8 * valueC + 32);
            Log.i(TAG, "fValue=" + valueF);

            String s1 = formatFloat(valueF);
            Log.i(TAG, "s1= " + s1);
            // The timestamp has one-second resolution and is used later to find this row again
            // after the upload.
            Date date = new Date(System.currentTimeMillis());
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Log.i(TAG, "format=" + format);
            String format1 = format.format(date);
            Log.i(TAG, "dateStr= " + format1);
            pick.setValue_c(valueC);
            pick.setMac_value(address);
            Log.i(TAG, "address=" + address);
            pick.setValue_f(Float.parseFloat(s1));
            pick.setTime(format1);
            // net_up 0 marks the row as not yet uploaded; onSuccess below sets it to 1.
            pick.setNet_up(0);
            pick.setLow_high("");

            try {
                Log.i(TAG, "before=");
                db.save(pick);
                Log.i(TAG, "save方法");
            } catch (DbException e) {
                e.printStackTrace();
            }
            // The request body is a one-element JSON array built by Gson from UptoHttp, carrying
            // id 0, the MAC, the time text and the Celsius value.
            UptoHttp uptoHttp = new UptoHttp(0, address, format1, valueC);
            List<UptoHttp> list = new ArrayList<>();
            list.add(uptoHttp);

            /**
             * 上传网络接口
             * String mac 设备mac地址
             * String pickTime 数据采集时间yyyy-MM-dd HH:mm:ss
             * float tempera 体温值
             */
            RequestParams params = new RequestParams(Constant.updatePath);
            params.setAsJsonContent(true);
            params.setBodyContent(getJsonStringByEntity(list));
            params.setBodyContentType(Constant.contentType);
            x.http().post(params, new Callback.CacheCallback<String>() {
                @Override
                public boolean onCache(String result) {
                    return false;
                }

                @Override
                public void onSuccess(String result) {
                    Log.i(TAG, "result= " + result);
                    try {
                        JSONObject jsonObject=new JSONObject(result);
                        int code = jsonObject.getInt("code");
                        if (code==-2){
                            startActivity(new Intent(IndexBleActivity.this,ErrorMacDialog.class));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    pick.setNet_up(1);
                    try {
                        List<Data> all = db.selector(Data.class).where("time", "=", format1).findAll();
                        if (all != null && all.size() > 0) {
                            pick.setId(all.get(0).getId());
                            db.update(pick);
                        }
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    Log.e(TAG, "ex= " + ex);
                }

                @Override
                public void onCancelled(CancelledException cex) {

                }

                @Override
                public void onFinished() {

                }
            });
        }
        else if (s.contains("F")) {
            // For "temp:98.6F", value_f is 98.6 and value_c is (98.6 − 32) / 1.8 = 37.0 after
            // rounding. This branch saves locally only and keeps net_up 0.
            float valueF = Float.parseFloat(s.substring(5, s.indexOf("F")));
            float valuec = (float) ((valueF - 32) / 1.8);
            String s1 = formatFloat(valuec);
            // 获取存储时间
            Date date = new Date(System.currentTimeMillis());
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String format1 = format.format(date);
            pick.setValue_c(Float.parseFloat(s1));
            pick.setMac_value(address);
            pick.setValue_f(valueF);
            pick.setTime(format1);
            pick.setNet_up(0);
            pick.setLow_high("");
            try {
                db.save(pick);
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
        else if (s.contains("Lo")){
            // Lo and Hi rows carry only the MAC, the time and, in low_high, the text after the
            // fifth character; the temperature fields are not set here.
            String temperature_abnormal = s.substring(5);
            Log.i(TAG, "温度异常：" + temperature_abnormal);
            // 获取存储时间
            Date date = new Date(System.currentTimeMillis());
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String format1 = format.format(date);
            pick.setMac_value(address);
            pick.setTime(format1);
            pick.setNet_up(0);
            pick.setLow_high(temperature_abnormal);
            try {
                db.save(pick);
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
        else if (s.contains("Hi")){
            String temperature_abnormal = s.substring(5);
            Log.i(TAG, "温度异常gao：" + temperature_abnormal);
            // 获取存储时间
            Date date = new Date(System.currentTimeMillis());
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String format1 = format.format(date);
            pick.setMac_value(address);
            pick.setTime(format1);
            pick.setNet_up(0);
            pick.setLow_high(temperature_abnormal);
            try {
                db.save(pick);
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Upload record. Gson writes its fields under their own names, so renaming a field changes the
     * JSON keys the server receives.
     */
    class UptoHttp {
        int id;
        String mac;
        String picktime;
        float tempera;

        public UptoHttp(int id, String mac, String picktime, float tempera) {
            this.id = id;
            this.mac = mac;
            this.picktime = picktime;
            this.tempera = tempera;
        }
    }

    /**
     * Serializes any object with a new Gson instance and logs the JSON before returning it.
     */
    public static String getJsonStringByEntity(Object o) {
        Gson gson = new Gson();
        String str = gson.toJson(o);
        Log.i("DbTestActivity", str);
        return str;
    }

    /**
     * Sets the icon value under ItemImage in the row map and refreshes the list; callers that
     * disconnect pass curDev and then clear it.
     */
    void updateConnectUI(HashMap<String, Object> item, boolean connect) {
        if (connect) {
            item.put("ItemImage", R.drawable.btn_bt_on_connect);
        } else {
            item.put("ItemImage", R.drawable.btn_bt_on_disconnect);

        }
        list_itemAdapter.notifyDataSetChanged();
    }

    /**
     * Single toast that ShowToast reuses; it is created on the first call.
     */
    Toast myToast = null;

    /**
     * Each call cancels whatever is showing and shows the new text, so rapid messages replace each
     * other instead of queueing.
     */
    public void ShowToast(String text) {
        if (null == myToast)
            myToast = Toast.makeText(this, text, Toast.LENGTH_SHORT);

        myToast.cancel();
        myToast.setText(text);
        myToast.show();
    }


    /**
     * Acts only on the location request: each granted permission goes to onPermissionGranted and
     * denied ones are dropped, so a denial leaves the scan screen without a scan. Results for code
     * 1 from checkPermissions2 do nothing here.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                 int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_PERMISSION_LOCATION) {
            if (grantResults.length > 0) {
                for (int i = 0; i < grantResults.length; i++) {
                    int grantResult = grantResults[i];
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        String permission = permissions[i];

                        onPermissionGranted(permission);
                    }
                }
            }
        }
    }

    /**
     * Start of the scan path. With Bluetooth off, it asks the system to turn it on and returns;
     * onActivityResult calls this method again on RESULT_OK. With Bluetooth on, an already granted
     * location permission goes straight to onPermissionGranted; otherwise it is requested with
     * code 2.
     */
    private void checkPermissions() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!bluetoothAdapter.isEnabled()) {
            Toast.makeText(this, getString(R.string.please_open_blue), Toast.LENGTH_LONG).show();
            Enable_Bluetooth();
            return;
        }
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
        List<String> needRequestPermissionList = new ArrayList<>();
        for (String perm : permissions) {
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                needRequestPermissionList.add(perm);
            } else {
                //on granted
                onPermissionGranted(perm);
            }
        }
        if (!needRequestPermissionList.isEmpty()) {//如果列表为空，就是全部权限都获取了
            String[] requestPermissions = new String[needRequestPermissionList.size()];//将List转为数组
            ActivityCompat.requestPermissions(this, needRequestPermissionList.toArray(requestPermissions), REQUEST_CODE_PERMISSION_LOCATION);
        }
    }

    /**
     * The system's enable dialog returns through onActivityResult with REQUEST_ENABLE.
     */
    private void Enable_Bluetooth() {
        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableIntent, REQUEST_ENABLE);
    }

    /**
     * Code 1 returns from the location settings screen: GPS is checked again, and the scan starts
     * only if GPS is now on. Code 2 with RESULT_OK means Bluetooth was turned on, so the
     * permission check runs again; any other result ends the path.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_OPEN_GPS) {
            if (checkGPSIsOpen()) {
                setScanRule();
                Log.i(TAG, "onActivityResult startScan");
                startScan();
            }
        } else if (requestCode == REQUEST_ENABLE && resultCode == RESULT_OK) {
            checkPermissions();
        }
    }

    /**
     * From API 23 on, the scan waits for the GPS provider to be on and otherwise asks the user to
     * open the location settings; below that level the scan rule is set and the scan starts at
     * once.
     */
    private void onPermissionGranted(String permission) {
        switch (permission) {
            case Manifest.permission.ACCESS_FINE_LOCATION:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkGPSIsOpen()) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.notifyTitle)
                            .setMessage(R.string.gpsNotifyMsg)
                            .setNegativeButton(R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Refusing to open the settings closes the activity.
                                            finish();
                                        }
                                    })
                            .setPositiveButton(R.string.setting,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                            // The answer comes back in onActivityResult under code
                                            // 1, which re-checks GPS before scanning.
                                            startActivityForResult(intent, REQUEST_CODE_OPEN_GPS);
                                        }
                                    })

                            .setCancelable(false)
                            .show();
                } else {
                    setScanRule();
                    Log.i(TAG, "onPermissionGranted startScan");
                    startScan();
                }
                break;
        }
    }

    /**
     * Uses the rule set by setScanRule, which must come first. The list is cleared when the scan
     * starts and each result is added as it arrives, so onScanFinished has nothing left to do.
     */
    private void startScan() {
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                list_item.clear();
                list_itemAdapter.notifyDataSetChanged();
            }

            @Override
            public void onLeScan(BleDevice bleDevice) {
                super.onLeScan(bleDevice);
            }

            @Override
            public void onScanning(BleDevice result) {
                Add_DeviceToList(result);
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {

            }
        });
    }

    /**
     * Devices already listed by MAC are skipped, though Check_DeviceIsExist may still refresh
     * their name. A device without a name is titled by its MAC. The first added row switches the
     * scan status to finished, hiding the progress ring.
     */
    public void Add_DeviceToList(BleDevice bleDevice) {
        BluetoothDevice device = bleDevice.getDevice();
        if (Check_DeviceIsExist(device)) {
            return;
        }

        String name = device.getName();//得到蓝牙设备的名字
        if (TextUtils.isEmpty(name)) {
            name = device.getAddress();
        }
        int dev_class = device.getBluetoothClass().getMajorDeviceClass();
        HashMap<String, Object> item = new HashMap<String, Object>();

        // The starting icon reflects whether the library already holds a connection to this
        // device.
        if (BleManager.getInstance().isConnected(bleDevice)) {
            item.put("ItemImage", R.drawable.btn_bt_on_connect);
        } else {
            item.put("ItemImage", R.drawable.btn_bt_on_disconnect);
        }

        item.put("ItemTitle", name);
        item.put("ItemText", device.getAddress());
        item.put("ClassOfDev", String.valueOf(dev_class));
        item.put("BleDev", bleDevice);
        list_item.add(item);
        scanBluetooth.setText(R.string.scan_over);
        barStroke.setVisibility(View.GONE);
        scanFinishImg.setVisibility(View.VISIBLE);

        list_itemAdapter.notifyDataSetChanged();
        Log.i(TAG, "Add_DeviceToList");
    }

    /**
     * Stops the scan, releases BleManager, cancels the progress timer, stops both sound players
     * and unregisters from EventBus. The timer must be cancelled here, or its thread keeps ticking
     * after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        Log.i(TAG, "=================onDestroy =================");
        BleManager.getInstance().cancelScan();
        BleManager.getInstance().destroy();
        updateTimer.cancel();
        soundPoolCtrl.stop("2");
        soundPoolCtrl2.stop("2");
        EventBus.getDefault().unregister(this);
        super.onDestroy();

    }


    /**
     * Matches rows by MAC. On a match, a non-empty new name replaces the title, so a device first
     * listed under its MAC shows its name once an advertisement carries it; returning true keeps
     * the caller from adding a duplicate.
     */
    private boolean Check_DeviceIsExist(BluetoothDevice device) {
        Log.i(TAG, "Check_DeviceIsExist");

        for (int i = 0; i < list_item.size(); i++) {
            HashMap<String, Object> item = list_item.get(i);
            String text = (String) item.get("ItemText");
            Log.i(TAG, "list_item[" + i + "]:" + text + " device:" + device.getAddress());
            if (text.equals(device.getAddress())) {
                String old_name = (String) item.get("ItemTitle");
                String new_name = device.getName();
                Log.i(TAG, "address=" + text + " old name=" + old_name + " new name=" + new_name);
                if (!TextUtils.isEmpty(new_name)) {
                    item.put("ItemTitle", new_name);
                    list_itemAdapter.notifyDataSetChanged();
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Limits results to devices advertising the service UUID from Constant, turns on auto-connect
     * in the library and stops the scan after 10000 ms, which is 10 s.
     */
    private void setScanRule() {
        UUID[] serviceUuids = new UUID[]{UUID.fromString(Constant.uuid_service)};
        boolean isAutoConnect = true;
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setServiceUuids(serviceUuids)
                .setDeviceName(true, (String[]) null)
                .setDeviceMac("")
                .setAutoConnect(isAutoConnect)
                .setScanTimeOut(10000).build();
        BleManager.getInstance().initScanRule(scanRuleConfig);
    }

    /**
     * Only the GPS provider counts; a missing LocationManager is treated as off.
     */
    private boolean checkGPSIsOpen() {
        LocationManager locationManager
                = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null)
            return false;
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Ends the whole process after finishing the listed activities, not just this screen.
     */
    public  void exit() {
        //关闭所有Activity
        for (Activity activity : activityList) {
            activity.finish();
        }

        System.exit(0);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.index_ble_closed_btn_toopen://此时位于设备没有打开时点击了"是" ,就需要判断蓝牙是否打开,没打开就走动态申请权限的流程
                closedFrameLayout.setVisibility(View.GONE);
                scanFramLayout.setVisibility(View.VISIBLE);
                // initView must run before checkPermissions, because the scan callbacks fill the
                // list it creates.
                initView();
                scanImg = findViewById(R.id.index_ble_scan_back_img);
                scanImg.setOnClickListener(this);

                // Init and the timing settings are applied each time this path runs: one reconnect
                // attempt after 5000 ms, a 20 s connect timeout and a 5 s operation timeout.
                BleManager.getInstance().init(getApplication());
                BleManager.getInstance().enableLog(true).setReConnectCount(1, 5 * 1000).setConnectOverTime(20 * 1000).setOperateTimeout(5 * 1000);
                checkPermissions();
                break;
            // All three back images quit the app through exit().
            case R.id.index_ble_back_img:
            case R.id.index_ble_scan_back_img:
            case R.id.index_ble_unnited_back_img:
                Log.i(TAG, "退出应用");
                exit();
                break;
            case R.id.index_ble_name_tv:
            case R.id.index_ble_update_blename_img://此时位于显示蓝牙名称时的修改图标或者蓝牙的名称,跳转到修改蓝牙名称的界面
                ShowToast("点击了修改图标");
                Log.i(TAG, "点击了修改图标");
                // The rename screen opens only for a connected device; the toast above still shows
                // when this returns early.
                if (BleManager.getInstance().isConnected(myApplication.getBleDevice()) == false)
                    return;
                Intent updateBleIntent = new Intent(IndexBleActivity.this, UpdateBleDialog.class);
                Bundle bdl = new Bundle();
                bdl.putString("blename", tvBlueName.getText().toString());
                updateBleIntent.putExtras(bdl);
                startActivity(updateBleIntent);
                break;
            case R.id.index_ble_about_devices_btn://此时的位置是显示界面的关于设备界面,跳转到关于设备的界面
                Intent intent = new Intent(IndexBleActivity.this, AboutDeviceActivity.class);
                Bundle bundle = new Bundle();
                // Passes the MAC of the last tapped device to the about screen.
                bundle.putString("address", address);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case R.id.index_ble_data_statistics_btn:
                Log.i(TAG, "flag=" + flag);
                Intent intent4 = new Intent(IndexBleActivity.this, ShowDataActivity.class);
                Bundle bundle1 = new Bundle();
                // Passes the current unit choice so the statistics screen can match it.
                bundle1.putBoolean("flag", flag);
                intent4.putExtras(bundle1);
                startActivity(intent4);
                break;
            case R.id.index_ble_device_connected_btn:
                String s = deviceConnectedBtn.getText().toString();
                // The connection state is read from the button label. The connected text means
                // disconnect everything; anything else starts a new scan if Bluetooth is on, or
                // returns to the closed screen if it is off.
                if (getString(R.string.index_ble_device_connected).equals(s)) {
                    Log.i(TAG, "设备已连接就反回了");
                    BleManager.getInstance().disconnectAllDevice();
                    // onConnectSuccess makes this view visible again on the next connection.
                    tvTemperature.setVisibility(View.GONE);
                } else {
                    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    boolean enabled = mBluetoothAdapter.isEnabled();
                    if (enabled) {
                        Log.i(TAG, "蓝牙已打开");
                        scanFramLayout.setVisibility(View.VISIBLE);
                        initView();
                        scanImg = findViewById(R.id.index_ble_scan_back_img);
                        scanImg.setOnClickListener(this);

                        // Same setup as the toOpenBtn path, so a scan started from here has the
                        // same timeouts.
                        BleManager.getInstance().init(getApplication());
                        BleManager.getInstance().enableLog(true).setReConnectCount(1, 5 * 1000).setConnectOverTime(20 * 1000).setOperateTimeout(5 * 1000);
                        checkPermissions();
                    } else {
                        opendFrameLayout.setVisibility(View.GONE);
                        closedFrameLayout.setVisibility(View.VISIBLE);
                    }
                }
                break;
            default:
                Log.w(TAG, "no impl id" + v.getId());
                break;
        }
    }

    /**
     * 更新蓝牙名称
     *
     * @param event 新的蓝牙名称
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void newBTName(EventNewBleName event) {
        // Runs on the main thread and shows the name carried by the event in place of the old one.
        tvBlueName.setText(event.name);
    }
}
