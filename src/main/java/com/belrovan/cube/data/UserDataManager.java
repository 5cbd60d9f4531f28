/*
 * Stores the user's colour swatches and their folders in a local SQLite database through one
 * shared SQLiteOpenHelper instance. Callers obtain it with get, and every query or write goes
 * through getDb, which opens the writable database of that instance. onCreate builds a folders
 * table and a swatches table whose folder_id references folders with cascading delete, then seeds
 * a fixed default folder. onOpen switches on foreign-key enforcement so that the cascade takes
 * effect. Reads map cursor rows into UserSwatch and Folder objects by column position, and the
 * update methods write the row first and change the passed object only after the write succeeds.
 */
package com.belrovan.cube.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.belrovan.cube.R;
import com.belrovan.cube.color.LAB;
import com.belrovan.cube.data.swatch.Folder;
import com.belrovan.cube.data.swatch.OfficialSwatch;
import com.belrovan.cube.data.swatch.Swatch;
import com.belrovan.cube.data.swatch.Swatches;
import com.belrovan.cube.data.swatch.UserSwatch;
import com.belrovan.cube.util.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class UserDataManager extends SQLiteOpenHelper {

    /**
     * Version 1 is the only schema and onUpgrade is empty, so raising this number would open an
     * existing database without altering its tables.
     */
    private static final String DATABASE_NAME = "data.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Id of the folder seeded by onCreate; updateFolderName and deleteFolder refuse to change or
     * remove it, and getFolders can leave it out.
     */
    public static final long FOLDER_DEFAULT_ID = 0;
    private static final String FOLDER_DEFAULT_NAME = "SpecialCapturedColors";
    private static final String DEFAULT_AUTHOR = "Anonymous";

    /**
     * Single shared instance, created lazily by get.
     */
    private static UserDataManager _instance;

    /**
     * Context from the first get call; it backs the database and supplies the default folder name
     * resource.
     */
    private final Context _context;

    private UserDataManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        _context = context;
    }

    /**
     * Synchronized so that concurrent first calls create only one helper; later calls return that
     * instance and ignore the context they pass.
     */
    public static synchronized UserDataManager get(Context context) {
        if (_instance == null)
            _instance = new UserDataManager(context);
        return _instance;
    }

    /**
     * Every query and write in this class comes through here, so all of them use the writable
     * database of the shared instance, reads included.
     */
    private static synchronized SQLiteDatabase getDb(Context context) {
        return get(context).getWritableDatabase();
    }

    /* Schema */

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Runs only when the database file does not yet exist. Columns other than the ids are declared
     * without types, so SQLite accepts whatever value is stored in them. The default folder is
     * inserted with an explicit id of 0, which the AUTOINCREMENT key accepts, so later folders get
     * ids from 1 upward.
     */
    @Override
    public final void onCreate(SQLiteDatabase db) {
        Log.i("Cube-" + getClass().getSimpleName(), "Creating database");

        // Folder table
        db.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s, %s, %s, %s, %s, %s, %s)",
            "folders",
            "id",
            "creation_date",
            "accessed_date",
            "updated_date",
            "name",
            "category",
            "author",
            "type"));

        // Swatch table
        db.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, FOREIGN KEY (%s) REFERENCES %s (%s) ON DELETE CASCADE)",
            "swatches",
            "id",
            "folder_id",
            "creation_date",
            "accessed_date",
            "updated_date",
            "l_val",
            "a_val",
            "b_val",
            "name",
            "code",
            "is_favorite",
            "best_matches",
            "cache_date",
            "folder_id",
            "folders",
            "id"));

        // Create default folder
        db.execSQL(String.format("INSERT INTO %s (%s, %s, %s, %s, %s, %s, %s) VALUES (%d, %d, %d, %d, '%s', '%s', %s)",
            "folders",
            "id",
            "creation_date",
            "accessed_date",
            "updated_date",
            "name",
            "author",
            "type",
            FOLDER_DEFAULT_ID,
            System.currentTimeMillis(),
            System.currentTimeMillis(),
            System.currentTimeMillis(),
            FOLDER_DEFAULT_NAME,
            DEFAULT_AUTHOR,
            Folder.Type.Collection.id));
    }

    @Override
    public final void onOpen(SQLiteDatabase db) {
        // SQLite leaves foreign keys off for each new connection, so this is needed for ON DELETE
        // CASCADE to remove a folder's swatches when deleteFolder removes the folder.
        if (!db.isReadOnly())
            db.execSQL("PRAGMA foreign_keys=ON;");
    }

    /* Swatches */

    public final Swatches getSwatches() {
        // Returns every swatch from every folder, newest creation_date first; an empty table gives
        // an empty Swatches.
        List<Swatch> swatchList = new ArrayList<>();

        String command = String.format("SELECT %s FROM %s ORDER BY %s DESC",
            getSwatchSelect(), "swatches",
            "creation_date");
        Cursor cursor = getDb(_context).rawQuery(command, null);
        // One Gson instance is reused to parse the best_matches JSON of every row.
        Gson gson = new Gson();
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
            swatchList.add(getSwatch(cursor, gson));
        cursor.close();

        return new Swatches(swatchList);
    }

    /**
     * Returns all of a folder's swatches, with no row limit.
     */
    final Swatches getSwatches(long folderId) {
        return getSwatches(folderId, -1);
    }

    private Swatches getSwatches(long folderId, int limit) {
        List<Swatch> swatchList = new ArrayList<>();

        String command = String.format("SELECT %s FROM %s WHERE %s=%s ORDER BY %s DESC",
            getSwatchSelect(),
            "swatches",
            "folder_id", folderId,
            "creation_date");
        // A limit of -1 leaves the LIMIT clause off; limit 3, for example, appends " LIMIT 3" and
        // yields the three newest swatches of the folder.
        if (limit > -1)
            command += " LIMIT " + limit;
        Cursor cursor = getDb(_context).rawQuery(command, null);
        Gson gson = new Gson();
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
            swatchList.add(getSwatch(cursor, gson));
        cursor.close();

        return new Swatches(swatchList);
    }

    /**
     * Looks up one swatch by id and returns null when no row has that id.
     */
    private Swatch getSwatch(long id) {
        String command = String.format("SELECT %s FROM %s WHERE %s=%s",
            getSwatchSelect(),
            "swatches",
            "id", id);
        Cursor cursor = getDb(_context).rawQuery(command, null);
        Swatch swatch = null;
        if (cursor.moveToFirst()) {
            Gson gson = new Gson();
            swatch = getSwatch(cursor, gson);
        }
        cursor.close();

        return swatch;
    }

    private Swatch getSwatch(Cursor cursor, Gson gson) {
        // Indexes follow the column order of getSwatchSelect: 0 id, 1 folder_id, 2 creation_date,
        // 5 to 7 the L, a and b values, 8 name, 9 code, 10 is_favorite, 11 best_matches, 12
        // cache_date; columns 3 and 4, the access and update times, are not read.
        long id = cursor.getLong(0);
        long folderId = cursor.getLong(1);
        long creationDate = cursor.getLong(2);
        float labL = (float) cursor.getDouble(5);
        float labA = (float) cursor.getDouble(6);
        float labB = (float) cursor.getDouble(7);
        String name = cursor.getString(8);
        String code = cursor.getString(9);
        // Only a stored value of 1 counts as favourite.
        boolean isFavorite = cursor.getInt(10) == 1;

        List<OfficialSwatch> matches = null;
        long cacheDate = 0;
        // cache_date is read only after the JSON parses, so a row whose best_matches fails to
        // parse gets null matches and a cache date of 0, the value insertSwatch stores before any
        // matches exist.
        try {
            matches = OfficialSwatch.fromJson(cursor.getString(11), gson);
            cacheDate = cursor.getLong(12);
        } catch (JsonSyntaxException e) {
            Log.e("Cube-" + OfficialSwatch.class.getSimpleName(), "Failed to deserialize matches: " + cursor.getString(11));
        }

        UserSwatch us = new UserSwatch(id, folderId, creationDate, new LAB(labL, labA, labB), name, code, isFavorite);
        us.setMatches(matches, cacheDate);
        return us;
    }

    /**
     * The column order here fixes the indexes getSwatch reads, so adding or moving a column means
     * changing both.
     */
    private String getSwatchSelect() {
        return String.format("%s, %s, %s, %s, %s, %s, %s, %s," + "%s, %s, %s, %s, %s ",
            "id",
            "folder_id",
            "creation_date",
            "accessed_date",
            "updated_date",
            "l_val",
            "a_val",
            "b_val",
            "name",
            "code",
            "is_favorite",
            "best_matches",
            "cache_date");
    }

    /* Folders */

    final List<Folder> getFolders(Folder.Type folderType, boolean includeDefault) {
        // Lists the folders of one type, optionally without the default folder; each row becomes a
        // Folder from its id, name and category, and the final order comes from Folder's own
        // comparison, not from the query.
        List<Folder> folderList = new ArrayList<>();
        // When the default folder is excluded this adds "AND folders.id != 0 " after the type
        // test; otherwise the slot is an empty string.
        String condExcludeDefault = includeDefault ? "" : String.format("AND %s.%s != %s ", "folders", "id", UserDataManager.FOLDER_DEFAULT_ID);

        // The LEFT JOIN keeps folders that have no swatches, and GROUP BY folders.id makes one row
        // per folder; only columns 0 to 2 are read below.
        String command = String.format("SELECT %s.%s, %s.%s, %s.%s, COUNT(*) FROM %s LEFT JOIN %s ON %s.%s=%s WHERE %s=%s %s GROUP BY %s.%s",
            "folders", "id",       // SELECT
            "folders", "name",
            "folders", "category",
            "folders",  "swatches", "folders", "id", "folder_id",
            "type", folderType.id,     // WHERE
            condExcludeDefault,
            "folders", "id");
        Cursor cursor = getDb(_context).rawQuery(command, null);
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
            folderList.add(Folder.ofUser(cursor.getLong(0), cursor.getString(1), cursor.getString(2), folderType));
        cursor.close();

        Collections.sort(folderList);
        return folderList;
    }

    /**
     * Fetches one folder, taking its type from the row; returns null when no folder has that id,
     * because grouping over no matching rows yields no row.
     */
    final Folder getFolder(long folderId) {
        String command = String.format("SELECT %s.%s, %s.%s, %s.%s, %s.%s, COUNT(*) FROM %s LEFT JOIN %s ON %s.%s=%s WHERE %s.%s=%s GROUP BY %s.%s",
            "folders", "id",
            "folders", "name",
            "folders", "category",
            "folders", "type",
            "folders",  "swatches", "folders", "id", "folder_id",
            "folders", "id", folderId,
            "folders", "id");
        Cursor cursor = getDb(_context).rawQuery(command, null);
        Folder folder = null;
        if (cursor.moveToFirst())
            folder = Folder.ofUser(cursor.getLong(0), cursor.getString(1), cursor.getString(2), Folder.Type.fromId(cursor.getInt(3)));
        cursor.close();

        return folder;
    }

    /* Insert */

    public final void insertSwatches(List<Swatch> swatches, long folderId) throws Exception {
        // Inserts one at a time with no transaction; an exception on one swatch stops the loop and
        // leaves the swatches already inserted in place.
        for (Swatch swatch : swatches)
            insertSwatch(swatch, folderId);
    }

    /**
     * Copies a swatch into a folder and returns the stored UserSwatch with its new row id. A
     * UserSwatch keeps its own creation date, while any other swatch gets the current time; a null
     * title or subtitle becomes an empty name or code.
     */
    public final UserSwatch insertSwatch(Swatch swatch, long folderId) throws Exception {
        long now;
        if (swatch instanceof UserSwatch)
            now = ((UserSwatch) swatch).creationDate;
        else
            now = System.currentTimeMillis();
        String name = swatch.displayTitle() != null ? TextUtils.trimSpaces(swatch.displayTitle()) : "";
        String code = swatch.displaySubtitle() != null ? TextUtils.trimSpaces(swatch.displaySubtitle()) : "";

        ContentValues cv = putTimestamps(new ContentValues(), now);
        cv.put("folder_id", folderId);
        cv.put("l_val", swatch.lab.l);
        cv.put("a_val", swatch.lab.a);
        cv.put("b_val", swatch.lab.b);
        cv.put("name", name);
        cv.put("code", code);
        // is_favorite: defaults to false
        cv.put("cache_date", 0);

        // SQLiteDatabase.insert returns -1 on failure instead of throwing, hence the check;
        // otherwise the returned row id becomes the swatch id.
        long swatchId = getDb(_context).insert("swatches", null, cv);
        if (swatchId == -1)
            throw new Exception("Error inserting swatch");
        // The returned object is not a favourite and has no matches, like the row just written.
        return new UserSwatch(swatchId, folderId, now, swatch.lab, name, code, false);
    }

    public final Folder insertCollection(String name) throws Exception {
        return insertFolder(name, Folder.Type.Collection);
    }

    public final Folder insertPalette(String name) throws Exception {
        return insertFolder(name, Folder.Type.Palette);
    }

    /**
     * Shared by insertCollection and insertPalette. A name that trims to null or empty is replaced
     * by the default_folder_name string resource. Category is left unset, so the returned Folder
     * has a null category.
     */
    private Folder insertFolder(String name, Folder.Type type) throws Exception {
        name = TextUtils.trimSpaces(name);
        if (name == null || name.isEmpty())
            name = _context.getString(R.string.default_folder_name);

        ContentValues cv = putTimestamps(new ContentValues(), System.currentTimeMillis());
        cv.put("name", name);
        cv.put("author", DEFAULT_AUTHOR);
        cv.put("type", type.id);

        long folderId = getDb(_context).insert("folders", null, cv);
        if (folderId == -1)
            throw new Exception("Error inserting folder");

        Log.i("Cube-" + getClass().getSimpleName(), "Inserted folder id: " + folderId);
        return Folder.ofUser(folderId, name, null, type);
    }

    /**
     * Gives a new row the same value for its creation, access and update times, and returns the
     * same ContentValues for chaining.
     */
    private ContentValues putTimestamps(ContentValues cv, long timestamp) {
        cv.put("creation_date", timestamp);
        cv.put("accessed_date", timestamp);
        cv.put("updated_date", timestamp);
        return cv;
    }

    /* Update */

    public final Swatch updateSwatchName(UserSwatch swatch, String newName) throws Exception {
        // Unlike folder renames, no default name is substituted here, so the trimmed value is
        // stored as it is.
        newName = TextUtils.trimSpaces(newName);
        Log.i("Cube-" + getClass().getSimpleName(), "Updating swatch " + swatch.id + ": name=" + newName);

        ContentValues cv = new ContentValues();
        cv.put("updated_date", System.currentTimeMillis());

        cv.put("name", newName);
        // The in-memory swatch changes only after the row update succeeds, so after an exception
        // it still shows the stored name.
        if (!updateSwatch(swatch.id, cv))
            throw new Exception("Error updating swatch name");

        swatch.name = newName;
        return swatch;
    }

    /**
     * ContentValues stores the flag as 1 or 0, which getSwatch reads back; updated_date is bumped
     * with it.
     */
    public final Swatch updateSwatchFavorite(UserSwatch swatch, boolean isFavorite) throws Exception {
        ContentValues cv = new ContentValues();
        cv.put("updated_date", System.currentTimeMillis());

        cv.put("is_favorite", isFavorite);
        if (!updateSwatch(swatch.id, cv))
            throw new Exception("Error updating swatch favorite");

        swatch.setFavorite(isFavorite);
        return swatch;
    }

    /**
     * Serialises the matches with OfficialSwatch.toJson and stores them with the caller's cache
     * date, the pair that getSwatch reads back together.
     */
    public final Swatch updateSwatchMatches(UserSwatch swatch, List<? extends OfficialSwatch> newMatches, long cacheDate) throws Exception {
        Log.i("Cube-" + getClass().getSimpleName(), "Updating swatch matches of id " + swatch.id);

        ContentValues cv = new ContentValues();
        cv.put("updated_date", System.currentTimeMillis());
        cv.put("best_matches", OfficialSwatch.toJson(newMatches));
        cv.put("cache_date", cacheDate);
        if (!updateSwatch(swatch.id, cv))
            throw new Exception("Error updating swatch matches");

        swatch.setMatches(newMatches, cacheDate);
        return swatch;
    }

    /**
     * The name is trimmed and defaulted before the default-folder check, so renaming folder 0
     * throws even when the new name is valid.
     */
    public final Folder updateFolderName(Folder folder, String newName) throws Exception {
        newName = TextUtils.trimSpaces(newName);
        if (newName == null || newName.isEmpty())
            newName = _context.getString(R.string.default_folder_name);
        Log.i("Cube-" + getClass().getSimpleName(), "Updating folder " + folder.id + ": name=" + newName);

        if (folder.id == FOLDER_DEFAULT_ID)
            throw new Exception("Can't modify default folder");

        ContentValues cv = new ContentValues();
        cv.put("updated_date", System.currentTimeMillis());

        cv.put("name", newName);
        if (!updateFolder(folder.id, cv))
            throw new Exception("Error updating folder");

        folder.name = newName;
        return folder;
    }

    private boolean updateSwatch(long swatchId, ContentValues cv) {
        return updateRow(swatchId, "swatches", cv);
    }

    private boolean updateFolder(long folderId, ContentValues cv) {
        return updateRow(folderId, "folders", cv);
    }

    /**
     * Builds the WHERE clause from the numeric id and reports success only when at least one row
     * changed, so an id with no row gives false, which the update methods above turn into an
     * exception.
     */
    private boolean updateRow(long rowId, String tableName, ContentValues cv) {
        String where = "id" + "=" + rowId;
        return getDb(_context).update(tableName, cv, where, null) > 0;
    }

    /* Delete */

    public final boolean deleteSwatches(List<Swatch> swatches) {
        // Each swatch is cast to UserSwatch, so any other kind throws ClassCastException. Deletion
        // stops at the first id that removes no row and returns false, and the earlier deletions
        // stay done.
        Log.i("Cube-" + getClass().getSimpleName(), "Deleting " + swatches.size() + " swatches");
        for (Swatch swatch : swatches) {
            if (!deleteSwatch(((UserSwatch) swatch).id))
                return false;
        }
        return true;
    }

    public final boolean deleteSwatch(long swatchId) {
        return deleteRow(swatchId, "swatches");
    }

    /**
     * The default folder is never deleted. For any other folder, the foreign key enabled in onOpen
     * makes SQLite delete the folder's swatches along with it.
     */
    public final boolean deleteFolder(long folderId) {
        if (folderId == FOLDER_DEFAULT_ID)
            return false;
        return deleteRow(folderId, "folders");
    }

    /**
     * True when a row with that id existed and was removed.
     */
    private boolean deleteRow(long rowId, String tableName) {
        Log.i("Cube-" + getClass().getSimpleName(), "Deleting from " + tableName + ": " + rowId);
        String where = "id" + "=" + rowId;
        return getDb(_context).delete(tableName, where, null) > 0;
    }
}
