/*
 * Holds a table name and a growing where clause with its positional arguments across chained
 * calls, then passes both to SQLiteDatabase for a query, update or delete. The table and where
 * calls must come before the final call. Nothing is reset afterwards, so a later where call
 * narrows every later operation on the same builder.
 */
package com.dorvano.android.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Collects a table expression and where clauses, joined with AND, with their arguments, then runs
 * a query, update or delete with them.
 */
public class SelectionBuilder {

    private String mTable;
    private final StringBuilder mSelection = new StringBuilder();
    private final ArrayList<String> mSelectionArgs = new ArrayList<>();

    public SelectionBuilder table(String table) {
        mTable = table;
        return this;
    }

    /**
     * An empty selection adds nothing, so a null selection selects every row.
     */
    public SelectionBuilder where(String selection, String... selectionArgs) {
        if (TextUtils.isEmpty(selection)) {
            return this;
        }
        if (mSelection.length() > 0) {
            mSelection.append(" AND ");
        }
        // The parentheses keep an OR inside one clause from spreading past the AND. For example,
        // where("a=? OR b=?", "1", "2").where("c=?", "3") gives "(a=? OR b=?) AND (c=?)" with args
        // [1, 2, 3].
        mSelection.append("(").append(selection).append(")");
        if (selectionArgs != null) {
            // Arguments are appended in call order, which must match the order of the ? marks in
            // the joined clause.
            mSelectionArgs.addAll(Arrays.asList(selectionArgs));
        }
        return this;
    }

    private String getSelection() {
        return mSelection.toString();
    }

    private String[] getSelectionArgs() {
        return mSelectionArgs.toArray(new String[mSelectionArgs.size()]);
    }

    public Cursor query(SQLiteDatabase db, String[] columns, String orderBy) {
        return db.query(mTable, columns, getSelection(), getSelectionArgs(), null, null, orderBy);
    }

    public int update(SQLiteDatabase db, ContentValues values) {
        return db.update(mTable, values, getSelection(), getSelectionArgs());
    }

    public int delete(SQLiteDatabase db) {
        return db.delete(mTable, getSelection(), getSelectionArgs());
    }
}
