/*
 * Keeps the local SQLite queue of actions, events and IapAction rows, plus cached GET responses
 * and store rows, on top of the shared LiCoreDBBuilder helper. A queued row is unsent while its
 * request-id column is NULL. tag() stamps the unsent rows with a request ID and reads them back,
 * deleteSent() drops every row stamped with that ID, and releaseRequest() or openWritable() clears
 * the stamp so the rows are picked up again. rows() turns cursors into LiJSONArray rows, and
 * updateIfExist() upserts a JSON object by matching its keys to the table's columns.
 */
package renbedor.LiCore.sqlDB.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;

import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.LiLogger;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiCore.promotion.sessions.ProfileDataData.LiFieldProfileData;
import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

/**
 * Reads and writes the local database: the offline queue, cached answers, events and store rows.
 */
public class LiCoreDBmanager extends LiCoreManager
{
    public enum ProfileType
    {
        PROFILE_SPENT
    }

    private static final String TAG = "LiCoreDBmanager";
    /**
     * A queued row counts as unsent while its request-id column is NULL; tag() and release() move
     * rows into and out of this state.
     */
    private static final String UNSENT = LiCoreDBBuilder.COL_REQUEST_ID + " IS NULL";
    /**
     * UPLOAD_FILE actions are kept apart: the action counters and getUnSentActions exclude them,
     * and getUnSentFileAction takes only them.
     */
    private static final String UPLOAD = LiRequestConst.RequestAction.UPLOAD_FILE.name();
    private static final String BY_REQUEST = LiCoreDBBuilder.COL_REQUEST_ID + "=?";
    private static final String BY_ID = LiCoreDBBuilder.COL_ID + "=?";
    /**
     * These are the three tables whose rows carry a request ID; deleteSent and release act on all
     * of them together.
     */
    private static final String[] TAGGED = {LiCoreDBBuilder.TABLE_Actions, LiCoreDBBuilder.TABLE_Events, LiCoreDBBuilder.TABLE_IapAction};

    private final LiCoreDBBuilder dbHelper;

    public LiCoreDBmanager(Context context)
    {
        dbHelper = LiCoreDBBuilder.getInstance(context);
    }

    public void openWritable()
    {
        // Gets the database and clears the request ID on every row of the three TAGGED tables, so
        // rows still stamped from an earlier request become unsent again.
        release(null, null);
    }

    public void openReadable()
    {
        dbHelper.open();
    }

    public void close()
    {
        dbHelper.close();
    }

    public boolean isOpen()
    {
        return dbHelper.isOpen();
    }

    public SQLiteDatabase getDatabase()
    {
        return dbHelper.open();
    }

    public void addAction(String action, String className, String objectID, String params, boolean isUser)
    {
        ContentValues values = new ContentValues();
        values.put("action", action);
        values.put("className", className);
        values.put("objectID", objectID);
        values.put("params", params);
        // SQLite has no boolean type, so the flag is stored as 1 or 0, which countunSentAction
        // matches against the strings "1" and "0".
        values.put("isUser", isUser ? 1 : 0);
        getDatabase().insert(LiCoreDBBuilder.TABLE_Actions, null, values);
    }

    public int countunSentAction(boolean isUser, String className)
    {
        // User actions are counted per class (args UPLOAD, "1", className). Non-user actions are
        // counted across all classes with isUser=0, and className is then ignored.
        String[] args = isUser ? new String[]{UPLOAD, "1", className} : new String[]{UPLOAD, "0"};
        return (int) DatabaseUtils.queryNumEntries(getDatabase(), LiCoreDBBuilder.TABLE_Actions,
                UNSENT + " AND action<>? AND isUser=?" + (isUser ? " AND className=?" : ""), args);
    }

    public LiJSONArray getUnSentActions(String requestID, String className) throws LiJSONException
    {
        // With no className it takes the non-user actions (isUser=0); with a className it takes
        // that class's actions, user or not. File uploads are excluded either way.
        String where = className == null ? " AND action<>? AND isUser=?" : " AND action<>? AND className=?";
        // Rows are stamped with requestID before their params are parsed, so a parse failure
        // leaves them stamped until releaseRequest or deleteSent runs.
        LiJSONArray rows = rows(tag(LiCoreDBBuilder.TABLE_Actions, requestID, where, new String[]{UPLOAD, className == null ? "0" : className},
                new String[]{"action", "className", "objectID", "params"}));
        LiJSONArray actions = new LiJSONArray();
        for (int i = 0; i < rows.length(); i++)
        {
            LiJSONObject action = rows.getJSONObject(i);
            // params is stored as JSON text and is parsed back into an object so the array nests
            // it rather than an escaped string; text that is not a JSON object makes this throw.
            actions.put(action.put("params", new LiJSONObject(action.getString("params"))));
        }
        return actions;
    }

