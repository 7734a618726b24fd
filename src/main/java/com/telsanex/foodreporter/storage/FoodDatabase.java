/*
 * Opens the app's SQLite file and defines its schema through SQLiteOpenHelper. onCreate builds the
 * store, search and user tables from the names in FoodContract, and onUpgrade adds tables when an
 * older file is opened. Each table has an autoincrement _id plus its own columns, and the
 * timestamp column is NOT NULL in all three.
 */
package com.telsanex.foodreporter.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class FoodDatabase extends SQLiteOpenHelper {
    private static final String TAG = FoodDatabase.class.getSimpleName();

    /**
     * SQLiteOpenHelper compares this version with the one stored in the file to choose between
     * onCreate and onUpgrade.
     */
    public static String DATABASE_NAME = "foodreporter_db";
    public static int DATABASE_VERSION = 2;

    public FoodDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Lets the caller pick the version and cursor factory while keeping the same file name.
     */
    public FoodDatabase(Context context, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, DATABASE_NAME, factory, version);
    }

    /**
     * Create our database
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The order does not matter, since none of the three tables references another.
        createBaseStore(db);
        createSearch(db);
        createUser(db);
    }

    /**
     * Upgrade our database
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The helper calls this only when oldVersion is below newVersion, so with version 2 it
        // runs for files at version 1, adding the store and search tables.
        if (oldVersion <= 2) {
            createBaseStore(db);
            createSearch(db);
        }
    }

    protected void createUser(SQLiteDatabase db){
        // BOOLEAN and TIMESTAMP are only declared type names: SQLite gives both NUMERIC affinity
        // and does not enforce them.
        db.execSQL("CREATE TABLE " + FoodContract.Tables.USER + " ( " +
                "'" + BaseColumns._ID + "' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "'" + FoodContract.UserColumns.ID + "' INTEGER NOT NULL, " +
                "'" + FoodContract.UserColumns.NAME + "' TEXT, " +
                "'" + FoodContract.UserColumns.AVATAR_URL + "' TEXT, " +
                "'" + FoodContract.UserColumns.COVER_URL + "' TEXT, " +
                "'" + FoodContract.UserColumns.MAIN_USER + "' BOOLEAN, " +
                "'" + FoodContract.UserColumns.TIMESTAMP + "' TIMESTAMP NOT NULL " +
                ");");
    }

    /**
     * list_ids keeps all result ids in one TEXT value, so each search is a single row.
     */
    protected void createSearch(SQLiteDatabase db){
        db.execSQL("CREATE TABLE " + FoodContract.Tables.SEARCH + " ( " +
                "'" + BaseColumns._ID + "' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "'" + FoodContract.SearchColumns.KEY + "' TEXT, " +
                "'" + FoodContract.SearchColumns.LIST_IDS + "' TEXT, " +
                "'" + FoodContract.SearchColumns.FULLY_LOADED + "' BOOLEAN, " +
                "'" + FoodContract.SearchColumns.TIMESTAMP + "' TIMESTAMP NOT NULL " +
                ");");
    }

    protected void createBaseStore(SQLiteDatabase db)
    {
        // type is an INTEGER column here, while StorageTable.buildUriWithType takes the type as a
        // String.
        db.execSQL("CREATE TABLE " + FoodContract.Tables.BASE_STORE + " ( " +
                "'" + BaseColumns._ID + "' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "'" + FoodContract.BaseStoreColumns.ID + "' INTEGER NOT NULL, " +
                "'" + FoodContract.BaseStoreColumns.TYPE + "' INTEGER, " +
                "'" + FoodContract.BaseStoreColumns.JSON + "' TEXT, " +
                "'" + FoodContract.BaseStoreColumns.TIMESTAMP + "' TIMESTAMP NOT NULL " +
                ");");
    }
}
