package com.calrorel.ble.ui;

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

        privacy_statement_lin = findViewById(R.id.privacy_statement_lin);
        privacy_statement_lin.setOnClickListener(v -> {
            // Returns to the screen that opened it, "main" or "about", which is still below.
            finish();
        });

    }
}
