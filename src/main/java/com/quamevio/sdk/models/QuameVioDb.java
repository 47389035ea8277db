/*
 * Stores and reads mixes, their tags and tracks, users, play logs and downloads in the mixes,
 * mix_tags, tracks, users, mix_logs and mix_downloads tables, through one lazily created instance
 * of this class. Each method gets RMWDatabaseHelper through its getInstance with the given Context
 * and runs queries, updates, inserts or deletes; every cursor is closed in a finally block. Reads
 * turn cursor rows into model objects, and each Mix built here triggers two more queries, one for
 * its tags and one for its tracks. The active user is the users row with is_logged_in = 1, and
 * that row keeps its favorites as a comma-joined id string in subscription_downloads. Play logs
 * move between states through their end_position and posted columns.
 */
package com.quamevio.sdk.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.quamevio.sdk.api.models.get.MixStats;
import com.quamevio.sdk.provider.RMWDatabaseHelper;
import com.quamevio.sdk.utils.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class QuameVioDb {
    /**
     * Private so that the holder's INSTANCE is the only object made by this class's own code.
     */
    private QuameVioDb() {

    }

    /**
     * The holder class is initialized on the first call here, so the instance is built lazily, and
     * JVM class-initialization rules create it once even when the first calls are concurrent.
     */
    public static QuameVioDb getInstance() {
        return RMRDbHolder.INSTANCE;
    }

    /**
     * Returns an empty list when no user is logged in; otherwise it returns the favorite mixes
     * that have a row in mixes, each with its tags and tracks, in reverse of the order in which
     * the favorites set is iterated.
     */
    public List<Mix> getFavorites(Context context) {
        Map<Integer, Mix> mixes = new TreeMap<Integer, Mix>();
        List<Mix> mixList;
        User activeUser = getActiveUser(context);
        if (activeUser == null) {
            mixList = new ArrayList<Mix>();
        } else {
            // Snapshot of the favorites' iteration order; a mix's position here becomes its
            // TreeMap key, so rows come back in this order whatever order the query returns them
            // in.
            List<Integer> mixesOrder = new ArrayList<Integer>(activeUser.getFavorites());

            final String where = "mix_id IN(" + TextUtils.join(",", activeUser.getFavorites()) + ")";
            Cursor cursor = RMWDatabaseHelper.getInstance(context).query("mixes", null, where, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        Mix mix = new Mix(cursor);
                        mix.setMixTags(getMixTags(context, mix.getId()));
                        mix.setTrackListing(getMixTracks(context, mix.getId()));
                        // Example: favorites iterate as [7, 3, 9] and rows arrive as 9, 7, 3,
                        // giving keys {0:7, 1:3, 2:9}; after the reverse below the list is [9, 3,
                        // 7].
                        mixes.put(mixesOrder.indexOf(mix.getId()), mix);
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) cursor.close();
            }

            // The LinkedHashSet keeps the key order and drops any Mix that compares equal to an
            // earlier one under Mix's own equals.
            Set<Mix> set = new LinkedHashSet<Mix>(mixes.values());
            mixList = new ArrayList<Mix>(set);
            Collections.reverse(mixList);
        }
        return mixList;
    }

    /**
     * True as soon as the query yields one row; only mix_id is projected because only existence
     * matters.
     */
    public boolean containsMix(Context context, int mix_id) {
        boolean contains = false;
        String where = "mix_id=" + mix_id;
        String[] projection = {"mix_id"};
        Cursor cursor = RMWDatabaseHelper.getInstance(context).query("mixes", projection, where, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                contains = true;
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return contains;
    }

    /**
     * Returns the ids from mixIdArray that have no row in mixes, in input order; an id repeated in
     * the input is repeated in the output when it is missing.
     */
    public ArrayList<Integer> getMissingMixList(Context context, int[] mixIdArray) {
        ArrayList<Integer> mixList = new ArrayList<Integer>();
        final String[] projection = {"mix_id"};
        String where = "mix_id IN (" + StringUtil.joinWithCommas(mixIdArray) + ")";
        final Cursor cursor = RMWDatabaseHelper.getInstance(context).query("mixes", projection, where, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // Collects the ids that are already stored; the loop below keeps the
                    // complement.
                    mixList.add(cursor.getInt(cursor.getColumnIndexOrThrow("mix_id")));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        ArrayList<Integer> toDownload = new ArrayList<>();
        // Example: input [4, 5, 6] with only 5 stored gives [4, 6]; contains compares the boxed
        // ids with equals.
        for (int id : mixIdArray) {
            if (!mixList.contains(id)) {
                toDownload.add(id);
            }
        }
        return toDownload;
    }

    /**
     * Returns null when no row matches; when one does, only the first row is used, and its tags
     * and tracks are attached.
     */
    public Mix getMix(Context context, int mix_id) {
        Mix mix = null;
        final String where = "mix_id = " + mix_id;
        Cursor cursor = RMWDatabaseHelper.getInstance(context).query("mixes", null, where, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                mix = new Mix(cursor);
                mix.setMixTags(getMixTags(context, mix.getId()));
                mix.setTrackListing(getMixTracks(context, mix.getId()));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return mix;
    }

    public ArrayList<Integer> getMixIdWithTags(Context context, List<String> tags) {
        ArrayList<Integer> mixList = new ArrayList<Integer>();
        String[] projection = {"mix_id"};
        // Builds one bound placeholder per tag, e.g. ["a", "b"] gives "tag IN (?,?)", so the tag
        // texts travel as arguments and are never written into the SQL string.
        String where = "tag IN (" + TextUtils.join(",", Collections.nCopies(tags.size(), "?")) + ")";
        String[] whereArgs = tags.toArray(new String[tags.size()]);
        // Newest tag rows come first because of "_id DESC"; a mix carrying two of the tags appears
        // once for each matching row.
        Cursor cursor = RMWDatabaseHelper.getInstance(context).query("mix_tags", projection, where, whereArgs, "_id DESC");
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    mixList.add(cursor.getInt(cursor.getColumnIndexOrThrow("mix_id")));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return mixList;
    }

    public ArrayList<Mix> getMixesWithTags(Context context, List<String> tags) {
        // Duplicate ids from the tag lookup collapse in getMixesIn, which orders each mix by its
        // first position in this list.
        ArrayList<Integer> mixIdList = getMixIdWithTags(context, tags);
        return getMixesIn(context, mixIdList);
    }

    public ArrayList<Integer> getMixIdWithTag(Context context, String tag, int weight) {
        ArrayList<Integer> mixList = new ArrayList<Integer>();
        String[] projection = {"mix_id", "weight"};
        // The tag is quoted by sqlEscapeString; String.valueOf turns a null tag into the text
        // "null", so such a call matches rows tagged with that literal word.
        String where = "tag=" + DatabaseUtils.sqlEscapeString(String.valueOf(tag));
        Cursor cursor = RMWDatabaseHelper.getInstance(context).query("mix_tags", projection, where, null, "_id DESC");
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    int weightDb = cursor.getInt(cursor.getColumnIndexOrThrow("weight"));
                    // The weight threshold is applied here in Java, not in SQL. Example: with
                    // weight 3, rows of weight 3 and 5 are kept and a row of weight 2 is skipped.
                    if (weightDb >= weight) {
                        mixList.add(cursor.getInt(cursor.getColumnIndexOrThrow("mix_id")));
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return mixList;
    }

    public ArrayList<Mix> getMixesWithTag(Context context, String tag, int weight) {
        ArrayList<Integer> mixIdList = getMixIdWithTag(context, tag, weight);
        return getMixesIn(context, mixIdList);
    }

    /**
     * where and orderBy go to the helper as given with no bound arguments, so callers must supply
     * complete SQL fragments; each resulting Mix costs two more queries, for its tags and tracks.
     */
    public ArrayList<Mix> queryMixes(Context context, String where, String orderBy) {
        ArrayList<Mix> mixList = new ArrayList<Mix>();

        Cursor cursor = RMWDatabaseHelper.getInstance(context).query("mixes", null, where, null, orderBy);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Mix mix = new Mix(cursor);
                    mix.setMixTags(getMixTags(context, mix.getId()));
                    mix.setTrackListing(getMixTracks(context, mix.getId()));
                    mixList.add(mix);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return mixList;
    }

    /**
     * Returns DJs from the djs table for the caller's raw where and orderBy, without extra lookups
     * per row.
     */
    public ArrayList<Dj> queryDj(Context context, String where, String orderBy) {
        ArrayList<Dj> djList = new ArrayList<Dj>();

        Cursor cursor = RMWDatabaseHelper.getInstance(context).query("djs", null, where, null, orderBy);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    djList.add(new Dj(cursor));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return djList;
    }

    /**
     * Same raw-fragment contract as queryMixes, returning plain MixTrack rows from the tracks
     * table.
     */
    public ArrayList<MixTrack> queryTracks(Context context, String where, String orderBy) {
        ArrayList<MixTrack> trackList = new ArrayList<MixTrack>();

        Cursor cursor = RMWDatabaseHelper.getInstance(context).query("tracks", null, where, null, orderBy);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    trackList.add(new MixTrack(cursor));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return trackList;
    }

    /**
     * Same raw-fragment contract, returning MixTag rows from mix_tags without the de-duplication
     * that getMixTags applies.
     */
    public ArrayList<MixTag> queryTags(Context context, String where, String orderBy) {
        ArrayList<MixTag> mixTagList = new ArrayList<MixTag>();

        Cursor cursor = RMWDatabaseHelper.getInstance(context).query("mix_tags", null, where, null, orderBy);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    mixTagList.add(new MixTag(cursor));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return mixTagList;
    }

    /**
     * Same raw-fragment contract over the users table, regardless of is_logged_in.
     */
    public ArrayList<User> queryUsers(Context context, String where, String orderBy) {
        ArrayList<User> userList = new ArrayList<User>();

        Cursor cursor = RMWDatabaseHelper.getInstance(context).query("users", null, where, null, orderBy);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    userList.add(new User(cursor));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return userList;
    }

    /**
     * Boxes the array into a list and delegates, so both overloads share the ordering rules.
     */
    public ArrayList<Mix> getMixesIn(Context context, int[] mixIdArray) {
        List<Integer> ints = new ArrayList<Integer>(mixIdArray.length);
        for (int i : mixIdArray) {
            ints.add(i);
        }
        return getMixesIn(context, ints);
    }

    /**
     * Returns stored mixes in the order of mixIdList; ids with no row are simply absent, and a
     * repeated id yields one Mix at its first position.
     */
    public ArrayList<Mix> getMixesIn(Context context, List<Integer> mixIdList) {
        final Map<Integer, Mix> mixes = new TreeMap<Integer, Mix>();
        final String where = "mix_id IN(" + TextUtils.join(",", mixIdList) + ")";
        Cursor cursor = RMWDatabaseHelper.getInstance(context).query("mixes", null, where, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Mix mix = new Mix(cursor);
                    mix.setMixTags(getMixTags(context, mix.getId()));
                    mix.setTrackListing(getMixTracks(context, mix.getId()));
                    // indexOf returns the first occurrence. Example: [8, 2, 8] with rows 2 and 8
                    // gives keys {0:8, 1:2}, so the result is [8, 2].
                    mixes.put(mixIdList.indexOf(mix.getId()), mix);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return new ArrayList<Mix>(mixes.values());
    }

    /**
     * Writes whatever columns the stats' content values hold onto the mix whose mix_id equals the
     * stats' content id.
     */
    public void updateStats(Context context, MixStats mixStats) {
        final String where = "mix_id = " + mixStats.getContent_id();
        RMWDatabaseHelper.getInstance(context).update("mixes", mixStats.getContentValues(), where, null);
    }

    /**
     * Needs a logged-in user: getActiveUser returns null otherwise, and the getUserId call on that
     * null throws a NullPointerException.
     */
    public void setUserProperties(Context context, ContentValues contentValues) {
        final String where = "user_id=" + getActiveUser(context).getUserId();
        RMWDatabaseHelper.getInstance(context).update("users", contentValues, where, null);
    }

    /**
     * One insert per tag with no transaction in this method, so a failure part-way leaves earlier
     * tags written.
     */
    public void addMixTags(Context context, List<MixTag> mixTags) {
        for (MixTag mixTag : mixTags) {
            ContentValues contentValues = mixTag.getContentValues();
            RMWDatabaseHelper.getInstance(context).insert("mix_tags", null, contentValues);
        }
    }

    /**
     * One insert per track, in list order, with the same per-row behaviour as addMixTags.
     */
    public void addMixTracks(Context context, List<MixTrack> mixTracks) {
        for (MixTrack mixTrack : mixTracks) {
            ContentValues contentValues = mixTrack.getContentValues();
            RMWDatabaseHelper.getInstance(context).insert("tracks", null, contentValues);
        }
    }

    /**
     * The mix row is inserted first, then its tags, then its tracks, each through the separate
     * inserts above.
     */
    public void addMix(Context context, Mix mix) {
        ContentValues contentValues = mix.getContentValues();
        RMWDatabaseHelper.getInstance(context).insert("mixes", null, contentValues);
        addMixTags(context, mix.getMixTags());
        addMixTracks(context, mix.getTrackListing());
    }


    /**
     * Clears is_logged_in on every user before inserting, so no earlier user still matches
     * getActiveUser's filter.
     */
    public void addUser(Context context, User user) {
        logout(context);
        ContentValues contentValues = user.getContentValues();
        RMWDatabaseHelper.getInstance(context).insert("users", null, contentValues);
    }

    /**
     * Logs everyone out, then reuses the stored row for userId if there is one (keeping its saved
     * columns) or builds a new User from the id alone, and passes it to addUser.
     */
    public void setActiveUser(Context context, int userId) {
        logout(context);
        final String where = "user_id=" + userId;
        Cursor cursor = RMWDatabaseHelper.getInstance(context).query("users", null, where, null, null);
        User user = new User(userId);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                user = new User(cursor); // Exists but logged out
            }
            // Called while the cursor is still open; the finally block closes it even if the
            // insert throws.
            addUser(context, user);
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Returns the first row with is_logged_in = 1, or null when no user has the flag set.
     */
    public User getActiveUser(Context context) {
        final String where = "is_logged_in = 1";
        Cursor cursor = RMWDatabaseHelper.getInstance(context).query("users", null, where, null, null, null, null);
        User user = null;
        try {
            if (cursor != null && cursor.moveToFirst()) {
                user = new User(cursor);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return user;
    }

    public void logout(Context context) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("is_logged_in", 0);
        // A null where clause updates every row in users, so all users end up logged out.
        RMWDatabaseHelper.getInstance(context).update("users", contentValues, null, null);
    }

    /**
     * Does nothing without an active user or when the id is not a favorite; otherwise it rewrites
     * the whole subscription_downloads string from the changed set.
     */
    public void removeMixFromFavorites(Context context, int mixId) {
        User activeUser = getActiveUser(context);
        if (activeUser != null) {
            Set<Integer> favorites = activeUser.getFavorites();
            if (favorites.contains(mixId)) {
                favorites.remove(mixId);
                final String where = "user_id=" + activeUser.getUserId();
                ContentValues contentValues = new ContentValues();
                // Example: favorites {3, 7, 9} minus 7 are stored as "3,9", in the set's iteration
                // order.
                contentValues.put("subscription_downloads", TextUtils.join(",", favorites));
                RMWDatabaseHelper.getInstance(context).update("users", contentValues, where, null);
            }

        }
    }

    /**
     * Mirror of removeMixFromFavorites: an id already present, or a missing active user, leaves
     * the row untouched.
     */
    public void addMixToFavorites(Context context, int mixId) {
        User activeUser = getActiveUser(context);
        if (activeUser != null) {
            Set<Integer> favorites = activeUser.getFavorites();
            if (!favorites.contains(mixId)) {
                favorites.add(mixId);
                final String where = "user_id=" + activeUser.getUserId();
                ContentValues contentValues = new ContentValues();
                // The set is joined after the add, so the stored string already contains the new
                // id; getFavorites later uses this order for sorting.
                contentValues.put("subscription_downloads", TextUtils.join(",", favorites));
                RMWDatabaseHelper.getInstance(context).update("users", contentValues, where, null);
            }

        }
    }

    /**
     * Returns every tracks row for the mix, in whatever order the query returns them, since no
     * orderBy is given; an unknown id gives an empty list.
     */
    public ArrayList<MixTrack> getMixTracks(Context context, int mix_id) {
        final String where = "mix_id=" + mix_id;
        ArrayList<MixTrack> mixTracks = new ArrayList<MixTrack>();

        Cursor cursor = RMWDatabaseHelper.getInstance(context).query("tracks", null, where, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    mixTracks.add(new MixTrack(cursor));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return mixTracks;
    }

    /**
     * Tag rows are gathered in a HashSet, so rows that MixTag's equals treats as the same appear
     * once, and the returned order follows the set, not the table.
     */
    public ArrayList<MixTag> getMixTags(Context context, int mix_id) {
        Set<MixTag> mixTags = new HashSet<MixTag>();

        final String where = "mix_id = " + mix_id;
        Cursor cursor = RMWDatabaseHelper.getInstance(context).query("mix_tags", null, where, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    mixTags.add(new MixTag(cursor));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        ArrayList<MixTag> list = new ArrayList<MixTag>(mixTags.size());
        list.addAll(mixTags);
        return list;
    }

    /**
     * Returns one tag list per input id, at the same position, with one query per id; ids with no
     * tags get empty lists.
     */
    public List<List<MixTag>> getMixTags(Context context, int[] mixIdArray) {
        List<List<MixTag>> mixTagsList = new ArrayList<>();
        for (int mixId : mixIdArray) {
            mixTagsList.add(getMixTags(context, mixId));
        }
        return mixTagsList;
    }

    public ArrayList<String> getAllTagNames(Context context, @Nullable String tagType) {
        ArrayList<String> tagList = new ArrayList<String>();
        // DISTINCT in the projection makes each tag name appear once even when many mixes share
        // it.
        String[] projection = {"DISTINCT tag"};
        String where = null;
        // Null or empty tagType means no filter. LIKE treats % and _ in tagType as wildcards;
        // sqlEscapeString quotes the text but does not escape those wildcards.
        if (tagType != null && !tagType.isEmpty()) {
            where = "tag_type LIKE " + DatabaseUtils.sqlEscapeString(tagType);
        }

        Cursor cursor = RMWDatabaseHelper.getInstance(context).query("mix_tags", projection, where, null, "mix_id DESC");
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    tagList.add(cursor.getString(cursor.getColumnIndexOrThrow("tag")));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return tagList;
    }

    /**
     * Returns logs that have ended (end_position > 0), are not yet posted and belong to a mix,
     * oldest first by _id.
     */
    public ArrayList<PlayLog> getMixLogBatch(Context context) {
        ArrayList<PlayLog> listData = new ArrayList<>();

        final String where = "end_position > 0 AND posted= 0 AND mix_id > 0";
        Cursor c = RMWDatabaseHelper.getInstance(context).query("mix_logs", null, where, null, "_id ASC");
        try {
            if (c != null && c.moveToFirst()) {
                do {
                    listData.add(new PlayLog(c));
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return listData;
    }

    /**
     * Returns the newest unposted log that has not ended yet, or null when there is none.
     */
    public PlayLog getCurrentMixLog(Context context) {
        final String where = "end_position = 0 AND posted= 0";
        final String orderBy = "_id DESC";
        PlayLog log = null;

        Cursor c = RMWDatabaseHelper.getInstance(context).query("mix_logs", null, where, null, orderBy);
        try {
            if (c != null && c.moveToFirst()) {
                log = new PlayLog(c);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return log;
    }

    /**
     * Rows are never deleted here: setting posted to 1 only removes the log from both queries
     * above.
     */
    public void removeMixLog(Context context, PlayLog log) {
        final String where = "_id=" + log.getId();
        ContentValues contentValues = new ContentValues();
        contentValues.put("posted", 1);
        RMWDatabaseHelper.getInstance(context).update("mix_logs", contentValues, where, null);
    }

    /**
     * Returns the helper's insert result for the new log row.
     */
    public long addMixLog(Context context, PlayLog log) {
        ContentValues contentValues = log.getContentValues();
        return RMWDatabaseHelper.getInstance(context).insert("mix_logs", null, contentValues);
    }

    /**
     * Rewrites the row whose _id matches with all content values of the given log.
     */
    public void updateMixLog(Context context, PlayLog dataLog) {
        final String where = "_id = " + dataLog.getId();
        RMWDatabaseHelper.getInstance(context).update("mix_logs", dataLog.getContentValues(), where, null);
    }

    /**
     * Downloads under 100 progress; getCompletedDownloads takes the rest, and a row whose progress
     * is NULL matches neither SQL comparison.
     */
    public ArrayList<MixDownload> getActiveDownloads(Context context) {
        ArrayList<MixDownload> downloadList = new ArrayList<>();
        String where = "progress < 100";
        Cursor cursor = RMWDatabaseHelper.getInstance(context).query("mix_downloads", null, where, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    downloadList.add(new MixDownload(cursor));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return downloadList;
    }

    public ArrayList<MixDownload> getCompletedDownloads(Context context) {
        ArrayList<MixDownload> downloadList = new ArrayList<>();
        String where = "progress >= 100";
        Cursor cursor = RMWDatabaseHelper.getInstance(context).query("mix_downloads", null, where, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    downloadList.add(new MixDownload(cursor));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return downloadList;
    }

    /**
     * Deletes every mix_downloads row with that mix_id.
     */
    public void removeDownload(Context context, int mixId) {
        String where = "mix_id=" + mixId;
        RMWDatabaseHelper.getInstance(context).delete("mix_downloads", where, null);
    }

    /**
     * Looks up by the mix_id column and returns the first match, or null when none.
     */
    public MixDownload getDownloadById(Context context, int mixId) {
        MixDownload download = null;
        String where = "mix_id=" + mixId;
        Cursor cursor = RMWDatabaseHelper.getInstance(context).query("mix_downloads", null, where, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                download = new MixDownload(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return download;
    }

    /**
     * Any exception from building the values or inserting is caught and only printed, so the
     * caller is never told that the insert failed.
     */
    public void addDownload(Context context, MixDownload mixDownload) {
        try {
            ContentValues contentValues = mixDownload.getContentValues();
            RMWDatabaseHelper.getInstance(context).insert("mix_downloads", null, contentValues);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rows are matched on the download_id column, not on mix_id as in the other download methods.
     */
    public void updateDownload(Context context, long downloadId, ContentValues contentValues) {
        String where = "download_id=" + downloadId;
        RMWDatabaseHelper.getInstance(context).update("mix_downloads", contentValues, where, null);
    }

    /**
     * The nested holder is initialized only when getInstance first reads INSTANCE.
     */
    private static class RMRDbHolder {
        private final static QuameVioDb INSTANCE = new QuameVioDb();
    }
}
