/*
 * Keeps a local SQLite store of photos, their users, a separate "quick" list of photo ids, and app
 * entries, all behind one lazily created shared helper. Public methods build SQL text with the
 * query constructor helpers and run it through the private write and read wrappers, which fetch
 * the database from SQLiteOpenHelper on each call. Photos point at user rows through the _id
 * returned by insertUser, and readers rebuild each Photo by looking that user up again with
 * getUserByID. Schema creation and the upgrade to version 2, which copies existing image ids into
 * the quick table, run in onCreate and onUpgrade. Cursors opened here are closed before returning,
 * except the one handed out by getMyAppsCursor.
 */
package com.weltavo.fiveadvancedconfig.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.weltavo.fiveadvancedconfig.objects.MyApp;
import com.weltavo.fiveadvancedconfig.sync.FiveHundredPxService;
import com.weltavo.fiveadvancedconfig.sync.FiveHundredPxService.Photo;
import com.weltavo.fiveadvancedconfig.sync.FiveHundredPxService.User;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String TAGLOG = DatabaseHelper.class.getSimpleName();

    /**
     * Single shared helper returned by getInstance; created on the first call and reused
     * afterwards.
     */
    private static DatabaseHelper instance = null;

    /**
     * Passed to SQLiteOpenHelper: a stored database at a lower version makes the framework call
     * onUpgrade, while a missing database makes it call onCreate.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "500pxAdvanceConfigManager";

    /**
     * Table names are public so other code can refer to them; of the columns, only the KEY_PARSE_
     * ones are public, while image, user and quick columns stay private.
     */
    public static final String TABLE_IMAGE = "TABLE_IMAGE";
    public static final String TABLE_USER = "TABLE_USER";
    public static final String TABLE_IMAGE_QUICK = "TABLE_IMAGE_QUICK";
    public static final String TABLE_MY_APPS = "TABLE_MY_APPS";
    //Columns common
    private static final String KEY_ID = "_id";
    //Columns Image
    private static final String KEY_IMAGE_ID = "KEY_IMAGE_ID";
    private static final String KEY_IMAGE_IMAGE_URL = "KEY_IMAGE_IMAGE_URL";
    private static final String KEY_IMAGE_NAME = "KEY_IMAGE_NAME";
    private static final String KEY_IMAGE_NSFW = "KEY_IMAGE_NSFW";
    private static final String KEY_IMAGE_CATEGORY = "KEY_IMAGE_CATEGORY";
    private static final String KEY_IMAGE_WIDTH = "KEY_IMAGE_WIDTH";
    private static final String KEY_IMAGE_HEIGHT = "KEY_IMAGE_HEIGHT";
    /**
     * Holds the _id of the TABLE_USER row found or created by insertUser, not an id taken from the
     * photo's user object.
     */
    private static final String KEY_IMAGE_USER_ID = "KEY_IMAGE_USER_ID";
    //Columns User
    private static final String KEY_USER_USERNAME = "KEY_USER_USERNAME";
    //Columns Images Quick
    private static final String KEY_IMAGE_QUICK_ID = "KEY_IMAGE_QUICK_ID";
    //Columns My Apps
    public static final String KEY_PARSE_ID = "KEY_PARSE_ID";
    public static final String KEY_PARSE_NAME = "KEY_PARSE_NAME";
    public static final String KEY_PARSE_DESCRIPTION = "KEY_PARSE_DESCRIPTION";
    public static final String KEY_PARSE_APP_URL = "KEY_PARSE_APP_URL";
    public static final String KEY_PARSE_LOGO_PATH = "KEY_PARSE_LOGO_PATH";
    public static final String KEY_PARSE_PACKAGE = "KEY_PARSE_PACKAGE";
    //SQLite Commands
    private static final String CREATE_TABLE_IMAGES = "CREATE TABLE " + TABLE_IMAGE + "("
            + KEY_ID + " INTEGER PRIMARY KEY,"
            + KEY_IMAGE_ID + " INTEGER,"
            + KEY_IMAGE_IMAGE_URL + " TEXT,"
            + KEY_IMAGE_NAME + " TEXT,"
            + KEY_IMAGE_NSFW + " BOOLEAN,"
            + KEY_IMAGE_CATEGORY + " INTEGER,"
            + KEY_IMAGE_WIDTH + " INTEGER,"
            + KEY_IMAGE_HEIGHT + " INTEGER,"
            + KEY_IMAGE_USER_ID + " INTEGER" + ")";

    /**
     * The user table keeps only the full name, stored under KEY_USER_USERNAME; insertUser matches
     * on it so an existing name reuses its row.
     */
    private static final String CREATE_TABLE_USER = "CREATE TABLE " + TABLE_USER + "("
            + KEY_ID + " INTEGER PRIMARY KEY,"
            + KEY_USER_USERNAME + " TEXT" + ")";

    /**
     * Stores only photo ids; insertImageQuick and onUpgrade look for an existing id before
     * inserting, so ids written through them appear once.
     */
    private static final String CREATE_TABLE_IMAGES_QUICK = "CREATE TABLE " + TABLE_IMAGE_QUICK + "("
            + KEY_ID + " INTEGER PRIMARY KEY,"
            + KEY_IMAGE_QUICK_ID + " INTEGER" + ")";

    /**
     * All app columns are TEXT; updateMyApps and deleteMyApps select rows by KEY_PARSE_ID rather
     * than by _id.
     */
    private static final String CREATE_TABLE_MY_APPS = "CREATE TABLE " + TABLE_MY_APPS + "("
            + KEY_ID + " INTEGER PRIMARY KEY,"
            + KEY_PARSE_ID + " TEXT,"
            + KEY_PARSE_NAME + " TEXT,"
            + KEY_PARSE_DESCRIPTION + " TEXT,"
            + KEY_PARSE_APP_URL + " TEXT,"
            + KEY_PARSE_LOGO_PATH + " TEXT,"
            + KEY_PARSE_PACKAGE + " TEXT" + ")";

    /**
     * Private so instances come only through getInstance; SQLiteOpenHelper opens or creates the
     * file lazily on the first getReadableDatabase or getWritableDatabase call.
     */
    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * The Context passed on the first call is the one kept; the argument of every later call is
     * ignored.
     */
    public static DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context);
        }
        return instance;
    }

    /**
     * Runs when no database exists yet, so a new install gets all four tables directly at version
     * 2 and never goes through onUpgrade.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_IMAGES);
        db.execSQL(CREATE_TABLE_USER);
        db.execSQL(CREATE_TABLE_IMAGES_QUICK);
        db.execSQL(CREATE_TABLE_MY_APPS);
    }

    /**
     * For any target version above 1 this adds the app and quick tables, then fills the quick
     * table from every row already in TABLE_IMAGE. It works on the db passed in, because
     * SQLiteOpenHelper rejects a getWritableDatabase call made from inside onUpgrade as recursive,
     * so the class's own wrappers can't be used here.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if(newVersion > 1){
            db.execSQL(CREATE_TABLE_MY_APPS);
            db.execSQL(CREATE_TABLE_IMAGES_QUICK);
            Cursor imageCursor = db.rawQuery(queryConstructorAll(TABLE_IMAGE), null);
            if (imageCursor != null && imageCursor.moveToFirst()) {
                do {
                    // The Photo only carries the id read from the current image row.
                    FiveHundredPxService.Photo photo = new FiveHundredPxService.Photo();
                    photo.id = imageCursor.getInt(imageCursor.getColumnIndex(KEY_IMAGE_ID));
                    ContentValues values = new ContentValues();
                    values.put(KEY_IMAGE_QUICK_ID, photo.id);
                    // Checked per image row, so repeated ids in TABLE_IMAGE yield one quick row
                    // each; images with ids 7, 7 and 9 produce quick rows 7 and 9.
                    Cursor quickCursor = db.rawQuery(queryConstructorAllWhere(TABLE_IMAGE_QUICK, KEY_IMAGE_QUICK_ID + " = " + photo.id), null);
                    if (quickCursor == null || !quickCursor.moveToFirst()) {//There isn't a previous entry. Insert the new one.
                        db.insert(TABLE_IMAGE_QUICK, null, values);
                    }
                    // Each inner cursor is closed inside the loop, so at most one lookup cursor is
                    // open alongside imageCursor.
                    if (quickCursor != null && !quickCursor.isClosed()) {
                        quickCursor.close();
                    }
                } while (imageCursor.moveToNext());
            }
            if (imageCursor != null && !imageCursor.isClosed()) {
                imageCursor.close();
            }
        }
    }

    /**
     * Drops and recreates only the image and user tables, so quick and app rows survive; the
     * caller supplies the open database.
     */
    public void recreateDB(SQLiteDatabase db){
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_IMAGE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER);
        db.execSQL(CREATE_TABLE_IMAGES);
        db.execSQL(CREATE_TABLE_USER);
    }

    /*
     * Fundamentals
     */
    private synchronized long insert(String table, String nullColumnHack, ContentValues insertValues) {
        // Each write wrapper is synchronized on the helper and fetches the writable database per
        // call; SQLiteOpenHelper keeps the opened database, so this does not reopen the file each
        // time. Returns the new _id, or -1 when the insert fails.
        SQLiteDatabase db = this.getWritableDatabase();
        return db.insert(table, nullColumnHack, insertValues);
    }

    /**
     * The condition is used as written with no bound arguments, so any values must already be
     * inside the string.
     */
    private synchronized int update(String table, ContentValues val, String condition) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.update(table,val,condition,null);
    }

    /**
     * Binds args to the ? placeholders in condition; updateMyApps uses this form.
     */
    private synchronized int update(String table, ContentValues val, String condition, String[] args) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.update(table,val,condition,args);
    }

    /**
     * Returns the number of deleted rows, which deletePhoto turns into a boolean.
     */
    private synchronized int delete(String table, String condition) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete(table, condition, null);
    }   

    private synchronized int delete(String table, String condition, String[] args) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete(table, condition, args);
    }

    private Cursor query(String table, String[] cols, String where, String[] args,
            String group, String having, String order) {
        SQLiteDatabase db = this.getReadableDatabase();
        return db.query(table, cols, where, args, group, having, order);
    }
        
    /**
     * Runs the SQL with no bind arguments and hands back the open cursor; every reader below
     * builds the full statement with the constructors and closes the cursor itself.
     */
    private Cursor rawQuery(String query) {
        SQLiteDatabase db = this.getReadableDatabase();
        return db.rawQuery(query,null);
    }

    /*
     * Query Constructors
     */
    private String queryConstructorSelection(String TABLE, String SELECTION_FIELDS){
        // Base of every constructor: ("TABLE_USER", "_id") gives "SELECT _id FROM TABLE_USER".
        return "SELECT " + SELECTION_FIELDS + " FROM " + TABLE;
    }

    private String queryConstructorAll(String TABLE){
        return queryConstructorSelection(TABLE, "*");
    }

    private String queryConstructorAllWhere(String TABLE, String SELECTION){
        // SELECTION is appended after WHERE exactly as given, so callers must quote text values
        // themselves, as insertUser does; (TABLE_USER, "_id = 5") gives "SELECT * FROM TABLE_USER
        // WHERE _id = 5".
        return queryConstructorAll(TABLE) + " WHERE " + SELECTION;
    }

    private String queryConstructorWhereSelection(String TABLE, String SELECTION, String SELECTION_FIELDS){
        return queryConstructorSelection(TABLE,SELECTION_FIELDS) + " WHERE " + SELECTION;
    }

    private String queryConstructorAllWhereOrderBy(String TABLE, String SELECTION, String FIELD){
        return queryConstructorAllWhere(TABLE, SELECTION) + " ORDER BY " + FIELD;
    }

	/*
	 * Type Conversions
	 */
    private boolean fromIntToBoolean(int value){
        // Any non-zero stored value reads back as true; fromBooleanToInt writes only 0 or 1 into
        // the BOOLEAN column.
        return value != 0;
    }

    private int fromBooleanToInt(boolean value){
        return value ? 1 : 0;
    }

	/*
	 * My Apps Table
	 */
    public List<String> getMyAppsIDs() {
        // Ids come back in cursor order; an empty table gives an empty list, never null.
        List<String> values = new ArrayList<String>();
        Cursor mCursor = rawQuery(queryConstructorSelection(TABLE_MY_APPS, KEY_PARSE_ID));
        if (mCursor != null && mCursor.moveToFirst()) {
            do {
                values.add(mCursor.getString(mCursor.getColumnIndex(KEY_PARSE_ID)));
            } while (mCursor.moveToNext());
        }
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        return values;
    }

    /**
     * Inserts without looking for an existing KEY_PARSE_ID, unlike insertImageQuick, so two calls
     * for one app give two rows.
     */
    public long insertMyApps(MyApp myApp){
        ContentValues values = new ContentValues();
        values.put(KEY_PARSE_ID, myApp.getParseID());
        values.put(KEY_PARSE_NAME, myApp.getName());
        values.put(KEY_PARSE_DESCRIPTION, myApp.getDescription());
        values.put(KEY_PARSE_APP_URL, myApp.getAppURL());
        values.put(KEY_PARSE_LOGO_PATH, myApp.getLogoPath());
        values.put(KEY_PARSE_PACKAGE, myApp.getPackageName());
        return insert(TABLE_MY_APPS, null, values);
    }

    /**
     * Rewrites every column, KEY_PARSE_ID included, on rows whose KEY_PARSE_ID matches the bound
     * id through LIKE; returns the updated row count as a long, 0 when nothing matches.
     */
    public long updateMyApps(MyApp myApp){
        ContentValues values = new ContentValues();
        values.put(KEY_PARSE_ID, myApp.getParseID());
        values.put(KEY_PARSE_NAME, myApp.getName());
        values.put(KEY_PARSE_DESCRIPTION, myApp.getDescription());
        values.put(KEY_PARSE_APP_URL, myApp.getAppURL());
        values.put(KEY_PARSE_LOGO_PATH, myApp.getLogoPath());
        values.put(KEY_PARSE_PACKAGE, myApp.getPackageName());
        return update(TABLE_MY_APPS, values, KEY_PARSE_ID + " LIKE ?", new String[]{myApp.getParseID()});
    }

    /**
     * The id is bound to the placeholder rather than inlined; returns the number of deleted rows.
     */
    public long deleteMyApps(String parseId){
        return delete(TABLE_MY_APPS, KEY_PARSE_ID + " LIKE ?", new String[]{parseId});
    }

    /**
     * Returns an open cursor over all app rows, _id column included; the caller must close it.
     */
    public Cursor getMyAppsCursor(){
        return rawQuery(queryConstructorAll(TABLE_MY_APPS));
    }

    /**
     * Looks up by the table's own _id, not by KEY_PARSE_ID; returns null when no row has that _id.
     */
    public String getMyAppsAppURLById(long _id){
        String appURL = null;
        Cursor mCursor = rawQuery(queryConstructorAllWhere(TABLE_MY_APPS, KEY_ID + " = " +_id));
        if (mCursor != null && mCursor.moveToFirst()) {
            appURL = mCursor.getString(mCursor.getColumnIndex(KEY_PARSE_APP_URL));
        }
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        return appURL;
    }


	/*
	 * Images Quick Table
	 */
    public long insertImageQuick(Photo photo){
        // Returns the new _id when the photo id was absent, and -1 both when a row already exists
        // and when the insert fails, so the value alone can't tell those cases apart.
        ContentValues values = new ContentValues();
        values.put(KEY_IMAGE_QUICK_ID, photo.id);
        long _id = -1;
        Cursor mCursor = rawQuery(queryConstructorAllWhere(TABLE_IMAGE_QUICK, KEY_IMAGE_QUICK_ID + " = " + photo.id));
        if (mCursor == null || !mCursor.moveToFirst()) { //There isn't a previous entry. Insert the new one.
            _id = insert(TABLE_IMAGE_QUICK, null, values);
        }
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        return _id;
    }

    public boolean hasImageQuick(Photo photo){
        // Starts true and becomes false only when the cursor is null or finds no row.
        boolean response = true;
        Cursor mCursor = rawQuery(queryConstructorAllWhere(TABLE_IMAGE_QUICK, KEY_IMAGE_QUICK_ID + " = " + photo.id));
        if (mCursor == null || !mCursor.moveToFirst()) { //There isn't a previous entry.
            response = false;
        }
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        return response;
    }

	/*
	 * Images Table
	 */
    public long insertImage(Photo photo) {
        ContentValues values = new ContentValues();
        values.put(KEY_IMAGE_ID, photo.id);
        values.put(KEY_IMAGE_IMAGE_URL, photo.image_url);
        values.put(KEY_IMAGE_NAME, photo.name);
        // Stored as 0 or 1 so getPhotosListFiltered can compare with "= 0" or "= 1".
        values.put(KEY_IMAGE_NSFW, fromBooleanToInt(photo.nsfw));
        values.put(KEY_IMAGE_CATEGORY, photo.category);
        values.put(KEY_IMAGE_WIDTH, photo.width);
        values.put(KEY_IMAGE_HEIGHT, photo.height);
        // The user row is resolved first so its _id can go into KEY_IMAGE_USER_ID; no check for an
        // existing photo id is made here, so repeated calls add repeated image rows.
        long user_id = insertUser(photo.user);
        values.put(KEY_IMAGE_USER_ID, user_id);
        return insert(TABLE_IMAGE, null, values);
    }

    public long insertUser(User user) {
        long _id;
        // Single quotes are doubled for the quoted SQL literal below, so a'b becomes a''b; the
        // insert further down uses the raw name because ContentValues binds it.
        String username = user.fullname.replace("'", "''");
        // With no wildcard characters in the name, SQLite's LIKE acts as case-insensitive equality
        // for ASCII, so "Ann" finds a stored "ann" and reuses that row.
        Cursor mCursor = rawQuery(queryConstructorWhereSelection(
                TABLE_USER, KEY_USER_USERNAME + " Like " + "'" + username + "'", KEY_ID));
        if (mCursor != null && mCursor.moveToFirst())
            _id = mCursor.getInt(mCursor.getColumnIndex(KEY_ID));
        else
            _id = -2;
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        if (_id <= -1) {//User doesn't exist, create new row
            ContentValues values = new ContentValues();
            values.put(KEY_USER_USERNAME, user.fullname);
            _id = insert(TABLE_USER, null, values);
        }
        return _id;
    }

    /**
     * Each image row triggers one more query through getUserByID; an empty table gives an empty
     * list.
     */
    public List<Photo> getPhotosList(){
        List<Photo> values = new ArrayList<Photo>();
        Cursor mCursor = rawQuery(queryConstructorAll(TABLE_IMAGE));
        if (mCursor != null && mCursor.moveToFirst()) {
            do {
                Photo photo = new Photo();
                photo.id = mCursor.getInt(mCursor.getColumnIndex(KEY_IMAGE_ID));
                photo.image_url = mCursor.getString(mCursor.getColumnIndex(KEY_IMAGE_IMAGE_URL));
                photo.name = mCursor.getString(mCursor.getColumnIndex(KEY_IMAGE_NAME));
                int nsfw = mCursor.getInt(mCursor.getColumnIndex(KEY_IMAGE_NSFW));
                photo.nsfw = fromIntToBoolean(nsfw);
                photo.category = mCursor.getInt(mCursor.getColumnIndex(KEY_IMAGE_CATEGORY));
                photo.width = mCursor.getInt(mCursor.getColumnIndex(KEY_IMAGE_WIDTH));
                photo.height = mCursor.getInt(mCursor.getColumnIndex(KEY_IMAGE_HEIGHT));
                photo.user = getUserByID(mCursor.getInt(mCursor.getColumnIndex(KEY_IMAGE_USER_ID)));
                values.add(photo);
            } while (mCursor.moveToNext());
        }
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        return values;
    }

    public List<Photo> getPhotosListFiltered(List<Integer>CATEGORY_ENABLED, boolean showNSFW){
        List<Photo> values = new ArrayList<Photo>();
        // With categories [3, 5] and showNSFW false the selection becomes "KEY_IMAGE_CATEGORY IN
        // (3,5) AND KEY_IMAGE_NSFW = 0"; an empty list drops the IN clause, leaving
        // "KEY_IMAGE_NSFW = 0". The NSFW test is equality, so true returns only NSFW photos.
        String SELECTION = "";
        if(CATEGORY_ENABLED.size() > 0){
            SELECTION += KEY_IMAGE_CATEGORY + " IN (";
            for(Integer category : CATEGORY_ENABLED){
                SELECTION += category + ",";
            }
            // Cuts the trailing comma the loop leaves, turning "IN (3,5," into "IN (3,5" before
            // the closing bracket.
            SELECTION = SELECTION.substring(0,SELECTION.lastIndexOf(","));
            SELECTION += ")";
        }
        if(!SELECTION.equals(""))
            SELECTION += " AND ";
        SELECTION += KEY_IMAGE_NSFW + " = " + fromBooleanToInt(showNSFW);
        Cursor mCursor = rawQuery(queryConstructorAllWhere(TABLE_IMAGE, SELECTION));
        if (mCursor != null && mCursor.moveToFirst()) {
            do {
                Photo photo = new Photo();
                photo.id = mCursor.getInt(mCursor.getColumnIndex(KEY_IMAGE_ID));
                photo.image_url = mCursor.getString(mCursor.getColumnIndex(KEY_IMAGE_IMAGE_URL));
                photo.name = mCursor.getString(mCursor.getColumnIndex(KEY_IMAGE_NAME));
                int nsfw = mCursor.getInt(mCursor.getColumnIndex(KEY_IMAGE_NSFW));
                photo.nsfw = fromIntToBoolean(nsfw);
                photo.category = mCursor.getInt(mCursor.getColumnIndex(KEY_IMAGE_CATEGORY));
                photo.width = mCursor.getInt(mCursor.getColumnIndex(KEY_IMAGE_WIDTH));
                photo.height = mCursor.getInt(mCursor.getColumnIndex(KEY_IMAGE_HEIGHT));
                photo.user = getUserByID(mCursor.getInt(mCursor.getColumnIndex(KEY_IMAGE_USER_ID)));
                values.add(photo);
            } while (mCursor.moveToNext());
        }
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        return values;
    }

    public User getUserByID(long _id){
        // A User is returned even when no row has that _id; its fullname is then left as the new
        // object had it.
        User user = new User();
        Cursor mCursor = rawQuery(queryConstructorAllWhere(TABLE_USER, KEY_ID + " = " +_id));
        if (mCursor != null && mCursor.moveToFirst()) {
            user.fullname = mCursor.getString(mCursor.getColumnIndex(KEY_USER_USERNAME));
        }
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        return user;
    }

    public Photo getPhotoByImageID(long _id){
        // Returns null when no image has that id; if several rows share it, only the first is
        // read.
        Photo photo = null;
        Cursor mCursor = rawQuery(queryConstructorAllWhere(TABLE_IMAGE, KEY_IMAGE_ID + " = " +_id));
        if (mCursor != null && mCursor.moveToFirst()) {
            photo = new Photo();
            photo.id = mCursor.getInt(mCursor.getColumnIndex(KEY_IMAGE_ID));
            photo.image_url = mCursor.getString(mCursor.getColumnIndex(KEY_IMAGE_IMAGE_URL));
            photo.name = mCursor.getString(mCursor.getColumnIndex(KEY_IMAGE_NAME));
            int nsfw = mCursor.getInt(mCursor.getColumnIndex(KEY_IMAGE_NSFW));
            photo.nsfw = fromIntToBoolean(nsfw);
            photo.category = mCursor.getInt(mCursor.getColumnIndex(KEY_IMAGE_CATEGORY));
            photo.width = mCursor.getInt(mCursor.getColumnIndex(KEY_IMAGE_WIDTH));
            photo.height = mCursor.getInt(mCursor.getColumnIndex(KEY_IMAGE_HEIGHT));
            photo.user = getUserByID(mCursor.getInt(mCursor.getColumnIndex(KEY_IMAGE_USER_ID)));
        }
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        return photo;
    }

    public boolean deletePhoto(long imageId){
        // True when at least one image row with that id was removed, so repeated ids are all
        // deleted together; the user row it pointed to stays.
        return delete(TABLE_IMAGE, KEY_IMAGE_ID + " = " +imageId) != 0;
    }
}
