/*
 * Shows and edits the app's settings screen, keeping each on-screen row in step with a value
 * stored through PreferencesController. onCreate binds the views and calls init, which either
 * restores saved values or writes and shows the defaults. Click handlers then toggle checkboxes or
 * open dialogs for feature, categories, upload interval and cache cleaning, and each dialog's OK
 * button saves the value and refreshes its summary text. The donate row runs an IabHelper flow:
 * launch purchase, then onActivityResult, then the purchase listener, then consumeItem, then the
 * inventory query, then the consume call. mHelper is created at the end of onCreate and released
 * in onDestroy.
 */
package com.weltavo.fiveadvancedconfig;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weltavo.fiveadvancedconfig.database.DatabaseHelper;
import com.weltavo.fiveadvancedconfig.inappbilling.util.IabHelper;
import com.weltavo.fiveadvancedconfig.inappbilling.util.IabResult;
import com.weltavo.fiveadvancedconfig.inappbilling.util.Inventory;
import com.weltavo.fiveadvancedconfig.inappbilling.util.Purchase;
import com.weltavo.fiveadvancedconfig.objects.Categories;
import com.weltavo.fiveadvancedconfig.objects.Features;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class Settings extends Activity {

    /**
     * The same SKU starts the purchase flow, filters the purchase callback and picks the purchase
     * out of the inventory, so all three uses must stay equal.
     */
    private static final String ITEM_SKU = "com.weltavo.fiveadvancedconfig.donate";

    /**
     * Kept so anonymous listeners can pass this activity as a Context or parent without writing
     * Settings.this.
     */
    private Activity mActivity;

    // main items
    private RelativeLayout uploadOnWifi;
    /**
     * Each checkbox has a parent row. Clicking the row flips the box and saves it, and clicking
     * the box itself saves the state the framework has already toggled.
     */
    private CheckBox cbUploadOnWifi;
    private RelativeLayout feature;
    private TextView tvFeatureMessage;
    private RelativeLayout categories;
    private TextView tvCategoriesMessage;
    private RelativeLayout nsfw;
    private CheckBox cbNSFW;
    private RelativeLayout uploadInterval;
    private TextView tvUploadIntervalMessage;
    private RelativeLayout useCache;
    private CheckBox cbUseCache;
    private RelativeLayout cacheBrowser;

    // special rows
    private RelativeLayout cleanCache;
    private RelativeLayout donate;
    private RelativeLayout myApps;

    // category dialog
    private boolean isAllChosen = false;

    /**
     * Created near the end of onCreate and set to null in onDestroy. The donate OK button,
     * consumeItem and onActivityResult all use it in between.
     */
    private IabHelper mHelper;

    // purchase Finished Listener
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

            // A failed or cancelled purchase returns here without consuming anything.
            if (result.isFailure()) {
                return;
            }

            // Only the donation SKU is consumed. It is not consumed from this Purchase object
            // directly: a fresh inventory query is made through consumeItem.
            if (purchase.getSku().equals(ITEM_SKU)) {
                consumeItem();
            }
        }
    };

    // query Inventory Finished Listener
    IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            if (result.isFailure()) {
            } else {
                // Consuming the owned donation lets the same SKU be bought again, so a user can
                // donate more than once.
                mHelper.consumeAsync(inventory.getPurchase(ITEM_SKU), mConsumeFinishedListener);
            }
        }
    };

    // consume purchase Finished Listener
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {

            if (result.isSuccess()) {
            } else {
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they find nothing.
        setContentView(R.layout.activity_settings);

        mActivity = this;

        uploadOnWifi = (RelativeLayout) findViewById(R.id.uploadOnWifi);
        cbUploadOnWifi = (CheckBox) findViewById(R.id.cbUploadOnWifi);
        feature = (RelativeLayout) findViewById(R.id.feature);
        tvFeatureMessage = (TextView) findViewById(R.id.tvFeatureMessage);
        categories = (RelativeLayout) findViewById(R.id.categories);
        tvCategoriesMessage = (TextView) findViewById(R.id.tvCategoriesMessage);
        nsfw = (RelativeLayout) findViewById(R.id.nsfw);
        cbNSFW = (CheckBox) findViewById(R.id.cbNSFW);
        uploadInterval = (RelativeLayout) findViewById(R.id.uploadInterval);
        tvUploadIntervalMessage = (TextView) findViewById(R.id.tvUploadIntervalMessage);
        useCache = (RelativeLayout) findViewById(R.id.useCache);
        cbUseCache = (CheckBox) findViewById(R.id.cbUseCache);
        cacheBrowser = (RelativeLayout) findViewById(R.id.cacheBrowser);

        cleanCache = (RelativeLayout) findViewById(R.id.cleanCache);
        donate = (RelativeLayout) findViewById(R.id.donate);
        myApps = (RelativeLayout) findViewById(R.id.myApps);

        // Runs after every view field is bound, because init writes to the checkboxes and summary
        // texts.
        init();

        uploadOnWifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the box by hand, because a click on the surrounding row does not toggle
                // the CheckBox, and then saves the new state.
                cbUploadOnWifi.setChecked(!cbUploadOnWifi.isChecked());
                PreferencesController.saveBooleanPreference(mActivity, "PREF_UPDATE_ON_WIFI", cbUploadOnWifi.isChecked());
            }
        });

        cbUploadOnWifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The CheckBox has already toggled itself by the time this runs, so this handler
                // only saves its state.
                PreferencesController.saveBooleanPreference(mActivity, "PREF_UPDATE_ON_WIFI", cbUploadOnWifi.isChecked());
            }
        });

        feature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayFeatureDialog();
            }
        });

        categories.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayCategoriesDialog();
            }
        });

        nsfw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same row and checkbox pattern as the Wi-Fi setting, stored under PREF_NSFW.
                cbNSFW.setChecked(!cbNSFW.isChecked());
                PreferencesController.saveBooleanPreference(mActivity, "PREF_NSFW", cbNSFW.isChecked());
            }
        });

        cbNSFW.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferencesController.saveBooleanPreference(mActivity, "PREF_NSFW", cbNSFW.isChecked());
            }
        });

        uploadInterval.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayUploadIntervalDialog();
            }
        });

        useCache.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same pattern again, stored under PREF_USE_CACHE.
                cbUseCache.setChecked(!cbUseCache.isChecked());
                PreferencesController.saveBooleanPreference(mActivity, "PREF_USE_CACHE", cbUseCache.isChecked());
            }
        });

        cbUseCache.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferencesController.saveBooleanPreference(mActivity, "PREF_USE_CACHE", cbUseCache.isChecked());
            }
        });

        cacheBrowser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the ImageGrid activity to browse cached images. Nothing is saved here.
                Intent myIntent = new Intent(mActivity, ImageGrid.class);
                startActivity(myIntent);
            }
        });

        cleanCache.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayCleanCacheDialog();
            }
        });

        donate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Back-press cancel is turned off and there is only an OK button, so closing this
                // dialog always starts the purchase flow.
                AlertDialog.Builder dlgAlert = new AlertDialog.Builder(mActivity);
                dlgAlert.setMessage(R.string.donateMessage);
                dlgAlert.setTitle(mActivity.getString(R.string.donateMenuDivision));
                dlgAlert.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Request code 1 comes back to onActivityResult, which hands the
                                // result to mHelper; mHelper then calls mPurchaseFinishedListener.
                                mHelper.launchPurchaseFlow(mActivity, ITEM_SKU, 1, mPurchaseFinishedListener, "mypurchasetoken");
                            }
                        });
                dlgAlert.setCancelable(false);
                AlertDialog alert = dlgAlert.create();
                alert.show();
            }
        });

        myApps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(mActivity, MyApps.class);
                startActivity(myIntent);
            }
        });

        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
        // Setup runs asynchronously, and its result is only delivered to the listener below.
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        mHelper.startSetup(new
                                   IabHelper.OnIabSetupFinishedListener() {
                                       public void onIabSetupFinished(IabResult result) {
                                           if (!result.isSuccess()) {
                                           }
                                       }
                                   });
    }

    private void init() {
        // Decides between first-run defaults and restoring stored values, so defaults are written
        // only when the preferences are not found.
        if (PreferencesController.getExistenceOfPreferences(mActivity)) {
            initWithSavedValues();
        } else {
            initNewPreferences();
        }
    }

    private void initNewPreferences() {
        // Each default is both shown on screen and saved, so later getters and dialogs find a
        // value.
        cbUploadOnWifi.setChecked(true);
        PreferencesController.saveBooleanPreference(mActivity, "PREF_UPDATE_ON_WIFI", true);

        tvFeatureMessage.setText("Popular");
        PreferencesController.saveStringPreference(mActivity, "PREF_FEATURE", "Popular");

        // Joins the names with ", " in list order. For example, the list A, B, C becomes "A, B,
        // C".
        String categoriesChosen = "";
        final List<String> categories = new Categories().getAlphabeticList();
        for (String category : categories) {
            if (categoriesChosen.equals(""))
                categoriesChosen = category;
            else
                categoriesChosen += ", " + category;
        }
        tvCategoriesMessage.setText(categoriesChosen);
        // Stored as an unordered HashSet. initWithSavedValues sorts it again through a TreeSet
        // before showing it.
        Set<String> categoriesSet = new HashSet<>(categories);
        PreferencesController.saveStringSetPreference(mActivity, "PREF_CATEGORIES", categoriesSet);

        cbNSFW.setChecked(false);
        PreferencesController.saveBooleanPreference(mActivity, "PREF_NSFW", false);

        // 30 with unit index 0 means 30 minutes. Index 0 selects the minute strings in every label
        // builder here, and 30 is not 1, so the label uses the plural form.
        PreferencesController.saveIntPreference(mActivity, "PREF_UPLOAD_INTERVAL", 30);
        PreferencesController.saveIntPreference(mActivity, "PREF_UPLOAD_INTERVAL_TIME_UNIT", 0);
        tvUploadIntervalMessage.setText("30 " + mActivity.getString(R.string.upload_interval_min_plural));

        cbUseCache.setChecked(false);
        PreferencesController.saveBooleanPreference(mActivity, "PREF_USE_CACHE", false);
    }

    private void initWithSavedValues() {
        cbUploadOnWifi.setChecked(PreferencesController.getBooleanPreference(mActivity, "PREF_UPDATE_ON_WIFI"));
        tvFeatureMessage.setText(PreferencesController.getStringPreference(mActivity, "PREF_FEATURE"));

        String categoriesChosen = "";
        // A null set means none was stored. In that case the full category list is shown, as on
        // first run.
        Set<String> selectedItems = PreferencesController.getStringSetPreference(mActivity, "PREF_CATEGORIES");
        if (selectedItems != null) {
            // The TreeSet sorts the names in natural String order, so the label is alphabetical
            // whatever order the HashSet returns. For example, {B, A} becomes "A, B".
            Iterator<String> itr = new TreeSet<>(selectedItems).iterator();
            while (itr.hasNext()) {
                if (categoriesChosen.equals(""))
                    categoriesChosen = itr.next();
                else
                    categoriesChosen = categoriesChosen + ", " + itr.next();
            }
        } else {
            final List<String> categories = new Categories().getAlphabeticList();
            for (String category : categories) {
                if (categoriesChosen.equals(""))
                    categoriesChosen = category;
                else
                    categoriesChosen += ", " + category;
            }
        }
        // An empty stored set joins to "", so the label falls back to the all-categories string.
        if (categoriesChosen.equals(""))
            categoriesChosen = mActivity.getString(R.string.all_categories);
        tvCategoriesMessage.setText(categoriesChosen);

        cbNSFW.setChecked(PreferencesController.getBooleanPreference(mActivity, "PREF_NSFW"));

        final String timeUnit;
        // Unit index 0 means minutes and any other index means hours. The singular form is used
        // only for an interval of exactly 1. For example, 2 with index 1 gives "2 " followed by
        // the plural hours string.
        int idx = PreferencesController.getIntPreference(mActivity, "PREF_UPLOAD_INTERVAL_TIME_UNIT");
        int uploadInterval = PreferencesController.getIntPreference(mActivity, "PREF_UPLOAD_INTERVAL");
        if (idx == 0) {
            if (uploadInterval == 1)
                timeUnit = mActivity.getString(R.string.upload_interval_min_singular);
            else
                timeUnit = mActivity.getString(R.string.upload_interval_min_plural);
        } else {
            if (uploadInterval == 1)
                timeUnit = mActivity.getString(R.string.upload_interval_hour_singular);
            else
                timeUnit = mActivity.getString(R.string.upload_interval_hour_plural);
        }
        tvUploadIntervalMessage.setText(uploadInterval + " " + timeUnit);

        // Unlike the other boolean reads here, this one passes false as an extra argument.
        cbUseCache.setChecked(PreferencesController.getBooleanPreference(mActivity, "PREF_USE_CACHE", false));
    }


    protected void displayFeatureDialog() {
        Features feature = new Features();
        // Rows appear in this alphabetical order, and getPosition below looks saved names up in
        // it.
        final List<String> features = feature.getAlphabeticList();

        final Dialog dialog = new Dialog(mActivity);
        dialog.setContentView(R.layout.dialog_feature2);
        dialog.setTitle(mActivity.getString(R.string.feature));

        final ListView lvFeature = (ListView) dialog.findViewById(R.id.lvFeatures);
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, features);
        lvFeature.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lvFeature.setAdapter(adapter);
        String selectedItem = PreferencesController.getStringPreference(mActivity, "PREF_FEATURE");
        // When nothing is saved, "Popular" is checked, the same default that initNewPreferences
        // writes. So it is when the saved name is not in the list (getPosition returns -1).
        if (selectedItem == null || adapter.getPosition(selectedItem) == -1)
            selectedItem = "Popular";
        // Single-choice mode means this one checked position is what the OK handler reads back.
        lvFeature.setItemChecked(adapter.getPosition(selectedItem), true);

        dialog.show();

        // OK saves the checked name and updates the summary. Cancel only dismisses, leaving the
        // stored feature unchanged.
        Button bFeatureOk = (Button) dialog.findViewById(R.id.bFeaturesOk);
        bFeatureOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the checked position is an adapter position, not a visible child index
                String selectedItem = adapter.getItem(lvFeature.getCheckedItemPosition());
                PreferencesController.saveStringPreference(mActivity, "PREF_FEATURE", selectedItem);
                tvFeatureMessage.setText(selectedItem);
                dialog.dismiss();
            }
        });

        Button bFeatureCancel = (Button) dialog.findViewById(R.id.bFeaturesCancel);
        bFeatureCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }

    protected void displayUploadIntervalDialog() {
        final Dialog dialog = new Dialog(mActivity);
        dialog.setContentView(R.layout.dialog_upload_interval);
        dialog.setTitle(mActivity.getString(R.string.update_interval));

        final NumberPicker npUploadInterval = (NumberPicker) dialog.findViewById(R.id.npUploadInterval);
        // Values run from 1 to 100, and wrapping lets the wheel go from 100 straight to 1. A
        // stored interval is therefore always at least 1.
        npUploadInterval.setMaxValue(100);
        npUploadInterval.setMinValue(1);
        npUploadInterval.setWrapSelectorWheel(true);
        int uploadInterval = PreferencesController.getIntPreference(mActivity, "PREF_UPLOAD_INTERVAL");
        // -1 is treated as no stored value and replaced by 30, the same default that
        // initNewPreferences writes.
        if (uploadInterval == -1)
            uploadInterval = 30;
        npUploadInterval.setValue(uploadInterval);


        final RadioGroup radioButtonGroup = (RadioGroup) dialog.findViewById(R.id.rgUploadIntervalTimeUnit);
        int uploadIntervalTimeUnit = PreferencesController.getIntPreference(mActivity, "PREF_UPLOAD_INTERVAL_TIME_UNIT");
        // -1 is treated as no stored unit and mapped to index 0 (minutes).
        if (uploadIntervalTimeUnit == -1)
            uploadIntervalTimeUnit = 0;
        // The stored unit is a child position, so the radio group's children must stay in the
        // order minutes, then hours, to match the labels.
        View radioButton = radioButtonGroup.getChildAt(uploadIntervalTimeUnit);
        radioButtonGroup.check(radioButton.getId());

        dialog.show();

        Button bUploadIntervalOk = (Button) dialog.findViewById(R.id.bUploadIntervalOk);
        bUploadIntervalOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferencesController.saveIntPreference(mActivity, "PREF_UPLOAD_INTERVAL", npUploadInterval.getValue());

                // Saves the checked button's child index, not its view id, so the value matches
                // the getChildAt lookup when the dialog opens again.
                final int radioButtonID = radioButtonGroup.getCheckedRadioButtonId();
                final View radioButton = radioButtonGroup.findViewById(radioButtonID);
                final int idx = radioButtonGroup.indexOfChild(radioButton);
                PreferencesController.saveIntPreference(mActivity, "PREF_UPLOAD_INTERVAL_TIME_UNIT", idx);

                final String timeUnit;
                // Builds the label with the same rules as initWithSavedValues, so the summary
                // looks the same before and after a restart.
                if (idx == 0) {
                    if (npUploadInterval.getValue() == 1)
                        timeUnit = mActivity.getString(R.string.upload_interval_min_singular);
                    else
                        timeUnit = mActivity.getString(R.string.upload_interval_min_plural);
                } else {
                    if (npUploadInterval.getValue() == 1)
                        timeUnit = mActivity.getString(R.string.upload_interval_hour_singular);
                    else
                        timeUnit = mActivity.getString(R.string.upload_interval_hour_plural);
                }
                tvUploadIntervalMessage.setText(npUploadInterval.getValue() + " " + timeUnit);

                 dialog.dismiss();
            }
        });

        Button bUploadIntervalCancel = (Button) dialog.findViewById(R.id.bUploadIntervalCancel);
        bUploadIntervalCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });

    }

    protected void displayCategoriesDialog() {
        Categories category = new Categories();

        final Dialog dialog = new Dialog(mActivity);
        dialog.setContentView(R.layout.dialog_categories);
        dialog.setTitle(mActivity.getString(R.string.categories));

        final ListView lvCategory = (ListView) dialog.findViewById(R.id.lvCategory);
        // Multiple-choice rows use the alphabetical list, so adapter positions are the positions
        // that setItemChecked and the OK handler use.
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, android.R.id.text1, category.getAlphabeticList());
        lvCategory.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        lvCategory.setAdapter(adapter);

        Set<String> selectedItems = PreferencesController.getStringSetPreference(mActivity, "PREF_CATEGORIES");
        if (selectedItems != null) {
            // Each stored name is checked at its position in the adapter.
            Iterator<String> itr = selectedItems.iterator();
            while (itr.hasNext()) {
                int position = adapter.getPosition(itr.next());
                lvCategory.setItemChecked(position, true);
            }
        }

        final Button bCategorySelector = (Button) dialog.findViewById(R.id.bCategorySelector);
        // "Everything chosen" is decided by count only: no stored set, or as many stored names as
        // listed categories, for example 12 of 12. The flag is a field, so it is reset here each
        // time the dialog opens.
        if (selectedItems == null || category.getAlphabeticList().size() == selectedItems.size()) {
            bCategorySelector.setText(R.string.none_category);
            isAllChosen = true;
        } else {
            isAllChosen = false;
        }

        // The selector listener reads and flips isAllChosen, which was set just above for this
        // opening.
        dialog.show();

        bCategorySelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When isAllChosen is true every row is unchecked, otherwise every row is
                // checked. The label is picked from the old flag before it flips, so after
                // clearing all rows the button offers to select all.
                for (int i = 0; i < adapter.getCount(); i++)
                    lvCategory.setItemChecked(i, !isAllChosen);
                bCategorySelector.setText(isAllChosen ? R.string.all_categories : R.string.none_category);
                isAllChosen = !isAllChosen;
            }
        });

        Button bCategoryOk = (Button) dialog.findViewById(R.id.bCategoryOk);
        bCategoryOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After a row is unchecked, the sparse array can still hold that position with a
                // false value, so valueAt is tested, not only the keys.
                SparseBooleanArray checked = lvCategory.getCheckedItemPositions();
                Set<String> selectedItems = new HashSet<>();
                for (int i = 0; i < checked.size(); i++) {
                    int position = checked.keyAt(i);
                    if (checked.valueAt(i)) {
                        selectedItems.add(adapter.getItem(position));
                    }
                }

                // At least one category must be chosen. With none, a toast is shown and the dialog
                // stays open, so nothing is saved.
                if (selectedItems.size() > 0) {
                    PreferencesController.saveStringSetPreference(mActivity, "PREF_CATEGORIES", selectedItems);
                    String categoriesChosen = "";
                    // Joins the names in HashSet order, so this label may not be alphabetical
                    // until init sorts it again on the next creation.
                    Iterator<String> itr = selectedItems.iterator();
                    while (itr.hasNext()) {
                        if (categoriesChosen.equals(""))
                            categoriesChosen = itr.next();
                        else
                            categoriesChosen = categoriesChosen + ", " + itr.next();
                    }
                    if (categoriesChosen.equals(""))
                        categoriesChosen = mActivity.getString(R.string.all_categories);
                    tvCategoriesMessage.setText(categoriesChosen);
                    // The dialog closes only after a save has succeeded.
                    dialog.dismiss();
                } else {
                    Toast.makeText(mActivity, getString(R.string.category_please_add_one), Toast.LENGTH_SHORT).show();
                }
            }
        });

        Button bCategoryCancel = (Button) dialog.findViewById(R.id.bCategoryCancel);
        bCategoryCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    protected void displayCleanCacheDialog() {
        final Dialog dialog = new Dialog(mActivity);
        dialog.setContentView(R.layout.dialog_clean_cache);
        dialog.setTitle(mActivity.getString(R.string.dialog_clean_cache_title));

        dialog.show();

        Button bCleanCacheOk = (Button) dialog.findViewById(R.id.bCleanCacheOk);
        bCleanCacheOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // recreateDB receives the writable database from the shared helper instance and
                // rebuilds its tables there.
                DatabaseHelper helper = DatabaseHelper.getInstance(mActivity);
                SQLiteDatabase db = helper.getWritableDatabase();
                helper.recreateDB(db);
                // Cleans the app's private files directory, not a cache directory.
                File file = new File(mActivity.getFilesDir().getAbsolutePath() + "/");
                if (file != null && file.isDirectory()) {
                    // listFiles returns null on an I/O error, which the null check covers. Only
                    // direct entries are deleted, and File.delete cannot remove a non-empty
                    // subfolder, so such folders stay.
                    File[] files = file.listFiles();
                    if (files != null) {
                        for (File f : files)
                            f.delete();
                    }
                }
                // Dismissed only after both the database and the files have been cleared.
                dialog.dismiss();
            }
        });

        Button bCleanCacheCancel = (Button) dialog.findViewById(R.id.bCleanCacheCancel);
        bCleanCacheCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Called from the purchase listener. It starts an inventory query, and
     * mReceivedInventoryListener consumes the donation found in that query.
     */
    public void consumeItem() {
        mHelper.queryInventoryAsync(mReceivedInventoryListener);
    }

    /**
     * Must forward results to mHelper, because the purchase flow reports back through this
     * callback and not through the listener directly.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the helper, so pass it on
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the helper's billing resources. Setting it to null afterwards stops any later
        // use of the disposed instance.
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
    }

}
