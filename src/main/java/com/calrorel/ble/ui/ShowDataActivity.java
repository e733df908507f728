/*
 * Shows a calendar and, for the chosen day, how many stored readings fall in each of three
 * temperature bands, plus the day's total. Tapping a band with a non-zero count opens its list
 * screen. onCreate turns the "flag" extra into a unit ("F" when true, otherwise "C"), binds views
 * in initView, opens the database and calls showUnit for today. Picking a day in the calendar
 * rebuilds dateStr and calls showUnit again. dateStr and unit are the state handed to the detail
 * screens. Each band's click handler reads the count text that showUnit last wrote to decide
 * whether to open.
 */
package com.calrorel.ble.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.DragEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CalendarView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.calrorel.ble.MyApplication;
import com.calrorel.ble.R;
import com.calrorel.ble.bean.Data;
import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.util.Calendar;

import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.x;

public class ShowDataActivity extends AppCompatActivity {

    private static final String TAG = "ShowDataActivity";

    /**
     * Assigned in onCreate before the first showUnit. If x.getDb throws, it stays null, and later
     * calendar picks fail inside showUnit's catch.
     */
    DbManager dbManager;

    private MyApplication myApplication;

    private RelativeLayout dataTotalRea;
    private RelativeLayout dataNormalRea;
    private RelativeLayout dataHighRea;
    private RelativeLayout dataHigherRea;

    private TextView dataTotalValueTv;
    private TextView dataNormalValueTv;
    private TextView dataHighValueTv;
    private TextView dataHigherValueTv;

    private TextView tvNormalC;
    private TextView tvHighC;
    private TextView tvHigherC;
    private TextView tvNormalF;
    private TextView tvHighF;
    private TextView tvHigherF;

    private ImageButton vprev;
    private ImageButton vnext;

    /**
     * Starts as "C" and becomes "F" only when the "flag" extra is true. It is passed to every
     * detail screen as the "unit" extra.
     */
    private String unit = "C";

    private CalendarView data_cal;

