/*
 * Shows an error screen that keeps the display on while visible and ends the app's whole process
 * when its OK button is tapped.
 */
package com.calrorel.ble.ui

import android.os.Bundle
import android.view.WindowManager
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.calrorel.ble.R

class ErrorMacDialog  : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_error_mac_dialog)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val btn = findViewById<Button>(R.id.btn_ok_exit)
        btn.setOnClickListener {
            // This ends the entire process rather than just finishing this activity.
            System.exit(0)
        }
    }
}
