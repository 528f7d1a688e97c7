/*
 * Background task that downloads one 500px photo's image to a JPEG file and, when asked to,
 * records the photo in the database once the download succeeds. doInBackground does the network
 * and file work off the main thread and returns whether the file was written. onPostExecute then
 * combines that result with toSaveOnDB.
 */
package com.weltavo.fiveadvancedconfig.sync;

import android.content.Context;
import android.os.AsyncTask;

import com.weltavo.fiveadvancedconfig.database.DatabaseHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.util.ByteArrayBuffer;

public class ImageCacheManager extends AsyncTask<Void, Void, Boolean>  {

	private String photoName;
	private String directoryPath;
	private FiveHundredPxService.Photo photo;
	private boolean toSaveOnDB;

	private Context mContext;

	/**
	 * absolutePath is the target directory. The file becomes <absolutePath>/<name>.jpg.
	 */
	public ImageCacheManager(Context context, FiveHundredPxService.Photo p, String name, String absolutePath, boolean saveOnDB){
		mContext = context;
		photo = p;
		photoName = name;
		directoryPath = absolutePath;
		toSaveOnDB = saveOnDB;
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		boolean cached = false;

		DatabaseHelper helper = DatabaseHelper.getInstance(mContext);
		FiveHundredPxService.Photo storedPhoto = helper.getPhotoByImageID(photo.id);
		// Skip photos already stored when they are meant to be saved on the database
		if((storedPhoto != null) && toSaveOnDB){
			return cached;
		}
			
		try{
			File file = new File(this.directoryPath + "/" + photoName + ".jpg");
			// Parent directories are created only when the file is missing; an existing file is
			// overwritten below.
			if (!file.exists())
				file.getParentFile().mkdirs();
			URL url = new URL(photo.image_url);
			URLConnection ucon = url.openConnection();
			InputStream is = ucon.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
		
			// 5000 is only the starting capacity; the buffer grows as bytes are appended one at a
			// time.
			ByteArrayBuffer baf = new ByteArrayBuffer(5000);
			int current = 0;
			try {
				while ((current = bis.read()) != -1) {
					baf.append((byte) current);
				}
			} finally {
				bis.close();
			}
		
			FileOutputStream fos = new FileOutputStream(file);
			try {
				fos.write(baf.toByteArray());
				fos.flush();
			} finally {
				fos.close();
			}
			// Set only after the file has been fully written; any IOException leaves it false.
			cached = true;
		}catch(IOException e){
			e.printStackTrace();
		}

		return cached;
	
	}

    @Override
    protected void onPostExecute(Boolean result){
        super.onPostExecute(result);
        // Runs on the main thread and inserts the photo only after a successful download, so this
        // path records only photos whose file was written.
        if(result && toSaveOnDB){
            DatabaseHelper helper = DatabaseHelper.getInstance(mContext);
            helper.insertImage(photo);
        }
    }
}
