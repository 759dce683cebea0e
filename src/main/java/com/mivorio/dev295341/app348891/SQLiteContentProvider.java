/*
 * Abstract content provider base holding a per-thread transaction flag.
 */
package com.mivorio.dev295341.app348891;

import android.content.ContentProvider;

abstract public class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
