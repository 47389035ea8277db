/*
 * Robolectric tests of Rocker's mix, DJ and tag calls against the host's server. Asynchronous
 * calls report through an Answer: get() reads a result and error() reads a failure. Stopping the
 * server partway through shows which answers come from the local cache. Each test sets Rocker up
 * on a new Host, and cacheMixes fetches mixes so that the cache-only queries have rows to read.
 */
package com.quamevio.sdk;

import com.c25k.reboot.Host;
import com.c25k.reboot.Host.Answer;
import com.google.gson.JsonObject;
import com.quamevio.sdk.api.models.get.MixStats;
import com.quamevio.sdk.models.Dj;
import com.quamevio.sdk.models.Mix;
import com.quamevio.sdk.models.MixDownload;
import com.quamevio.sdk.models.MixTag;
import com.quamevio.sdk.models.QuameVioDb;
import com.quamevio.sdk.preferences.RMRPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Mixes, DJs and the cache queries through Rocker.
 */
@RunWith(RobolectricTestRunner.class)
public class RockerTest {

    private Host host;
    private Rocker rocker;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        rocker = Rocker.getInstance();
        rocker.setup(host.app);
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    /**
     * Fetches the given ids through getMix and returns the list; the fetch also leaves those mixes
     * in the cache, which later assertions rely on.
     */
    private List<Mix> cacheMixes(int... ids) throws Exception {
        Answer<List<Mix>> answer = new Answer<>();
        rocker.getMix(ids, answer);
        return answer.get();
    }

    @Test
    public void setupStoresTheManifestOrTheGivenCredentials() {
        assertEquals("reboot-app", RMRPreferences.getApiUserName(host.app));
        assertEquals("reboot-secret", RMRPreferences.getApiPassword(host.app));
        rocker.setup("other", "pass", host.app);
        assertEquals("other", RMRPreferences.getApiUserName(host.app));
        assertEquals("pass", RMRPreferences.getApiPassword(host.app));
    }

    @Test
    public void callsWithoutCredentialsEndInOnError() throws Exception {
        // Empty credentials make the call end in the Answer's error with the message Missing
        // credentials.
        rocker.setup("", "", host.app);
        Answer<int[]> answer = new Answer<>();
        rocker.getAllMixIds(null, answer);
        assertEquals("Missing credentials", answer.error().getMessage());
    }

    @Test
    public void allMixIdsFollowTheSortOrder() throws Exception {
        Answer<int[]> byPlays = new Answer<>();
        rocker.getAllMixIds(Rocker.SORT_BY_PLAYS, byPlays);
        // SORT_BY_PLAYS orders the ids 3, 1, 2, while a null sort leaves them in ascending id
        // order.
        assertArrayEquals(new int[]{3, 1, 2}, byPlays.get());
        Answer<int[]> unsorted = new Answer<>();
        rocker.getAllMixIds(null, unsorted);
        assertArrayEquals(new int[]{1, 2, 3}, unsorted.get());
    }

    @Test
    public void aMixIsFetchedOnceAndThenServedFromTheCache() throws Exception {
        Answer<Mix> fetched = new Answer<>();
        rocker.getMix(1, fetched);
        assertEquals("Couch Warmup", fetched.get().getTitle());
        // After the first fetch the server is stopped, so the second getMix can only succeed from
        // the cache, and every field read back checks what the cache keeps.
        host.server.stop();
        Answer<Mix> cached = new Answer<>();
        rocker.getMix(1, cached);
        Mix mix = cached.get();
        assertEquals("120 to 130", mix.getBpm());
        assertEquals(Arrays.asList("House", "Pop"), mix.getGenre());
        assertEquals(1800, mix.getTechnicalLength());
        assertEquals(120, mix.getTrackListing().get(1).getTrackStart());
        assertEquals(2, mix.getMixTags().size());
    }

    @Test
    public void timesInMinutesAndSecondsAreRead() throws Exception {
        // The server's mix map is changed under its lock. Minutes-and-seconds times are converted:
        // 30:00 gives 30 × 60 = 1800, and 02:30 gives 2 × 60 + 30 = 150.
        synchronized (host.server) {
            JsonObject mix = host.server.mixes.get("1");
            mix.addProperty("technical_mix_length", "30:00");
            mix.getAsJsonArray("mix_tracklisting").get(1).getAsJsonObject().addProperty("track_begin", "02:30");
        }
        Answer<Mix> answer = new Answer<>();
        rocker.getMix(1, answer);
        assertEquals(1800, answer.get().getTechnicalLength());
        assertEquals(150, answer.get().getTrackListing().get(1).getTrackStart());
    }

    @Test
    public void anUnknownMixIdEndsInOnError() throws Exception {
        Answer<Mix> unknown = new Answer<>();
        rocker.getMix(99, unknown);
        assertEquals("Unknown mix", unknown.error().getMessage());
    }

