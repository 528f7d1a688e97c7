/*
 * Muzei art source that picks a 500px photo on each update and publishes it as the wallpaper
 * artwork. onTryUpdate reads the user's preferences and gets a photo list. The list comes through
 * FiveHundredPxService, or from DatabaseHelper via getPhotoFromDB when updates are Wi-Fi-only
 * without Wi-Fi, when the request fails or when it returns no list. It then drops NSFW entries,
 * chooses one photo, publishes it and schedules the next run. The extend-time command sets a
 * preference flag that makes the next onTryUpdate skip all of this and clear the flag.
 */
package com.weltavo.fiveadvancedconfig.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.weltavo.fiveadvancedconfig.PreferencesController;
import com.weltavo.fiveadvancedconfig.R;
import com.weltavo.fiveadvancedconfig.database.DatabaseHelper;
import com.weltavo.fiveadvancedconfig.objects.Categories;
import com.google.android.apps.muzei.api.Artwork;
import com.google.android.apps.muzei.api.RemoteMuzeiArtSource;
import com.google.android.apps.muzei.api.UserCommand;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import retrofit.ErrorHandler;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;

public class GetArtSource extends RemoteMuzeiArtSource {
    private static final String TAG = GetArtSource.class.getSimpleName();
    private static final String SOURCE_NAME = "GetArtSource";

    /**
     * Custom command IDs matched by onCustomCommand.
     */
    private static final int COMMAND_ID_SHARE = 998;
    private static final int COMMAND_ID_EXTEND_TIME = 997;

    /**
     * Refresh interval in milliseconds, recomputed from preferences at the start of every
     * onTryUpdate; it stays -1 only until the first update.
     */
    private int updateTime = -1;
    /**
     * True when the current photo list came from the local database. getPhotoFromDB sets it, and
     * only a list returned by the API clears it; it decides both the selection strategy and
     * whether the image gets cached.
     */
    private boolean usingLocalPhoto = false;

    public GetArtSource() {
        super(SOURCE_NAME);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        init();
        // The menu holds next artwork, share, and extend-time with its normal label;
        // onCustomCommand and onTryUpdate rebuild this same list whenever the extend label
        // changes.
        List<UserCommand> commands = new ArrayList<UserCommand>();
        commands.add(new UserCommand(BUILTIN_COMMAND_ID_NEXT_ARTWORK));
        commands.add(new UserCommand(COMMAND_ID_SHARE, getString(R.string.user_comand_share)));
        commands.add(new UserCommand(COMMAND_ID_EXTEND_TIME, getString(R.string.user_comand_extend_to_next_refresh)));
        setUserCommands(commands);
    }

