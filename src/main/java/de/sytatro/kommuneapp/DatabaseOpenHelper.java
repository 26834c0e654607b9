/*
 * Keeps a local SQLite database whose single table "seen" stores item ids as text. A new install
 * gets the table at version 2, while a version 1 database is moved to the same layout on upgrade.
 * The upgrade runs in one transaction, so a failed statement rolls back and leaves the old table
 * as it was.
 */
package de.sytatro.kommuneapp;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseOpenHelper extends SQLiteOpenHelper {
  private static final String DATABASE_NAME = "KommuneApp";
  private static final int DATABASE_VERSION = 2;
  private static final String SEEN_TABLE_NAME = "seen";
  private static final String SEEN_TABLE_CREATE = "CREATE TABLE " + SEEN_TABLE_NAME + " (item_id TEXT);";

  public DatabaseOpenHelper (Context context) {
    super (context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  @Override public void onCreate (SQLiteDatabase db) {
    db.execSQL(SEEN_TABLE_CREATE);
  }

  @Override public void onUpgrade (SQLiteDatabase db, int oldVersion, int newVersion) {
    db.beginTransaction();
    try {
      // Any other version pair commits without changing anything.
      if (oldVersion == 1 && newVersion == 2) {
        db.execSQL("ALTER table " + SEEN_TABLE_NAME + " RENAME TO temp_" + SEEN_TABLE_NAME );
        db.execSQL(SEEN_TABLE_CREATE);
        db.execSQL("INSERT INTO " + SEEN_TABLE_NAME + " SELECT * FROM temp_" + SEEN_TABLE_NAME);
      }
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }
}
