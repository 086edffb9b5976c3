package com.brarebex.modogame.common.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.brarebex.greendao.DaoMaster;

/**
 * Opens the app's database; a newer schema drops the old tables and creates them again.
 */
public class DatabaseOpenHelper extends DaoMaster.OpenHelper {

    public DatabaseOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        DaoMaster.dropAllTables(db, true);
        onCreate(db);
    }
}
