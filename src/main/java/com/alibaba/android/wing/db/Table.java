/*
 * Describes one table as an ordered map from column name to column type, and builds and runs a
 * CREATE TABLE IF NOT EXISTS statement from it on a given database.
 */
package com.alibaba.android.wing.db;

import android.database.sqlite.SQLiteDatabase;

import java.util.LinkedHashMap;
import java.util.Map;

public class Table {

    /**
     * Keeps insertion order, so columns appear in the order they were added; adding an existing
     * name replaces its type but keeps its original position.
     */
    private LinkedHashMap<String, FieldType> fields = new LinkedHashMap<String, FieldType>();

    private String name;

    public Table(String name) {
        this.name = name;
    }

    public void addField(String field, FieldType type) {
        fields.put(field, type);
    }

    public void execute(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ").append(name);
        sb.append("(");

        StringBuilder fieldsSB = new StringBuilder();
        for (Map.Entry<String, FieldType> field : fields.entrySet()) {
            fieldsSB.append(",").append(field.getKey()).append(" ").append(field.getValue().getVal());
        }
        // substring(1) drops the leading comma, so fields id ID and name TEXT give "id integer
        // primary key autoincrement,name TEXT". With no fields the builder is empty and
        // substring(1) throws StringIndexOutOfBoundsException, so at least one field must be added
        // first.
        sb.append(fieldsSB.toString().substring(1));

        sb.append(")");
        db.execSQL(sb.toString());
    }


    public enum FieldType {
        ID("integer primary key autoincrement"),
        TEXT("TEXT"),
        INTEGER("INTEGER"),
        BLOB("BLOB");

        private String val;

        FieldType(String val) {
            this.val = val;
        }

        public String getVal() {
            return val;
        }
    }
}
