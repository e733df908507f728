/*
 * Lets the user rename the connected BLE device. It shows the current name passed in the launching
 * intent under "blename" and lets the user edit or clear it. On confirm it writes an AT+SNAME
 * command to the write characteristic of the device held by MyApplication. When that write
 * succeeds, the callback sends AT+REST, posts an EventNewBleName with the new name on EventBus and
 * closes the activity; a failed write only shows a toast and leaves the dialog open.
 */
package com.calrorel.ble.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.exception.BleException;
import com.calrorel.ble.MyApplication;
import com.calrorel.ble.R;
import com.calrorel.ble.event.EventNewBleName;
import com.calrorel.ble.util.Constant;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

//弹窗界面
public class UpdateBleDialog extends AppCompatActivity implements View.OnClickListener{
    private static final String TAG = "UpdateBleDialog";
    private TextView cancelTv;
    private Button updateFinishBtn;
    private EditText updateEt;
    private RelativeLayout topRea;
    private ImageView updateTrimImg;
    /**
     * Starts as the name from the intent and is replaced by the edited text on confirm, so the
     * event posted after a successful write carries the new name.
     */
    String blename;
    private MyApplication myApplication;
    private HashMap<String, Object> curDev;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_blename);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        myApplication = (MyApplication)getApplication();
        
        //显示修改前的设备名
        blename = getIntent().getExtras().getString("blename");
        

        /**
         *  设置dialog的大小
         */
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Making the window match its parent in both directions, with a transparent background,
        // lets the activity cover the whole screen while only the layout's own views are visible.
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        //隐藏顶部状态栏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Must run before setText and the listener registrations below, because they use the
        // fields it fills.
        initView();
        updateEt.setText(blename);


        cancelTv.setOnClickListener(this);
        updateFinishBtn.setOnClickListener(this);
        updateTrimImg.setOnClickListener(this);

        //当输入框内容变化时会调用该方法
        updateEt.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                
            }
            // The watcher is added after setText, so the prefilled name does not trigger it. Any
            // later edit, including clearing with the trim image, switches the confirm button to
            // its pressed style, and nothing switches it back.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.i(TAG, "正在输入...");
                updateFinishBtn.setBackgroundResource(R.drawable.update_btn_press_bg);
                updateFinishBtn.setTextColor(Color.WHITE);
            }
        });
    }

    private void initView() {
        topRea = findViewById(R.id.update_blename_top_rea);
        cancelTv = findViewById(R.id.update_cancel_tv);
        updateFinishBtn = findViewById(R.id.update_finish_btn);
        updateEt = findViewById(R.id.update_edit_et);
        updateTrimImg = findViewById(R.id.update_edit_cancel_img);
    }

    @Override
    public void onClick(View v) {
        String str;
        String et;
        switch (v.getId()) {
            case R.id.update_cancel_tv:
                finish();
                break;
            case R.id.update_finish_btn:
                et = updateEt.getText().toString();
                // Example: an edited name "Tag1" gives the command "AT+SNAME+Tag1", sent as that
                // string's bytes in the platform default charset; the name's length is not
                // checked.
                str = "AT+SNAME"+"+"+et;
                blename = et;
                Log.i(TAG, "et="+et+",str="+str);
                byte[] byte_data = str.getBytes();
                Log.i(TAG, "byte="+byte_data.length);
                sendData(byte_data);
                break;
            case R.id.update_edit_cancel_img:
                updateEt.setText("");
                break;
        }
    }

    /**
     * Every write goes to the same service and write characteristic from Constant; the callback
     * decides from the bytes just written which command completed.
     */
    private void sendData(byte[] data) {
        Log.i(TAG, "发送数据");
        BleManager.getInstance().write(
                myApplication.getBleDevice(),
                Constant.uuid_service,
                Constant.uuid_characteristic_write,
                data,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, final byte[] justWrite) {
                        Log.i(TAG, "发送成功");
                        String hex = new String(justWrite);
                        Log.i(TAG, "justWrite="+new String(justWrite));
                        // Only the name command contains "SNAME". When the follow-up "AT+REST"
                        // write succeeds this check fails, so the chain stops after one extra
                        // write. The activity finishes as soon as the reset write is issued.
                        if (hex.contains("SNAME")){
                            byte[] data = "AT+REST".getBytes();
                            sendData(data);
                            //发送一个消息----------
                            EventBus.getDefault().post( new EventNewBleName(blename));
                            finish();
                        }
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        Log.i(TAG, "发送失败"+exception);
                        Toast.makeText(UpdateBleDialog.this, "发送失败", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
