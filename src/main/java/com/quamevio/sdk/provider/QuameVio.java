/*
 * Defines the schema for the SDK's SQLite database and content provider: table and column names,
 * CREATE TABLE statements, and, for three tables, content URIs and MIME types under one authority.
 * Each nested class covers one table and implements BaseColumns, so every table gets an
 * auto-increment _ID primary key. Each getCreateQuery builds its statement from the same constants
 * callers use in queries, so renaming a constant changes both together. Most tables carry a UNIQUE
 * table constraint whose ON CONFLICT policy decides what a duplicate insert does: REPLACE swaps in
 * the new row, while IGNORE keeps the old one.
 */
package com.quamevio.sdk.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public class QuameVio {


    public static final String AUTHORITY = "com.quamevio.sdk.provider.RMRProvider";
    /**
     * Appended to ContentResolver.CURSOR_DIR_BASE_TYPE, giving types such as
     * "vnd.android.cursor.dir/vnd.quamevio.mix_tags".
     */
    public static final String CONTENT_TYPE_PREFIX = "/vnd.quamevio.";

    /**
     * Nothing creates an instance; callers use only the static constants and nested classes.
     */
    private QuameVio() {

    }

    /**
     * Holds one row per mix_id, so a mix that is loaded again overwrites its earlier row.
     */
    public static final class Mixes implements BaseColumns {

        public final static String TABLE_NAME = "mixes";

        public final static String MIX_ID = "mix_id";
        public final static String MIX_TITLE = "mix_title";
        public final static String MIX_FILE = "mix_file";
        public final static String MIX_STREAM_FILE = "mix_stream_file";
        public final static String MIX_ART = "mix_art";
        public final static String MIX_GENRES = "mix_genres";
        public final static String MIX_DJ_ID = "mix_dj_id";
        public final static String MIX_BPM = "mix_bpm";
        public final static String MIX_BPM_CLASS = "mix_bpm_class";
        public final static String MIX_LENGTH = "mix_length";
        public final static String TECHNICAL_LENGTH = "technical_mix_length";
        public final static String MIX_DESCRIPTION = "mix_description";
        public final static String EXPLICIT_LYRICS = "explicitlyrics";
        public final static String MIX_DOWNLOADS = "mix_downloads";
        public final static String MIX_RATING = "mix_rating";
        public final static String NUMBER_VOTES = "number_votes";

        /**
         * The table-qualified name keeps mix_id unambiguous in joins, since tracks, comments and
         * other tables also have a mix_id column.
         */
        public final static String FULL_MIX_ID = TABLE_NAME + "." + MIX_ID;

        /**
         * Because the constraint is ON CONFLICT REPLACE, inserting an existing mix_id deletes the
         * old row and inserts a new one, so that mix gets a new _ID.
         */
        public static String getCreateQuery() {
            StringBuilder sb = new StringBuilder();
            sb.append("CREATE TABLE IF NOT EXISTS ");
            sb.append(TABLE_NAME + " ");
            sb.append("(" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,");
            sb.append(MIX_ID + " INTEGER,");
            sb.append(MIX_TITLE + " TEXT,");
            sb.append(MIX_FILE + " TEXT,");
            sb.append(MIX_STREAM_FILE + " TEXT,");
            sb.append(MIX_ART + " TEXT,");
            sb.append(MIX_GENRES + " TEXT,");
            sb.append(MIX_DJ_ID + " INTEGER,");
            sb.append(MIX_BPM + " TEXT,");
            sb.append(MIX_BPM_CLASS + " TEXT,");
            sb.append(MIX_LENGTH + " INTEGER,");
            // Under SQLite's affinity rules the declared type LONG gives NUMERIC affinity, so
            // whole numbers are still stored as integers.
            sb.append(TECHNICAL_LENGTH + " LONG,");
            sb.append(MIX_DESCRIPTION + " TEXT,");
            sb.append(EXPLICIT_LYRICS + " INTEGER,");
            sb.append(MIX_DOWNLOADS + " INTEGER,");
            // The declared type DOUBLE gives REAL affinity, so ratings are stored as
            // floating-point values.
            sb.append(MIX_RATING + " DOUBLE,");
            sb.append(NUMBER_VOTES + " INTEGER,");
            // The table constraint must come after all column definitions, which is why the
            // previous column ends with a comma.
            sb.append(" CONSTRAINT mixCK UNIQUE (");
            sb.append(MIX_ID + ") ON CONFLICT REPLACE);");
            return sb.toString();
        }

        private Mixes() {
        }
    }


    /**
     * Holds one row per dj_id with REPLACE on conflict; the schema has no foreign key from
     * Mixes.MIX_DJ_ID to this table, so any link is made in queries.
     */
    public static final class Djs implements BaseColumns {

        public final static String TABLE_NAME = "djs";

        public final static String DJ_ID = "dj_id";
        public final static String DJ_NAME = "dj_name";
        public final static String DJ_IMAGE = "dj_image";
        public final static String DJ_BIO = "dj_bio";
        public final static String DJ_TWITTER = "dj_twitter";
        public final static String DJ_FACEBOOK = "dj_facebook";

        public static String getCreateQuery() {
            StringBuilder sb = new StringBuilder();
            sb.append("CREATE TABLE IF NOT EXISTS ");
            sb.append(TABLE_NAME + " ");
            sb.append("(" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,");
            sb.append(DJ_ID + " INTEGER,");
            sb.append(DJ_NAME + " TEXT,");
            sb.append(DJ_IMAGE + " TEXT,");
            sb.append(DJ_BIO + " TEXT,");
            sb.append(DJ_TWITTER + " TEXT,");
            sb.append(DJ_FACEBOOK + " TEXT,");
            sb.append(" CONSTRAINT djCK UNIQUE (");
            sb.append(DJ_ID + ") ON CONFLICT REPLACE);");
            return sb.toString();
        }

        private Djs() {
        }
    }

    /**
     * Comments are unique by comment_number with ON CONFLICT IGNORE, so inserting an existing
     * number keeps the first row and drops the new one.
     */
    public static final class Comments implements BaseColumns {

        public final static String TABLE_NAME = "comments";

        public final static String NUMBER = "comment_number";

        public final static String USERNAME = "username";
        public final static String USER_ID = "user_id";
        public final static String MIX_ID = "mix_id";
        public final static String COMMENT_TEXT = "comment_text";
        public final static String COMMENT_DATE = "comment_date";

        public static String getCreateQuery() {
            StringBuilder sb = new StringBuilder();
            sb.append("CREATE TABLE IF NOT EXISTS ");
            sb.append(TABLE_NAME + " ");
            sb.append("(" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,");
            sb.append(NUMBER + " INTEGER,");
            sb.append(USERNAME + " TEXT,");
            sb.append(USER_ID + " INTEGER,");
            sb.append(MIX_ID + " INTEGER,");
            sb.append(COMMENT_TEXT + " TEXT,");
            sb.append(COMMENT_DATE + " LONG,");
            // The constraint name is built from TABLE_NAME, which gives "commentsCK".
            sb.append(" CONSTRAINT " + Comments.TABLE_NAME + "CK UNIQUE (");
            sb.append(NUMBER + ") ON CONFLICT IGNORE);");
            return sb.toString();
        }

        private Comments() {
        }
    }

    /**
     * Uniqueness covers the pair (mix_id, track_number): track 3 may appear in many mixes but only
     * once per mix, and a repeat replaces the stored row.
     */
    public static final class Tracks implements BaseColumns {

        public final static String TABLE_NAME = "tracks";

        public final static String MIX_ID = "mix_id";
        public final static String TRACK_NUMBER = "track_number";
        public final static String TRACK_TITLE = "track_title";
        /**
         * The table-qualified title and artist columns let joins with mixes name these fields
         * without ambiguity.
         */
        public final static String FULL_TRACK_TITLE = TABLE_NAME + "." + TRACK_TITLE;
        public final static String TRACK_ARTIST = "trackartist";
        public final static String FULL_TRACK_ARTIST = TABLE_NAME + "." + TRACK_ARTIST;
        public final static String TRACK_START_TIME = "track_start_time";

        public final static String FULL_MIX_ID = TABLE_NAME + "." + MIX_ID;

        public static String getCreateQuery() {
            StringBuilder sb = new StringBuilder();
            sb.append("CREATE TABLE IF NOT EXISTS ");
            sb.append(TABLE_NAME + " ");
            sb.append("(" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,");
            sb.append(MIX_ID + " INTEGER,");
            sb.append(TRACK_NUMBER + " INTEGER,");
            sb.append(TRACK_TITLE + " TEXT,");
            sb.append(TRACK_ARTIST + " TEXT,");
            sb.append(TRACK_START_TIME + " LONG,");
            sb.append(" CONSTRAINT mixTrackCK UNIQUE (");
            sb.append(MIX_ID + "," + TRACK_NUMBER + ") ON CONFLICT REPLACE);");
            return sb.toString();
        }

        private Tracks() {
        }
    }

    /**
     * Unique by (mix_id, tag), so adding the same tag to a mix again replaces the row, including
     * its tag_type and weight.
     */
    public static final class MixTags implements BaseColumns {

        public final static String TABLE_NAME = "mix_tags";

        public final static String MIX_ID = "mix_id";
        public final static String TAG = "tag";
        public final static String TAG_TYPE = "tag_type";
        public final static String WEIGHT = "weight";
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + AUTHORITY + "/" + TABLE_NAME);
        public final static String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + CONTENT_TYPE_PREFIX + TABLE_NAME;

        public static String getCreateQuery() {
            StringBuilder sb = new StringBuilder();
            sb.append("CREATE TABLE IF NOT EXISTS ");
            sb.append(TABLE_NAME + " ");
            sb.append("(" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,");
            sb.append(MIX_ID + " INTEGER,");
            sb.append(TAG + " TEXT,");
            sb.append(TAG_TYPE + " TEXT,");
            sb.append(WEIGHT + " INTEGER,");
            sb.append(" CONSTRAINT mixTagCK UNIQUE (");
            sb.append(MIX_ID + "," + TAG + ") ON CONFLICT REPLACE);");
            return sb.toString();
        }
    }

    /**
     * Unlike most tables, the mix_id constraint here is ON CONFLICT IGNORE, so a second insert for
     * the same mix keeps the existing row and its progress; later changes must go through update.
     */
    public static final class MixDownloads implements BaseColumns {

        public final static String TABLE_NAME = "mix_downloads";

        // Columns for download manager.
        public final static String DOWNLOAD_ID = "download_id";
        public final static String MIX_ID = "mix_id";
        public final static String PROGRESS = "progress";
        public final static String REMAINING_TIME = "remaining_time";
        public final static String BYTES_TOTAL = "bytes_total";
        public final static String BYTES_DOWNLOADED = "bytes_downloaded";
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + AUTHORITY + "/" + TABLE_NAME);
        public final static String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + CONTENT_TYPE_PREFIX + TABLE_NAME;

        public static String getCreateQuery() {
            StringBuilder sb = new StringBuilder();
            sb.append("CREATE TABLE IF NOT EXISTS ");
            sb.append(TABLE_NAME + " ");
            sb.append("(" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,");
            // LONG gives NUMERIC affinity, which stores large whole-number ids as integers.
            sb.append(DOWNLOAD_ID + " LONG,");
            sb.append(MIX_ID + " INTEGER,");
            sb.append(PROGRESS + " INTEGER,");
            sb.append(REMAINING_TIME + " LONG,");
            // This places bytes_downloaded before bytes_total, the same order in which the two
            // ALTER statements below would add them.
            sb.append(BYTES_DOWNLOADED + " INTEGER,");
            sb.append(BYTES_TOTAL + " INTEGER,");
            sb.append(" CONSTRAINT mixDownloadCK UNIQUE (");
            sb.append(MIX_ID + ") ON CONFLICT IGNORE);");
            return sb.toString();
        }

        /**
         * These add the two byte columns to a mix_downloads table that lacks them. SQLite rejects
         * ADD COLUMN for a column that already exists, and a table built by getCreateQuery already
         * has both.
         */
        public static final String ALTER_DOWNLOADS_ADD_BYTES_DOWNLOADED =
                "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + BYTES_DOWNLOADED + " INTEGER;";
        public static final String ALTER_DOWNLOADS_ADD_BYTES_TOTAL =
                "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + BYTES_TOTAL + " INTEGER;";

    }

    /**
     * This table has no UNIQUE constraint, so every insert adds a new row, even for a mix_id that
     * is already logged.
     */
    public static final class MixLogs implements BaseColumns {

        public final static String TABLE_NAME = "mix_logs";

        public final static String MIX_ID = "mix_id";
        public final static String START_POSITION = "start_position";
        public final static String PLAY_TYPE = "play_type";
        public final static String PLAY_DATE = "play_date";
        public final static String END_POSITION = "end_position";
        public final static String SKIP_COUNT = "skip_count";
        public final static String WAS_POSTED = "posted";
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + AUTHORITY + "/" + TABLE_NAME);
        public final static String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + CONTENT_TYPE_PREFIX + TABLE_NAME;

        public static String getCreateQuery() {
            StringBuilder sb = new StringBuilder();
            sb.append("CREATE TABLE IF NOT EXISTS ");
            sb.append(TABLE_NAME + " ");
            sb.append("(" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,");
            sb.append(MIX_ID + " INTEGER,");
            sb.append(START_POSITION + " INTEGER,");
            sb.append(SKIP_COUNT + " INTEGER,");
            sb.append(PLAY_TYPE + " INTEGER,");
            // play_date is TEXT, unlike the LONG date columns elsewhere, so it sorts and compares
            // as a string.
            sb.append(PLAY_DATE + " TEXT,");
            sb.append(END_POSITION + " INTEGER,");
            // No table constraint follows, so the column list closes directly after this last
            // column.
            sb.append(WAS_POSTED + " INTEGER);");
            return sb.toString();
        }

        private MixLogs() {
        }


    }

    /**
     * getCreateQuery is protected here, unlike in the other tables, so only this package or a
     * subclass can call it.
     */
    public static final class Users implements BaseColumns {
        public final static String TABLE_NAME = "users";
        public final static String USER_ID = "user_id";
        public final static String USERNAME = "username";
        public final static String FIRST_NAME = "first_name";
        public final static String LAST_NAME = "last_name";
        public final static String EMAIL = "email";
        public final static String REGISTER_DATE = "register_date";
        public final static String LAST_VISIT_DATE = "last_visit_date";
        public final static String SUBSCRIPTION_ID = "subscription_id";
        public final static String EXPIRE_DATE = "expire_date";
        public final static String SUBSCRIPTION_MONTHS = "sub_months";
        public final static String START_DATE = "start_date";
        public final static String SUBSCRIPTION_DOWNLOADS = "subscription_downloads";
        public final static String IS_LOGGED_IN = "is_logged_in";

        protected static String getCreateQuery() {
            StringBuilder sb = new StringBuilder();
            sb.append("CREATE TABLE IF NOT EXISTS ");
            sb.append(TABLE_NAME + " ");
            sb.append("(" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,");
            sb.append(USER_ID + " INTEGER,");
            sb.append(USERNAME + " TEXT,");
            sb.append(FIRST_NAME + " TEXT,");
            sb.append(LAST_NAME + " TEXT,");
            sb.append(EMAIL + " TEXT,");
            sb.append(REGISTER_DATE + " LONG,");
            sb.append(LAST_VISIT_DATE + " LONG,");
            sb.append(SUBSCRIPTION_ID + " INTEGER,");
            sb.append(EXPIRE_DATE + " LONG,");
            sb.append(SUBSCRIPTION_MONTHS + " INTEGER,");
            sb.append(START_DATE + " LONG,");
            // subscription_downloads is declared TEXT, so any value stored here is kept with text
            // affinity.
            sb.append(SUBSCRIPTION_DOWNLOADS + " TEXT,");
            sb.append(IS_LOGGED_IN + " INTEGER,");
            // The constraint covers user_id, not username, despite its name: two rows may share a
            // username, and an existing user_id is replaced.
            sb.append(" CONSTRAINT usernameCK UNIQUE (");
            sb.append(USER_ID + ") ON CONFLICT REPLACE);");
            return sb.toString();
        }

        private Users() {
        }
    }
}
