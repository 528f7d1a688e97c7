/*
 * Mirrors the server's APP records, minus this app's own package, into the local database on a
 * background thread, then broadcasts BR_UPDATE_DB_FINISHED. updateMyApps inserts or updates each
 * record built by composeApp and deletes local rows the server no longer lists. Each record's logo
 * downloads on its own and is written as a PNG under the app's files directory, and every finished
 * download sends BR_UPDATE_LOGO.
 */
package com.weltavo.fiveadvancedconfig.sync;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.weltavo.fiveadvancedconfig.database.DatabaseHelper;
import com.weltavo.fiveadvancedconfig.objects.MyApp;
import com.parse.GetDataCallback;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class UpdateMyApps extends AsyncTask<Void, Void, Void> {

    /**
     * Context used for Parse setup, the database singleton, broadcasts and the files directory.
     */
    private Context c;

    public UpdateMyApps(Context c) {
        this.c = c;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Parse must be initialized before the query in updateMyApps runs.
        Parse.initialize(c, "YOUR_PARSE_APPLICATION_ID", "YOUR_PARSE_CLIENT_KEY");
        updateMyApps();
        // Sent even when the query failed and updateMyApps returned early.
        Intent i = new Intent("BR_UPDATE_DB_FINISHED");
        c.sendBroadcast(i);
        return null;
    }

    private void updateMyApps() {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("APP");
        query.whereNotEqualTo("package", c.getPackageName());
        List<ParseObject> myApps;
        try {
            myApps = query.find();
        }catch (Exception e){
            // Without the server's list, the stored rows are kept as they are.
            return;
        }
        DatabaseHelper db = DatabaseHelper.getInstance(c);
        // Local IDs serve as a deletion list: each ID seen on the server is removed below, so only
        // stale IDs remain. Example: local {a,b,c}, server {a,d}: a is updated, d inserted, and b
        // and c deleted.
        final List<String> parseIds = db.getMyAppsIDs();
        // An empty server list skips this loop, so every local row is deleted below.
        if (myApps != null && !myApps.isEmpty()) {
            for (final ParseObject app : myApps) {
                final MyApp myApp = composeApp(app);
                if(!parseIds.contains(app.getObjectId())){
                    db.insertMyApps(myApp);
                }else{
                    db.updateMyApps(myApp);
                }
                ParseFile applicationFile = (ParseFile)app.get("appLogo");
                // An app without a logo gets no download.
                // Runs asynchronously, so it can finish after BR_UPDATE_DB_FINISHED has been sent.
                if (applicationFile != null) applicationFile.getDataInBackground(new GetDataCallback() {
                    @Override
                    public void done(byte[] data, ParseException e) {
                        if (e == null) {
                            Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                            FileOutputStream out = null;
                            try {
                                File f = new File(myApp.getLogoPath());
                                // Creates the logo directory on first write; an existing file is
                                // overwritten.
                                if (!f.exists()){
                                    f.getParentFile().mkdirs();
                                }
                                out = new FileOutputStream(myApp.getLogoPath());
                                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            } finally {
                                try {
                                    if (out != null) {
                                        out.close();
                                    }
                                } catch (IOException e2) {
                                }
                            }
                        }
                        // Sent whether or not the download succeeded, once per app that has a
                        // logo.
                        Intent i = new Intent("BR_UPDATE_LOGO");
                        c.sendBroadcast(i);
                    }
                });
                parseIds.remove(app.getObjectId());
            }
        }
        // Runs only after every server record has been handled, so the remaining IDs are exactly
        // those the server lacks.
        for (String parseId : parseIds) {
            db.deleteMyApps(parseId);
        }
    }

    private MyApp composeApp(ParseObject app){
        return new MyApp(
                app.getObjectId(),
                (String)app.get("appName"),
                (String)app.get("description"),
                (String)app.get("appUrl"),
                c.getFilesDir().getAbsolutePath()+"/myAppsLogos/"+ app.get("appName") + ".png",
                (String)app.get("package")
        );
    }
}
