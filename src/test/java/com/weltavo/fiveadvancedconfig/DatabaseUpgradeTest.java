/*
 * Checks that a database left at schema version 1 is upgraded when the helper opens it. The old
 * image rows must feed the new quick-lookup table, and the my-apps table must appear.
 */
package com.weltavo.fiveadvancedconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weltavo.fiveadvancedconfig.database.DatabaseHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseUpgradeTest {

    @After
    public void tearDown() throws Exception {
        AppFixtures.resetDatabase();
    }

    @Test
    public void versionOneDatabaseGetsTheNewTablesAndQuickPhotos() {
        Context context = RuntimeEnvironment.getApplication();
        // The file name must be the one the helper opens, so getInstance finds this old database
        // instead of creating a new one.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("500pxAdvanceConfigManager"), null);
        old.execSQL("CREATE TABLE TABLE_IMAGE(_id INTEGER PRIMARY KEY, KEY_IMAGE_ID INTEGER, KEY_IMAGE_IMAGE_URL TEXT,"
                + " KEY_IMAGE_NAME TEXT, KEY_IMAGE_NSFW BOOLEAN, KEY_IMAGE_CATEGORY INTEGER, KEY_IMAGE_WIDTH INTEGER,"
                + " KEY_IMAGE_HEIGHT INTEGER, KEY_IMAGE_USER_ID INTEGER)");
        old.execSQL("CREATE TABLE TABLE_USER(_id INTEGER PRIMARY KEY, KEY_USER_USERNAME TEXT)");
        // Image id 5 is inserted twice, so the upgrade has to collapse duplicate ids.
        old.execSQL("INSERT INTO TABLE_IMAGE(KEY_IMAGE_ID, KEY_IMAGE_NAME) VALUES (5, 'a'), (6, 'b'), (5, 'a again')");
        // Version 1 is what makes the helper take its upgrade path when it opens the file.
        old.setVersion(1);
        old.close();

        DatabaseHelper db = DatabaseHelper.getInstance(context);
        assertTrue(db.hasImageQuick(AppFixtures.photo(5, "a", "x", 0, false)));
        assertTrue(db.hasImageQuick(AppFixtures.photo(6, "b", "x", 0, false)));
        Cursor quick = db.getReadableDatabase().rawQuery("SELECT * FROM TABLE_IMAGE_QUICK", null);
        // Three old rows with two distinct ids give two quick rows.
        assertEquals(2, quick.getCount());
        quick.close();
        Cursor apps = db.getMyAppsCursor();
        // The my-apps table exists after the upgrade and starts empty; the query would throw if
        // the table were missing.
        assertEquals(0, apps.getCount());
        apps.close();
    }
}
