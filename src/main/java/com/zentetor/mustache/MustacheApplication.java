/*
 * On application start, builds the database helper for "mustache.db" and hands it to the PhotoDao
 * singleton, so DAO calls made afterwards have a helper to use.
 */
package com.zentetor.mustache;

import android.app.Application;

import com.zentetor.mustache.database.DBHelper;
import com.zentetor.mustache.database.PhotoDao;

public class MustacheApplication extends Application {

    DBHelper helper;

    @Override
    public void onCreate() {
        super.onCreate();
        this.helper = new DBHelper(getApplicationContext(), "mustache.db");
        PhotoDao.getInstance().setHelper(helper);
    }
}
