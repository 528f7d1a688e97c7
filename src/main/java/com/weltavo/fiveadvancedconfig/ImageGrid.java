/*
 * Shows every plain file in the app's files directory as a square, cropped thumbnail and passes a
 * tapped position to the image pager. The path list is the only state shared between the two
 * parts. onResume rebuilds it, and ImageAdapter reads it by index. A grid position means something
 * to the pager only because both list the same directory in the same order.
 */
package com.weltavo.fiveadvancedconfig;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Cache browser: a grid of the image files in the app's files directory, listed in the order
 * ViewImages pages through them. A tap opens ViewImages at that position.
 */
public class ImageGrid extends Activity {
	private static final int THUMBNAIL_SIZE = 200;

	private Activity mActivity;
	private GridView gvImages;
	/**
	 * Holds absolute paths, one per grid cell. A cell's position is its index here, and getItemId
	 * returns that same position.
	 */
	private List<String> imagesPaths = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_grid);
		setTitle(R.string.cache_browser);

		mActivity = this;

		gvImages = (GridView) findViewById(R.id.gvImages);
		gvImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent myIntent = new Intent(mActivity, ViewImages.class);
				// The extra carries the list index rather than a stored image id.
				myIntent.putExtra("id", position);
				startActivity(myIntent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Listed again on each return, so images deleted in the pager leave the grid.
		imagesPaths.clear();
		File[] files = getFilesDir().listFiles();
		// listFiles returns null when the directory can't be read, which leaves the grid empty
		// instead of throwing.
		if (files != null) {
			for (File f : files) {
				// Subdirectories are skipped, so only files directly in the directory become
				// cells.
				if (!f.isDirectory()) {
					imagesPaths.add(f.getAbsolutePath());
				}
			}
		}
		// A new adapter makes the grid drop its recycled cells and redraw from the rebuilt list.
		gvImages.setAdapter(new ImageAdapter());
	}

	class ImageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return imagesPaths.size();
		}

		@Override
		public Object getItem(int position) {
			return imagesPaths.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A non-null convertView is a cell this adapter built earlier, so it already has the
			// square layout and crop. Only new cells need that set-up.
			ImageView imageView = (ImageView) convertView;
			if (imageView == null) {
				imageView = new ImageView(mActivity);
				imageView.setLayoutParams(new GridView.LayoutParams(THUMBNAIL_SIZE, THUMBNAIL_SIZE));
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			// Each bind decodes the file again at the cell size through the ViewImages helper.
			// Nothing is cached between binds, even for a recycled cell.
			imageView.setImageBitmap(ViewImages.decodeSampledBitmapFromResource(
					imagesPaths.get(position), THUMBNAIL_SIZE, THUMBNAIL_SIZE));
			return imageView;
		}
	}
}
