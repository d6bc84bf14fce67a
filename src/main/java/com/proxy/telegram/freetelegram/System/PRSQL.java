/*
 * Owns the one-table SQLite database of proxies: onCreate builds ProxyTable, onUpgrade drops and
 * rebuilds it, and addCount and addPing overwrite one row's counter by id.
 */
package com.proxy.telegram.freetelegram.System;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PRSQL extends SQLiteOpenHelper {

    public static String DATABASE_NAME = "ProxyDataBase";

    public static final String TABLE_NAME = "ProxyTable";

    public static final String Table_Column_1_ID = "id";
    public static final String Table_Column_2_IP = "ip";
    public static final String Table_Column_3_PORT = "port";
    public static final String Table_Column_4_SECRET = "secret";
    public static final String Table_Column_5_Count = "count";
    public static final String Table_Column_6_PING = "ping";


    public PRSQL(Context context){

        // Schema version 1. Raising it runs onUpgrade, which discards every stored proxy.
        super(context, DATABASE_NAME, null, 1);

    }

    @Override
    public void onCreate(SQLiteDatabase database) {

        // Rows inserted with only ip, port and secret start with count 0 and ping 5000.
        String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "+TABLE_NAME+" ( " +Table_Column_1_ID+" INTEGER PRIMARY KEY AUTOINCREMENT," +Table_Column_2_IP+" TEXT " +" ,"
                + Table_Column_3_PORT+" TEXT " +" ,"
                + Table_Column_4_SECRET+" TEXT " +" ,"
                + Table_Column_5_Count+" INTEGER DEFAULT 0" +" ,"
                + Table_Column_6_PING+" INTEGER DEFAULT 5000 " + " )";

        database.execSQL(CREATE_TABLE);

    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

        database.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME);

        onCreate(database);

    }

    /**
     * Sets rather than adds: the caller passes the new total, as ProxyAdapter does with count+1,
     * or 0 to reset. An id with no row changes nothing.
     */
    public void addCount(int id,int count)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        String updateQuery = "UPDATE ProxyTable SET count = " + count + " WHERE id = " +id;

        db.execSQL(updateQuery);
    }
    /**
     * Overwrites the stored ping in the same way, by id.
     */
    public void addPing(int id,int ping)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        String updateQuery = "UPDATE ProxyTable SET ping = " + ping + " WHERE id = " +id;

        db.execSQL(updateQuery);
    }
}