    @Test
    public void mixesByIdsAreFetchedUnlessAllAreCached() throws Exception {
        cacheMixes(1);
        // Mix 3 is not yet cached, so this request goes to the server and returns both mixes.
        List<Mix> mixes = cacheMixes(1, 3);
        assertEquals(2, mixes.size());
        host.server.stop();
        // Both ids are now cached, so this works with the server stopped and keeps the requested
        // order, 3 then 1.
        List<Mix> cached = cacheMixes(3, 1);
        assertEquals(3, cached.get(0).getId());
        assertEquals(1, cached.get(1).getId());
        Answer<List<Mix>> missing = new Answer<>();
        // Mix 2 was never cached and the server is down, so the List overload ends in an error.
        rocker.getMix(Collections.singletonList(2), missing);
        assertTrue(missing.error() != null);
    }

    @Test
    public void mixTagsComeFromTheServerUntilTheMixesAreCached() throws Exception {
        Answer<List<List<MixTag>>> fetched = new Answer<>();
        rocker.getMixTags(new int[]{2, 3}, fetched);
        assertEquals(2, fetched.get().size());
        // Fetching the tags alone is enough for the tag query to list mixes 3 then 2.
        assertEquals(Arrays.asList(3, 2), rocker.getMixIdsWithTag("running"));
        cacheMixes(2);
        host.server.stop();
        Answer<List<List<MixTag>>> cached = new Answer<>();
        // Once mix 2 is cached, its two tags come back with the server stopped.
        rocker.getMixTags(new int[]{2}, cached);
        assertEquals(2, cached.get().get(0).size());
    }

    @Test
    public void statsAreStoredOnTheCachedMix() throws Exception {
        cacheMixes(2);
        Answer<List<MixStats>> stats = new Answer<>();
        // Mix 2 is cached first; after the rating post, a stats fetch with a null type leaves 5
        // votes and a rating of 3.0 on the cached row.
        rocker.getMixStats(2, "RATING", stats);
        assertEquals("2", stats.get().get(0).getContent_id());
        Answer<okhttp3.ResponseBody> rated = new Answer<>();
        rocker.postNewMixRating(2, 1, rated);
        rated.get();
        Answer<List<MixStats>> again = new Answer<>();
        rocker.getMixStats(2, null, again);
        again.get();
        Mix mix = QuameVioDb.getInstance().getMix(host.app, 2);
        assertEquals(5, mix.getNumVotes());
        assertEquals(3.0, mix.getRating(), 0.001);
    }

    @Test
    public void similarMixesShareTags() throws Exception {
        Answer<int[]> similar = new Answer<>();
        rocker.getSimilarMixes(2, 1, similar);
        assertArrayEquals(new int[]{3}, similar.get());
    }

    @Test
    public void djIdsAndInfo() throws Exception {
        synchronized (host.server) {
            // An extra DJ under the key 2.5 must not show among the ids, which stay 1 and 2.
            host.server.djs.put("2.5", host.server.djs.get("2"));
        }
        Answer<int[]> ids = new Answer<>();
        rocker.getAllDjIds(ids);
        assertArrayEquals(new int[]{1, 2}, ids.get());
        Answer<List<Dj>> djs = new Answer<>();
        rocker.getDjInfo(new int[]{2}, djs);
        Dj dj = djs.get().get(0);
        assertEquals("Pace Maker", dj.getName());
        assertEquals("https://cdn.example/djs/2.jpg", dj.getImage());
    }

    @Test
    public void cacheQueriesFilterByTagWeightAndType() throws Exception {
        cacheMixes(1, 2, 3);
        // Raising the weight argument from 60 to 90 drops mix 3 and leaves only mix 2.
        assertEquals(Arrays.asList(2), rocker.getMixIdsWithTag("running", 90));
        assertEquals(Arrays.asList(3, 2), rocker.getMixIdsWithTag("running", 60));
        assertEquals(2, rocker.getMixesWithTag("happy").size());
        MixTag intense = null;
        // Picks the tag named intense; if several match, the last one is kept.
        for (MixTag tag : rocker.getAllTags()) {
            intense = tag.getTag().equals("intense") ? tag : intense;
        }
        assertEquals(Arrays.asList(3), rocker.getMixIdWithTags(Collections.singletonList(intense)));
        assertEquals(1, rocker.getMixesWithTags(Collections.singletonList(intense)).size());
        // getAllTags counts 6 entries while getExistingTagNames gives 4 names, and the mood type
        // holds happy and intense.
        assertEquals(6, rocker.getAllTags().size());
        assertEquals(new HashSet<>(Arrays.asList("happy", "intense")),
                new HashSet<>(rocker.getExistingTagNames(Rocker.TAG_TYPE_MOOD)));
        assertEquals(4, rocker.getExistingTagNames().size());
    }

    @Test
    public void onlyCompletedDownloadsAreListed() {
        // Rows are added straight to the database; only the one at progress 100 (mix 1) is listed,
        // and the one at 40 is not.
        QuameVioDb.getInstance().addDownload(host.app, new MixDownload(7, 1, 100, 0));
        QuameVioDb.getInstance().addDownload(host.app, new MixDownload(8, 2, 40, 0));
        assertEquals(Arrays.asList(1), rocker.getDownloadedMixes());
    }
}
