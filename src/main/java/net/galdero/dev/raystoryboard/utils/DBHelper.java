/*
 * Creates one SQLite table of storyboard frames, with an autoincrement id and text columns for the
 * title, the image path and the four cell values. SQLiteOpenHelper calls onCreate only when the
 * database file is first created; the schema version stays 1 and onUpgrade does nothing.
 */
package net.galdero.dev.raystoryboard.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

    // Column names
    public static final String DB_TITLE = "title";
    public static final String DB_IMAGEPATH = "imagepath";
    public static final String DB_ACTION = "action";
    public static final String DB_SOUND = "sound";
    public static final String DB_TIME = "time";
    public static final String DB_EXTRA = "extra";

    // Table Name
    public String currTableName = "mytable";

    /**
     * dbName chooses the file, so every name gets a separate database with its own table.
     */
    public DBHelper(Context context, String dbName) {
        super(context, dbName, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Uses currTableName as it is at creation time; changing the field later does not rename
        // an existing table.
        db.execSQL(
                "create table " + currTableName +
                        " (id integer primary key autoincrement," +
                        DB_TITLE    + " text," +
                        DB_IMAGEPATH+ " text," +
                        DB_ACTION   + " text," +
                        DB_SOUND    + " text," +
                        DB_TIME     + " text," +
                        DB_EXTRA    + " text);"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
