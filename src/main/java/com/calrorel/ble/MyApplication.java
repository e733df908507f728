/*
 * Process-wide holder that, at startup, configures the AutoSize screen adaptation, the fastble
 * Bluetooth manager and xUtils, and builds the xUtils database configuration that other code reads
 * back through getDaoConfig. The constructor stores the instance in a static field so getApp can
 * reach it without a Context, and onCreate then sets up the libraries. It also keeps two shared
 * references set from elsewhere, a Service passed to attachService and the current BleDevice, both
 * null until a caller sets them.
 */
package com.calrorel.ble;

import android.app.Application;
import android.app.Service;
import android.os.Environment;
import android.util.Log;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;

import me.jessyan.autosize.AutoSizeConfig;

import org.xutils.DbManager;
import org.xutils.db.table.TableEntity;
import org.xutils.ex.DbException;
import org.xutils.x;

public class MyApplication extends Application {

    /**
     * Returned unchanged by getTpmsServices; null until attachService is called.
     */
    private Service mAppService;
    public String TAG = "MyApplication";
    static MyApplication app;

    public void attachService(Service service) {
        mAppService = service;
    }

    public Service getTpmsServices() {
        return mAppService;
    }

    /**
     * Public as well as wrapped by the accessors, so a write through either path is seen by both.
     */
    public BleDevice bleDevice;
    public BleDevice getBleDevice() {
        return bleDevice;
    }
    public void setBleDevice(BleDevice device) {
        bleDevice = device;
    }

    public MyApplication() {
        Log.i(TAG, "BTApplication tid:" + Thread.currentThread().getId());
        // Assigned at construction, so getApp is non-null from then on, even before onCreate runs.
        app = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "App is onCreate tid:" + Thread.currentThread().getId());

        //初始化屏幕适配框架
        AutoSizeConfig.getInstance().setCustomFragment(true);
        AutoSizeConfig.getInstance().setExcludeFontScale(true);
        AutoSizeConfig.getInstance().setBaseOnWidth(true);
        AutoSizeConfig.getInstance().setLog(BuildConfig.DEBUG);

        // The chained settings act on the same singleton after init: one reconnect attempt 5000 ms
        // apart, a 20000 ms connect timeout and a 5000 ms timeout per operation.
        BleManager.getInstance().init(this);
        BleManager.getInstance()
                .enableLog(true)
                .setReConnectCount(1, 5000)
                .setConnectOverTime(20000)
                .setOperateTimeout(5000);

        x.Ext.init(this);
        // Debug output from xUtils and AutoSize follows BuildConfig.DEBUG, which is false in this
        // build, while fastble logging is switched on regardless.
        x.Ext.setDebug(BuildConfig.DEBUG);
        //xUtils3支持数据库的版本和分表，用于数据库升级的定制
        daoConfig = new DbManager.DaoConfig() //以下根据项目的版本号做定制
                .setDbName("data.db")
                .setDbVersion(2)
                .setAllowTransaction(true)
                .setDbOpenListener(new DbManager.DbOpenListener() {
                    @Override
                    public void onDbOpened(DbManager db) throws DbException {
                        // Runs when xUtils opens data.db with this configuration and switches the
                        // SQLite database to write-ahead logging, so readers can proceed while a
                        // write is in progress.
                        db.getDatabase().enableWriteAheadLogging();
                    }
                })
                .setTableCreateListener(new DbManager.TableCreateListener() {
                    @Override
                    public void onTableCreated(DbManager db, TableEntity<?> table) {
                    }
                });

        Log.i(TAG, "保存路径："+ Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    Runnable initExt = new Runnable() {
        @Override
        public void run() {

        }
    };


    /**
     * Null until onCreate has run; only the configuration is built here, no database is opened in
     * this class.
     */
    private DbManager.DaoConfig daoConfig;
    public DbManager.DaoConfig getDaoConfig() {
        return daoConfig;
    }

    public static MyApplication getApp() {
        return app;
    }


}
