/*
 * Drives the Settings screen through Robolectric. It covers what the screen saves and shows on a
 * first run, how it reads saved preferences back, and what its check rows and dialogs write. Most
 * tests open a fresh activity, act on its views or on the latest dialog, then check both the shown
 * text and the stored preference, since the two must agree. The donate test wraps the activity's
 * billing listeners to watch the purchase and consume steps while still running them.
 */
package com.weltavo.fiveadvancedconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.weltavo.fiveadvancedconfig.database.DatabaseHelper;
import com.weltavo.fiveadvancedconfig.inappbilling.util.IabHelper;
import com.weltavo.fiveadvancedconfig.inappbilling.util.IabResult;
import com.weltavo.fiveadvancedconfig.inappbilling.util.Purchase;
import com.weltavo.fiveadvancedconfig.objects.Categories;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @After
    public void tearDown() throws Exception {
        AppFixtures.resetDatabase();
    }

    private Settings open() {
        // setup runs create, start and resume, so the screen has loaded or saved its preferences
        // before any view is read.
        return Robolectric.buildActivity(Settings.class).setup().get();
    }

    private String text(Settings s, int id) {
        return ((TextView) s.findViewById(id)).getText().toString();
    }

    private boolean checked(Settings s, int id) {
        return ((CheckBox) s.findViewById(id)).isChecked();
    }

    private Dialog openDialog(Settings s, int rowId) {
        s.findViewById(rowId).performClick();
        // The latest dialog is taken to be the one this click just opened.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void firstRunSavesDefaultsAndLaterRunShowsSavedValues() {
        Settings s = open();
        // First-run defaults: Wi-Fi on, feature Popular, every category, NSFW off, 30 minutes,
        // cache off.
        assertTrue(checked(s, R.id.cbUploadOnWifi));
        assertEquals("Popular", text(s, R.id.tvFeatureMessage));
        // The categories message joins the alphabetical names with a comma and a space, so the
        // full default list must match this join exactly.
        assertEquals(String.join(", ", new Categories().getAlphabeticList()), text(s, R.id.tvCategoriesMessage));
        assertFalse(checked(s, R.id.cbNSFW));
        assertEquals("30 minutes", text(s, R.id.tvUploadIntervalMessage));
        assertFalse(checked(s, R.id.cbUseCache));
        // All 28 names are saved on the first run, and the interval number is stored as 30.
        assertEquals(28, PreferencesController.getStringSetPreference(s, "PREF_CATEGORIES").size());
        assertEquals(30, PreferencesController.getIntPreference(s, "PREF_UPLOAD_INTERVAL"));

        // These values are written straight to the preferences, not through the screen, to show
        // that a later open shows whatever is stored.
        PreferencesController.saveBooleanPreference(s, "PREF_UPDATE_ON_WIFI", false);
        PreferencesController.saveStringPreference(s, "PREF_FEATURE", "Upcoming");
        PreferencesController.saveStringSetPreference(s, "PREF_CATEGORIES", new HashSet<>(Arrays.asList("Food", "Animals")));
        PreferencesController.saveBooleanPreference(s, "PREF_NSFW", true);
        PreferencesController.saveIntPreference(s, "PREF_UPLOAD_INTERVAL", 2);
        // Unit 1 with value 2 shows as "2 hours" below, so unit 1 means hours.
        PreferencesController.saveIntPreference(s, "PREF_UPLOAD_INTERVAL_TIME_UNIT", 1);
        PreferencesController.saveBooleanPreference(s, "PREF_USE_CACHE", true);

        Settings again = open();
        assertFalse(checked(again, R.id.cbUploadOnWifi));
        assertEquals("Upcoming", text(again, R.id.tvFeatureMessage));
        // The set was built as Food then Animals, yet the message must come out in alphabetical
        // order.
        assertEquals("Animals, Food", text(again, R.id.tvCategoriesMessage));
        assertTrue(checked(again, R.id.cbNSFW));
        assertEquals("2 hours", text(again, R.id.tvUploadIntervalMessage));
        assertTrue(checked(again, R.id.cbUseCache));
    }

    @Test
    public void rowsAndCheckboxesToggleAndSave() {
        Settings s = open();
        // Each pair is a row and its check box. Clicking either one flips the box and saves the
        // new state under the matching key.
        int[][] rows = {{R.id.uploadOnWifi, R.id.cbUploadOnWifi}, {R.id.nsfw, R.id.cbNSFW}, {R.id.useCache, R.id.cbUseCache}};
        String[] keys = {"PREF_UPDATE_ON_WIFI", "PREF_NSFW", "PREF_USE_CACHE"};
        for (int i = 0; i < rows.length; i++) {
            boolean before = checked(s, rows[i][1]);
            s.findViewById(rows[i][0]).performClick();
            assertEquals(!before, checked(s, rows[i][1]));
            assertEquals(!before, PreferencesController.getBooleanPreference(s, keys[i]));
            // The second click is on the box itself and must flip both the box and the stored
            // value back.
            s.findViewById(rows[i][1]).performClick();
            assertEquals(before, checked(s, rows[i][1]));
            assertEquals(before, PreferencesController.getBooleanPreference(s, keys[i]));
        }
    }

    @Test
    public void featureDialogSavesTheChosenFeature() {
        Settings s = open();
        Dialog dialog = openDialog(s, R.id.feature);
        ListView list = dialog.findViewById(R.id.lvFeatures);
        // The stored feature starts out as the checked entry.
        assertEquals("Popular", list.getAdapter().getItem(list.getCheckedItemPosition()));
        // The last entry is picked by position and its label read back, so the test doesn't
        // hard-code the list's contents.
        list.setItemChecked(list.getCount() - 1, true);
        String chosen = (String) list.getAdapter().getItem(list.getCount() - 1);
        dialog.findViewById(R.id.bFeaturesOk).performClick();
        assertEquals(chosen, PreferencesController.getStringPreference(s, "PREF_FEATURE"));
        assertEquals(chosen, text(s, R.id.tvFeatureMessage));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void categoriesDialogSavesCheckedOnesAndRefusesNone() {
        Settings s = open();
        Dialog dialog = openDialog(s, R.id.categories);
        ListView list = dialog.findViewById(R.id.lvCategory);
        Button selector = dialog.findViewById(R.id.bCategorySelector);
        // Every category starts checked, and the selector then offers to clear them all.
        assertEquals(28, list.getCheckedItemCount());
        assertEquals(s.getString(R.string.none_category), selector.getText().toString());

        selector.performClick();
        // The selector toggles: from all checked it clears all and relabels itself to select all.
        assertEquals(0, list.getCheckedItemCount());
        assertEquals(s.getString(R.string.all_categories), selector.getText().toString());
        dialog.findViewById(R.id.bCategoryOk).performClick();
        // OK with nothing checked is refused. A toast asks for at least one, the stored 28 stay
        // and the dialog remains open.
        assertEquals(s.getString(R.string.category_please_add_one), ShadowToast.getTextOfLatestToast());
        assertEquals(28, PreferencesController.getStringSetPreference(s, "PREF_CATEGORIES").size());
        assertTrue(dialog.isShowing());

        // Two more clicks go to all and then to none, leaving an empty list in which to check two
        // names.
        selector.performClick();
        assertEquals(28, list.getCheckedItemCount());
        selector.performClick();
        List<String> names = new Categories().getAlphabeticList();
        // The indices come from the alphabetical list, so the dialog's rows must be in that same
        // order.
        list.setItemChecked(names.indexOf("Food"), true);
        list.setItemChecked(names.indexOf("Animals"), true);
        dialog.findViewById(R.id.bCategoryOk).performClick();
        Set<String> saved = PreferencesController.getStringSetPreference(s, "PREF_CATEGORIES");
        assertEquals(new HashSet<>(Arrays.asList("Food", "Animals")), saved);
        String shown = text(s, R.id.tvCategoriesMessage);
        // After the dialog saves, either order is accepted for the message, unlike the reopened
        // screen above, which was checked in alphabetical order.
        assertTrue(shown.equals("Food, Animals") || shown.equals("Animals, Food"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void intervalDialogSavesNumberAndUnit() {
        Settings s = open();
        Dialog dialog = openDialog(s, R.id.uploadInterval);
        NumberPicker picker = dialog.findViewById(R.id.npUploadInterval);
        RadioGroup units = dialog.findViewById(R.id.rgUploadIntervalTimeUnit);
        // The picker shows the stored 30, and the first unit button is checked.
        assertEquals(30, picker.getValue());
        assertEquals(units.getChildAt(0).getId(), units.getCheckedRadioButtonId());
        picker.setValue(1);
        // The second unit button stands for unit 1, which is saved along with the picked number.
        units.check(units.getChildAt(1).getId());
        dialog.findViewById(R.id.bUploadIntervalOk).performClick();
        assertEquals(1, PreferencesController.getIntPreference(s, "PREF_UPLOAD_INTERVAL"));
        assertEquals(1, PreferencesController.getIntPreference(s, "PREF_UPLOAD_INTERVAL_TIME_UNIT"));
        // A count of 1 uses the singular unit name, "1 hour".
        assertEquals("1 hour", text(s, R.id.tvUploadIntervalMessage));
    }

    @Test
    public void cleanCacheEmptiesTablesAndFiles() throws Exception {
        Settings s = open();
        // The photo is stored after the screen opens, so the clean has both a row and a file to
        // remove.
        File cached = AppFixtures.cachePhoto(s, AppFixtures.photo(7, "Lake", "Ann", 8, false));
        Dialog dialog = openDialog(s, R.id.cleanCache);
        dialog.findViewById(R.id.bCleanCacheOk).performClick();
        DatabaseHelper db = DatabaseHelper.getInstance(s);
        assertTrue(db.getPhotosList().isEmpty());
        assertNull(db.getPhotoByImageID(7));
        // User 1 still comes back as an object after the clean, but with no name; a null user
        // would make this line throw.
        assertNull(db.getUserByID(1).fullname);
        assertFalse(cached.exists());
    }

    @Test
    public void donateRunsThePurchaseFlowAndEndsUnpaid() {
        final Settings s = open();
        final IabResult[] purchaseResult = new IabResult[1];
        final IabResult[] consumeResult = new IabResult[1];
        // Each listener field is replaced by a wrapper that records the result and then calls the
        // original, so the flow runs as before while the test sees each step.
        final IabHelper.OnIabPurchaseFinishedListener purchaseListener = s.mPurchaseFinishedListener;
        s.mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                purchaseResult[0] = result;
                purchaseListener.onIabPurchaseFinished(result, purchase);
            }
        };
        final IabHelper.OnConsumeFinishedListener consumeListener = s.mConsumeFinishedListener;
        s.mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
            public void onConsumeFinished(Purchase purchase, IabResult result) {
                consumeResult[0] = result;
                consumeListener.onConsumeFinished(purchase, result);
            }
        };

        s.findViewById(R.id.donate).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(s.getString(R.string.donateMessage), shadowOf(alert).getMessage().toString());
        // Confirming the alert starts the purchase, and idling the main looper lets its result
        // arrive.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(purchaseResult[0].isFailure());
        // A failed purchase never reaches the consume step.
        assertNull(consumeResult[0]);

        // A purchase given by the test's own call runs the consume chain; the store owns nothing.
        purchaseListener.onIabPurchaseFinished(new IabResult(0, "OK"), new Purchase("com.weltavo.fiveadvancedconfig.donate"));
        // Consuming fails as well, so the flow ends with nothing paid.
        assertTrue(consumeResult[0].isFailure());
    }
}
