/*
 * Contract for objects that insert themselves and return the resulting Uri.
 */
package ru.cyvino.database.model;

import android.net.Uri;

public interface IDBObject {
    public Uri saveToDB();
}
