/*
 * Shows details for one device: the address passed in by the caller and the app's version name. It
 * also has rows that open the app's store listing, the privacy policy and the user agreement.
 * onCreate binds the views, hides the two legal rows and their divider lines unless the context
 * language is "zh", and wires each row and the back image to its action.
 */
package com.calrorel.ble.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.calrorel.ble.BuildConfig;
import com.calrorel.ble.R;
import com.calrorel.common.utils.AppLanguageUtils;

public class AboutDeviceActivity extends AppCompatActivity {

    private ImageView aboutBackImg;
    private TextView macValue;
    private TextView tv_version;
    private RelativeLayout about_rea_update;
    private RelativeLayout about_rea_privacy;
    private RelativeLayout about_rea_user;//用户协议


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_device);
        // Keeps the display awake while this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        aboutBackImg = findViewById(R.id.about_exit_img);
        about_rea_privacy = findViewById(R.id.about_rea_privacy);
        about_rea_user = findViewById(R.id.about_rea_user);
        // Any language other than "zh" hides the legal rows. INVISIBLE rather than GONE keeps
        // their space in the layout, so the rows below them do not shift up.
        if (!AppLanguageUtils.getContextLang(this).equals("zh")) {
            about_rea_privacy.setVisibility(View.INVISIBLE);
            about_rea_user.setVisibility(View.INVISIBLE);
            findViewById(R.id.img_line3).setVisibility(View.INVISIBLE);
            findViewById(R.id.img_line4).setVisibility(View.INVISIBLE);
        }
        // The starting intent must carry extras, or getExtras() returns null and this line throws.
        // A missing "address" key leaves the MAC text empty.
        String strMAC = getIntent().getExtras().getString("address");
        macValue = findViewById(R.id.about_tv_mac_value);
        macValue.setText(strMAC);
        tv_version = findViewById(R.id.tv_version);
        // The version text comes from BuildConfig and is not read from the installed package.
        tv_version.setText(BuildConfig.VERSION_NAME);

        aboutBackImg.setOnClickListener(v -> {
            finish();
        });

        findViewById(R.id.about_rea_update).setOnClickListener(v -> {
            //点击跳转到应用市场下载app
            openApplicationMarket(BuildConfig.APPLICATION_ID);
        });

        // PrivacyPolicyActivity and UserAgreementActivity return here when they are dismissed.
        about_rea_privacy.setOnClickListener(v -> {
            Intent intent = new Intent(this, PrivacyPolicyActivity.class);
            intent.putExtra("main", "about");
            startActivity(intent);
        });

        about_rea_user.setOnClickListener(v -> {
            Intent intent = new Intent(this, UserAgreementActivity.class);
            intent.putExtra("main", "about");
            startActivity(intent);
        });

    }

    private void openApplicationMarket(String appPackageName) {
        try {
            // Builds a market details URI for the given package. When no installed app can handle
            // it, startActivity throws ActivityNotFoundException, and the catch turns that into a
            // short toast.
            String str = "market://details?id=" + appPackageName;//appPackageName是你应用的包名
            Intent localIntent = new Intent(Intent.ACTION_VIEW);
            localIntent.setData(Uri.parse(str));
            startActivity(localIntent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "open market failed", Toast.LENGTH_SHORT).show();
        }
    }

}
