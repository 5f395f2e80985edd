/*
 * Exposes three SQLite tables through a ContentProvider, mapping each content URI to a match code
 * whose upper bits index tableNames. Every operation takes the one shared database from
 * getDatabase, which opens or reopens it at schema version 19 through DatabaseHelper, and
 * DatabaseHelper builds or rebuilds the tables through DataContract. Queries may register for
 * change notification on DataContract.CONTENT_URI, while updates notify only when the caller sets
 * the CommonConstants#sql_inject flag. Bulk inserts and batches each run in a single transaction.
 */
package com.brirorix.instateam.data.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.text.TextUtils;

import com.brirorix.instateam.log.Logger;

import java.util.ArrayList;

public class DataProvider extends ContentProvider {

    /**
     * Order matters: a match code shifted right by three gives the position here, so
     * TBL_INBOX_MESSAGE must stay at 0, TBL_CONVERSATION at 1 and SCHEDULE_ITEMS at 2.
     */
    private static final String[] tableNames = {
        "TBL_INBOX_MESSAGE",
        "TBL_CONVERSATION",
        "SCHEDULE_ITEMS",
    };
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    public static final Uri integrityCheckUri = Uri.parse("content://com.brirorix.instateam.DataProvider/integrityCheck");
    /**
     * Cached handle shared by every call, guarded by the provider's monitor in getDatabase.
     */
    private SQLiteDatabase database;

    // Match codes keep the index into tableNames above the lowest three bits.
    static {
        // For example, (0 << 3) | 1 is 1, and 1 >> 3 gives index 0; (2 << 3) | 0 is 16, and 16 >>
        // 3 gives index 2.
        uriMatcher.addURI("com.brirorix.instateam.DataProvider", "TBL_INBOX_MESSAGE", (0 << 3) | 1);
        uriMatcher.addURI("com.brirorix.instateam.DataProvider", "TBL_CONVERSATION", (1 << 3) | 0);
        uriMatcher.addURI("com.brirorix.instateam.DataProvider", "SCHEDULE_ITEMS", (2 << 3) | 0);
    }

    @Override
    public boolean onCreate() {
        // Returns true without opening the database, which is opened lazily on the first
        // getDatabase call.
        return true;
    }

    /**
     * Reuses the cached database unless none is open or its stored version differs from 19. In
     * either of those cases a new DatabaseHelper opens it writable, running onCreate, onUpgrade or
     * onDowngrade as needed. Being synchronized, concurrent callers cannot open two handles at
     * once.
     */
    public synchronized SQLiteDatabase getDatabase(Context context) {
        if (database == null || database.getVersion() != 19) {
            database = new DatabaseHelper(context, "INSTA_TEAM_ANDROID").getWritableDatabase();
        }

        return database;
    }

    /**
     * Runs every operation inside one transaction. The operations call back into this provider,
     * which hands out the same database, so their writes join this transaction. Any exception
     * skips setTransactionSuccessful, and endTransaction then rolls the whole batch back. It holds
     * the provider's lock for the whole transaction, as its operations take it again in getDatabase.
     */
    @Override
    public synchronized ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        Context context = getContext();
        Logger.logLine("DataProvider", "Inside apply batch");
        SQLiteDatabase db = getDatabase(context);
        db.beginTransaction();
        try {
            final int numOperations = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[numOperations];
            for (int index = 0; index < numOperations; index++) {
                // Each operation receives the results gathered so far, so a later operation can
                // refer back to an earlier result by its index.
                results[index] = operations.get(index).apply(this, results, index);
            }
            db.setTransactionSuccessful();
            return results;
        }
        finally {
            db.endTransaction();
        }
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int uriType = uriMatcher.match(uri);
        SQLiteDatabase db = getDatabase(getContext());
        int numInserted = 0;
        SQLiteStatement insertStatement = null;

