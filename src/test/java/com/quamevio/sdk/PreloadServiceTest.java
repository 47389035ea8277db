/*
 * Robolectric tests of preloading. Rocker.preload starts work that runs when the host runs its
 * services, and the result comes back through a ResultReceiver. The tests check the mix count, the
 * cached mixes and the stored last-update date. That date decides what is fetched, so each test
 * seeds it first. The last three tests call ApiHelper.preload directly with an explicit since-time
 * and read its Answer instead of a result code.
 */
package com.quamevio.sdk;

import android.os.Bundle;
import android.support.v4.os.ResultReceiver;

import com.c25k.reboot.Host;
import com.c25k.reboot.Host.Answer;
import com.google.gson.JsonObject;
import com.quamevio.sdk.api.models.RMRResponse;
import com.quamevio.sdk.models.QuameVioDb;
import com.quamevio.sdk.preferences.RMRPreferences;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PreloadServiceTest {

    /**
     * Fixed instant used as an earlier last sync; the tests compare the stored date against it to
     * see whether a sync moved it forward.
     */
    private static final long MAY_FIRST = new DateTime(2026, 5, 1, 0, 0).getMillis();
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        Rocker.getInstance().setup(host.app);
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    private Bundle preload(int expectedCode) throws Exception {
        // Bounded queue that hands the receiver's result code and bundle to the test thread, which
        // waits on poll below.
        final BlockingQueue<Object[]> results = new ArrayBlockingQueue<>(4);
        Rocker.getInstance().preload(host.app, new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle data) {
                results.add(new Object[]{resultCode, data});
            }
        });
        // The preload request is handled when the host runs its services, so this comes after the
        // request is sent.
        host.runServices();
        // Waits at most 10 seconds; null means no result arrived, and the assertion then fails
        // with its message.
        Object[] result = results.poll(10, TimeUnit.SECONDS);
        assertNotNull("no preload result", result);
        assertEquals(expectedCode, result[0]);
        return (Bundle) result[1];
    }

    @Test
    public void firstRunStoresTheDateAndFetchesNothing() throws Exception {
        assertEquals(0, preload(Rocker.PRELOAD_RESULT_OK).getInt(Rocker.EXTRA_MIX_COUNT));
        // With no stored date the first run fetches nothing but still records a date, so the
        // stored value is no longer -1.
        assertNotEquals(-1, RMRPreferences.getLastUpdateDate(host.app));
        assertFalse(QuameVioDb.getInstance().containsMix(host.app, 1));
    }

    @Test
    public void aLaterDayCachesTheMixesChangedSinceTheLastSync() throws Exception {
        RMRPreferences.setLastUpdateDate(host.app, MAY_FIRST);
        // Since the seeded date, mixes 2 and 3 come back as changed; mix 1 stays uncached, and mix
        // 2 keeps both of its tracks.
        assertEquals(2, preload(Rocker.PRELOAD_RESULT_OK).getInt(Rocker.EXTRA_MIX_COUNT));
        QuameVioDb db = QuameVioDb.getInstance();
        assertTrue(db.containsMix(host.app, 2) && db.containsMix(host.app, 3));
        assertFalse(db.containsMix(host.app, 1));
        assertEquals(2, db.getMix(host.app, 2).getTrackListing().size());
        // The date is stored right after the result is sent.
        for (int i = 0; i < 50 && RMRPreferences.getLastUpdateDate(host.app) == MAY_FIRST; i++) {
            Thread.sleep(100);
        }
        assertTrue(RMRPreferences.getLastUpdateDate(host.app) > MAY_FIRST);
    }

    @Test
    public void theSameDayFetchesNothing() throws Exception {
        // A last sync stamped now counts as the same day, so the count is 0 and mix 3 stays
        // uncached.
        RMRPreferences.setLastUpdateDate(host.app, DateTime.now().getMillis());
        assertEquals(0, preload(Rocker.PRELOAD_RESULT_OK).getInt(Rocker.EXTRA_MIX_COUNT));
        assertFalse(QuameVioDb.getInstance().containsMix(host.app, 3));
    }

    @Test
    public void anUnreachableServerReportsTheErrorAndKeepsTheDate() throws Exception {
        RMRPreferences.setLastUpdateDate(host.app, MAY_FIRST);
        // With the server stopped the run must report FAILED with an error message and keep the
        // seeded date, so a later run asks for the same range again.
        host.server.stop();
        Bundle data = preload(Rocker.PRELOAD_RESULT_FAILED);
        assertNotNull(data.getString(Rocker.EXTRA_ERROR));
        assertEquals(MAY_FIRST, RMRPreferences.getLastUpdateDate(host.app));
    }

    @Test
    public void apiHelperPreloadCachesChangedMixes() throws Exception {
        Answer<RMRResponse> answer = new Answer<>();
        // ApiHelper takes the since-time as an argument, and it caches the changed mixes and
        // advances the stored date itself.
        new ApiHelper("reboot-app", "reboot-secret", host.app).preload(MAY_FIRST, answer);
        assertNotNull(answer.get());
        assertTrue(QuameVioDb.getInstance().containsMix(host.app, 3));
        assertTrue(RMRPreferences.getLastUpdateDate(host.app) > MAY_FIRST);
    }

    @Test
    public void apiHelperPreloadSucceedsOnceEveryChunkIsCached() throws Exception {
        // The server's mix map is edited while holding the server's lock. Each copy is a deep copy
        // of mix 3, so changing its id leaves mix 3 intact; ids 100 to 160 add 61 mixes.
        synchronized (host.server) {
            for (int id = 100; id < 161; id++) {
                JsonObject mix = host.server.mixes.get("3").deepCopy();
                mix.addProperty("mix_id", String.valueOf(id));
                host.server.mixes.put(String.valueOf(id), mix);
            }
        }
        Answer<RMRResponse> answer = new Answer<>();
        new ApiHelper("reboot-app", "reboot-secret", host.app).preload(MAY_FIRST, answer);
        answer.get();
        // All 61 copies must be cached after the single preload call.
        for (int id = 100; id < 161; id++) {
            assertTrue(QuameVioDb.getInstance().containsMix(host.app, id));
        }
    }

    @Test
    public void apiHelperPreloadWithNothingChangedSucceeds() throws Exception {
        Answer<RMRResponse> answer = new Answer<>();
        new ApiHelper("reboot-app", "reboot-secret", host.app)
                .preload(DateTime.now().minusDays(1).getMillis(), answer);
        assertNotNull(answer.get());
        assertFalse(QuameVioDb.getInstance().containsMix(host.app, 3));
    }
}
