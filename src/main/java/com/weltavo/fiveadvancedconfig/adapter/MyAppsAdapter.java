/*
 * Binds cursor rows to a list row layout that shows an app logo loaded from a file path, a name
 * and an optional description. Rows are inflated in newView and refilled in bindView when they are
 * reused, so bindView must reset every view it touches.
 */
package com.weltavo.fiveadvancedconfig.adapter;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltavo.fiveadvancedconfig.R;

import java.io.File;

public class MyAppsAdapter extends CursorAdapter {
	private LayoutInflater mLayoutInflater;
	private Context mContext;

	public MyAppsAdapter(Context context, Cursor c) {
		super(context, c, 0);
		this.mLayoutInflater = LayoutInflater.from(context);
		mContext = context;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflates with attachToRoot false because the list attaches the row itself.
		return mLayoutInflater.inflate(R.layout.row_my_app, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ImageView ivLogo = (ImageView) view.findViewById(R.id.ivAppLogo);
		File f = new File(cursor.getString(cursor
				.getColumnIndex("KEY_PARSE_LOGO_PATH")));
		// The logo is set only when the file exists; otherwise a reused row's logo is cleared.
		if (f.exists()) {
			ivLogo.setImageURI(Uri.fromFile(f));
		} else {
			ivLogo.setImageDrawable(null);
		}

		TextView tvName = (TextView) view.findViewById(R.id.tvAppName);
		tvName.setText(cursor.getString(cursor
				.getColumnIndex("KEY_PARSE_NAME")));

		// A null description hides the text view, while an empty string still shows it.
		String description = cursor.getString(cursor
				.getColumnIndex("KEY_PARSE_DESCRIPTION"));
		TextView tvDescription = (TextView) view
				.findViewById(R.id.tvAppDescription);
		if (description != null) {
			tvDescription.setText(description);
			tvDescription.setVisibility(View.VISIBLE);
		} else {
			tvDescription.setVisibility(View.GONE);
		}

	}
}