        // All rows of one call commit together or not at all.
        db.beginTransaction();
        try {
            switch (uriType) {
                case (0 << 3) | 1:
                    insertStatement = db.compileStatement(DataContract.InboxMessages.getInsertSql());
                    // The count is set before the loop. If a row fails, the exception propagates,
                    // endTransaction rolls back the earlier rows and nothing is returned;
                    // otherwise three values, for example, return 3.
                    numInserted = values.length;
                    for (ContentValues value : values) {
                        DataContract.InboxMessages.bindValues(insertStatement, value);
                        insertStatement.execute();
                        // Resets every parameter to null before the next row is bound.
                        insertStatement.clearBindings();
                    }

                    db.setTransactionSuccessful();
                    break;

                case (1 << 3) | 0:
                    insertStatement = db.compileStatement(DataContract.Conversations.getInsertSql());
                    numInserted = values.length;
                    for (ContentValues value : values) {
                        DataContract.Conversations.bindValues(insertStatement, value);
                        insertStatement.execute();
                        insertStatement.clearBindings();
                    }

                    db.setTransactionSuccessful();
                    break;

                case (2 << 3) | 0:
                    insertStatement = db.compileStatement(DataContract.ScheduleItems.getInsertSql());
                    numInserted = values.length;
                    for (ContentValues value : values) {
                        DataContract.ScheduleItems.bindValues(insertStatement, value);
                        insertStatement.execute();
                        insertStatement.clearBindings();
                    }

                    db.setTransactionSuccessful();
                    break;
                default:
                    // Thrown inside the try, so the finally still ends the transaction, which
                    // rolls back because it was never marked successful; the statement is still
                    // null here.
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }
        finally {
            // Closes the compiled statement before ending the transaction, on success and on
            // failure alike.
            if (insertStatement != null) {
                insertStatement.close();
            }
            db.endTransaction();
        }

        return numInserted;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int uriType = uriMatcher.match(uri);
        SQLiteDatabase db = getDatabase(getContext());
        // For an unmatched URI, match returns -1 and this also gives -1, but the switch reaches
        // the default branch before the index is used.
        int tableIndex = uriType >> 3;

        switch (uriType) {
            case (0 << 3) | 1:
            case (1 << 3) | 0:
            case (2 << 3) | 0:
                // Returns the number of rows deleted; no change notification is sent.
                return db.delete(tableNames[tableIndex], selection, selectionArgs);

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case ((0 << 3) | 1):
                // Every matched URI is reported as a directory type, since no single-row URIs are
                // registered.
                return "vnd.android.cursor.dir/com.brirorix.instateam.data.provider.inboxmessage";

            case ((1 << 3) | 0):
                return "vnd.android.cursor.dir/com.brirorix.instateam.data.provider.conversation";

            case ((2 << 3) | 0):
                return "vnd.android.cursor.dir/com.brirorix.instateam.data.provider.scheduleitem";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int uriType = uriMatcher.match(uri);
        SQLiteDatabase db = getDatabase(getContext());
        int tableIndex = uriType >> 3;

        switch (uriType) {
            case (0 << 3) | 1:
            case (1 << 3) | 0:
            case (2 << 3) | 0:
                // "foo" is passed as SQLite's null-column hack, which is used only when values is
                // empty. insert returns -1 on failure, and that value is appended to the URI as it
                // is.
                long id = db.insert(tableNames[tableIndex], "foo", values);
                return ContentUris.withAppendedId(uri, id);

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        boolean shouldNotify = true;
        Uri changeUri = DataContract.CONTENT_URI;
        int uriType = uriMatcher.match(uri);
        SQLiteDatabase db = getDatabase(getContext());
        int tableIndex = uriType >> 3;

        // The sort order may carry a "true"/"false" flag telling whether the cursor should be notified of changes.
        if (!TextUtils.isEmpty(sortOrder)) {

            // For example, "true" alone becomes null with notification kept, "false" becomes null
            // with notification off, and "DATE DESC false" becomes "DATE DESC " with notification
            // off. replace removes every occurrence of the word.
            if (sortOrder.equalsIgnoreCase("true")) {
                sortOrder = null;
            } else if (sortOrder.equalsIgnoreCase("false")) {
                shouldNotify = false;
                sortOrder = null;
            } else if (sortOrder.contains("true")) {
                sortOrder = sortOrder.replace("true", "");
            } else if (sortOrder.contains("false")) {
                shouldNotify = false;
                sortOrder = sortOrder.replace("false", "");
            }
        }

        switch (uriType) {
            case (0 << 3) | 1:
            case (1 << 3) | 0:
            case (2 << 3) | 0:
                Cursor cursor = db.query(tableNames[tableIndex], projection, selection, selectionArgs, null, null, sortOrder);
                // Cursors are registered on DataContract.CONTENT_URI rather than on the queried
                // URI. They are not registered at all when the provider reports isTemporary or the
                // sort order turned notification off.
                if (cursor != null && !isTemporary() && shouldNotify) {
                    cursor.setNotificationUri(getContext().getContentResolver(), changeUri);
                }

                return cursor;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);

        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int uriType = uriMatcher.match(uri);
        SQLiteDatabase db = getDatabase(getContext());
        int tableIndex = uriType >> 3;
        // The CommonConstants#sql_inject entry is a control flag, read as a Boolean with a missing
        // value treated as false.
        Boolean sqlInjectObj = values.getAsBoolean("CommonConstants#sql_inject");
        boolean valuesFromSms = sqlInjectObj == null ? false : sqlInjectObj;
        // Removed before the update so the flag is not written as a column.
        values.remove("CommonConstants#sql_inject");

        int rowsUpdated = 0;
        switch (uriType) {
            case (0 << 3) | 1:
            case (1 << 3) | 0:
            case (2 << 3) | 0:
                rowsUpdated = db.update(tableNames[tableIndex], values, selection, selectionArgs);

                if (valuesFromSms) {
                    // Only flagged updates notify, and they notify the exact URI passed in.
                    getContext().getContentResolver().notifyChange(uri, null);
                }

                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return rowsUpdated;
    }

    /**
     * Opens the database named in getDatabase at schema version 19, with a null cursor factory so
     * default cursors are used, and hands table creation and rebuilding to DataContract.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context, String dbName) {
            super(context, dbName, null, 19);
            Logger.logLine("DataProvider", "Inside data helper 19");
        }

        @Override
        public void onOpen(SQLiteDatabase database) {
        }

        @Override
        public void onCreate(SQLiteDatabase database) {

            Logger.logLine("DataProvider", "Creating database");
            Logger.logLine("DataProvider", "PoCProvider | createInboxMessageTable start");
            DataContract.InboxMessages.createTable(database);
            Logger.logLine("DataProvider", "PoCProvider | createInboxMessageTable end");

            Logger.logLine("DataProvider", "PoCProvider | createConversationTable start");
            DataContract.Conversations.createTable(database);
            Logger.logLine("DataProvider", "PoCProvider | createConversationTable end");

            Logger.logLine("DataProvider", "PoCProvider | createTeamDetailTable start");
            DataContract.ScheduleItems.createTable(database);
            Logger.logLine("DataProvider", "PoCProvider | createScheduleItemTable end");

        }

        @Override
        public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            Logger.logLine("DataProvider", "onDowngrade " + oldVersion + " to " + newVersion);
            DataContract.InboxMessages.recreateTable(database, oldVersion, newVersion);
            DataContract.Conversations.recreateTable(database, oldVersion, newVersion);
            DataContract.ScheduleItems.recreateTable(database, oldVersion, newVersion);
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            Logger.logLine("DataProvider", "onUpgrade() " + oldVersion + " to " + newVersion);
            DataContract.InboxMessages.recreateTable(database, oldVersion, newVersion);
            DataContract.Conversations.recreateTable(database, oldVersion, newVersion);
            DataContract.ScheduleItems.recreateTable(database, oldVersion, newVersion);

        }
    }

}
