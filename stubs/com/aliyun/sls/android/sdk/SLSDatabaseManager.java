// Stand-in for Aliyun SLS's SLSDatabaseManager (log service SDK, served by no registry here):
// setupDB prepares the local cache database that the log service would send from.
package com.aliyun.sls.android.sdk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class SLSDatabaseManager {
    private static final SLSDatabaseManager instance = new SLSDatabaseManager();
    private SQLiteDatabase db;

    public static SLSDatabaseManager getInstance() {
        return instance;
    }

    public void setupDB(Context context) {
        db = context.openOrCreateDatabase("sls_android.db", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS slslog (id INTEGER PRIMARY KEY AUTOINCREMENT, endpoint TEXT, project TEXT, logstore TEXT, log TEXT, timestamp INTEGER)");
    }
}
