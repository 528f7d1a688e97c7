/*
 * Shows the stored apps from a database cursor while a background sync refreshes them. onCreate
 * builds the list from the current rows and registers for the sync's finished and logo broadcasts
 * before starting the sync, so its broadcasts can't arrive unheard. Each broadcast swaps in a new
 * cursor, and onDestroy unregisters the receiver and releases the last cursor.
 */
package com.weltavo.fiveadvancedconfig;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.weltavo.fiveadvancedconfig.adapter.MyAppsAdapter;
import com.weltavo.fiveadvancedconfig.database.DatabaseHelper;
import com.weltavo.fiveadvancedconfig.sync.UpdateMyApps;

/**
 * Lists the apps stored in the database and starts UpdateMyApps to sync them; the list is read
 * again on each of its broadcasts. A tap opens the app's URL.
 */
public class MyApps extends Activity {

	private Activity mActivity;
	private MyAppsAdapter adapter;

	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Replaces the adapter's cursor with a fresh query, so rows and logos written by the
			// sync show without rebuilding the list.
			adapter.changeCursor(DatabaseHelper.getInstance(mActivity).getMyAppsCursor());
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_apps);
		setTitle(R.string.my_apps);

		mActivity = this;

		final DatabaseHelper dbh = DatabaseHelper.getInstance(mActivity);
		adapter = new MyAppsAdapter(mActivity, dbh.getMyAppsCursor());
		ListView lvMyApps = (ListView) findViewById(R.id.lvMyApps);
		lvMyApps.setAdapter(adapter);
		lvMyApps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The cursor's _id is the row id that getMyAppsAppURLById looks up.
				String appURL = dbh.getMyAppsAppURLById(id);
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appURL)));
			}
		});

		IntentFilter filter = new IntentFilter("BR_UPDATE_DB_FINISHED");
		filter.addAction("BR_UPDATE_LOGO");
		// With RECEIVER_NOT_EXPORTED, only broadcasts sent by this app reach the receiver.
		registerReceiver(updateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);

		new UpdateMyApps(mActivity).execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(updateReceiver);
		// This runs after the receiver is unregistered, so no broadcast can hand the adapter a new
		// cursor once it has been given null.
		adapter.changeCursor(null);
	}
}
