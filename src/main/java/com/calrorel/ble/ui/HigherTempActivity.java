/*
 * Lists one day's stored readings in the highest band with a serial number and time per row, and
 * shows their count. onCreate reads "unit" and "date" from the intent and creates the empty
 * higherTempList. init binds the views and relabels them for Celsius when the unit is "C".
 * findData then picks the Celsius or Fahrenheit query, which fills that list. The same list object
 * becomes the adapter's data and is counted afterwards, so whatever the query appended is exactly
 * what the count shows.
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
import com.calrorel.ble.adapter.HigherTempAdapter;
import com.calrorel.ble.bean.Data;
import com.calrorel.ble.bean.HigherTemp;

import java.util.ArrayList;
import java.util.List;

import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.x;

public class HigherTempActivity extends AppCompatActivity {

    private static final String TAG = "HighTempActivity";
    private MyApplication myApplication;

    DbManager dbManager;

    private ImageView exitImg;

    /**
     * Day prefix for the LIKE filter on the time column. It comes from the "date" extra.
     */
    String date;


    private ListView tempLv;
    private TextView tempCount;

    /**
     * Created empty in onCreate before the query and appended to by whichever find method runs.
     */
    private List<HigherTemp> higherTempList;

    private TextView tv_value;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_higher_temp);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        myApplication = (MyApplication) getApplication();

        // A null unit would make init throw on unit.equals. ShowDataActivity passes "C" or "F",
        // and every value except "C" is handled as Fahrenheit.
        String unit = getIntent().getStringExtra("unit");
        date = getIntent().getExtras().getString("date");
        DbManager.DaoConfig daoConfig = myApplication.getDaoConfig();

        higherTempList = new ArrayList<>();

        init(unit);

        try {
            dbManager = x.getDb(daoConfig);

            List<HigherTemp> higherTemps = this.findData(unit);

            HigherTempAdapter higherTempAdapter = new HigherTempAdapter(higherTemps, this, R.layout.higher_temp_item);
            tempLv.setAdapter(higherTempAdapter);
        } catch (DbException e) {
            e.printStackTrace();
        }
        // Reads the list size after the try block, so a DbException still leaves a valid count of
        // 0.
        tempCount.setText(higherTempList.size() + "");
        //返回
        exitImg.setOnClickListener(v -> {
            finish();
        });
    }

    private void init(String unit) {
        exitImg = findViewById(R.id.higher_temp_back_img);
        tempLv = findViewById(R.id.higher_temp_data_tv);
        tempCount = findViewById(R.id.higher_temp_count_tv);
        TextView title = findViewById(R.id.val_title);
        if (unit.equals("C")) {
            // Rewrites the layout's title text by replacing "°F" with "°C". A title without "°F"
            // stays unchanged.
            title.setText(title.getText().toString().replace("°F", "°C"));
        }
        tv_value = findViewById(R.id.tv_value);
        if (unit.equals("C")) {
            tv_value.setText(getString(R.string.higher_c));
        } else {
            tv_value.setText(getString(R.string.higher_f));
        }
    }

    private List<HigherTemp> findData(String unit) throws DbException {
        if (unit.equals("C")) {
            return this.findDataC();
        } else {
            return this.findDataF();
        }

    }

    private List<HigherTemp> findDataF() throws DbException {
        List<Data> dataList = dbManager.selector(Data.class)
                .where("value_f", ">=", 101.3)
                .and("value_f", "<=", 107.6)
                .and("time", "like", date + "%")
                .findAll();

        for (int i = 0; i < dataList.size(); i++) {
            float value = (float) dataList.get(i).getValue_f();
            String time = dataList.get(i).getTime().substring(11, 16);
            HigherTemp higherTemp = new HigherTemp(i + 1, value, time);
            higherTempList.add(higherTemp);
        }
        return higherTempList;
    }

    private List<HigherTemp> findDataC() throws DbException {
        // Inclusive bounds: 40.0 and 42 are listed, while 38.4 and 42.1 are not. Only rows whose
        // time starts with the selected day are read.
        List<Data> dataList = dbManager.selector(Data.class)
                .where("value_c", ">=", 38.5)
                .and("value_c", "<=", 42)
                .and("time", "like", date + "%")
                .findAll();

        for (int i = 0; i < dataList.size(); i++) {
            float value = (float) dataList.get(i).getValue_c();
            // Characters 11 to 15 of the stored time, the five after the day prefix and its
            // separator, become the row's time. A shorter string throws
            // StringIndexOutOfBoundsException.
            String time = dataList.get(i).getTime().substring(11, 16);
            // Numbering begins at 1 and runs in the order findAll returns the rows.
            HigherTemp higherTemp = new HigherTemp(i + 1, value, time);
            higherTempList.add(higherTemp);
        }
        return higherTempList;
    }
}
