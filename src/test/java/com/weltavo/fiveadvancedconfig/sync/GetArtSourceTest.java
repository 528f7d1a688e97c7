/*
 * Checks GetArtSource end to end through MuzeiHost. Each test writes preferences, sets Wi-Fi, and
 * subscribes or sends commands. It then asserts on the published state, the database, stored
 * files, alarms or started activities. Photos come from the server named by the endpoint system
 * property, and the expected tokens, titles and bylines assume its contents. The database is reset
 * after each test so that photos recorded in one test do not carry into the next.
 */
package com.weltavo.fiveadvancedconfig.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;

import com.google.android.apps.muzei.api.Artwork;
import com.google.android.apps.muzei.api.MuzeiArtSource;
import com.google.android.apps.muzei.api.internal.SourceState;
import com.weltavo.fiveadvancedconfig.AppFixtures;
import com.weltavo.fiveadvancedconfig.ImageGrid;
import com.weltavo.fiveadvancedconfig.PreferencesController;
import com.weltavo.fiveadvancedconfig.R;
import com.weltavo.fiveadvancedconfig.database.DatabaseHelper;
import com.weltavo.fiveadvancedconfig.objects.Categories;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** GetArtSource driven as Muzei drives it, against the 500px stand-in that run.sh starts. */
@RunWith(RobolectricTestRunner.class)
public class GetArtSourceTest {
    /**
     * System property that holds the server's base URL. Expected image URIs are built from it, and
     * one test points it elsewhere and then restores it.
     */
    private static final String ENDPOINT = "fiveadvancedconfig.api.endpoint";
    private Application app;
    private MuzeiHost host;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A fresh host per test means a fresh service instance and no published state.
        host = new MuzeiHost();
    }

    @After
    public void tearDown() throws Exception {
        AppFixtures.resetDatabase();
    }

    /**
     * The varargs become a set, so a repeated category counts once.
     */
    private void choose(String feature, String... categories) {
        PreferencesController.saveStringPreference(app, "PREF_FEATURE", feature);
        PreferencesController.saveStringSetPreference(app, "PREF_CATEGORIES", new HashSet<>(Arrays.asList(categories)));
    }

    /**
     * Drains the newest published state; it throws if nothing has been published yet.
     */
    private String token() {
        return host.published().getCurrentArtwork().getToken();
    }

    /**
     * Null when no alarm is scheduled.
     */
    private ShadowAlarmManager.ScheduledAlarm nextAlarm() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
    }

    @Test
    public void updatePublishesAnUnseenPhotoThatFitsTheSettings() throws Exception {
        choose("Upcoming", "Animals", "Landscapes");
        // An interval of 2 with unit 1 is expected to schedule the next update two hours ahead.
        PreferencesController.saveIntPreference(app, "PREF_UPLOAD_INTERVAL", 2);
        PreferencesController.saveIntPreference(app, "PREF_UPLOAD_INTERVAL_TIME_UNIT", 1);
        host.setWifi(true);
        host.subscribe();

        SourceState state = host.published();
        Artwork artwork = state.getCurrentArtwork();
        // The test treats these as the only server photos in the Upcoming feature for the two
        // chosen categories.
        List<String> fitting = Arrays.asList("201", "202");
        assertTrue(fitting.contains(artwork.getToken()));
        boolean owl = artwork.getToken().equals("201");
        assertEquals(owl ? "Snow Owl" : "Quiet Valley", artwork.getTitle());
        assertEquals(owl ? "Eve Marsh" : "Finn Holt", artwork.getByline());
        assertEquals(System.getProperty(ENDPOINT) + "/images/" + artwork.getToken() + ".png", artwork.getImageUri().toString());
        assertEquals("http://500px.com/photo/" + artwork.getToken(), artwork.getViewIntent().getDataString());
        assertEquals("Upcoming photo, " + (owl ? "Animals" : "Landscapes"), state.getDescription());
        // The published photo must be recorded in the database, and the second update below must
        // then give the other fitting photo.
        assertTrue(DatabaseHelper.getInstance(app).hasImageQuick(AppFixtures.photo(Integer.parseInt(artwork.getToken()), "", "", 0, false)));

        ShadowAlarmManager.ScheduledAlarm alarm = nextAlarm();
        // 2 * 60 * 60 * 1000 is 7,200,000 ms. The alarm may land up to 60,000 ms either side of
        // it.
        long inTwoHours = System.currentTimeMillis() + 2 * 60 * 60 * 1000;
        assertTrue(Math.abs(alarm.triggerAtTime - inTwoHours) < 60 * 1000);
        // Fires the alarm by hand: its PendingIntent's saved intent is sent to the source as the
        // system would deliver it.
        host.send(shadowOf(alarm.operation).getSavedIntent());
        String second = token();
        assertTrue(fitting.contains(second));
        assertNotEquals(artwork.getToken(), second);
    }

    @Test
    public void withCacheOnThePublishedPhotoIsDownloadedAndRecorded() throws Exception {
        PreferencesController.saveBooleanPreference(app, "PREF_USE_CACHE", true);
        choose("Editor's", "Transportation");
        host.setWifi(true);
        host.subscribe();
        assertEquals("301", token());
        DatabaseHelper db = DatabaseHelper.getInstance(app);
        // The download finishes after subscribe returns. So this polls up to 200 times with 20 ms
        // sleeps (about 4 seconds), idling the main looper each time so that work posted there
        // runs.
        for (int i = 0; i < 200 && db.getPhotoByImageID(301) == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(db.getPhotoByImageID(301));
        assertTrue(new File(app.getFilesDir(), "301.jpg").exists());
        // The stored photo must also reach the grid screen as its only item.
        ImageGrid grid = Robolectric.buildActivity(ImageGrid.class).setup().get();
        assertEquals(1, ((GridView) grid.findViewById(R.id.gvImages)).getAdapter().getCount());
    }

    @Test
    public void withoutWifiOrStandInAStoredFittingPhotoIsPublished() throws Exception {
        Categories names = new Categories();
        // Each row is id, category, flag. Only 1 and 2 are expected to fit, since 3 has another
        // category and 4 has the flag set.
        for (int[] p : new int[][]{{1, 11, 0}, {2, 11, 0}, {3, 23, 0}, {4, 11, 1}}) {
            AppFixtures.cachePhoto(app, AppFixtures.photo(p[0], "Photo " + p[0], "Ann", p[1], p[2] == 1));
        }
        choose("Popular", "Animals");
        host.setWifi(false);
        host.subscribe();
        String first = token();
        assertTrue(first.equals("1") || first.equals("2"));
        // With two fitting photos and no network, a next-artwork command must switch to the other
        // one.
        host.nextArtwork();
        String second = token();
        assertTrue(second.equals("1") || second.equals("2"));
        assertNotEquals(first, second);
        assertEquals("Popular photo, " + names.getCategories().get(11), host.published().getDescription());

        String endpoint = System.getProperty(ENDPOINT);
        try {
            // Port 1 on the loopback address refuses connections. So even with Wi-Fi on, the
            // server cannot be reached and the stored photos are used, and this third call cycles
            // back to first.
            System.setProperty(ENDPOINT, "http://127.0.0.1:1");
            host.setWifi(true);
            host.nextArtwork();
            assertEquals(first, token());

            DatabaseHelper db = DatabaseHelper.getInstance(app);
            // With the database emptied nothing fits. The current artwork stays, and a retry is
            // expected at least 30 minutes (1,800,000 ms) ahead.
            db.recreateDB(db.getWritableDatabase());
            long before = System.currentTimeMillis();
            host.nextArtwork();
            assertEquals(first, token());
            assertTrue(nextAlarm().triggerAtTime >= before + 30 * 60 * 1000);
        } finally {
            // Restored even when an assertion fails, so later tests reach the server.
            System.setProperty(ENDPOINT, endpoint);
        }
    }

    @Test
    public void shareStartsNothingBeforeAnArtworkThenAChooserWithTitleArtistAndLink() throws Exception {
        // Command 998 before any subscription must start no activity.
        host.command(998);
        assertNull(shadowOf(app).getNextStartedActivity());
        choose("Fresh (Today)", "Underwater");
        host.setWifi(true);
        host.subscribe();
        host.command(998);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent, whose text holds the title, the artist and the photo
        // link.
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("'Reef Light' by Jun Park"));
        assertTrue(text, text.endsWith("http://500px.com/photo/302"));
    }

    @Test
    public void keepToNextRefreshKeepsTheArtworkOnceAndRestoresTheLabel() throws Exception {
        choose("Popular", "Landscapes", "City and Architecture", "Animals");
        host.setWifi(true);
        host.subscribe();
        String kept = token();
        // Command 997 must switch the label of the command at index 2 to its skipping text.
        host.command(997);
        assertEquals(app.getString(R.string.user_comand_extend_to_next_refresh_skipping),
                host.published().getUserCommandAt(2).getTitle());
        // The first next-artwork after it keeps the photo, restores the label and clears
        // PREF_KEEP_PICTURE_MORE_TIME. The one after that moves on.
        host.nextArtwork();
        assertEquals(kept, token());
        assertEquals(app.getString(R.string.user_comand_extend_to_next_refresh),
                host.published().getUserCommandAt(2).getTitle());
        assertFalse(PreferencesController.getBooleanPreference(app, "PREF_KEEP_PICTURE_MORE_TIME"));
        host.nextArtwork();
        assertNotEquals(kept, token());
    }

    @Test
    public void nextArtworkCommandIsOfferedAndPublishesAnotherPhoto() throws Exception {
        choose("Popular", "Landscapes", "City and Architecture");
        host.setWifi(true);
        host.subscribe();
        SourceState state = host.published();
        // The built-in next-artwork command must be offered first in the user command list.
        assertEquals(MuzeiArtSource.BUILTIN_COMMAND_ID_NEXT_ARTWORK, state.getUserCommandAt(0).getId());
        String first = state.getCurrentArtwork().getToken();
        host.nextArtwork();
        assertNotEquals(first, token());
    }
}
