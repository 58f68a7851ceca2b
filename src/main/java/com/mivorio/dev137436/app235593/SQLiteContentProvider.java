/*
 * Abstract ContentProvider base declaring a ThreadLocal Boolean, so each calling thread sees its
 * own value.
 */
package com.mivorio.dev137436.app235593;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();
}
