package com.brisaria.application;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.brisaria.database.TBDBRecordDao;
import com.brisaria.pillow.TBPillowManager;
import com.brisaria.record.TBInformationUpdater;
import com.brisaria.sharedpreference.TBSharedPreferenceManager;

import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * Sets up what every screen shares: the Volley queue, the records database, the preferences and
 * the pillows, and hands itself to TBInformationUpdater.
 */
public class App extends Application {

    public RequestQueue mQueue;
    private TBDBRecordDao recordDao;

    @Override
    public void onCreate() {
        super.onCreate();
        TBInformationUpdater.getInstance().setApplication(this);
        TBSharedPreferenceManager.init(this);
        mQueue = Volley.newRequestQueue(this);

        SQLiteOpenHelper helper = new SQLiteOpenHelper(this, "brisaria-db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                TBDBRecordDao.createTable(new StandardDatabase(db), false);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        DaoConfig config = new DaoConfig(new StandardDatabase(helper.getWritableDatabase()), TBDBRecordDao.class);
        // As a greenDAO session does: one object per record, so every screen sees the same one.
        config.initIdentityScope(IdentityScopeType.Session);
        recordDao = new TBDBRecordDao(config);

        TBPillowManager.getInstance().removeBadRecord();
    }

    public TBDBRecordDao getTBDBRecordDao() {
        return recordDao;
    }
}
