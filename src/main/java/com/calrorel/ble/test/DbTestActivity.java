/*
 * A test screen that drives xUtils database and HTTP calls from four buttons. onCreate opens a
 * DbManager from the application's DaoConfig, and onClick then routes each button to save, delete,
 * update or query on the TestUser table. save also posts a one-element JSON list of Up objects to
 * Constant.updatePath. The handlers share the db field, and each depends on it having been opened.
 */
package com.calrorel.ble.test;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.calrorel.ble.MyApplication;
import com.calrorel.ble.R;
import com.calrorel.ble.util.Constant;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.xutils.DbManager;
import org.xutils.common.Callback;
import org.xutils.common.util.KeyValue;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class DbTestActivity extends AppCompatActivity implements View.OnClickListener{
    Button btn_save;
    Button btn_delete;
    Button btn_update;
    Button bt_query;
    TextView tv_show;
    DbManager db;
    MyApplication application;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_db_test);
    application = (MyApplication) getApplication();
    DbManager.DaoConfig daoConfig = application.getDaoConfig();
      // If opening fails, the exception is only printed and db stays null, so every button handler
      // relies on this call having succeeded.
      try {
          db = x.getDb(daoConfig);
    } catch (DbException e) {
          e.printStackTrace();
      }
      // Must follow setContentView, because findViewById looks up views in the layout inflated
      // there.
      init();
    }

    private void init() {
        btn_save = findViewById(R.id.btn_save);
        btn_delete = findViewById(R.id.btn_delete);
        btn_update = findViewById(R.id.btn_update);
      bt_query = findViewById(R.id.bt_query);
      tv_show = findViewById(R.id.tv_show);
        btn_save.setOnClickListener(this);
        btn_delete.setOnClickListener(this);
        btn_update.setOnClickListener(this);
        bt_query.setOnClickListener(this);

    }

    /**
     * 保存
     */
    public void save(){
        // Age 12 matches the where clause in updata, so a saved row can later be renamed by update
        // and then removed by delete.
        TestUser mUser = new TestUser();
        mUser.setTestname("刘");
        mUser.setAge(12);
        mUser.setTestsex("男");
        mUser.setTestpass("123");
        try {
            // The HTTP post below runs only if this insert did not throw, since both share the
            // same try block.
            db.save(mUser);
            // Gson turns the list into a JSON array holding one object with the fields id, mac,
            // picktime and tempera.
            Up up=new Up(0,"12:3c:6b:cf:aa","2020-09-22 18:18:18",36.1f);
            List<Up> ups=new ArrayList<Up>();
            ups.add(up);
            // The body is sent as JSON text, with the content type taken from Constant.
            RequestParams params = new RequestParams(Constant.updatePath);
            params.setAsJsonContent(true);
            params.setBodyContent(getJsonStringByEntity(ups));
            params.setBodyContentType(Constant.contentType);
            x.http().post(params,new Callback.CacheCallback<String>(){
                @Override
                public void onSuccess(String result) {
                    // The server's response string is shown in full as a long toast and logged.
                    Toast.makeText(x.app(),result,Toast.LENGTH_LONG).show();
                    Log.i("TAG",result);
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    Toast.makeText(x.app(),ex.toString(),Toast.LENGTH_SHORT).show();
                    Log.e("TAG","ex="+ex);

                }

                @Override
                public void onCancelled(CancelledException cex) {

                }

                @Override
                public void onFinished() {

                }

                @Override
                public boolean onCache(String result) {
                    // Returning false declines any cached response for this request.
                    return false;
                }
            });
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除
     */
    public void delet(){
        try {
            // Deletes every row whose testname is the value written by updata, so it removes only
            // rows that were renamed first.
            db.delete(TestUser.class,WhereBuilder.b("testname","=","网"));
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * 修改
     */
    public void updata(){
        KeyValue kv = new KeyValue("testname","网");
        try {
            // Renames every row whose testage is 12. The condition value is passed as a string and
            // the new value through a KeyValue.
            db.update(TestUser.class, WhereBuilder.b("testage","=","12"), kv);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * 查询
     */
    public void get(){
        try {
            // Loads all rows, logs each one, then shows the list's toString, a bracketed,
            // comma-joined run of TestUser strings that leaves out the net column.
            List<TestUser> findAll = db.findAll(TestUser.class);
            for(int i = 0;i<findAll.size();i++){
                Log.e("TAG",findAll.get(i).toString());
            }
            tv_show.setText(findAll.toString());
        } catch (DbException e) {
            e.printStackTrace();
        }
    }
    /**
     * Payload type used only to build the JSON body in save; its field names become the JSON keys.
     */
    class Up {
        public Up(int id, String mac, String picktime, float tempera) {
            this.id = id;
            this.mac = mac;
            this.picktime = picktime;
            this.tempera = tempera;
        }

        int id;
        String mac;
        String picktime;
        float tempera;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getMac() {
            return mac;
        }

        public void setMac(String mac) {
            this.mac = mac;
        }

        public String getPicktime() {
            return picktime;
        }

        public void setPicktime(String picktime) {
            this.picktime = picktime;
        }

        public float getTempera() {
            return tempera;
        }

        public void setTempera(float tempera) {
            this.tempera = tempera;
        }
    }

    /**
     * Serializes any object with a new Gson instance and logs the JSON before returning it.
     */
    public static String getJsonStringByEntity(Object obj) {
        String jsonString = new Gson().toJson(obj);
        Log.i("DbTestActivity",jsonString);
        return jsonString;
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; ids other than the four buttons are ignored.
        switch(v.getId()) {
            case R.id.btn_save:
                save();
                break;
            case R.id.btn_delete:
                delet();
                break;
            case R.id.btn_update:
                updata();
                break;
            case R.id.bt_query:
                get();
                break;
            default:
                break;
        }

    }
}
