/*
 * Shows every image file in the app's private files directory as a swipeable, zoomable pager, with
 * the current photo's name and author from the database in the action bar. fillList builds two
 * parallel lists, file paths and ids parsed from file names, that share their indexes with the
 * pager pages and with actualPosition. Deleting happens in two phases: delete() scrolls to a
 * neighbouring page and records an offset, and the idle-scroll callback later uses that offset to
 * remove the right entry and rebuild the adapter. A banner ad is requested only when the network
 * is connected.
 */
package com.weltavo.fiveadvancedconfig;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.weltavo.fiveadvancedconfig.database.DatabaseHelper;
import com.weltavo.fiveadvancedconfig.objects.HackyViewPager;
import com.weltavo.fiveadvancedconfig.sync.FiveHundredPxService;
import com.weltavo.fiveadvancedconfig.sync.ImageCacheManager;
import com.weltavo.fiveadvancedconfig.sync.NetworkUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;

public class ViewImages extends Activity {
	private ViewPager mViewPager;
	private Activity mActivity;
	/**
	 * Parallel to availableImagesIds: index i of both lists describes the same file, so every add
	 * and remove must touch both lists.
	 */
	private List<String> availableImagesPaths = new ArrayList<String>();
	private List<Long> availableImagesIds = new ArrayList<Long>();
	/**
	 * Offset from the page shown after delete() back to the page being deleted; 0 means no delete
	 * is pending.
	 */
	private int deletePrevious = 0;
	/**
	 * Index of the shown page, kept in step by onPageSelected so menu actions act on the visible
	 * image.
	 */
	private int actualPosition = 0;
	private AdView adView;
	private LinearLayout llAdmob;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_image);
		setTitle(R.string.app_name);

		mActivity = this;

		mViewPager = (HackyViewPager) findViewById(R.id.view_pager);

		// The lists must be filled before the intent index is used to look up the title and before
		// the adapter reads its count.
		fillList();

		Intent intent = getIntent();
		// The "id" extra is a page index into the lists, not a database id.
		actualPosition = intent.getExtras().getInt("id");

		if (availableImagesPaths.size() > 0) {

			findViewById(R.id.tvViewPagerEmptyMessage)
					.setVisibility(View.GONE);

			DatabaseHelper dbh = DatabaseHelper.getInstance(mActivity);
			FiveHundredPxService.Photo photo = dbh
					.getPhotoByImageID(availableImagesIds.get(actualPosition));
			setTitle(photo.name, photo.user != null ? photo.user.fullname : "");

		} else {
			findViewById(R.id.tvViewPagerEmptyMessage)
					.setVisibility(View.VISIBLE);
		}

		mViewPager.setAdapter(new SamplePagerAdapter());
		mViewPager.setCurrentItem(actualPosition);

		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				actualPosition = position;
				DatabaseHelper dbh = DatabaseHelper.getInstance(mActivity);
				FiveHundredPxService.Photo photo = dbh
						.getPhotoByImageID(availableImagesIds.get(position));
				setTitle(photo.name, photo.user != null ? photo.user.fullname
						: "");
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// Once the pager has settled after a delete, remove the pending image
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					if (deletePrevious != 0) {
						// Example: with 5 images, deleting index 2 moved the pager to 3 with
						// offset -1, so 3 + -1 = 2 is removed. The next image then takes index 2.
						// Deleting the last image leaves the one before it, now the last, shown.
						actualPosition += deletePrevious;
						deletePrevious = 0;
						physicalDelete();
						actualPosition = Math.min(actualPosition, availableImagesPaths.size() - 1);
						mViewPager.setAdapter(new SamplePagerAdapter());
						mViewPager.getAdapter().notifyDataSetChanged();
						mViewPager.setCurrentItem(actualPosition);
					}
				}
			}
		});

		llAdmob = (LinearLayout) findViewById(R.id.llAdmob);
		// The banner is added to its container now, but the container is made visible only in
		// onAdLoaded.
		adView = new AdView(mActivity);
		adView.setAdSize(AdSize.BANNER);
		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		llAdmob.addView(adView);

		NetworkUtils nws = new NetworkUtils(mActivity);
		if (nws.isConnected()) {
			AdRequest ar = new AdRequest.Builder().build();
			adView.loadAd(ar);
			adView.setAdListener(new AdListener() {
				public void onAdLoaded() {
					super.onAdLoaded();
					llAdmob.setVisibility(View.VISIBLE);
				}
			});

		}
	}

	@Override
	protected void onDestroy() {
		// Releases the ad view before the activity goes away.
		adView.destroy();
		super.onDestroy();
	}

	/**
	 * Removes the database row, the file and both list entries at actualPosition, so callers set
	 * actualPosition first. Because actualPosition is an int, remove picks the by-index overload
	 * on the List<Long> as well.
	 */
	private void physicalDelete() {
		DatabaseHelper dbh = DatabaseHelper.getInstance(mActivity);
		dbh.deletePhoto(availableImagesIds.get(actualPosition));

		File file = new File(availableImagesPaths.get(actualPosition));
		if (file != null) {
			if (!file.isDirectory()) {
				file.delete();
			}
		}
		availableImagesIds.remove(actualPosition);
		availableImagesPaths.remove(actualPosition);
	}

	private void setTitle(String name, String author) {
		getActionBar().setTitle(name);
		if (author != null && !author.equals(""))
			getActionBar().setSubtitle(author);
	}

	private void fillList() {
		File file = new File(mActivity.getFilesDir().getAbsolutePath() + "/");
		if (file != null) {
			if (file.isDirectory()) {
				File[] files = file.listFiles();
				if (files != null) {
					// Each plain file becomes one page and is appended to both lists at the same
					// index; subdirectories are skipped.
					for (File f : files) {
						if (!f.isDirectory()) {
							availableImagesPaths.add(f.getAbsolutePath());
							availableImagesIds.add(parseImageId(f));
						}
					}
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// onPrepareOptionsMenu runs before each display of the menu, so inflating only when the
		// item is absent keeps the items from being added twice.
		if (menu.findItem(R.id.action_save_to_gallery) == null) {
			getMenuInflater().inflate(R.menu.menu_view_pager, menu);
			// With no images, save and delete are hidden, since both actions index into the lists.
			if (availableImagesPaths.size() <= 0) {
				menu.findItem(R.id.action_save_to_gallery).setVisible(false);
				menu.findItem(R.id.action_delete).setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = true;
		switch (item.getItemId()) {
		case R.id.action_save_to_gallery:
			saveToGallery();
			break;
		case R.id.action_delete:
			delete();
			break;
		default:
			returnValue = super.onOptionsItemSelected(item);
		}
		return returnValue;
	}

	private void delete() {
		// Example: with 5 images at the last index 4, deletePrevious becomes 1 and the pager moves
		// to 3; any other index moves forward with an offset of -1.
		if (availableImagesPaths.size() - 1 == actualPosition) {
			deletePrevious = 1;
			actualPosition--;
		} else {
			deletePrevious = -1;
			actualPosition++;
		}
		if (availableImagesPaths.size() > 1) {
			// This only starts a scroll; the actual removal waits for onPageScrollStateChanged to
			// reach idle.
			mViewPager.setCurrentItem(actualPosition);
		} else {
			// A single image has no neighbour to scroll to, so it is removed at once at index 0
			// and the activity closes.
			actualPosition = 0;
			physicalDelete();
			finish();
		}
	}

	private void saveToGallery() {
		DatabaseHelper dbh = DatabaseHelper.getInstance(mActivity);
		FiveHundredPxService.Photo photo = dbh
				.getPhotoByImageID(availableImagesIds.get(actualPosition));
		Toast.makeText(mActivity,
				getString(R.string.view_page_save_to_gallery),
				Toast.LENGTH_SHORT).show();
		// The target is a folder named after the app inside the shared Pictures directory;
		// ImageCacheManager receives the photo record and this path and is started with execute().
		String dirPath = Environment
				.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_PICTURES).toString()
				+ "/" + mActivity.getString(R.string.app_name);
		ImageCacheManager icm = new ImageCacheManager(
				getApplicationContext(), photo, photo.name, dirPath, false);
		icm.execute();
	}

	class SamplePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return availableImagesPaths.size();
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			// Each page decodes its file downsampled to roughly the display size, which limits the
			// bitmap's memory.
			Display display = getWindowManager().getDefaultDisplay();

			PhotoView photoView = new PhotoView(container.getContext());
			photoView.setImageBitmap(decodeSampledBitmapFromResource(
					availableImagesPaths.get(position), display.getWidth(),
					display.getHeight()));

			container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);

			// The view itself serves as the page key, which is why isViewFromObject compares by
			// identity.
			return photoView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	/**
	 * The id is the file name up to its last dot: "123.jpg" gives 123, and so does "123". A name
	 * whose part before the last dot is not a number makes Long.valueOf throw
	 * NumberFormatException.
	 */
	private Long parseImageId(File f) {
		String fileName = f.getName();
		int indexOfPoint = fileName.length();
		if (fileName.contains(".")) {
			indexOfPoint = fileName.lastIndexOf(".");
		}
		return Long.valueOf(fileName.substring(0, indexOfPoint));
	}

	static Bitmap decodeSampledBitmapFromResource(String path,
			int reqWidth, int reqHeight) {

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// This pass reads only the header into outWidth and outHeight, without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth,
				reqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
			int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// Example: an image 4000 wide and 3000 high, with a 1080x1920 request, has width > height,
		// so the result is Math.round(3000 / 1920f) = round(1.5625) = 2. An image within both
		// bounds stays at 1.
		if (height > reqHeight || width > reqWidth) {
			if (width > height) {
				inSampleSize = Math.round((float) height / (float) reqHeight);
			} else {
				inSampleSize = Math.round((float) width / (float) reqWidth);
			}
		}
		return inSampleSize;
	}
}
