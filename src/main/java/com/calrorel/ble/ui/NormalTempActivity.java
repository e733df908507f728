/*
 * Lists the stored readings of one day that fall in the normal band, numbering each row and
 * showing its time, and displays the total found. onCreate reads "date" and "unit", creates the
 * empty normalTemps list, and calls init to bind the views and set the Celsius or Fahrenheit
 * labels. findData then runs the query for that unit. Both query methods append into normalTemps
 * and return it, so the adapter and the count label read the same list.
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
import com.calrorel.ble.adapter.NormalTempAdapter;
import com.calrorel.ble.bean.Data;
import com.calrorel.ble.bean.NormalTemp;

import java.util.ArrayList;
import java.util.List;

import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.x;

public class NormalTempActivity extends AppCompatActivity {


    private static final String TAG = "HighTempActivity";
    private MyApplication myApplication;

    DbManager dbManager;

    private ImageView exitImg;

    /**
     * Prefix of the time column used to select one day's rows with LIKE.
     */
    String date;

    private ListView tempLv;
    private TextView tempCount;

    /**
     * Shared by the two query methods, the adapter and the count label. It is filled once per
     * onCreate.
     */
    private List<NormalTemp> normalTemps;

    private TextView tv_value;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_normal_temp);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        myApplication = (MyApplication) getApplication();

        date = getIntent().getExtras().getString("date");
        // Must be non-null, because init and findData call unit.equals on it. Only "C" means
        // Celsius.
        String unit = getIntent().getStringExtra("unit");

        DbManager.DaoConfig daoConfig = myApplication.getDaoConfig();

        normalTemps = new ArrayList<>();

        init(unit);

        try {
            dbManager = x.getDb(daoConfig);

            List<NormalTemp> normalTempList = this.findData(unit);

            NormalTempAdapter normalTempAdapter = new NormalTempAdapter(normalTempList, this, R.layout.normal_temp_item);
            tempLv.setAdapter(normalTempAdapter);
        } catch (DbException e) {
            e.printStackTrace();
        }
        // Counted after the query. If the database throws, nothing was appended and the label
        // shows 0.
        tempCount.setText(normalTemps.size() + "");
        //返回
        exitImg.setOnClickListener(v -> {
            finish();
        });
    }

    private void init(String unit) {
        exitImg = findViewById(R.id.normal_temp_back_img);
        tempLv = findViewById(R.id.normal_temp_data_tv);
        tempCount = findViewById(R.id.normal_temp_count_tv);
        TextView title = findViewById(R.id.val_title);
        if (unit.equals("C")) {
            // Only the "°F" text in the layout's title is swapped to "°C". Other text is kept.
            title.setText(title.getText().toString().replace("°F", "°C"));
        }
        tv_value = findViewById(R.id.tv_value);
        if (unit.equals("C")) {
            tv_value.setText(getString(R.string.normal_c));
        } else {
            tv_value.setText(getString(R.string.normal_f));
        }
    }

    private List<NormalTemp> findData(String unit) throws DbException {
        if (unit.equals("C")) {
            return this.findDataC();
        } else {
            return this.findDataF();
        }

    }

    private List<NormalTemp> findDataF() throws DbException {
        // Inclusive bounds: 98.6 and 99.2 are listed, and 99.3 is not. The day filter matches rows
        // whose time begins with the date string.
        List<Data> dataList = dbManager.selector(Data.class)
                .where("value_f", ">=", 89.6)
                .and("value_f", "<=", 99.2)
                .and("time", "like", date + "%")
                .findAll();

        for (int i = 0; i < dataList.size(); i++) {
            float value = (float) dataList.get(i).getValue_f();
            // Takes the five characters after the ten-character day prefix and its separator as
            // the row's time. Strings shorter than sixteen characters throw here.
            String time = dataList.get(i).getTime().substring(11, 16);
            NormalTemp normalTemp = new NormalTemp(i + 1, value, time);
            normalTemps.add(normalTemp);
        }
        return normalTemps;
    }

    private List<NormalTemp> findDataC() throws DbException {
        // Inclusive bounds: 36.5 and 37.3 are listed, and 37.4 is not.
        List<Data> dataList = dbManager.selector(Data.class)
                .where("value_c", ">=", 32)
                .and("value_c", "<=", 37.3)
                .and("time", "like", date + "%")
                .findAll();

        for (int i = 0; i < dataList.size(); i++) {
            float value = (float) dataList.get(i).getValue_c();
            String time = dataList.get(i).getTime().substring(11, 16);
            // Serial numbers start at 1 in the order findAll returns rows.
            NormalTemp normalTemp = new NormalTemp(i + 1, value, time);
            normalTemps.add(normalTemp);
        }
        return normalTemps;
    }
}
