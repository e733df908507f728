package com.calrorel.ble.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.calrorel.ble.R;

public class PrivacyPolicyActivity extends AppCompatActivity {

    private LinearLayout privacy_statement_lin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);

        // The caller must supply extras; a missing bundle throws here.
        String main = getIntent().getExtras().getString("main");

        privacy_statement_lin = findViewById(R.id.privacy_statement_lin);
        privacy_statement_lin.setOnClickListener(v -> {
            // Only "main" returns straight back. Any other value, null included, opens
            // AboutDeviceActivity first.
            if (!("main").equals(main)) {
                startActivity(new Intent(this, AboutDeviceActivity.class));
            }
            finish();
        });

    }
}
