/*
 * Lists the stored readings of one day that fall in the high band, each with a serial number and a
 * time, and shows how many there are. onCreate takes "date" and "unit" from the intent. init binds
 * the views and switches the title and band label to Celsius for "C". findData then runs the
 * Celsius or Fahrenheit query, which appends into highTempList and returns that same list. init
 * must run first, because the list view it binds receives the adapter.
 */
package com.calrorel.ble.ui;

import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.calrorel.ble.MyApplication;
import com.calrorel.ble.R;
import com.calrorel.ble.adapter.HighTempAdapter;
import com.calrorel.ble.bean.Data;
import com.calrorel.ble.bean.HighTemp;

import java.util.ArrayList;
import java.util.List;

import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.x;

public class HighTempActivity extends AppCompatActivity {


    private static final String TAG = "HighTempActivity";
    private MyApplication myApplication;

    DbManager dbManager;

    private ImageView exitImg;

    /**
     * Day prefix matched against the stored time column with LIKE. It is set once from the "date"
     * extra.
     */
    String date;

    private ListView tempLv;
    private TextView tempCount;

    /**
     * Filled by findDataC or findDataF and returned as is, so the adapter and the count label
     * share this one list.
     */
    private List<HighTemp> highTempList;

    private TextView tv_value;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_high_temp);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        myApplication = (MyApplication) getApplication();

        date = getIntent().getExtras().getString("date");
        // Must not be null, since init and findData call unit.equals. Only "C" selects Celsius;
        // any other value falls through to Fahrenheit.
        String unit = getIntent().getStringExtra("unit");

        DbManager.DaoConfig daoConfig = myApplication.getDaoConfig();

        highTempList = new ArrayList<>();

        init(unit);

        try {
            dbManager = x.getDb(daoConfig);

            List<HighTemp> highTemps = this.findData(unit);

            HighTempAdapter highTempAdapter = new HighTempAdapter(highTemps, this, R.layout.high_temp_item);
            tempLv.setAdapter(highTempAdapter);
        } catch (DbException e) {
            e.printStackTrace();
        }
        // Counts the shared list after the query. When the database throws, the list stays empty
        // and the label reads 0.
        tempCount.setText(highTempList.size() + "");

        //返回
        exitImg.setOnClickListener(v -> {
            finish();
        });
    }

    private void init(String unit) {
        exitImg = findViewById(R.id.high_temp_back_img);
        tempLv = findViewById(R.id.high_temp_data_tv);
        tempCount = findViewById(R.id.high_temp_count_tv);
        TextView title = findViewById(R.id.val_title);
        if (unit.equals("C")) {
            title.setText(title.getText().toString().replace("°F", "°C"));
        }
        tv_value = findViewById(R.id.tv_value);
        if (unit.equals("C")) {
            tv_value.setText(getString(R.string.high_c));
        } else {
            tv_value.setText(getString(R.string.high_f));
        }
    }

    private List<HighTemp> findData(String unit) throws DbException {
        if (unit.equals("C")) {
            return this.findDataC();
        } else {
            return this.findDataF();
        }

    }

    private List<HighTemp> findDataF() throws DbException {
        // Bounds are inclusive: 100.0 and 101.2 are listed, 101.3 is not. The LIKE pattern keeps
        // only rows whose time begins with the selected day.
        List<Data> dataList = dbManager.selector(Data.class)
                .where("value_f", ">=", 99.3)
                .and("value_f", "<=", 101.2)
                .and("time", "like", date + "%")
                .findAll();

        for (int i = 0; i < dataList.size(); i++) {
            float value = (float) dataList.get(i).getValue_f();
            // Skips the ten-character day prefix and the separator after it, and keeps the next
            // five characters as the displayed time. A stored time shorter than sixteen characters
            // throws here.
            String time = dataList.get(i).getTime().substring(11, 16);
            // Serial numbers start at 1 and follow the order in which findAll returns rows.
            HighTemp highTemp = new HighTemp(i + 1, value, time);
            highTempList.add(highTemp);
        }
        return highTempList;
    }

    private List<HighTemp> findDataC() throws DbException {
        List<Data> dataList = dbManager.selector(Data.class)
                .where("value_c", ">=", 37.4)
                .and("value_c", "<=", 38.4)
                .and("time", "like", date + "%")
                .findAll();

        for (int i = 0; i < dataList.size(); i++) {
            float value = (float) dataList.get(i).getValue_c();
            String time = dataList.get(i).getTime().substring(11, 16);
            HighTemp highTemp = new HighTemp(i + 1, value, time);
            highTempList.add(highTemp);
        }
        return highTempList;
    }
}
