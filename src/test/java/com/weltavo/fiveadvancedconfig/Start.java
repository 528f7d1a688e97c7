/*
 * Runs the app's launcher activity and a GetArtSource subscription inside Robolectric, and prints
 * what each shows instead of asserting anything. The screen part depends on the settings layout,
 * where every row sits under one parent with its label first. The Muzei part goes through
 * MuzeiHost: it turns Wi-Fi on before subscribing, then reads back the last state the source
 * published.
 */
package com.weltavo.fiveadvancedconfig;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.android.apps.muzei.api.Artwork;
import com.google.android.apps.muzei.api.internal.SourceState;
import com.weltavo.fiveadvancedconfig.sync.MuzeiHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start: Robolectric runs only under its JUnit runner, so this class (left out of the
 * default test run) launches the launcher activity as the launcher does and prints each row of
 * the screen; then it does Muzei's part: subscribes to the art source, which publishes a photo, and
 * prints it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent names the activity the launcher would open. With no launcher activity
        // it is null, and the next line throws.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and visible before the rows are
        // read.
        Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("== " + screen.getTitle() + " (" + launcher.getSimpleName() + ")");
        // uploadOnWifi sits inside one row, so its parent's parent is the container that holds
        // every row.
        ViewGroup rows = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.uploadOnWifi).getParent());
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Every child is cast to a ViewGroup whose first view is a TextView; a child of any
            // other kind makes the cast throw.
            ViewGroup row = (ViewGroup) rows.getChildAt(i);
            String line = ((TextView) row.getChildAt(0)).getText().toString();
            // A check box row prints its state, and any other row with two or more views prints
            // its second view's text. For example, a label beside a checked box prints as "label:
            // on".
            if (row.getChildCount() > 1 && row.getChildAt(1) instanceof CheckBox) {
                line += ": " + (((CheckBox) row.getChildAt(1)).isChecked() ? "on" : "off");
            } else if (row.getChildCount() > 1) {
                line += ": " + ((TextView) row.getChildAt(1)).getText();
            }
            System.out.println(line);
        }

        // Muzei's part: this machine's network stands in for the device's Wi-Fi.
        MuzeiHost muzei = new MuzeiHost();
        muzei.setWifi(true);
        muzei.subscribe();
        // published() drains the started-service queue, so state is the newest one sent to
        // MuzeiHost's subscriber, or null if none arrived.
        SourceState state = muzei.published();
        System.out.println("== Muzei, subscribed to " + muzei.source().getClass().getSimpleName());
        if (state == null || state.getCurrentArtwork() == null) {
            System.out.println("Nothing published");
            return;
        }
        Artwork artwork = state.getCurrentArtwork();
        System.out.println("Title: " + artwork.getTitle());
        System.out.println("Byline: " + artwork.getByline());
        System.out.println("Image: " + artwork.getImageUri());
        System.out.println("Token: " + artwork.getToken());
        System.out.println("Description: " + state.getDescription());
    }
}
