/*
 * Downloads a Mix's AAC file through the system DownloadManager and mirrors its progress in a
 * QuameVioDb row keyed by mix id, broadcasting that row to listeners. A start intent enqueues the
 * request, adds a row holding the DownloadManager id and starts a DownloadRunnable thread. That
 * thread polls the DownloadManager every 200 ms, writes bytes, percent and estimated remaining
 * time into the row, and broadcasts until the download succeeds, fails or disappears. A cancel
 * intent deletes the local file, then the DownloadManager entry and the row, and broadcasts when
 * that succeeds. Intents are handled one at a time on the IntentService worker, while polling
 * threads run alongside it.
 */
package com.quamevio.sdk.playback;

import android.app.DownloadManager;
import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.quamevio.sdk.models.Mix;
import com.quamevio.sdk.models.MixDownload;
import com.quamevio.sdk.models.QuameVioDb;
import com.quamevio.sdk.utils.RockerUtils;

import java.io.File;

import org.joda.time.DateTime;

public class DownloadService extends IntentService {

    private static final String TAG = DownloadService.class.getSimpleName();

    /**
     * Only intents carrying a Mix under "extra_mix" are acted on; the action chooses between
     * starting and cancelling.
     */
    public static final String ACTION_START_DOWNLOAD = "com.quamevio.sdk.START_DOWNLOAD";
    public static final String ACTION_CANCEL_DOWNLOAD = "com.quamevio.sdk.CANCEL_DOWNLOAD";
    /**
     * Weight of the newest speed sample in the running average: with an average of 500 and a
     * sample of 1500, the next average is 0.01*1500 + 0.99*500 = 510, so a single slow or fast
     * poll barely moves the estimate.
     */
    private static final double SMOOTHING_FACTOR = 0.01;

    /**
     * Created on first use by getDownloadManager and shared by the intent thread and every polling
     * thread.
     */
    private DownloadManager manager;
    private QuameVioDb mDbHelper = QuameVioDb.getInstance();

    public DownloadService() {
        super(TAG);
    }

    /**
     * Sends the mix's current row from the database; after a cancel or a failed start there is no
     * row, so the extra can carry null.
     */
    private void broadcastDownloadProgress(int mixId) {
        Intent resultIntent = new Intent("com.quamevio.sdk.DOWNLOAD_PROGRESS");
        resultIntent.putExtra("downloads", mDbHelper.getDownloadById(this, mixId));
        sendBroadcast(resultIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent.hasExtra("extra_mix")) {
            Mix mix = intent.getParcelableExtra("extra_mix");
            switch (intent.getAction()) {
                case ACTION_START_DOWNLOAD:
                    // A new download starts only for a real id with no row yet; a mix with a row
                    // and a file on disk is left alone, and nothing is broadcast.
                    if (mix.getId() != -1 && mDbHelper.getDownloadById(this, mix.getId()) == null) {
                        startDownloadRequest(mix);
                    } else if (mix.getId() != -1 && RockerUtils.getMixFile(this, mix) == null) {
                        // Known download whose file is missing: start it again
                        mDbHelper.removeDownload(this, mix.getId());
                        startDownloadRequest(mix);
                    }
                    break;
                case ACTION_CANCEL_DOWNLOAD:
                    // Listeners hear about a cancel only when removeMix actually removed the row.
                    if (removeMix(mix)) {
                        broadcastDownloadProgress(mix.getId());
                    }
                    break;
            }
        }
    }