    @Override
    protected void onCustomCommand(int id) {
        super.onCustomCommand(id);
        switch (id) {
            case COMMAND_ID_SHARE:
                // Nothing to share until an artwork has been published.
                if (getCurrentArtwork() == null) break;
                // Keeps the byline up to the first period that ends a line, e.g. "Artist."
                // followed by a newline and "Bio" becomes "Artist"; a byline without such a period
                // is only trimmed.
                String artist = getCurrentArtwork().getByline().replaceFirst("\\.\\s*($|\\n).*", "").trim();
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, "My current Android wallpaper is '"
                        + getCurrentArtwork().getTitle().trim() + "' by " + artist
                        + ". #Muzei500pxFeaturedPicture" + "\n\n"
                        + getCurrentArtwork().getViewIntent().getDataString());
                // The chooser is started from a service rather than an activity, so the chooser
                // intent itself needs FLAG_ACTIVITY_NEW_TASK.
                shareIntent = Intent.createChooser(shareIntent, "Share picture");
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(shareIntent);
                break;
            case COMMAND_ID_EXTEND_TIME:
                // Sets the flag that makes the next onTryUpdate keep the current artwork, and
                // swaps the command label to the skipping text; onTryUpdate clears the flag and
                // restores the label when it consumes it.
                PreferencesController.saveBooleanPreference(getApplicationContext(), "PREF_KEEP_PICTURE_MORE_TIME", true);
                List<UserCommand> commands = new ArrayList<UserCommand>();
                commands.add(new UserCommand(BUILTIN_COMMAND_ID_NEXT_ARTWORK));
                commands.add(new UserCommand(COMMAND_ID_SHARE, getString(R.string.user_comand_share)));
                commands.add(new UserCommand(COMMAND_ID_EXTEND_TIME, getString(R.string.user_comand_extend_to_next_refresh_skipping)));
                setUserCommands(commands);
                break;
        }
    }

    private void init(){
        // Writes defaults only when PreferencesController reports no stored preferences, so
        // existing user choices are kept.
        if(!PreferencesController.getExistenceOfPreferences(getApplicationContext())){ initNewPreferences(); }
    }

    private void initNewPreferences(){
        PreferencesController.saveBooleanPreference(getApplicationContext(), "PREF_UPDATE_ON_WIFI", true);
        // "Popular" matches a display label in Features, not one of its query-string keys.
        PreferencesController.saveStringPreference(getApplicationContext(), "PREF_FEATURE", "Popular");
        PreferencesController.saveBooleanPreference(getApplicationContext(), "PREF_NSFW", false);
        PreferencesController.saveIntPreference(getApplicationContext(), "PREF_UPLOAD_INTERVAL", 30);
        PreferencesController.saveIntPreference(getApplicationContext(), "PREF_UPLOAD_INTERVAL_TIME_UNIT", 0);
        // By default every category is selected, because the whole Categories list is stored as
        // the set.
        List<String> categories = new Categories().getAlphabeticList();
        PreferencesController.saveStringSetPreference(getApplicationContext(), "PREF_CATEGORIES", new HashSet<String>(categories));
        PreferencesController.saveBooleanPreference(getApplicationContext(), "PREF_USE_CACHE", false);
        PreferencesController.saveBooleanPreference(getApplicationContext(), "PREF_KEEP_PICTURE_MORE_TIME", false);

    }

    @Override
    protected void onTryUpdate(int reason) throws RetryException {


        // A value of -1 is treated as missing and replaced with 30.
        updateTime = PreferencesController.getIntPreference(getApplicationContext(), "PREF_UPLOAD_INTERVAL");
        if(updateTime == -1) updateTime = 30;
        int updateTimeUnit = PreferencesController.getIntPreference(getApplicationContext(), "PREF_UPLOAD_INTERVAL_TIME_UNIT");
        // Unit 0, or a missing unit, means minutes and anything else means hours: 30 gives
        // 1,800,000 ms in minutes mode and 108,000,000 ms in hours mode.
        if(updateTimeUnit == -1 || updateTimeUnit == 0){ updateTime = updateTime*60*1000; // Convert into milliseconds, minutes mode
        } else { updateTime = updateTime*60*60*1000; } // Convert into milliseconds, hours mode


        // When the keep flag is set, the fetch and publish are skipped and the else branch below
        // only resets the flag; in both cases the next update is scheduled at the end.
        if(!(PreferencesController.getBooleanPreference(getApplicationContext(), "PREF_KEEP_PICTURE_MORE_TIME", false))){

            // Token of the artwork now shown, used later so that a pick from the database does not
            // repeat it.
            String currentToken = (getCurrentArtwork() != null) ? getCurrentArtwork().getToken() : null;




            String feature = PreferencesController.getStringPreference(getApplicationContext(), "PREF_FEATURE");
            Set<String> selectedItems = PreferencesController.getStringSetPreference(getApplicationContext(), "PREF_CATEGORIES");
            boolean showNSFW = PreferencesController.getBooleanPreference(getApplicationContext(), "PREF_NSFW");

            Categories cat = new Categories();

            List<FiveHundredPxService.Photo> photos = null;

            NetworkUtils networkUtils = new NetworkUtils(getApplicationContext());
            // With Wi-Fi-only updates enabled and no Wi-Fi, no request is made and the photos come
            // from the database.
            if(PreferencesController.getBooleanPreference(getApplicationContext(), "PREF_UPDATE_ON_WIFI") && !networkUtils.isWiFiConnected()){
                photos = getPhotoFromDB(selectedItems, showNSFW, cat) ;
            } else {

                FiveHundredPxService.PhotosResponse response = null;

                RestAdapter restAdapter = null;

                try {
                    // A fresh adapter is built on each update. The endpoint can be overridden
                    // through the fiveadvancedconfig.api.endpoint system property, and the
                    // interceptor adds the consumer_key query parameter to every request.
                    restAdapter = new RestAdapter.Builder()
                            .setEndpoint(System.getProperty("fiveadvancedconfig.api.endpoint", "https://api.500px.com"))
                            .setRequestInterceptor(new RequestInterceptor() {
                                @Override
                                public void intercept(RequestFacade request) {
                                    request.addQueryParam("consumer_key", "YOUR_500PX_CONSUMER_KEY");
                                }
                            })
                            .setErrorHandler(new ErrorHandler() {
                                @Override
                                public Throwable handleError(RetrofitError retrofitError) {
                                    // Errors that carry an HTTP response and are either network
                                    // errors or have a 5xx status become RetryException; all other
                                    // errors are returned unchanged.
                                    Throwable result = retrofitError;
                                    if (retrofitError != null && retrofitError.getResponse() != null) {
                                        int statusCode = retrofitError.getResponse().getStatus();
                                        if (retrofitError.isNetworkError() || (500 <= statusCode && statusCode < 600)) {
                                            result = new RetryException();
                                        }
                                    }
                                    return result;
                                }
                            })
                            .build();


                    // Joins the chosen category names with commas for the only parameter, e.g. a
                    // set of Nature and People gives "Nature,People" in the set's iteration order;
                    // a null or empty set leaves the string empty.
                    String categoriesChosen = "";

                    if (selectedItems != null) {
                        Iterator<String> itr = selectedItems.iterator();
                        while (itr.hasNext()) {
                            if (categoriesChosen.equals("")) {
                                categoriesChosen = itr.next();
                            } else {
                                categoriesChosen += ("," + itr.next());
                            }

                        }
                    }

                    FiveHundredPxService service = restAdapter.create(FiveHundredPxService.class);
                    response = service.getPhotos(feature, categoriesChosen);
                } catch (Exception e){
                    restAdapter = null;
                }



                // Both database fallbacks schedule a retry and return early when the database has
                // no photos.
                if (restAdapter == null){
                    photos = getPhotoFromDB(selectedItems, showNSFW, cat);
                    if(photos.size() == 0){
                        scheduleUpdate(System.currentTimeMillis()+updateTime);
                        return;
                    }
                } else {
                    // A response without a photo list is handled the same way as a failed request.
                    if (response != null && response.photos != null){
                        photos = response.photos;
                        usingLocalPhoto = false;
                    }else {
                        photos = getPhotoFromDB(selectedItems, showNSFW, cat);
                        if(photos.size() == 0){
                            scheduleUpdate(System.currentTimeMillis()+updateTime);
                            return;
                        }
                    }
                }
            }

            // Removes NSFW photos in place; the i-- makes up for the shift after each removal, so
            // no neighbouring entry is skipped.
            if(!showNSFW){
                for(int i = 0; i < photos.size(); i++){
                    if(photos.get(i).nsfw) photos.remove(i--);
                }
            }

            // When nothing is left after filtering, the current artwork stays and the update is
            // retried after one interval.
            if(photos.size() == 0){
                scheduleUpdate(System.currentTimeMillis()+updateTime);
                return;
            }

            FiveHundredPxService.Photo photo;
            Random random = new Random();

            DatabaseHelper helper = DatabaseHelper.getInstance(getApplicationContext());

            // API lists prefer a photo not yet recorded in the database: random picks are drawn
            // from a shrinking copy of the list, and the first unseen photo is recorded with
            // insertImageQuick.
            if(!usingLocalPhoto){
                List<FiveHundredPxService.Photo> untriedPhotos = new ArrayList<>(photos);
                boolean found = false;
                do{
                    photo = untriedPhotos.get(random.nextInt(untriedPhotos.size()));
                    if(!helper.hasImageQuick(photo)){
                        helper.insertImageQuick(photo);
                        found = true;
                        break;
                    }
                    untriedPhotos.remove(photo);
                } while(untriedPhotos.size() != 0);
                // Every photo was shown before: fall back to any of them
                if(!found) photo = photos.get(random.nextInt(photos.size()));
            } else {
                // Database lists only avoid repeating the current artwork's token; with a single
                // photo the loop accepts it at once.
                do{
                    photo = photos.get(random.nextInt(photos.size()));
                } while((photos.size() > 1) && (TextUtils.equals(Integer.toString(photo.id), currentToken)));
            }

            // The token is the 500px photo id that the database branch above compares against, and
            // the view intent opens that photo's page.
            publishArtwork(new Artwork.Builder()
                    .title(photo.name)
                    .byline(photo.user.fullname)
                    .imageUri(Uri.parse(photo.image_url))
                    .token(Integer.toString(photo.id))
                    .viewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://500px.com/photo/" + photo.id)))
                    .build());

            // Fills the ${feature} and ${category} placeholders in the description resource,
            // looking up the category name in Categories by the photo's numeric category.
            String photoDescription = getApplicationContext().getString(R.string.setArtDescription);
            photoDescription = photoDescription.replace("${feature}", feature);
            photoDescription = photoDescription.replace("${category}", cat.getCategories().get(photo.category));
            setDescription(photoDescription);

            // Only API photos are cached, and only with PREF_USE_CACHE on; ImageCacheManager saves
            // the image in the app's files directory as <id>.jpg and then records the photo in the
            // database.
            if(!usingLocalPhoto && PreferencesController.getBooleanPreference(getApplicationContext(), "PREF_USE_CACHE")){
                ImageCacheManager manager = new ImageCacheManager(getApplicationContext(),photo , String.valueOf(photo.id), getApplicationContext().getFilesDir().getAbsolutePath(), true);
                manager.execute();
            }
        } else {
            // Consumes the keep flag, so the artwork stays for this interval and the extend
            // command gets its normal label back.
            PreferencesController.saveBooleanPreference(getApplicationContext(), "PREF_KEEP_PICTURE_MORE_TIME", false);
            List<UserCommand> commands = new ArrayList<UserCommand>();
            commands.add(new UserCommand(BUILTIN_COMMAND_ID_NEXT_ARTWORK));
            commands.add(new UserCommand(COMMAND_ID_SHARE, getString(R.string.user_comand_share)));
            commands.add(new UserCommand(COMMAND_ID_EXTEND_TIME, getString(R.string.user_comand_extend_to_next_refresh)));
            setUserCommands(commands);
        }

        // Reached by the keep path and after a successful publish; the early returns above
        // schedule their own retry.
        scheduleUpdate(System.currentTimeMillis()+updateTime);
    }

    /**
     * Reverse lookup by linear scan that returns the first key, in the map's iteration order,
     * whose value equals value, or null when none matches.
     */
    private Object getKeyFromValue(Map map, Object value) {
        for (Object o : map.keySet()) {
            if (map.get(o).equals(value)) {
                return o;
            }
        }
        return null;
    }

    /**
     * Translates the selected category names into Categories keys and asks DatabaseHelper for the
     * matching stored photos. Setting usingLocalPhoto here is what tells onTryUpdate that the list
     * is local.
     */
    private List<FiveHundredPxService.Photo> getPhotoFromDB(Set<String> selectedItems, boolean showNSFW, Categories cat) {
        List<Integer> catNumbers = new ArrayList<>();
        if (selectedItems != null) {
            Iterator<String> itr = selectedItems.iterator();
            while (itr.hasNext()) {
                catNumbers.add((Integer) getKeyFromValue(cat.getCategories(), itr.next()));
            }
        }
        DatabaseHelper helper = DatabaseHelper.getInstance(getApplicationContext());
        usingLocalPhoto = true;
        return helper.getPhotosListFiltered(catNumbers, showNSFW);
    }


    class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            System.out.println("---------------------------------------------asd");
            scheduleUpdate(System.currentTimeMillis());
        }
    }

}
