/*
 * Helpers the tests share to put the app into a known state: they build photo objects, write small
 * image files, store photos through DatabaseHelper and discard the helper's singleton after each
 * test. cachePhoto ties the others together, so a stored row and its file always carry the same
 * photo id.
 */
package com.weltavo.fiveadvancedconfig;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.weltavo.fiveadvancedconfig.database.DatabaseHelper;
import com.weltavo.fiveadvancedconfig.sync.FiveHundredPxService;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

/** Shared test set-up: a fresh database singleton per test, stored photos and image files. */
public class AppFixtures {

    /** DatabaseHelper keeps one instance per process; each test gets its own database. */
    public static void resetDatabase() throws Exception {
        // The singleton field is private, so it is reached by reflection. Renaming it in
        // DatabaseHelper breaks every test's tear-down.
        Field instance = DatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        DatabaseHelper helper = (DatabaseHelper) instance.get(null);
        if (helper != null) helper.close();
        // Clearing the field makes the next getInstance build a new helper and open the database
        // again.
        instance.set(null, null);
    }

    public static FiveHundredPxService.Photo photo(int id, String name, String author, int category, boolean nsfw) {
        FiveHundredPxService.Photo photo = new FiveHundredPxService.Photo();
        photo.id = id;
        photo.name = name;
        photo.user = new FiveHundredPxService.User();
        photo.user.fullname = author;
        photo.category = category;
        photo.nsfw = nsfw;
        // 4 by 4 matches the size of the bitmap writeImage produces.
        photo.width = 4;
        photo.height = 4;
        return photo;
    }

    /** Stores the photo and writes a small image file for it where the app caches images. */
    public static File cachePhoto(Context context, FiveHundredPxService.Photo photo) throws Exception {
        // The file name is the photo id plus ".jpg", the pattern the cache-browser tests parse
        // back into an id.
        File file = writeImage(new File(context.getFilesDir(), photo.id + ".jpg"));
        // The stored image URL is the file URI of the written image rather than a web address.
        photo.image_url = file.toURI().toString();
        DatabaseHelper.getInstance(context).insertImage(photo);
        return file;
    }

    public static File writeImage(File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The content is PNG whatever the file name says, and the quality argument has no
            // effect on PNG output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
