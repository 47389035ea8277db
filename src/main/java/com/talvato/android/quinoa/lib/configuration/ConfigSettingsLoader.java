/*
 * Drives one config download synchronously and persists what it brings. download feeds a
 * ConfigDownloadRequest to the downloader's doInBackground and hands the resulting ConfigUpdate to
 * onPostExecute. It then stores an update only if it succeeded and carries settings, in this
 * order: the file first, then the notification, then the periodic schedule. The directory and file
 * name given at construction fix where the file is written.
 */
package com.talvato.android.quinoa.lib.configuration;

import com.talvato.android.quinoa.lib.PeriodicServiceScheduler;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.notifications.QuinoaNotificationManager;

import java.io.File;

/**
 * Runs a config download and stores what it brings: the settings in the config file, the
 * notification, and the periodic work rescheduled. A download that brings no settings (device-info
 * mode) stores nothing.
 */
public class ConfigSettingsLoader {

    private static final Tracer TRACER = new Tracer("ConfigSettingsLoader");

    private final ConfigFileWriter configFileWriter;
    private final PeriodicServiceScheduler periodicServiceScheduler;
    private final QuinoaNotificationManager quinoaNotificationManager;
    private final File directory;
    private final String fileName;

    public ConfigSettingsLoader(QuinoaContext quinoaContext, ConfigFileWriter configFileWriter,
                                PeriodicServiceScheduler periodicServiceScheduler,
                                QuinoaNotificationManager quinoaNotificationManager, File directory, String fileName) {
        this.configFileWriter = configFileWriter;
        this.periodicServiceScheduler = periodicServiceScheduler;
        this.quinoaNotificationManager = quinoaNotificationManager;
        this.directory = directory;
        this.fileName = fileName;
    }

    /**
     * Runs the download as an AsyncTask would, doInBackground then onPostExecute, on this thread.
     *
     * @return whether the download succeeded and what it brought was stored
     */
    public boolean download(String userId, int testingFeatureId, ConfigDownloader downloader) {
        ConfigUpdate update = downloader.doInBackground(new ConfigDownloadRequest(userId, testingFeatureId));
        // onPostExecute receives every update, failed ones included, before the status check
        // below.
        downloader.onPostExecute(update);
        if (update.getStatus() != ConfigSettingsStatus.DOWNLOAD_SUCCESS) {
            return false;
        }
        // The file is written first, so a failed write returns false before the notification or
        // the schedule is touched; those two change only together with a stored file.
        if (update.getSensorConfigSettings() != null) {
            try {
                configFileWriter.write(new File(directory, fileName), update.getSensorConfigSettings());
            } catch (Exception e) {
                TRACER.traceError(e);
                return false;
            }
            quinoaNotificationManager.saveNotification(update.getNotification());
            periodicServiceScheduler.enableAll();
        }
        // True covers both a stored update and a successful update that carried no settings.
        return true;
    }
}
