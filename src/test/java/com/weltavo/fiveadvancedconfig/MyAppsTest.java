/*
 * Runs the app-list screen against a live Parse server reached over HTTP, with its address read
 * from the manifest. Each test opens the list from Settings, waits on a condition for the
 * background sync to settle, and reads rows by building them through the adapter. Server changes
 * are made with master-key REST calls and undone in finally blocks, so later tests still see the
 * three seeded apps whose names, descriptions and logos several tests assume.
 */
package com.weltavo.fiveadvancedconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.weltavo.fiveadvancedconfig.database.DatabaseHelper;
import com.weltavo.fiveadvancedconfig.objects.MyApp;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** My apps as Settings opens it, synced from the Parse backend that run.sh starts (backend/). */
@RunWith(RobolectricTestRunner.class)
public class MyAppsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        AppFixtures.resetDatabase();
    }

    /**
     * Waits for the condition for up to 500 rounds of 20 ms, about 10 seconds, idling the main
     * looper each round so the sync's broadcasts reach the screen. If the condition never holds,
     * the loop just ends and the test's asserts decide.
     */
    private ListView openFromSettings(BooleanSupplier synced) throws Exception {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        settings.findViewById(R.id.myApps).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        MyApps myApps = Robolectric.buildActivity(MyApps.class, intent).setup().get();
        for (int i = 0; i < 500 && !synced.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A short extra wait and idle lets broadcasts that follow the awaited one, such as a later
        // logo, arrive before the list is read.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        return myApps.findViewById(R.id.lvMyApps);
    }

    private File logo(String appName) {
        // Logos sit under the files directory in myAppsLogos, each named by app name with .png.
        return new File(app.getFilesDir(), "myAppsLogos/" + appName + ".png");
    }

    /** Each shown row, by app name. */
    private Map<String, View> rows(ListView list) {
        Map<String, View> rows = new HashMap<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes each row freshly built for its position. Rows are keyed by
            // name, so two apps with the same name would show as one.
            View row = list.getAdapter().getView(i, null, list);
            rows.put(((TextView) row.findViewById(R.id.tvAppName)).getText().toString(), row);
        }
        return rows;
    }

    private static String description(View row) {
        TextView view = row.findViewById(R.id.tvAppDescription);
        // A hidden description reads as null, which tells an app without one apart from one with
        // empty text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** A call to the backend's REST API with its master key, as its owner makes it. */
    private JSONObject backend(String method, String path, String type, byte[] body) throws Exception {
        // The path is appended directly to the com.parse.SERVER_URL meta-data, so that value must
        // end with a slash.
        String server = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString("com.parse.SERVER_URL");
        HttpURLConnection c = (HttpURLConnection) new URL(server + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Parse-Application-Id", "YOUR_PARSE_APPLICATION_ID");
        String masterKey = System.getenv("PARSE_MASTER_KEY");
        // The master key comes from PARSE_MASTER_KEY when that is set, and otherwise from a fixed
        // local default. It lets these calls change data and schemas whatever the class
        // permissions are.
        c.setRequestProperty("X-Parse-Master-Key", masterKey != null ? masterKey : "fiveadvancedconfig-local-master");
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        // HttpURLConnection throws IOException here for an error status. The clean-up code relies
        // on this to skip apps that are already deleted.
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private JSONObject saveApp(String method, String path, String name, String description) throws Exception {
        JSONObject object = new JSONObject().put("appName", name).put("description", description)
                .put("appUrl", "https://example.com/" + name).put("package", "test." + name);
        // POST with an empty path creates a new APP object. PUT with "/" plus an objectId
        // overwrites that object's fields.
        return backend(method, "classes/APP" + path, "application/json", object.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void listsTheServersAppsButThisOneWithNameDescriptionAndLogo() throws Exception {
        // Waits until a logo file exists for each of the three seeded apps.
        ListView list = openFromSettings(() -> logo("Tide Clock").exists() && logo("Leaf Notes").exists() && logo("Red Timer").exists());
        Map<String, View> rows = rows(list);
        assertEquals(3, rows.size());
        assertEquals("Tide times for the nearest harbour", description(rows.get("Tide Clock")));
        assertEquals("Notes that sort themselves", description(rows.get("Leaf Notes")));
        // This seeded app has no description, so its description view is hidden.
        assertEquals(null, description(rows.get("Red Timer")));
        for (View row : rows.values()) {
            assertNotNull(((ImageView) row.findViewById(R.id.ivAppLogo)).getDrawable());
        }
    }

    @Test
    public void nextSyncDropsRemovedAppsAndShowsChangedOnes() throws Exception {
        File image = AppFixtures.writeImage(new File(app.getCacheDir(), "logo.png"));
        // Uploads a 4 by 4 PNG as a Parse file. The name in the response is what a File pointer
        // must carry.
        JSONObject file = backend("POST", "files/logo.png", "image/png", Files.readAllBytes(image.toPath()));
        JSONObject logo = new JSONObject().put("__type", "File").put("name", file.getString("name"));
        String removed = saveApp("POST", "", "Gone", "Soon removed").getString("objectId");
        String changed = saveApp("POST", "", "Kept", "Old text").getString("objectId");
        // Both apps get the same uploaded file as their logo, so the first sync writes a logo for
        // each.
        backend("PUT", "classes/APP/" + removed, "application/json", new JSONObject().put("appLogo", logo).toString().getBytes());
        backend("PUT", "classes/APP/" + changed, "application/json", new JSONObject().put("appLogo", logo).toString().getBytes());
        try {
            assertEquals("Soon removed", description(rows(openFromSettings(() -> logo("Gone").exists() && logo("Kept").exists())).get("Gone")));

            backend("DELETE", "classes/APP/" + removed, null, null);
            saveApp("PUT", "/" + changed, "Kept", "New text");
            // Deleting this logo gives the next wait a signal: the file's return marks the second
            // sync fetching it again.
            logo("Kept").delete();
            Map<String, View> rows = rows(openFromSettings(() -> logo("Kept").exists()));
            // The removed app must leave the list even though the first sync stored it.
            assertTrue(!rows.containsKey("Gone"));
            assertEquals("New text", description(rows.get("Kept")));
        } finally {
            // Clean-up runs even when an assert fails. Deleting an already removed object throws
            // IOException, which is ignored.
            for (String id : new String[]{removed, changed}) {
                try {
                    backend("DELETE", "classes/APP/" + id, null, null);
                } catch (java.io.IOException alreadyGone) {
                }
            }
        }
    }

    private static int position(ListView list, String name) {
        int position = 0;
        while (!((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tvAppName)).getText().toString().equals(name)) position++;
        return position;
    }

    private long syncsFinished() {
        // Counts every finished broadcast sent since the test began, so a later wait asks for a
        // larger count than an earlier one.
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> "BR_UPDATE_DB_FINISHED".equals(i.getAction())).count();
    }

    @Test
    public void aReusedRowShowsItsOwnDescriptionAndNoOtherAppsLogo() throws Exception {
        ListView list = openFromSettings(() -> logo("Tide Clock").exists() && logo("Red Timer").exists());
        // With its logo file gone, the Tide Clock row has no logo to show.
        logo("Tide Clock").delete();
        View row = list.getAdapter().getView(position(list, "Red Timer"), null, list);
        // Rebinds the Red Timer row as Tide Clock's convertView, so a description or logo left
        // over from Red Timer would show up here as wrong.
        row = list.getAdapter().getView(position(list, "Tide Clock"), row, list);
        assertEquals("Tide times for the nearest harbour", description(row));
        assertNull(((ImageView) row.findViewById(R.id.ivAppLogo)).getDrawable());
    }

    @Test
    public void anAppWithoutLogoIsListedAndStaleRowsStillGo() throws Exception {
        // A locally stored app that the server doesn't have, which the sync must remove.
        DatabaseHelper.getInstance(app).insertMyApps(new MyApp("stale", "Stale", null, "https://example.com/stale", "", "test.stale"));
        String plain = saveApp("POST", "", "Plain", "No logo").getString("objectId");
        try {
            // This app has no logo file to wait for, so the wait is for the first finished
            // broadcast instead.
            Map<String, View> rows = rows(openFromSettings(() -> syncsFinished() > 0));
            assertEquals("No logo", description(rows.get("Plain")));
            assertTrue(!rows.containsKey("Stale"));
        } finally {
            backend("DELETE", "classes/APP/" + plain, null, null);
        }
    }

    @Test
    public void aFailedSyncKeepsTheStoredApps() throws Exception {
        openFromSettings(() -> syncsFinished() > 0);
        JSONObject permissions = backend("GET", "schemas/APP", null, null);
        // An empty find permission blocks queries on APP that are made without the master key, so
        // the next sync's query fails.
        backend("PUT", "schemas/APP", "application/json", "{\"classLevelPermissions\":{\"find\":{}}}".getBytes());
        try {
            // Waiting for a second finished broadcast covers the failed sync. The three rows
            // stored by the first sync must still be listed.
            assertEquals(3, rows(openFromSettings(() -> syncsFinished() > 1)).size());
        } finally {
            // Puts the saved schema back so later tests can query APP again.
            backend("PUT", "schemas/APP", "application/json", permissions.toString().getBytes());
        }
    }

    @Test
    public void tapOpensTheAppsUrl() throws Exception {
        ListView list = openFromSettings(() -> logo("Red Timer").exists());
        int position = position(list, "Red Timer");
        // The adapter's item id is passed as the row id, which MyApps uses to look up the URL.
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/apps/redtimer", view.getDataString());
    }
}
