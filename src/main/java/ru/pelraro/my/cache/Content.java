/*
 * Declares a type that can turn itself into ContentValues for a database row.
 */
package ru.pelraro.my.cache;

import android.content.ContentValues;

public interface Content {

	ContentValues writeToContentValues();
}