    private void startDownloadRequest(Mix mix) {
        try {

            File downloadPath = RockerUtils.getDownloadPath(this);
            // Only the last path segment of the title is kept, so a title such as "a/b" is saved
            // as "b.aac" inside the download folder.
            File destination = new File(downloadPath, new File(mix.getTitle() + ".aac").getName());
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(mix.getAacFile()))
                    .setVisibleInDownloadsUi(false)
                    .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                    .setAllowedOverRoaming(true)
                    .setDestinationUri(Uri.fromFile(destination));

            long downloadId = getDownloadManager().enqueue(request);
            // The row stores the DownloadManager id so that updateDownload and removeMix can later
            // find the same download; bytes and progress start at 0.
            mDbHelper.addDownload(this, new MixDownload(downloadId, mix.getId(), 0, 0));
            DownloadRunnable dr = new DownloadRunnable(downloadId, mix.getId());
            // Set before the thread starts because run() uses it both as the time of the last
            // update and as the base for the speed calculation.
            dr.setStartTime(DateTime.now().getMillis());
            // Each download gets its own thread, which outlives this intent and ends only when
            // polling stops.
            new Thread(dr).start();

        } catch (Exception e) {
            e.printStackTrace();
            // The failed start reaches listeners as a progress broadcast without a row.
            broadcastDownloadProgress(mix.getId());
        }

    }

    private boolean removeMix(Mix mixToRemove) {
        boolean removed = false;
        // Nothing is removed while getActiveDownloads is empty, even if a row for this mix exists.
        if (mDbHelper.getActiveDownloads(this).size() > 0) {
            MixDownload download = mDbHelper.getDownloadById(this, mixToRemove.getId());
            if (download != null) {
                File toDelete = new File(RockerUtils.getMixFilePath(this, mixToRemove));
                // The DownloadManager entry and the row are removed once the local file is gone,
                // also when it was never written. Only a file that can't be deleted leaves
                // everything unchanged, returns false and sends no broadcast.
                if (!toDelete.exists() || toDelete.delete()) {
                    getDownloadManager().remove(download.getDownloadId());
                    mDbHelper.removeDownload(this, mixToRemove.getId());
                    removed = true;
                }
            }
        }
        return removed;
    }

    private DownloadManager getDownloadManager() {
        if (manager == null) {
            manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        }
        return manager;
    }

    private class DownloadRunnable implements Runnable {
        private long startTime;
        private double averageSpeed;
        private double lastSpeed;
        private boolean downloading;
        private long downloadId;
        private int mixId;

        public DownloadRunnable(long downloadId, int mixId) {
            this.downloadId = downloadId;
            this.mixId = mixId;
            // Seeds the average with RockerUtils.getConnectionSpeed, so the first estimates start
            // from that value rather than from zero.
            this.averageSpeed = RockerUtils.getConnectionSpeed(DownloadService.this);
            this.downloading = true;
        }

        @Override
        public void run() {
            long timeLastUpdate = startTime;
            while (isDownloading()) {
                // The loop spins and queries the DownloadManager only once 200 ms have passed
                // since the last poll; the first query comes 200 ms after the start time.
                if ((DateTime.now().getMillis() - timeLastUpdate) >= 200) {
                    timeLastUpdate = DateTime.now().getMillis();
                    DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
                    Cursor cursor = getDownloadManager().query(query);
                    try {
                        if (cursor != null && cursor.moveToFirst()) {
                            int bytesDownloaded = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                            // DownloadManager reports -1 while the size is unknown; clamping to 1
                            // marks that case for the progress calculation below.
                            int bytesTotal = Math.max(cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)), 1);

                            // The 100L forces long arithmetic: 30,000,000 bytes * 100 would
                            // overflow an int.
                            // While the total is unknown (clamped to 1) progress stays 0.
                            int progress = bytesTotal > 1 ? (int) ((bytesDownloaded * 100L) / bytesTotal) : 0;
                            // This is at least 200 ms at the first poll, so the division below
                            // never sees zero.
                            long timeElapsed = DateTime.now().getMillis() - getStartTime();
                            // Long integer division gives whole bytes per millisecond; for
                            // example, 450,000 bytes after 1,500 ms gives 300.
                            setLastSpeed(bytesDownloaded / timeElapsed);
                            setAverageSpeed((SMOOTHING_FACTOR * getLastSpeed()) + ((1 - SMOOTHING_FACTOR) * getAverageSpeed()));
                            // Remaining bytes are divided by the smoothed speed, so 1,000,000
                            // bytes left at an average of 500 gives 2,000; the max keeps the
                            // result at 0 when the total is still the clamped 1.
                            long timeToCompletion = (long) (Math.max(bytesTotal - bytesDownloaded, 0) / getAverageSpeed());

                            ContentValues values = new ContentValues();
                            values.put("bytes_downloaded", bytesDownloaded);
                            values.put("bytes_total", bytesTotal);
                            values.put("progress", progress);
                            values.put("remaining_time", timeToCompletion);
                            mDbHelper.updateDownload(DownloadService.this, downloadId, values);

                            // Checked after the regular update, so the final row is overwritten
                            // with exactly 100 percent and 0 remaining. A failed download ends
                            // polling with its row as it stands.
                            int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                            if (status == DownloadManager.STATUS_FAILED) {
                                setDownloading(false);
                            } else if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                setDownloading(false);
                                ContentValues doneValues = new ContentValues();
                                doneValues.put("progress", 100);
                                doneValues.put("remaining_time", 0L);
                                doneValues.put("bytes_downloaded", bytesTotal);
                                mDbHelper.updateDownload(DownloadService.this, downloadId, doneValues);
                            }
                        } else {
                            // A missing entry, as after removeMix deleted it, ends polling.
                            setDownloading(false);
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    // Sent after every poll, including the last, so listeners see the final state.
                    broadcastDownloadProgress(mixId);
                }
            }
        }

        public boolean isDownloading() {
            return downloading;
        }

        public void setDownloading(boolean isDownloading) {
            downloading = isDownloading;
        }

        public void setStartTime(long startTime) {
            this.startTime = startTime;
        }

        public long getStartTime() {
            return startTime;
        }

        public double getLastSpeed() {
            return lastSpeed;
        }

        public void setLastSpeed(double lastSpeed) {
            this.lastSpeed = lastSpeed;
        }

        public double getAverageSpeed() {
            return averageSpeed;
        }

        public void setAverageSpeed(double averageSpeed) {
            this.averageSpeed = averageSpeed;
        }
    }

}
