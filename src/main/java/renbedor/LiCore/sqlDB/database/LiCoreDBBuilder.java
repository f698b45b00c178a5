/*
 * Defines the SDK's SQLite tables and opens the database file through a single shared helper.
 * getInstance keeps one helper per application context, and onCreate builds every table from
 * TABLES when the file is new. open hands out the writable database, which isOpen later checks.
 */
package renbedor.LiCore.sqlDB.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SDK's SQLite schema; one helper, so one connection, per application context.
 */
public class LiCoreDBBuilder extends SQLiteOpenHelper
{
    /**
     * Column names shared with the code that queries these tables.
     */
    public static final String COL_ID = "_id";
    public static final String COL_REQUEST_ID = "requestID";
    public static final String COL_IAP_HASH = "IapHash";
    public static final String COL_PayLoad = "PayLoad";
    public static final String COL_PayLoadAppStoreItem = "PayLoadAppStoreItem";
    public static final String COL_PayLoadTime = "PayLoadTime";
    public static final String COL_PayLoadHASH = "PayLoadHash";

    public static final String TABLE_Actions = "Actions";
    public static final String TABLE_Gets = "Gets";
    public static final String TABLE_Events = "Events";
    public static final String TABLE_User = "User";
    public static final String TABLE_VirtualCurrency = "VirtualCurrency";
    public static final String TABLE_VirtualGood = "VirtualGood";
    public static final String TABLE_VirtualGoodCategory = "VirtualGoodCategory";
    public static final String TABLE_IapAction = "IapAction";
    public static final String TABLE_PayLoad = "PayLoad";

    /**
     * Each entry is a table name followed by its column list, and onCreate prefixes CREATE TABLE.
     * Actions and Events get autoincrement ids, most other tables a text _id, and PayLoad uses the
     * payload itself as key.
     */
    private static final String[] TABLES = {
        TABLE_Actions + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, requestID TEXT, action TEXT, className TEXT, objectID TEXT, params TEXT, isUser INTEGER)",
        TABLE_Gets + " (_id TEXT PRIMARY KEY, response TEXT)",
        TABLE_Events + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, requestID TEXT, event TEXT, currency INTEGER, sessionID TEXT, userID TEXT, time INTEGER)",
        TABLE_User + " (_id TEXT PRIMARY KEY, UserName TEXT, UserIsRegistered INTEGER, UserIsRegisteredFacebook INTEGER, UserMainCurrencyBalance INTEGER, UserSecondaryCurrencyBalance INTEGER)",
        TABLE_VirtualCurrency + " (_id TEXT PRIMARY KEY, VirtualCurrencyName TEXT, VirtualCurrencyKind INTEGER, VirtualCurrencyPrice REAL, VirtualCurrencyCredit INTEGER, VirtualCurrencyGoogleIdentifier TEXT, VirtualCurrencyIsDeal INTEGER, IapHash TEXT)",
        TABLE_VirtualGood + " (_id TEXT PRIMARY KEY, VirtualGoodName TEXT, VirtualGoodMainCategoryID TEXT, VirtualGoodMainCurrencyPrice INTEGER, VirtualGoodSecondaryCurrencyPrice INTEGER, VirtualGoodIsDeal INTEGER, VirtualGoodUserInventory INTEGER DEFAULT 0, IapHash TEXT)",
        TABLE_VirtualGoodCategory + " (_id TEXT PRIMARY KEY, VirtualGoodCategoryName TEXT)",
        TABLE_IapAction + " (_id TEXT PRIMARY KEY, requestID TEXT, IapActionType TEXT, IapActionItemID TEXT, IapActionCurrency INTEGER, IapActionQuantity INTEGER, IapActionAmount INTEGER, IapActionUserID TEXT, IapActionTime INTEGER, IapActionReceipt TEXT, IapActionData TEXT, IapHash TEXT)",
        TABLE_PayLoad + " (PayLoad TEXT PRIMARY KEY, PayLoadAppStoreItem TEXT, PayLoadTime TEXT, PayLoadHash TEXT)"
    };

    private static LiCoreDBBuilder instance;
    private final Context context;
    private SQLiteDatabase database;

    private LiCoreDBBuilder(Context context)
    {
        // File renbedor.db at version 1. onCreate runs only for a new file and onUpgrade does
        // nothing, so edits to TABLES affect only newly created databases.
        super(context, "renbedor.db", null, 1);
        this.context = context;
    }

    /**
     * Normalizes to the application context. When it differs by identity from the stored one, the
     * old helper is closed and replaced.
     */
    public static synchronized LiCoreDBBuilder getInstance(Context ctx)
    {
        Context app = ctx.getApplicationContext();
        if (instance == null || instance.context != app)
        {
            if (instance != null)
                instance.close();
            instance = new LiCoreDBBuilder(app);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        for (String table : TABLES)
        {
            // Runs inside the helper's creation transaction, so a failing statement leaves no
            // partial schema.
            db.execSQL("CREATE TABLE " + table);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    /**
     * getWritableDatabase creates the file on first use and returns the helper's cached database
     * afterwards; the field remembers it for isOpen.
     */
    synchronized SQLiteDatabase open()
    {
        database = getWritableDatabase();
        return database;
    }

    /**
     * False until open has been called, and after the database is closed.
     */
    synchronized boolean isOpen()
    {
        return database != null && database.isOpen();
    }
}
