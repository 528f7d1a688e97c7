/*
 * Drives the cache browser end to end. Two photos with files are stored before each test, the grid
 * is opened and a cell is tapped, and the pager that the tap starts is built from the captured
 * intent. The tests then check which image the pager shows, and that its delete and save actions
 * change the database, the files and the page count.
 */
package com.weltavo.fiveadvancedconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.GridView;

import com.weltavo.fiveadvancedconfig.database.DatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CacheBrowserTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Two cached photos give a grid of two cells, and openFromGrid asserts exactly that count.
        AppFixtures.cachePhoto(app, AppFixtures.photo(11, "Lake", "Ann", 8, false));
        AppFixtures.cachePhoto(app, AppFixtures.photo(22, "Tower", "Bob", 9, false));
    }

    @After
    public void tearDown() throws Exception {
        AppFixtures.resetDatabase();
    }

    /** Opens the grid as Settings does and taps the given cell; returns the pager it starts. */
    private ViewImages openFromGrid(int position) {
        ImageGrid grid = Robolectric.buildActivity(ImageGrid.class).setup().get();
        GridView gridView = grid.findViewById(R.id.gvImages);
        assertEquals(2, gridView.getAdapter().getCount());
        // Robolectric doesn't start the next activity itself, so the intent is read from the
        // shadow and launched by hand below.
        gridView.performItemClick(null, position, position);
        Intent started = shadowOf(grid).getNextStartedActivity();
        assertEquals(ViewImages.class.getName(), started.getComponent().getClassName());
        assertEquals(position, started.getIntExtra("id", -1));
        return Robolectric.buildActivity(ViewImages.class, started).setup().get();
    }

    private long idAt(int position) {
        File[] files = app.getFilesDir().listFiles();
        // Reads listFiles in the same order the grid uses, which isn't sorted by id, so tests look
        // up the photo at a position instead of assuming it. For example, "22.jpg" at position 1
        // gives id 22.
        return Long.parseLong(files[position].getName().replace(".jpg", ""));
    }

    @Test
    public void tapOpensThePagerAtThatImageWithItsNameAndAuthor() {
        long id = idAt(1);
        ViewImages pager = openFromGrid(1);
        assertEquals(1, ((ViewPager) pager.findViewById(R.id.view_pager)).getCurrentItem());
        // Position 1 may hold either photo, so the expected title and subtitle follow the id found
        // there.
        String[] expected = id == 11 ? new String[]{"Lake", "Ann"} : new String[]{"Tower", "Bob"};
        assertEquals(expected[0], pager.getActionBar().getTitle().toString());
        assertEquals(expected[1], pager.getActionBar().getSubtitle().toString());
    }

    @Test
    public void pagerDeletesTheShownImageAndSavesOneToTheGallery() throws Exception {
        deleteShownImageThenSave(0);
    }

    @Test
    public void afterDeletingTheLastImageThePreviousOneIsSaved() throws Exception {
        // Position 1 is the last page. After it is deleted, the earlier photo is the one left to
        // save.
        deleteShownImageThenSave(1);
    }

    private void deleteShownImageThenSave(int position) throws Exception {
        long deleted = idAt(position);
        long kept = idAt(1 - position);
        ViewImages pager = openFromGrid(position);
        ViewPager viewPager = pager.findViewById(R.id.view_pager);

        pager.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        // Each round advances the pager's scroll and 20 ms of main-looper time. It stops once a
        // page is gone, or after 100 rounds, about 2 seconds.
        for (int i = 0; i < 100 && viewPager.getAdapter().getCount() == 2; i++) {
            viewPager.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
        DatabaseHelper db = DatabaseHelper.getInstance(app);
        // The deleted photo must be gone from both the database and the files directory.
        assertNull(db.getPhotoByImageID(deleted));
        assertFalse(new File(app.getFilesDir(), deleted + ".jpg").exists());
        assertEquals(1, viewPager.getAdapter().getCount());

        pager.onOptionsItemSelected(new RoboMenuItem(R.id.action_save_to_gallery));
        // The expected copy is named after the remaining photo and sits in a folder named after
        // the app under the public Pictures directory.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                app.getString(R.string.app_name) + "/" + db.getPhotoByImageID(kept).name + ".jpg");
        // This loop sleeps without idling the main looper, so it only waits for work that runs off
        // the main thread, for up to about 2 seconds.
        for (int i = 0; i < 100 && !saved.exists(); i++) {
            Thread.sleep(20);
        }
        assertTrue(saved.exists());
    }
}