    /**
     * Year, two-digit month and two-digit day joined by hyphens. It is the LIKE prefix for the
     * counts and the "date" extra for the detail screens.
     */
    String dateStr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_data);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        myApplication = (MyApplication) getApplication();

        DbManager.DaoConfig daoConfig = myApplication.getDaoConfig();
        // getExtras() must not be null here. A missing "flag" key reads as false, which means
        // Celsius.
        boolean flag = getIntent().getExtras().getBoolean("flag");//true F   false C
        Log.i(TAG, "showData_flag=" + flag);
        if (flag) {
            unit = "F";
        }
        // 显示组件
        initView();

        // 以当前日期为查询日期
        try {
            // x.getDb can throw DbException. In that case today's counts are never filled and the
            // views keep their layout text.
            dbManager = x.getDb(daoConfig);
            Calendar calendar = Calendar.getInstance();

            int mYear = calendar.get(Calendar.YEAR);
            int mMonth = calendar.get(Calendar.MONTH);
            int mDay = calendar.get(Calendar.DAY_OF_MONTH);
            // Calendar.MONTH is zero-based, hence the +1. Month index 0 formats as "01" and day 9
            // as "09", so the string lines up with the start of stored time values.
            dateStr = String.format("%d-%02d-%02d", mYear, mMonth + 1, mDay);//日期分隔符为-
            Log.i(TAG, "dateStr=" + dateStr);

            showUnit(flag, dateStr);
        } catch (DbException e) {
            e.printStackTrace();
        }

        findViewById(R.id.index_ble_back_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Only logs and returns false, so the calendar declines the drag and receives no further
        // drag events.
        data_cal.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                Log.i(TAG, "onDrag===================");
                return false;
            }
        });

        data_cal.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
                Log.i(TAG, "year=" + year + ",month=" + month + ",day=" + dayOfMonth);
                // CalendarView also reports a zero-based month. Updating dateStr here makes later
                // band taps open the list for the newly picked day.
                dateStr = String.format("%d-%02d-%02d", year, month + 1, dayOfMonth);
                Log.i(TAG, "date=" + dateStr);

                try {
                    showUnit(flag, dateStr);
                } catch (DbException e) {
                    e.printStackTrace();
                }
            }
        });

        //跳转到高温界面
        dataHighRea.setOnClickListener(v -> {
            // Relies on showUnit writing the literal "0" for an empty band. An empty band's tap
            // does nothing.
            if (dataHighValueTv.getText().toString().equals("0")) {
                return;
            }
            Intent dataHighIntent = new Intent(this, HighTempActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("date", dateStr);
            dataHighIntent.putExtra("unit", unit);
            // putExtras merges the bundle's "date" into the intent, so the detail screen finds
            // both "date" and "unit" in the same extras.
            dataHighIntent.putExtras(bundle);
            startActivity(dataHighIntent);
        });

        //跳转到正常温度界面
        dataNormalRea.setOnClickListener(v -> {
            if (dataNormalValueTv.getText().toString().equals("0")) {
                return;
            }
            Intent dataNormalIntent = new Intent(this, NormalTempActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("date", dateStr);
            dataNormalIntent.putExtra("unit", unit);
            dataNormalIntent.putExtras(bundle);
            startActivity(dataNormalIntent);
        });

        //跳转到超高温界面
        dataHigherRea.setOnClickListener(v -> {
            if (dataHigherValueTv.getText().toString().equals("0")) {
                return;
            }
            Intent dataHigherIntent = new Intent(this, HigherTempActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("date", dateStr);
            dataHigherIntent.putExtra("unit", unit);
            dataHigherIntent.putExtras(bundle);
            startActivity(dataHigherIntent);
        });
    }

    /**
     * Looks up a public field, declared or inherited, by class name and field name. It reads it as
     * a static int with a null receiver.
     */
    public static int getReflactField(String className, String fName) {
        int result;
        try {
            Field field = Class.forName(className).getField(fName);
            field.setAccessible(true);
            // getInt(null) works only for a static field that is int or can be widened to int. An
            // instance field or another type throws and ends in the catch.
            result = field.getInt(null);
        } catch (Exception e) {
            e.printStackTrace();
            // -1 stands for any failure: missing class, missing field, wrong type. A field whose
            // real value is -1 cannot be told apart from a failure.
            result = -1;
        }
        return result;
    }

    /**
     * Must run before showUnit, which writes to every view bound here.
     */
    private void initView() {
        data_cal = findViewById(R.id.data_cal);

        dataTotalRea = findViewById(R.id.data_rea_total);
        dataNormalRea = findViewById(R.id.data_rea_normal);
        dataHighRea = findViewById(R.id.data_rea_high);
        dataHigherRea = findViewById(R.id.data_rea_higher);

        dataTotalValueTv = findViewById(R.id.data_tv_total_value);
        dataNormalValueTv = findViewById(R.id.data_tv_normal_value);
        dataHighValueTv = findViewById(R.id.data_tv_high_value);
        dataHigherValueTv = findViewById(R.id.data_tv_higher_value);

        tvNormalC = findViewById(R.id.data_tv_normal_c);
        tvHighC = findViewById(R.id.data_tv_high_c);
        tvHigherC = findViewById(R.id.data_tv_higher_c);

        tvNormalF = findViewById(R.id.data_tv_normal_f);
        tvHighF = findViewById(R.id.data_tv_high_f);
        tvHigherF = findViewById(R.id.data_tv_higher_f);

    }

    /**
     * Swaps the unit labels for flag, then fills each band's count view for the given day prefix.
     * Any query failure is caught at the end, so the views not yet updated keep their previous
     * text.
     */
    private void showUnit(boolean flag, String date) throws DbException {

        Log.i(TAG, "showUnit-flag= " + flag);
        // true shows the Fahrenheit labels and hides the Celsius ones. false does the reverse.
        // GONE removes the hidden labels from the layout.
        if (flag) {
            tvNormalC.setVisibility(View.GONE);
            tvNormalF.setVisibility(View.VISIBLE);
            tvHighC.setVisibility(View.GONE);
            tvHighF.setVisibility(View.VISIBLE);
            tvHigherC.setVisibility(View.GONE);
            tvHigherF.setVisibility(View.VISIBLE);
        } else {
            tvNormalC.setVisibility(View.VISIBLE);
            tvNormalF.setVisibility(View.GONE);
            tvHighC.setVisibility(View.VISIBLE);
            tvHighF.setVisibility(View.GONE);
            tvHigherC.setVisibility(View.VISIBLE);
            tvHigherF.setVisibility(View.GONE);
        }
        try {
            Log.i(TAG, "日期=" + date);
            // 正常 89.6~99.2   32~37.3
            long normalCount = dbManager.selector(Data.class)
                    .where("value_f", ">=", 89.6)
                    .and("value_f", "<=", 99.2)
                    .and("time", "like", date + "%")
                    .count();
            Log.i(TAG, "日期后=");
            // A non-zero count gets white text on the band's own background. Zero gets grey text
            // on the neutral background, and the click handlers read that "0".
            if (normalCount > 0) {
                dataNormalValueTv.setText(normalCount + "");
                dataNormalValueTv.setTextColor(Color.WHITE);
                dataNormalValueTv.setBackgroundResource(R.drawable.data_normal_bg);
            } else {
                dataNormalValueTv.setText("0");
                // Opaque grey (alpha FF) for an empty band's count.
                dataNormalValueTv.setTextColor(0xFFBFBFBF);
                dataNormalValueTv.setBackgroundResource(R.drawable.data_rea_bg);
            }
            Log.i(TAG, "normalCount= " + normalCount);

            // 高温 99.3~101.2   37.4~38.4
            long highCount = dbManager.selector(Data.class)
                    .where("value_f", ">=", 99.3)
                    .and("value_f", "<=", 101.2)
                    .and("time", "like", date + "%")
                    .count();
            if (highCount > 0) {
                dataHighValueTv.setText(highCount + "");
                dataHighValueTv.setTextColor(Color.WHITE);
                dataHighValueTv.setBackgroundResource(R.drawable.data_high_bg);
            } else {
                dataHighValueTv.setText("0");
                dataHighValueTv.setTextColor(0xFFBFBFBF);
                dataHighValueTv.setBackgroundResource(R.drawable.data_rea_bg);
            }
            Log.i(TAG, "highCount= " + highCount);

            // 超高温 101.3~107.6   38.5~42
            long higherCount = dbManager.selector(Data.class)
                    .where("value_f", ">=", 101.3)
                    .and("value_f", "<=", 107.6)
                    .and("time", "like", date + "%")
                    .count();
            if (higherCount > 0) {
                dataHigherValueTv.setText(higherCount + "");
                dataHigherValueTv.setTextColor(Color.WHITE);
                dataHigherValueTv.setBackgroundResource(R.drawable.data_higher_bg);
            } else {
                dataHigherValueTv.setText("0");
                dataHigherValueTv.setTextColor(0xFFBFBFBF);
                dataHigherValueTv.setBackgroundResource(R.drawable.data_rea_bg);
            }
            Log.i(TAG, "higherCount= " + higherCount);

            // 总数
            long totalCount = dbManager.selector(Data.class)
                    .where("time", "like", date + "%")
                    .count();
            // Counts every reading whose time starts with the day, including values outside the
            // three bands. For example, a reading of 108.0 counts here only, so the total can
            // exceed the sum of the bands.
            dataTotalValueTv.setText(totalCount + "");

        } catch (Exception e) {
            // Catches every exception from the queries and view updates, so a failure only logs
            // and never reaches the caller.
            e.printStackTrace();
        }

    }

    /**
     * Serializes any object to JSON with a new Gson instance, logs the result and returns it.
     */
    public static String getJsonStringByEntity(Object object) {
        Gson gson = new Gson();
        String strJson = gson.toJson(object);
        Log.i("DbTestActivity", strJson);
        return strJson;
    }
}
