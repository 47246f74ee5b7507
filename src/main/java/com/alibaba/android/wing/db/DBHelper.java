/*
 * Opens the app's SQLite database and, when the database is first created, runs the CREATE
 * statement of every Table in a static list. The list is shared by all instances, so tables must
 * be registered through addTable before the first open that triggers onCreate.
 */
package com.alibaba.android.wing.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DBHelper extends SQLiteOpenHelper {
    @Override
    public void onCreate(SQLiteDatabase db) {
        for (Table table : tables) {
            table.execute(db);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    private static final String DATABASE_NAME = "wing_db";

    private static final int DATABASE_VERSION = 2;

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Static and process-wide; a table added twice is executed twice in onCreate, which its IF NOT
     * EXISTS statement tolerates.
     */
    private static List<Table> tables = new ArrayList<>();

    public static void addTable(Table table) {
        tables.add(table);
    }
}