    public Cursor getUnSentFileAction(String requestID)
    {
        // The caller must close the returned cursor, which holds all columns of every row stamped
        // with requestID.
        return tag(LiCoreDBBuilder.TABLE_Actions, requestID, " AND action=?", new String[]{UPLOAD}, null);
    }

    public void deleteSent(String requestID)
    {
        SQLiteDatabase db = getDatabase();
        for (String table : TAGGED)
        {
            // Deletes by request ID only, so every row stamped with it in any TAGGED table goes,
            // whichever filter stamped it.
            db.delete(table, BY_REQUEST, new String[]{requestID});
        }
    }

    public void deleteSentFile(String requestID, String className, String objectID, String params)
    {
        // Removes just one file's row; other uploads stamped with the same request stay until
        // their own delete.
        getDatabase().delete(LiCoreDBBuilder.TABLE_Actions, BY_REQUEST + " AND className=? AND objectID=? AND params=?",
                new String[]{requestID, className, objectID, params});
    }

    public void releaseRequest(String requestID)
    {
        // Unstamps only this request's rows, so the next tag() call picks them up again.
        release(BY_REQUEST, new String[]{requestID});
    }

    public void putGet(String name, String response)
    {
        ContentValues values = new ContentValues();
        values.put(LiCoreDBBuilder.COL_ID, name);
        values.put("response", response);
        // With CONFLICT_REPLACE, an insert that conflicts with an existing row's unique key
        // replaces that row instead of failing.
        getDatabase().insertWithOnConflict(LiCoreDBBuilder.TABLE_Gets, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public String getGet(String name)
    {
        Cursor cursor = getDatabase().query(LiCoreDBBuilder.TABLE_Gets, new String[]{"response"}, BY_ID, new String[]{name}, null, null, null);
        try
        {
            // Returns null when nothing is cached under name; the finally block closes the cursor
            // on both paths.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
        finally
        {
            cursor.close();
        }
    }

    public void deleteGetsTable(String name)
    {
        getDatabase().delete(LiCoreDBBuilder.TABLE_Gets, BY_ID, new String[]{name});
    }

    public int deleteOldPromotion()
    {
        SQLiteDatabase db = getDatabase();
        String[] deal = {"1"};
        // Returns the total number of rows deleted from both tables; for example, 2 deal
        // currencies and 3 deal goods give 5.
        return db.delete(LiCoreDBBuilder.TABLE_VirtualCurrency, "VirtualCurrencyIsDeal=?", deal)
                + db.delete(LiCoreDBBuilder.TABLE_VirtualGood, "VirtualGoodIsDeal=?", deal);
    }

    public void updateIfExist(String table, String id, LiJSONObject json, String idColumn) throws LiErrorHandler
    {
        // A null idColumn means rows are keyed by COL_ID.
        String key = idColumn == null ? LiCoreDBBuilder.COL_ID : idColumn;
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try
        {
            // LIMIT 0 fetches no rows but still reports the table's column names, and those names
            // decide which JSON keys are written.
            Cursor cursor = db.rawQuery("SELECT * FROM " + table + " LIMIT 0", null);
            String[] columns = cursor.getColumnNames();
            cursor.close();
            ContentValues values = new ContentValues();
            // Keys without a matching column are dropped, and columns with no key are left out, so
            // an update keeps their stored values. Booleans become 1/0, JSON null becomes SQL
            // NULL, and anything else is stored as its toString text, with SQLite column affinity
            // deciding the stored type. Example: columns {_id, name, price} and {name:"x",
            // price:5, extra:true} give name="x", price="5".
            for (String column : columns)
            {
                Object value = json.opt(column);
                if (value instanceof Boolean)
                    values.put(column, (Boolean) value ? 1 : 0);
                else if (value == JSONObject.NULL)
                    values.putNull(column);
                else if (value != null)
                    values.put(column, value.toString());
            }
            // The id argument overrides any key value in the JSON, so the row key always matches
            // the where clause below.
            values.put(key, id);
            // update returns the number of rows changed; zero means no row has this key, so the
            // same values are inserted instead, within the same transaction.
            if (db.update(table, values, key + "=?", new String[]{id}) == 0)
                db.insertOrThrow(table, null, values);
            db.setTransactionSuccessful();
        }
        catch (SQLException | IllegalArgumentException e)
        {
            // The transaction was never marked successful, so endTransaction rolls back any
            // partial write before the error is reported as DATABASE_ERROR.
            throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.DATABASE_ERROR, e.getMessage());
        }
        finally
        {
            db.endTransaction();
        }
    }

    public Cursor getRow(String table, String id)
    {
        // The caller must move to the first row and close the cursor; the cursor is empty when no
        // row has this id.
        return getDatabase().query(table, null, BY_ID, new String[]{id}, null, null, null);
    }

    public LiJSONArray getRows(String table, String selection, String[] args)
    {
        try
        {
            // selection and args go straight to query, so a null selection returns the whole
            // table. A conversion failure is logged and yields an empty array instead of an
            // exception.
            return rows(getDatabase().query(table, null, selection, args, null, null, null));
        }
        catch (LiJSONException e)
        {
            LiLogger.LogError(TAG, e.getMessage());
            return new LiJSONArray();
        }
    }

    public void updateProfile(ProfileType type) throws LiJSONException
    {
        // Queues the user's current spend stats as an UPDATE_PROFILE action for class ProfileData
        // under the current user's ID, with isUser false, so getUnSentActions with no className
        // picks it up. The (Object) casts route these values through put(String, Object).
        LiJSONObject json = new LiJSONObject();
        json.put(LiFieldProfileData.ProfileDataSpendCount, userProfileData.ProfileDataSpendCount);
        json.put(LiFieldProfileData.ProfileDataSpendMax, (Object) userProfileData.ProfileDataSpendMax);
        json.put(LiFieldProfileData.ProfileDataSpendTotal, (Object) userProfileData.ProfileDataSpendTotal);
        json.put(LiFieldProfileData.ProfileDataSpendAvg, (Object) userProfileData.ProfileDataSpendAvg);
        json.put(LiFieldProfileData.ProfileDataLastPurchasedVC, userProfileData.ProfileDataLastPurchasedVC);
        addAction(LiRequestConst.RequestAction.UPDATE_PROFILE.name(), "ProfileData", currentUser.UserID, json.toString(), false);
    }

    public void addEvent(String event, int currency, String sessionID, String userID)
    {
        ContentValues values = new ContentValues();
        values.put("event", event);
        values.put("currency", currency);
        values.put("sessionID", sessionID);
        values.put("userID", userID);
        // The event time is taken at insert, in milliseconds since the epoch.
        values.put("time", System.currentTimeMillis());
        getDatabase().insert(LiCoreDBBuilder.TABLE_Events, null, values);
    }

    public LiJSONArray getUnSentEvents(String requestID) throws LiJSONException
    {
        // An empty where stamps every unsent event.
        return rows(tag(LiCoreDBBuilder.TABLE_Events, requestID, "", null, new String[]{"event", "currency", "sessionID", "userID", "time"}));
    }

    /**
     * A null where unstamps every row in the TAGGED tables; otherwise only rows matching where and
     * args are unstamped.
     */
    private void release(String where, String[] args)
    {
        SQLiteDatabase db = getDatabase();
        ContentValues values = new ContentValues();
        values.putNull(LiCoreDBBuilder.COL_REQUEST_ID);
        for (String table : TAGGED)
        {
            db.update(table, values, where, args);
        }
    }

    /**
     * where must be empty or start with " AND", because it is appended to UNSENT, and args bind
     * only its placeholders; requestID itself goes in through ContentValues.
     */
    private Cursor tag(String table, String requestID, String where, String[] args, String[] columns)
    {
        SQLiteDatabase db = getDatabase();
        ContentValues values = new ContentValues();
        values.put(LiCoreDBBuilder.COL_REQUEST_ID, requestID);
        db.update(table, values, UNSENT + where, args);
        // The read-back does not reapply where, so rows already stamped with this requestID come
        // back too, whichever filter stamped them; one requestID used for different calls mixes
        // their rows. Results are ordered by COL_ID.
        return db.query(table, columns, BY_REQUEST, new String[]{requestID}, null, null, LiCoreDBBuilder.COL_ID);
    }

    private static LiJSONArray rows(Cursor cursor) throws LiJSONException
    {
        LiJSONArray rows = new LiJSONArray();
        try
        {
            while (cursor.moveToNext())
            {
                LiJSONObject row = new LiJSONObject();
                for (int i = 0; i < cursor.getColumnCount(); i++)
                {
                    // INTEGER columns become long and FLOAT columns become double; other types go
                    // through getString. A NULL yields null, which org.json's put treats as
                    // removing the key, so that column is absent from the row.
                    int type = cursor.getType(i);
                    row.put(cursor.getColumnName(i), type == Cursor.FIELD_TYPE_INTEGER ? (Object) cursor.getLong(i)
                            : type == Cursor.FIELD_TYPE_FLOAT ? (Object) cursor.getDouble(i) : cursor.getString(i));
                }
                rows.put(row);
            }
        }
        finally
        {
            // Closed in finally, so the cursor is released even when a put throws.
            cursor.close();
        }
        return rows;
    }
}
