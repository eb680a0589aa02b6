package ru.cyvino.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import ru.cyvino.database.contentprovider.ProjectContentProvider;
import ru.cyvino.database.model.DBObject;
import ru.cyvino.database.table.WithdrawalsTable;

/**
 * One withdrawal of the user's earnings, a row of the withdrawals table.
 */
public class Withdrawal extends DBObject {
    private long id;
    private int amount;
    /**
     * Seconds since the epoch, as the server sends it.
     */
    private long createdAt;
    private String payMethod;
    /**
     * "pending", "accepted" or "rejected".
     */
    private String state;

    public Withdrawal(Context context, JSONObject json) throws JSONException {
        super(context, json);
    }

    public Withdrawal(Context context, Cursor cursor) {
        super(context, cursor);
    }

    @Override
    protected void fillWithJSON(JSONObject json) throws JSONException {
        // id and amount are required; the others fall back to 0 and "".
        id = json.getLong("id");
        amount = json.getInt("amount");
        createdAt = json.optLong("created_at");
        payMethod = json.optString("pay_method");
        state = json.optString("state");
    }

    @Override
    protected void fillWithCursor(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndexOrThrow(WithdrawalsTable.COLUMN_ID));
        amount = cursor.getInt(cursor.getColumnIndexOrThrow(WithdrawalsTable.COLUMN_AMOUNT));
        createdAt = cursor.getLong(cursor.getColumnIndexOrThrow(WithdrawalsTable.COLUMN_CREATED_AT));
        payMethod = cursor.getString(cursor.getColumnIndexOrThrow(WithdrawalsTable.COLUMN_PAY_METHOD));
        state = cursor.getString(cursor.getColumnIndexOrThrow(WithdrawalsTable.COLUMN_STATE));
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put(WithdrawalsTable.COLUMN_ID, id);
        values.put(WithdrawalsTable.COLUMN_AMOUNT, amount);
        values.put(WithdrawalsTable.COLUMN_CREATED_AT, createdAt);
        values.put(WithdrawalsTable.COLUMN_PAY_METHOD, payMethod);
        values.put(WithdrawalsTable.COLUMN_STATE, state);
        return values;
    }

    @Override
    public Uri getDBContentUri() {
        return ProjectContentProvider.WITHDRAWALS_CONTENT_URI;
    }

    public int getAmount() {
        return amount;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public String getPayMethod() {
        return payMethod;
    }

    public String getState() {
        return state;
    }
}
