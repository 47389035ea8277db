/*
 * setUp caches mix 2, asks Rocker to download it and runs the services, so every test starts with
 * one DownloadManager request and a download row for mix 2. The tests drive that request by
 * setting its status on the shadow. They then wait for the service to update the row, broadcast
 * progress or stop polling. request() finds the request through the row's stored download id, and
 * finish() completes a download end to end.
 */
package com.quamevio.sdk.playback;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;

import com.c25k.reboot.Host;
import com.c25k.reboot.Host.Answer;
import com.quamevio.sdk.Rocker;
import com.quamevio.sdk.models.Mix;
import com.quamevio.sdk.models.MixDownload;
import com.quamevio.sdk.models.QuameVioDb;
import com.quamevio.sdk.utils.RockerUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Downloads: Rocker starts DownloadService, which drives Robolectric's DownloadManager; the
 * test reports the request's progress as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    private Host host;
    private Rocker rocker;
    private Mix mix;
    private ShadowDownloadManager manager;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        rocker = Rocker.getInstance();
        rocker.setup(host.app);
        Answer<Mix> answer = new Answer<>();
        rocker.getMix(2, answer);
        mix = answer.get();
        manager = shadowOf((DownloadManager) host.app.getSystemService(Context.DOWNLOAD_SERVICE));
        rocker.downloadMix(mix);
        host.runServices();
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    private ShadowDownloadManager.ShadowRequest request() {
        // Reads the download id stored in the row fetched with 2 and returns the shadow of the
        // request with that id.
        long id = QuameVioDb.getInstance().getDownloadById(host.app, 2).getDownloadId();
        return shadowOf(manager.getRequest(id));
    }

    private File file() {
        return new File(RockerUtils.getMixFilePath(host.app, mix));
    }

    private void finish() throws Exception {
        // The file exists before the status turns successful, so after finish() a completed row
        // and a file are both present; the wait ends once the row reaches 100.
        file().createNewFile();
        request().setStatus(DownloadManager.STATUS_SUCCESSFUL);
        Host.await(() -> QuameVioDb.getInstance().getDownloadById(host.app, 2).getProgress() == 100);
    }

    @Test
    public void aDownloadIsRequestedTrackedAndListed() throws Exception {
        // The request points at the mix's AAC URL and saves to the path from getMixFilePath.
        assertEquals(mix.getAacFile(), request().getUri().toString());
        assertEquals(file(), new File(request().getDestination().getPath()));
        request().setStatus(DownloadManager.STATUS_RUNNING);
        Host.await(() -> host.lastBroadcast(Rocker.BROADCAST_DOWNLOAD_PROGRESS, 0) != null);
        MixDownload progress = host.lastBroadcast(Rocker.BROADCAST_DOWNLOAD_PROGRESS, 0)
                .getParcelableExtra(Rocker.EXTRA_DOWNLOADS);
        assertEquals(2, progress.getMixId());
        // A running download is not yet listed as downloaded.
        assertEquals(Collections.emptyList(), rocker.getDownloadedMixes());
        finish();
        assertEquals(Arrays.asList(2), rocker.getDownloadedMixes());
    }

    @Test
    public void aKnownDownloadStartsAgainOnlyWhenItsFileIsGone() throws Exception {
        finish();
        // With a completed row and its file present, asking again adds no request.
        rocker.downloadMix(mix);
        host.runServices();
        assertEquals(1, manager.getRequestCount());
        // Once the file is deleted, the same call starts a new request and resets the row's
        // progress to 0.
        assertTrue(file().delete());
        rocker.downloadMix(mix);
        host.runServices();
        assertEquals(2, manager.getRequestCount());
        assertEquals(0, QuameVioDb.getInstance().getDownloadById(host.app, 2).getProgress());
        finish();
    }

    @Test
    public void aFailedDownloadIsNoLongerPolled() throws Exception {
        // A thread that is only starting shows no frames yet.
        Host.await(() -> !Host.downloadThreads().isEmpty());
        // A failed status must end the polling thread.
        request().setStatus(DownloadManager.STATUS_FAILED);
        Host.await(() -> Host.downloadThreads().isEmpty());
    }

    @Test
    public void cancellingRemovesFileRequestAndRow() throws Exception {
        // Cancelling before completion removes both the request and the row.
        rocker.cancelDownload(mix);
        host.runServices();
        assertEquals(0, manager.getRequestCount());
        assertNull(QuameVioDb.getInstance().getDownloadById(host.app, 2));
        rocker.downloadMix(mix);
        host.runServices();
        // createNewFile needs the parent directory to exist, so the directories are made first.
        file().getParentFile().mkdirs();
        file().createNewFile();
        rocker.cancelDownload(mix);
        host.runServices();
        assertFalse(file().exists());
        assertEquals(0, manager.getRequestCount());
        assertNull(QuameVioDb.getInstance().getDownloadById(host.app, 2));
        // The cancel broadcast carries no download in its extra.
        Intent cancelled = host.lastBroadcast(Rocker.BROADCAST_DOWNLOAD_PROGRESS, 0);
        assertNull(cancelled.getParcelableExtra(Rocker.EXTRA_DOWNLOADS));
    }
}
