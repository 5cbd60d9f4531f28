/*
 * Table and column names for the app's stored folders and swatches, grouped by table. Common holds
 * the id and date columns shared by more than one table, while Folders and Swatches each give
 * their table name plus their own columns.
 */
package com.belrovan.cube.data;

public final class Schema {
    /**
     * Throwing here means the holder cannot be instantiated, even through reflection.
     */
    private Schema() {throw new AssertionError();}

    /**
     * Abstract, with only constants, so it is used for its names and not instantiated.
     */
    public static abstract class Common {
        public static final String COL_ID = "id";
        public static final String COL_ACCESSED_DATE = "accessed_date";
        public static final String COL_UPDATED_DATE = "updated_date";
        public static final String COL_CREATION_DATE = "creation_date";
    }

    public static abstract class Folders {
        public static final String TABLE_NAME = "folders";
        public static final String COL_NAME = "name";
        public static final String COL_CATEGORY = "category";
        public static final String COL_AUTHOR = "author";
        public static final String COL_TYPE = "type";
    }

    public static abstract class Swatches {
        public static final String TABLE_NAME = "swatches";
        public static final String COL_NAME = "name";
        public static final String COL_CODE = "code";
        public static final String COL_BEST_MATCHES = "best_matches";
        public static final String COL_FOLDER_ID = "folder_id";
        public static final String COL_L = "l_val";
        public static final String COL_A = "a_val";
        public static final String COL_B = "b_val";
        public static final String COL_IS_FAVORITE = "is_favorite";
        public static final String COL_CACHE_DATE = "cache_date";
    }
}
