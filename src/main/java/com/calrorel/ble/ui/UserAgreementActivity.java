/*
 * Shows the user agreement layout as a read-only screen. Tapping the container with id
 * user_agreement_lin finishes the activity and returns to the screen that launched it, with no
 * result passed back.
 */
package com.calrorel.ble.ui;

import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.calrorel.ble.R;

/**
 * @desc 用户协议
 */
public class UserAgreementActivity extends AppCompatActivity {
    private LinearLayout user_agreement_lin;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_agreement);
        user_agreement_lin = findViewById(R.id.user_agreement_lin);
        user_agreement_lin.setOnClickListener(v -> {
            //点击后，直接返回打开它的界面（首页或设备详情页）
            finish();
        });
    }
}
