/*
 * Column-name constants for a user table; User also inherits _ID and _COUNT from BaseColumns.
 */
package com.ew.mmad.database.util;

import android.provider.BaseColumns;

public final class DBUser {

    /* Inner class that defines the table contents */
    public static final class User implements BaseColumns {
        public static final String USERNAME = "username";
        public static final String PASSWORD = "password";
        public static final String ISSAVED = "issaved";
    }
}
