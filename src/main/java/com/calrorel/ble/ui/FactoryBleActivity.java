/*
 * Drives a single-screen BLE thermometer client: it scans for peripherals that advertise one
 * service UUID, lists them, connects to the one the user taps, subscribes to its notifications and
 * turns each text payload into a coloured temperature reading. Permission, Bluetooth-enable and
 * location checks run as a chain: checkPermissions, then onPermissionGranted, then setScanRule and
 * startScan, re-entered from onActivityResult and onRequestPermissionsResult. Readings are stored
 * through the xUtils DbManager, and Celsius readings are also posted as JSON to
 * Constant.updatePath. Unplanned disconnects start an EventBus loop (StartTryConnectThreadEvent, a
 * 3 s sleep, ReConnectEvent) that reconnects to the shared address field. curDev is the scan-list
 * row of the connected device, and its icon is kept in step with connection callbacks.
 */
package com.calrorel.ble.ui;

import android.Manifest;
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
import android.widget.ProgressBar;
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
import com.calrorel.ble.util.Constant;
import com.calrorel.ble.util.SoundPoolCtrl;
import com.calrorel.ble.util.SoundPoolCtrl2;
import com.google.gson.Gson;
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton;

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

public class FactoryBleActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Log tag shared by every Log call in this class.
     */
    private static String TAG = "IndexBleActivity";
    /**
     * Request code for the location-settings screen; checkPermissions2 also passes it for its
     * storage permission request.
     */
    private static final int REQUEST_CODE_OPEN_GPS = 1;
    /**
     * Request code for the runtime location permission; onRequestPermissionsResult reacts only to
     * this code.
     */
    private static final int REQUEST_CODE_PERMISSION_LOCATION = 2;
    public FrameLayout opendFrameLayout, closedFrameLayout;
    public ImageView closedImg, opendImg;
    public Button toOpenBtn;
    private TextView tvBlueName, tvTemperature, tvUnit;
    private ImageView imgTemprtState, connectedImg;
    /**
     * Counter advanced by updateTimerTask on the Timer thread; it runs 0 to 99 and wraps, a full
     * cycle every 5 s at the 50 ms period.
     */
    int currentValue = 0;
    Timer updateTimer;
    TimerTask updateTimerTask;

    private Button deviceConnectedBtn;       //判断蓝牙连接按钮

    // 全局蓝牙
    BluetoothAdapter bluetoothAdapter ;

    /**
     * Static list that exit() walks to finish each activity before ending the process.
     */
    private static List<Activity> activityList = new LinkedList<Activity>();

    //////////////////////////////////// 开始扫描控件
    public ListView mScanListView;
    /**
     * Scan results, one map per device with keys ItemImage, ItemTitle, ItemText (MAC), ClassOfDev
     * and BleDev; initView replaces it with a new list each time it runs.
     */
    ArrayList<HashMap<String, Object>> list_item;
    SimpleAdapter list_itemAdapter;
    ProgressBar scan_ing;
    QMUIRoundButton btn_rescan,btn_clean;

    private SoundPoolCtrl soundPoolCtrl;
    private SoundPoolCtrl2 soundPoolCtrl2;
    private Switch swCF;
    private ImageView imgUpdateBleName;

    private MyApplication myApplication;
    DbManager dbManager;
    /**
     * Row of list_item for the currently connected device, or null when nothing is connected;
     * connection callbacks swap its ItemImage between connected and disconnected.
     */
    private HashMap<String, Object> curDev;
    /**
     * Set by the °C/°F switch: true when Fahrenheit is selected.
     */
    boolean flag = false;
    /**
     * Last numeric substring cut from a notification payload, between the "temp:" prefix and the
     * unit letter.
     */
    String str;

    /**
     * True after a disconnect the app did not ask for; onConnectFail then keeps posting retry
     * events until a connection succeeds.
     */
    private boolean isReconnect = false;
    private RelativeLayout tempratureRea;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before init() runs, because init() looks up every view and wires
        // the °C/°F switch.
        setContentView(R.layout.activity_factory_ble);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);            //保持屏幕常亮
        /*=============================  首次运行弹出协议框  Start ==================================*/
        init();

        // Views must exist before firstRun, because the agreement dialog and the listeners below
        // use them.
        myApplication = ((MyApplication) getApplication());
        DbManager.DaoConfig daoConfig = myApplication.getDaoConfig();

        firstRun();
        deviceConnectedBtn.setOnClickListener(this);

        try {
            // If the database cannot be opened, the exception is only printed and dbManager stays
            // null for save().
            dbManager = x.getDb(daoConfig);
        } catch (DbException e) {
            e.printStackTrace();
        }

        /**声音池*/
        soundPoolCtrl = new SoundPoolCtrl(this);
        soundPoolCtrl2 = new SoundPoolCtrl2(this);

        opendImg = findViewById(R.id.index_ble_back_img);
        opendImg.setOnClickListener(this);

        updateTimer = new Timer();
        // Runs off the main thread every 50 ms; updateTimer.cancel() in onDestroy stops it.
        updateTimerTask = new TimerTask() {
            @Override
            public void run() {
                currentValue++;
                if (currentValue >= 100) {
                    currentValue = 0;
                }
            }
        };

        updateTimer.schedule(updateTimerTask, 0, 50);

        closedImg.setOnClickListener(this);
        toOpenBtn.setOnClickListener(this);

        if (curDev == null) {
            deviceConnectedBtn.setOnClickListener(this);
        }

        //断开重连
        EventBus.getDefault().register(this);

        // The rescan and clear buttons stay hidden until the connect button is pressed (see
        // onClick).
        btn_rescan = findViewById(R.id.btn_rescan);
        btn_clean = findViewById(R.id.btn_clean);
        scan_ing = findViewById(R.id.scan_ing);

        btn_rescan.setVisibility(View.GONE);
        btn_clean.setVisibility(View.GONE);

        btn_rescan.setChangeAlphaWhenPress(true);
        btn_clean.setChangeAlphaWhenPress(true);

        btn_rescan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rescan empties the visible list and reading before start_scan, so the new scan
                // starts from a blank screen.
                if (list_item != null)
                    list_item.clear();
                if (list_itemAdapter != null)
                    list_itemAdapter.notifyDataSetChanged();
                tvTemperature.setText("");

               start_scan();
            }
        });

        // Clear only empties the list and the reading; it does not stop a running scan or
        // disconnect.
        btn_clean.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (list_item != null)
                    list_item.clear();
                if (list_itemAdapter != null)
                    list_itemAdapter.notifyDataSetChanged();
                tvTemperature.setText("");
            }
        });
    }

    //第一次运行弹出的协议提示框
    private void firstRun(){
        // "First" defaults to true, so a fresh install shows the agreement. It is written false
        // with a synchronous commit before the dialog opens, so the dialog appears only once even
        // if the app is killed before the user agrees.
        SharedPreferences pref = getSharedPreferences("FirstRun", Context.MODE_PRIVATE);
        boolean isOpen = pref.getBoolean("First", true);
        if (isOpen) {
            pref.edit().putBoolean("First", false).commit();
            startDialog();
        }
    }

    //弹出的提示框
    private void startDialog() {
        // show() comes before window.setContentView because the dialog window is filled in only
        // after it is shown. setCancelable(false) means Back cannot close it; only the agree
        // button does.
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setContentView(R.layout.open_dialog);
            window.setGravity(Gravity.CENTER);

            //重设Dialog大小
            WindowManager.LayoutParams params = window.getAttributes();
            RelativeLayout rea = window.findViewById(R.id.open_dialog_rea);
            // The layout is measured with unconstrained specs to get its natural width; the window
            // is then made 50 px wider than that and dims what lies behind it to half.
            rea.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            params.width = rea.getMeasuredWidth() + 50;
            params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            params.dimAmount = 0.5f;
            window.setAttributes(params);

            //取消或确定按钮监听事件处理
            TextView tvContent = window.findViewById(R.id.tv_content);
            TextView tvCancel = window.findViewById(R.id.open_dialog_cancel);
            TextView tvAgree = window.findViewById(R.id.open_dialog_agree);

            // 点击不同意
            tvCancel.setOnClickListener(v -> Toast.makeText(FactoryBleActivity.this, "需要同意才可进入应用", Toast.LENGTH_SHORT).show());

            // 点击同意
            tvAgree.setOnClickListener(v -> {
                dialog.cancel();
                checkPermissions2();
            });

            //设置提示内容包括协议
            String string = tvContent.getText().toString();
            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append(string);

            //用户 《用户协议
            int index1 = string.indexOf("《");
            builder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    Intent intent = new Intent(FactoryBleActivity.this, UserAgreementActivity.class);
                    intent.putExtra("main", "main");
                    startActivity(intent);
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    // ARGB colour for both link spans; the underline is removed so the links show
                    // only by colour.
                    int myColor = 0xff70bfea;
                    ds.setColor(myColor);
                    ds.setUnderlineText(false);
                }
            }, index1, index1+6, 0);

            //用户 《隐私政策
            int index2 = string.lastIndexOf("《");
            builder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    Intent intent = new Intent(FactoryBleActivity.this, PrivacyPolicyActivity.class);
                    intent.putExtra("main", "main");
                    startActivity(intent);
                }
                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    int myColor = 0xff70bfea;
                    ds.setColor(myColor);
                    ds.setUnderlineText(false);
                }
            }, index2, index2+6, 0);

            // LinkMovementMethod is what makes the ClickableSpan ranges respond to taps.
            tvContent.setMovementMethod(LinkMovementMethod.getInstance());
            tvContent.setText(builder, TextView.BufferType.SPANNABLE);
        }
    }

    private void checkPermissions2() {

        // Only permissions not yet granted are requested. The result comes back with
        // REQUEST_CODE_OPEN_GPS, a code onRequestPermissionsResult does not act on.
        String[] permissions = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
        };

        List<String> needRequestPermissionList = new ArrayList<>();

        for (int i = 0, len = permissions.length; i < len; i++) {
            String permission = permissions[i];
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                needRequestPermissionList.add(permission);
            }
        }

        if (!needRequestPermissionList.isEmpty()) {
            ActivityCompat.requestPermissions(
                    this,
                    needRequestPermissionList.toArray(new String[needRequestPermissionList.size()]),
                    REQUEST_CODE_OPEN_GPS);
        }
    }

    /**
     * Looks up the views of both layouts (connected panel and Bluetooth-off panel) and wires the
     * name and edit-icon clicks. The scan list is set up later by initView.
     */
    private void init() {
        //开启界面
        opendFrameLayout = findViewById(R.id.index_ble_opened_fra);
        //没有权限关闭界面
        closedFrameLayout = findViewById(R.id.index_ble_closed_fra);
        //没有权限界面的返回按钮
        closedImg = findViewById(R.id.index_ble_unnited_back_img);
        //没有权限界面去打开权限的按钮
        toOpenBtn = findViewById(R.id.index_ble_closed_btn_toopen);
        //设备名字
        tvBlueName = findViewById(R.id.index_ble_name_tv);
        //温度
        tvTemperature = findViewById(R.id.index_ble_tv_normothermia);
        //摄氏度单位
        tvUnit = findViewById(R.id.index_ble_tv_c);
        //摄氏度/华氏度切换开关
        swCF = findViewById(R.id.index_ble_sw_cf);
        //状态图片
        imgTemprtState = findViewById(R.id.index_ble_img_normothermia);
        //修改蓝牙名字的图标
        imgUpdateBleName = findViewById(R.id.index_ble_update_blename_img);

        //设备连接是否的状态按钮
        deviceConnectedBtn = findViewById(R.id.index_ble_device_connected_btn);

        //蓝牙连接成功照片
        connectedImg = findViewById(R.id.index_ble_connected_img);

        tempratureRea = findViewById(R.id.temprature_state);

        // Must run after swCF and tvTemperature are assigned, because the listener it installs
        // reads and writes both.
        switchState();

        imgUpdateBleName.setOnClickListener(this);
        tvBlueName.setOnClickListener(this);
    }


    private void initView() {

        // Each call builds a new list and adapter, so earlier scan results and the maps they hold
        // are dropped; it runs before every permission-and-scan pass.
        mScanListView = findViewById(R.id
                .index_ble_scan_lv);
        //list_item和list_itemAdapter分别用来保存和显示扫描记录
        list_item = new ArrayList<HashMap<String, Object>>();
        // The adapter binds only ItemTitle to the row text view; the other map keys are data read
        // by the click and connection code.
        list_itemAdapter = new SimpleAdapter(this, list_item,
                R.layout.scan_list_item,
                new String[]{"ItemTitle"},
                new int[]{R.id.scan_item_tv_dev_name});
        mScanListView.setAdapter(list_itemAdapter);

        //Item_Click事件
        mScanListView.setOnItemClickListener(Item_Click_Callback);


    }

    //----------Bluetooth variable declaration
    String address ;
    // Get the Class of Device(major_class) of the item at position
    String Get_Class_Of_Device(int position) {
        // Reads the major device class that Add_DeviceToList stored as a decimal string.
        HashMap<String, Object> map = list_item.get(position);
        return (String) map.get("ClassOfDev");
    }

    /**
     * Linear search by MAC over the current scan list; returns null when the device is not in it,
     * for example after initView has rebuilt the list.
     */
    HashMap<String, Object> getConnectItemByMac(String mac) {
        for(int i=0; i< list_item.size(); i++) {
            HashMap<String, Object> map = list_item.get(i);
            String address = (String) map.get("ItemText");
            if(address.equals(mac)) {
                return map;
            }
        }
        return null;
    }
    //检测连接失败断开重连
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void retryConnect(StartTryConnectThreadEvent event) throws InterruptedException {
        // Runs on an EventBus background thread (ASYNC), so the 3000 ms sleep does not block the
        // UI; the follow-up event is handled on the main thread.
        Thread.sleep(3000);
        EventBus.getDefault().post(new ReConnectEvent());
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReConnectEvent(ReConnectEvent event) {
        Log.i(TAG, "onRecountEvent.address="+address);
        // address is the MAC last chosen in the scan list. The check skips a connect when a
        // connection is already up, so a retry that races a success does nothing.
        if(!BleManager.getInstance().isConnected(address)) {
            connect(address);
        }
    }

    //与ble设备服务建立连接
    private void connect(String address )
    {
        // Connects by MAC through FastBle; the callbacks below update the UI, swap the list icons,
        // start notifications and drive the reconnect loop.
        BleManager.getInstance().connect(address, new BleGattCallback() {
            @Override
            public void onStartConnect() {
                Log.i(TAG, "开始建立连接");
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                Log.i(TAG, "连接失败");
                // A failed attempt hides the rename icon, shows the failure text and resets the
                // previous row's icon.
                imgUpdateBleName.setVisibility(View.INVISIBLE);
                tvBlueName.setText(R.string.connect_fail);

                //传感器连接不成功
                if (curDev != null) {
                    updateConnectUI(curDev, false);
                    curDev = null;
                }

                ShowToast(getString(R.string.connect_fail));

                // Only when the last disconnect was not requested by the app does a failure
                // schedule another attempt, about 3 s later through retryConnect; this repeats
                // until a connect succeeds.
                if(isReconnect) {
                    EventBus.getDefault().post(new StartTryConnectThreadEvent());
                }
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                Log.i(TAG, "连接成功");
                ShowToast("连接成功");
                opendFrameLayout.setVisibility(View.VISIBLE);

                imgUpdateBleName.setVisibility(View.VISIBLE);

                connectedImg.setVisibility(View.VISIBLE);

                tvTemperature.setText("");
                tvTemperature.setVisibility(View.VISIBLE);
                tempratureRea.setVisibility(View.VISIBLE);

                // Clears the old row's connected icon first, so only one row ever shows as
                // connected.
                if (curDev != null) {
                    updateConnectUI(curDev, false);
                    curDev = null;
                }

                // The row is found by MAC; if the list no longer has it, curDev stays null and no
                // icon changes. The device is stored on the application object for the rename
                // screen.
                curDev = getConnectItemByMac(bleDevice.getMac());
                myApplication.setBleDevice(bleDevice);
                if (curDev != null) {
                    updateConnectUI(curDev, true);
                }
                list_itemAdapter.notifyDataSetChanged();

                // Subscribes to notifications on the characteristic named by
                // Constant.uuid_characteristic_write; each change delivers one text payload to
                // onCharacteristicChanged.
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

                            @Override
                            public void onCharacteristicChanged(byte[] data) {
                                tvUnit.setVisibility(View.VISIBLE);
                                try {
                                    // Payloads are decoded as UTF-8 text. A reading looks like
                                    // "temp:36.5C" or "temp:98.6F", or carries "Lo" or "Hi" for
                                    // out-of-range values.
                                    String s = new String(data, "UTF-8");
                                    Log.i(TAG, "未处理的数据=" + s);
                                    //温度处理
                                    if (s.contains("temp:") && s.contains("C")) {
                                        str = s.substring(5, s.indexOf("C"));
                                        float value = Float.parseFloat(str);

                                        Log.i(TAG, "接收到数据= " + str);
                                        // Colours and classifies by the Celsius value before any
                                        // unit conversion is shown.
                                        identifyC(value);
                                        tvTemperature.setText(str);

                                        // Fades the new reading in over 2000 ms; fillAfter keeps
                                        // it fully visible once the animation ends.
                                        tvTemperature.setAlpha(0f);
                                        AlphaAnimation alpha = new AlphaAnimation(0f, 1f);
                                        alpha.setDuration(2000);
                                        alpha.setFillAfter(true);
                                        tvTemperature.setAlpha(1f);
                                        tvTemperature.setAnimation(alpha);
                                        alpha.start();

                                        // With the switch on °F the Celsius reading is shown
                                        // converted: 36.5 * 1.8 + 32 = 97.7, shown as "97.7".
                                        if (tvUnit.getText().toString().equals("°F")) {
                                            float tem = (float) (value * 1.8 + 32);
                                            String s1 = formatFloat(tem);
                                            tvTemperature.setText(s1);
                                        }
                                        // Save failures are printed and ignored, so a database or
                                        // network error never interrupts the display.
                                        try {
                                            save(data);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }

                                    //华氏温度数据
                                    else if (s.contains("temp:") && s.contains("F") ) {

                                        // Fahrenheit payload: "temp:98.6F" gives "98.6". This
                                        // branch fades in over 1000 ms and classifies with
                                        // identifyF.
                                        str = s.substring(5, s.indexOf("F"));
                                        float v = Float.parseFloat(str);

                                        tvTemperature.setText(str);

                                        tvTemperature.setAlpha(0f);
                                        AlphaAnimation alpha = new AlphaAnimation(0f, 1f);
                                        alpha.setDuration(1000);
                                        alpha.setFillAfter(true);
                                        tvTemperature.setAlpha(1f);
                                        tvTemperature.setAnimation(alpha);
                                        alpha.start();

                                        identifyF(v);

                                        // With the switch on °C the value is shown converted:
                                        // (98.6 - 32) / 1.8 is 37.0, formatted as "37.0".
                                        if (tvUnit.getText().toString().equals("°C")) {
                                            //华氏转摄氏
                                            float tem = (float) ((v - 32) / 1.8);
                                            String s1 = formatFloat(tem);

                                            tvTemperature.setText(s1);
                                        }
                                        try {
                                            save(data);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }

                                    else if (s.contains("Lo"))
                                    {
                                        Log.i(TAG, "温度异常="+s);
                                        // The text after the first five characters is only logged
                                        // here; save() stores it in low_high.
                                        String lowTemp = s.substring(5);

                                       Log.i(TAG, "异常温度："+lowTemp);
                                        // Both out-of-range markers show red text with the
                                        // index_ble_high image and leave the unit label as it is.
                                        tvTemperature.setText("Low");
                                        tvTemperature.setTextColor(Color.RED);
                                        imgTemprtState.setImageDrawable(getResources().getDrawable(R.mipmap.index_ble_high));
                                        try {
                                            save(data);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                    else if (s.contains("Hi"))
                                    {
                                        tvTemperature.setText("High");
                                        tvTemperature.setTextColor(Color.RED);
                                        imgTemprtState.setImageDrawable(getResources().getDrawable(R.mipmap.index_ble_high));
                                        try {
                                            save(data);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }

                            }catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }

                            }


                        });
            }


            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                // Resets the row icon and forgets the current device before deciding whether to
                // retry.
                if (curDev != null) {
                    updateConnectUI(curDev, false);
                    curDev = null;
                }
                // isActiveDisConnected is true when the app itself ended the link, for example
                // through disconnectAllDevice or a new list tap; only the other case starts the 3
                // s retry loop.
                isReconnect = !isActiveDisConnected;

                if(!isActiveDisConnected) {
                    Log.i(TAG, "isActiveDisConnected = "+ isActiveDisConnected );
                    EventBus.getDefault().post(new StartTryConnectThreadEvent());
                }

                Toast.makeText(FactoryBleActivity.this, getString(R.string.disconnected), Toast.LENGTH_LONG).show();

                tvBlueName.setText(R.string.index_blr_name);

                imgTemprtState.setVisibility(View.GONE);

                tvUnit.setVisibility(View.INVISIBLE);

                // The reading is hidden by making it fully transparent; its text stays, so the
                // °C/°F switch can still convert it.
                tvTemperature.setAlpha(0f);


                deviceConnectedBtn.setText(getString(R.string.index_ble_please_connect));
                deviceConnectedBtn.setOnClickListener(FactoryBleActivity.this);
                Log.i(TAG, "蓝牙断开.....");
            }
        });

    }

    /**
     * 根据连接状态改变UI
     */
    void updateConnectUI(HashMap<String, Object> conDev, boolean isConnected){

        // Changes only the map's ItemImage and refreshes the adapter.
        if(isConnected){
            conDev.put("ItemImage", R.drawable.btn_bt_on_connect);
        }
        else {
            conDev.put("ItemImage", R.drawable.btn_bt_on_disconnect);
        }
        list_itemAdapter.notifyDataSetChanged();
    }


    //-------划线区分-----------------------------------

    boolean Check_valid_bt_device(int position) {

        // Always returns true, so every tapped row counts as a valid device and the
        // unsupported-device branch in Item_Click_Callback never runs.
        return true;
    }

    //判断摄氏对应的范围
    public void identifyC( float value) {
        imgTemprtState.setVisibility(View.VISIBLE);
        // Celsius bands: [32, 37.4) green normal, [37.4, 38.5) orange with sound "2" from
        // soundPoolCtrl, [38.5, 42] red with sound "2" from soundPoolCtrl2. Outside 32 to 42 only
        // the state image is made visible, so colour and image stay as the last reading left them.
        if (value >= 32 && value < 37.4) {
            tvTemperature.setTextColor(0xff54c4a2);
            imgTemprtState.setImageDrawable(getResources().getDrawable(R.mipmap.index_ble_normol));
        } else if (value >= 37.4 && value < 38.5) {
            // Each pool is stopped before it plays, so repeated readings in the same band restart
            // the sound rather than stacking it.
            soundPoolCtrl.stop("");
            soundPoolCtrl.player("2");
            tvTemperature.setTextColor(0xffed9a5a);
            imgTemprtState.setImageDrawable(getResources().getDrawable(R.mipmap.index_ble_normothermia));
        } else if (value >= 38.5 && value <= 42) {
            soundPoolCtrl2.stop("");
            soundPoolCtrl2.player("2");
            tvTemperature.setTextColor(Color.RED);
            imgTemprtState.setImageDrawable(getResources().getDrawable(R.mipmap.index_ble_high));
        }
    }

    //判断华氏对应的范围
    public void identifyF(float value) {
        imgTemprtState.setVisibility(View.VISIBLE);
        // The same bands converted to Fahrenheit: 32 °C = 89.6, 37.4 °C = 99.32, 38.5 °C = 101.3,
        // 42 °C = 107.6. Unlike identifyC, no sound is played for Fahrenheit readings.
        if (value >= 89.6 && value < 99.32) {
            tvTemperature.setTextColor(0xff54c4a2);
            imgTemprtState.setImageDrawable(getResources().getDrawable(R.mipmap.index_ble_normol));
        } else if (value >= 99.32 && value < 101.3) {
            tvTemperature.setTextColor(0xffed9a5a);
            imgTemprtState.setImageDrawable(getResources().getDrawable(R.mipmap.index_ble_normothermia));
        } else if (value >= 101.3 && value <= 107.6) {
            tvTemperature.setTextColor(Color.RED);
            imgTemprtState.setImageDrawable(getResources().getDrawable(R.mipmap.index_ble_high));
        }
    }

    //判断摄氏度/华氏度开关的状态及点击事件
    public void switchState() {
        swCF.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Converts whatever the reading shows. Text such as "Low" or "High" fails
                // parseFloat, is caught, and stays unchanged while the unit label still flips.
                String textVluse = tvTemperature.getText().toString();
                if (isChecked) {
                    flag = true;
                    tvUnit.setText("°F");
                    if (!TextUtils.isEmpty(textVluse)) {
                        try {
                           //摄氏转华氏
                            float us = (float) (Float.parseFloat(textVluse) * 1.8 + 32);
                            String fahrenheit = formatFloat(us);
                            tvTemperature.setText(fahrenheit);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    flag = false;
                    tvUnit.setText("°C");
                    if (!TextUtils.isEmpty(textVluse)) {
                        try {
                            //华氏转摄氏
                            float s = (float) ((Float.parseFloat(textVluse) - 32) / 1.8);
                            String format = formatFloat(s);
                            tvTemperature.setText(format);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    //格式化小数点位数
    public String formatFloat(float value) {
        // Pattern "00.0" gives at least two integer digits and exactly one decimal (5.0 gives
        // "05.0"). US symbols force '.' as the separator, so the output can be parsed back with
        // Float.parseFloat.
        DecimalFormat decimalFormat = new DecimalFormat("00.0", DecimalFormatSymbols.getInstance(Locale.US));
        return decimalFormat.format(value);
    }

    /**
     * 存储数据，摄氏温度同时发送到服务器
     */
    public void save(byte[] value) throws UnsupportedEncodingException {

        // Id 0 is the starting value for a new record; the upload callback later copies in the
        // stored row's id to update it.
        final Data data = new Data();
        data.setId(0);
        String s1 = new String(value, "UTF-8");
        // Checked in the same order as the notify handler: a Celsius payload is stored, and is the
        // only kind that is also uploaded.
        if (s1.contains("C")) {
            Log.i(TAG, "存储到数据库中s="+s1);
            float cValue = Float.parseFloat(s1.substring(5, s1.indexOf("C")));
            Log.i(TAG, "cValue="+cValue);
            //摄氏转华氏
            float fahrenheit = (float) (cValue * 1.8 + 32);
            Log.i(TAG,"fValue="+fahrenheit);
            String s = formatFloat(fahrenheit);
            Log.i(TAG, "s1= "+s);

            Date date = new Date(System.currentTimeMillis());
            // Time is kept to the second; this string is later the key used to find the row again
            // after the upload.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            Log.i(TAG, "format="+format);

            String dateStr = format.format(date);

            Log.i(TAG, "dateStr= "+dateStr);

            // address is the MAC chosen in the scan list, so each record is tied to the device the
            // user picked.
            data.setValue_c(cValue);
            data.setMac_value(address);
            Log.i(TAG, "address="+address);
            data.setValue_f(Float.parseFloat(s));

            data.setTime(dateStr);
            // net_up 0 marks the row as not yet uploaded; it becomes 1 only after a successful
            // post.
            data.setNet_up(0);
            data.setLow_high("");


            try {
                Log.i(TAG, "before=");
                dbManager.save(data);
                Log.i(TAG, "save方法");
            } catch (DbException e) {
                e.printStackTrace();
            }

            // The body is a JSON array holding one object with keys id, mac, picktime and tempera,
            // built by Gson from UptoHttp.
            final UptoHttp uptoHttp = new UptoHttp(0, address, dateStr, cValue);
            List<UptoHttp> list = new ArrayList<>();
            list.add(uptoHttp);

            final RequestParams params = new RequestParams(Constant.updatePath);
            params.setAsJsonContent(true);
            params.setBodyContent(getJsonStringByEntity(list));
            params.setBodyContentType(Constant.contentType);

            // xUtils runs the post and its callbacks asynchronously; onCache returning false means
            // a cached response is not used in place of the server's.
            x.http().post(params, new Callback.CacheCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    Log.i(TAG,"result= "+result);
                    try {
                        JSONObject object = new JSONObject(result);
                        int code = object.getInt("code");
                        // Response code -2 opens ErrorMacDialog; the row is still marked as
                        // uploaded below.
                        if (code== -2) {
                            startActivity(new Intent(FactoryBleActivity.this, ErrorMacDialog.class));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    //数据更新为已经发送
                    data.setNet_up(1);
                    try {
                        // The row is looked up by its time string; if several rows share that
                        // second, the first one found is updated.
                        List<Data> up = dbManager.selector(Data.class).where("time", "=", dateStr).findAll();
                        if (up != null && up.size() > 0 ) {
                            data.setId(up.get(0).getId());
                            dbManager.update(data);
                        }

                    }
                    catch (DbException ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public boolean onCache(String result) {
                    return false;
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // On failure the row stays at net_up 0; nothing here retries it.
                    Log.e(TAG,"ex= "+ex);


                }

                @Override
                public void onCancelled(CancelledException cex) {
                }

                @Override
                public void onFinished() {
                }
            });
        }
        else if (s1.contains("F")) {
            // Fahrenheit readings are stored locally only; value_c is the converted value rounded
            // to one decimal, for example 98.6 gives 37.0.
            float fValue = Float.parseFloat(s1.substring(5, s1.indexOf("F")));
            float cTem = (float)((fValue - 32) / 1.8);
            String cTemp = formatFloat(cTem);

            Date date = new Date(System.currentTimeMillis());
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String dateStr = format.format(date);
            data.setValue_c(Float.parseFloat(cTemp));
            data.setMac_value(address);
            data.setValue_f(fValue);
            data.setTime(dateStr);
            data.setNet_up(0);
            data.setLow_high("");
            try {

                dbManager.save(data);

            } catch (DbException e) {
                e.printStackTrace();
            }
        }
        else if (s1.contains("Lo")) {
            // Out-of-range payloads store the text after the first five characters in low_high; no
            // temperature values are set on these rows.
            String lowTempv = s1.substring(5);
            Log.i(TAG, "温度异常："+lowTempv);
            Date date = new Date(System.currentTimeMillis());
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String dateStr = format.format(date);
            data.setMac_value(address);
            data.setTime(dateStr);
            data.setNet_up(0);
            data.setLow_high(lowTempv);
            try {

                dbManager.save(data);

            } catch (DbException e) {
                e.printStackTrace();
            }

        } else if (s1.contains("Hi")) {
            String hight = s1.substring(5);
            Log.i(TAG, "温度异常gao："+hight);
            Date date = new Date(System.currentTimeMillis());
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String dateStr = format.format(date);
            data.setMac_value(address);
            data.setTime(dateStr);
            data.setNet_up(0);
            data.setLow_high(hight);
            try {

                dbManager.save(data);

            } catch (DbException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Serialises any object with a fresh Gson instance and logs the JSON under its own tag before
     * returning it.
     */
    public static String getJsonStringByEntity(Object o) {
        String jsonString = new Gson().toJson(o);
        Log.i("DbTestActivity", jsonString);
        return jsonString;
    }

    /**
     * Upload payload for one Celsius reading; Gson uses the field names as the JSON keys.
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


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from location settings: the scan starts only if the GPS provider is now on;
        // otherwise nothing happens until the user acts again.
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
     * One Toast is reused: it is cancelled and given new text, so a fast run of messages replaces
     * the one showing instead of queueing.
     */
    public void ShowToast(String text) {

        if (myToast == null) {
            myToast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        }

        myToast.cancel();
        myToast.setText(text);
        myToast.show();
    }

    Toast myToast = null;

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each granted entry is passed on separately; a denied location permission leads nowhere,
        // so no scan starts.
        if (requestCode == REQUEST_CODE_PERMISSION_LOCATION) {
            if (grantResults.length > 0) {
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        onPermissionGranted(permissions[i]);
                    }
                }
            }
        }
    }

    //预处理扫描
    private void checkPermissions() {
        // When Bluetooth is off, the method asks to turn it on and returns; onActivityResult calls
        // it again after the user accepts.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter.isEnabled() == false)      //蓝牙没打开就提示用户打开蓝牙
        {
            Toast.makeText(this, getString(R.string.please_open_blue), Toast.LENGTH_LONG).show();
            Enable_Bluetooth();
            return;
        }

        String[] permissions = new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
        };

        List<String> needRequestPermissionList = new ArrayList<>();

        for (int i = 0, len = permissions.length; i < len; i++) {
            String permission = permissions[i];
            // An already-granted permission goes straight to onPermissionGranted, so a scan can
            // start without any prompt.
            if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
                onPermissionGranted(permission);
            } else {
                needRequestPermissionList.add(permission);
            }
        }

        if (!needRequestPermissionList.isEmpty()) {
            ActivityCompat.requestPermissions(
                    this,
                    needRequestPermissionList.toArray(new String[needRequestPermissionList.size()]),
                    REQUEST_CODE_PERMISSION_LOCATION
            );
        }
    }

    /**
     * Request code for the Bluetooth-enable activity, matched in onActivityResult.
     */
    private static final int REQUEST_ENABLE = 2;

    //打开蓝牙
    private void Enable_Bluetooth() {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);      //弹出窗口允许打开蓝牙

        startActivityForResult(enableBtIntent, REQUEST_ENABLE);
    }

    private void onPermissionGranted(String permission) {
        //判断权限是否授予
        switch (permission) {
            case Manifest.permission.ACCESS_FINE_LOCATION:
                // From Android 6 on, scanning also needs the GPS provider on. Without it the user
                // must open settings or the activity finishes; setCancelable(false) rules out
                // simply dismissing the dialog.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkGPSIsOpen()) {
                    //未打开位置开关，提示用户去设置打开
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.notifyTitle)
                            .setMessage(R.string.gpsNotifyMsg)
                            .setNegativeButton(R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    })
                            .setPositiveButton(R.string.setting,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                            // The result returns to onActivityResult, which checks
                                            // GPS again before scanning.
                                            startActivityForResult(intent, REQUEST_CODE_OPEN_GPS);
                                        }
                                    })

                            .setCancelable(false)
                            .show();
                } else {
                    // The scan rule must be set before the scan, so the scan uses the service
                    // filter and timeout.
                    setScanRule();
                    Log.i(TAG, "onPermissionGranted startScan");
                    startScan();

                }
                break;
        }
    }

    private void startScan() {
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                // Each scan starts from an empty list, and the progress bar stays up until the
                // scan times out or ends.
                list_item.clear();
                list_itemAdapter.notifyDataSetChanged();

                scan_ing.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLeScan(BleDevice bleDevice) {
                super.onLeScan(bleDevice);
            }

            @Override
            public void onScanning(BleDevice result) {

                // Called for every device found; duplicates are filtered in Add_DeviceToList.
                Add_DeviceToList(result);
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {


                scan_ing.setVisibility(View.INVISIBLE);
            }
        });
    }

    public void Add_DeviceToList(BleDevice bleDevice)           //update Device List
    {
        BluetoothDevice device = bleDevice.getDevice();

        // A device already in the list is not added again, though its name may be refreshed there.
        boolean isExist = Check_DeviceIsExist(device);

        if (isExist) return;

        String deviceName = device.getName();
        // Devices without an advertised name are listed under their MAC address.
        if (TextUtils.isEmpty(deviceName)) deviceName = device.getAddress();      //mac address as Title
        int majorClass = device.getBluetoothClass().getMajorDeviceClass();

        HashMap<String, Object> map = new HashMap<String, Object>();

        // The icon reflects whether FastBle already holds a connection to this device when it is
        // found.
        if (BleManager.getInstance().isConnected(bleDevice)) {
            map.put("ItemImage", R.drawable.btn_bt_on_connect);
        } else {
            map.put("ItemImage", R.drawable.btn_bt_on_disconnect);
        }

        map.put("ItemTitle", deviceName);
        map.put("ItemText", device.getAddress());               //add Mac address as text
        map.put("ClassOfDev", String.valueOf(majorClass));      //add Class of Device
        map.put("BleDev", bleDevice);                          //add BleDevice

        list_item.add(map);

        list_itemAdapter.notifyDataSetChanged();
        Log.i(TAG, "Add_DeviceToList");

    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "=================onDestroy =================");

        // Stops scanning and releases the BLE manager, the timer and both sound pools.
        // Unregistering from EventBus keeps retry and rename events from reaching a destroyed
        // activity.
        BleManager.getInstance().cancelScan();
        BleManager.getInstance().destroy();
        updateTimer.cancel();
        soundPoolCtrl.stop("2");
        soundPoolCtrl2.stop("2");
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Matches by MAC. On a match it replaces the stored title only when the new name is non-empty,
     * so a name seen once is not lost to a later nameless advertisement.
     */
    private boolean Check_DeviceIsExist(BluetoothDevice dev) {
        Log.i(TAG, "Check_DeviceIsExist");
        for (int i = 0; i < list_item.size(); i++) {
            HashMap<String, Object> map = list_item.get(i);
            String cur_mac = (String) map.get("ItemText");

            Log.i(TAG, "list_item[" + i + "]:" + cur_mac + " device:" + dev.getAddress());

            if (cur_mac.equals(dev.getAddress())) {
                String oldName = (String) map.get("ItemTitle");
                String newName = dev.getName();

                Log.i(TAG, "address=" + cur_mac + " old name=" + oldName + " new name=" + newName);
                if (!TextUtils.isEmpty(newName)) {
                    map.put("ItemTitle", newName);
                    list_itemAdapter.notifyDataSetChanged();
                }

                return true;
            }
        }
        return false;
    }

    /**
     * 只扫描服务UUID为0000ffc6-0000-1000-8000-00805f9b34fb的设备
     */
    private void setScanRule() {
        // Only devices advertising the service in Constant.uuid_service are reported. Scans stop
        // after 10000 ms, and later connections use autoConnect.
        UUID[] serviceUuids = new UUID[]{
                UUID.fromString(Constant.uuid_service)
        };
        String[] names = null;
        String mac = "";
        boolean isAutoConnect = true;
        //扫描时间
        long scanTimeOut = 10000;

        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setServiceUuids(serviceUuids)
                .setDeviceName(true, names)   // 只扫描指定广播名的设备
                .setDeviceMac(mac)                  // 只扫描指定mac的设备
                .setAutoConnect(isAutoConnect)      // 连接时的autoConnect参数
                .setScanTimeOut(scanTimeOut)              // 扫描超时时间
                .build();
        BleManager.getInstance().initScanRule(scanRuleConfig);
    }

    private boolean checkGPSIsOpen() {
        // Returns false when there is no location service; only the GPS provider is checked, not
        // network location.
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null)
            return false;
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.index_ble_back_img:
            case R.id.index_ble_unnited_back_img:
                Log.i(TAG, "退出应用");
                exit();

                break;
            // Bluetooth-off panel button: hides the panel, rebuilds the list and configures
            // FastBle with one reconnect attempt after 5000 ms, a 20000 ms connect timeout and a
            // 5000 ms operation timeout, then starts the permission chain.
            case R.id.index_ble_closed_btn_toopen:
                //开始隐藏关闭的framlayout
                closedFrameLayout.setVisibility(View.GONE);
                //开启蓝牙并请求定位权限
                initView();
                BleManager.getInstance().init(getApplication());
                BleManager.getInstance()
                        .enableLog(true)
                        .setReConnectCount(1, 5000)
                        .setConnectOverTime(20000)
                        .setOperateTimeout(5000);
                checkPermissions();

                break;

            // The connect button gives way to rescan and clear, then starts a scan through
            // start_scan.
            case R.id.index_ble_device_connected_btn:
                btn_rescan.setVisibility(View.VISIBLE);
                btn_clean.setVisibility(View.VISIBLE);
                deviceConnectedBtn.setVisibility(View.GONE);
                start_scan();

                break;

            case R.id.index_ble_name_tv:
            case R.id.index_ble_update_blename_img:
                ShowToast("点击了修改图标");
                Log.i(TAG, "点击了修改图标");

                // The rename screen opens only while the device stored on the application object
                // is connected; the current name goes along under "blename".
                if (!BleManager.getInstance().isConnected(myApplication.getBleDevice())) {
                    break;
                }

                Intent intent1 = new Intent(this, UpdateBleDialog.class);
                Bundle bundle = new Bundle();
                bundle.putString("blename", tvBlueName.getText().toString());
                intent1.putExtras(bundle);
                startActivity(intent1);
                break;

            default:
                Log.w(TAG, "no impl id" + v.getId());
        }
    }

    private void start_scan() {

        // If the button shows the connected text it acts as a disconnect: every device is dropped
        // and no scan starts. Because the app itself ends these links, the reconnect loop does not
        // start.
        if (getString(R.string.index_ble_device_connected).equals(deviceConnectedBtn.getText())) {
            //若按下的是断开按钮：断开所有的蓝牙设备
            Log.i(TAG, "设备已连接就反回了");
            BleManager.getInstance().disconnectAllDevice();
            tvTemperature.setVisibility(View.GONE);
            return;
        }

        tvBlueName.setText(R.string.scan_over);

        imgUpdateBleName.setVisibility(View.INVISIBLE);

        // With Bluetooth on, the list is rebuilt and the permission chain leads to a scan; with it
        // off, the Bluetooth-off panel is shown instead.
        boolean enabled = BluetoothAdapter.getDefaultAdapter().isEnabled();

        if (enabled) {
            Log.i(TAG, "蓝牙已打开");
            initView();
            BleManager.getInstance().init(getApplication());
            BleManager.getInstance()
                    .enableLog(true)
                    .setReConnectCount(1, 5000)
                    .setConnectOverTime(20000)
                    .setOperateTimeout(5000);
            checkPermissions();

        } else {
            opendFrameLayout.setVisibility(View.GONE);
            closedFrameLayout.setVisibility(View.VISIBLE);

        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void newBTName(EventNewBleName name) {
        // Runs on the main thread, so it can be posted from any thread once a device has been
        // renamed.
        tvBlueName.setText(name.name);
    }


    public void exit() {
        for (Activity activity : activityList) {
            activity.finish();
        }
        // Ends the whole process after finishing the listed activities, not just this screen.
        System.exit(0);
    }

    //--------Item Click Listner of Scan list-----------------//
    AdapterView.OnItemClickListener Item_Click_Callback = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            HashMap<String, Object> map = list_item.get(position);

            // The tapped MAC becomes the shared address used by reconnects and by save().
            address = (String) map.get("ItemText");
            String title = (String) map.get("ItemTitle");
            BleDevice bleDevice = (BleDevice) map.get("BleDev");


            // Any current device is disconnected first. Because the app asked for it, its
            // onDisConnected does not start the retry loop.
            if(curDev != null) {
                BleManager.getInstance().disconnect((BleDevice) curDev.get("BleDev"));
            }

            if (Check_valid_bt_device(position) == true) {
                if (!BleManager.getInstance().isConnected(bleDevice)) {
                    // The scan is cancelled before connecting, and nothing happens if the tapped
                    // device is already connected.
                    BleManager.getInstance().cancelScan();
                    connect(address);
                    tvBlueName.setText(title);
                }
            } else {                                                              //不支持的设备
                String DeviceClass = Get_Class_Of_Device(position);
                Log.i(TAG, "不支持的设备: COD=" + DeviceClass);
            }
        }
    };

}
