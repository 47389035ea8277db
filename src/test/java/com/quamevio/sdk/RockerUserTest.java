/*
 * Robolectric tests of Rocker's user calls: registration, login, account level, favourites,
 * comments and ratings. setUp registers a user and keeps its id, so every test starts with that
 * user active. The tests read results from Answers and compare Rocker's cached active user with
 * what the server returns.
 */
package com.quamevio.sdk;

import com.c25k.reboot.Host;
import com.c25k.reboot.Host.Answer;
import com.quamevio.sdk.api.models.RMRResponse;
import com.quamevio.sdk.api.models.UpgradeUserResponse;
import com.quamevio.sdk.models.Mix;
import com.quamevio.sdk.models.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.ResponseBody;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Users, favourites, comments and ratings through Rocker.
 */
@RunWith(RobolectricTestRunner.class)
public class RockerUserTest {

    private Host host;
    private Rocker rocker;
    /**
     * Id the server assigned to the user registered in setUp; every user call below uses it.
     */
    private int userId;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        rocker = Rocker.getInstance();
        rocker.setup(host.app);
        Answer<User> created = new Answer<>();
        rocker.createNewUser("runner", "ext-1", false, null, created);
        userId = created.get().getUserId();
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    private <T> T ok(Answer<T> answer) throws Exception {
        return answer.get();
    }

    @Test
    public void registrationMakesTheUserActive() throws Exception {
        User active = rocker.getActiveUser();
        assertEquals(userId, active.getUserId());
        assertEquals("runner", active.getUsername());
        assertFalse(active.isPremium());
        assertTrue(active.getRegisterDate() > 0);
    }

    @Test
    public void loginIsCheckedAgainstRegisteredUsers() throws Exception {
        rocker.logout();
        Answer<Integer> refused = new Answer<>();
        // The same name with a different second value is refused with a null result rather than an
        // error, and no user becomes active.
        rocker.postUserLogin("runner", "ext-2", refused);
        assertNull(ok(refused));
        assertNull(rocker.getActiveUser());
        Answer<Integer> accepted = new Answer<>();
        rocker.postUserLogin("runner", "ext-1", accepted);
        // The values used at registration log in and return the registered id.
        assertEquals(Integer.valueOf(userId), ok(accepted));
        assertEquals(userId, rocker.getActiveUser().getUserId());
    }

    @Test
    public void userInfoOfAnUnknownUserIsAnError() throws Exception {
        Answer<User> info = new Answer<>();
        rocker.getUserInfo(userId, info);
        assertEquals("runner", ok(info).getUsername());
        Answer<User> unknown = new Answer<>();
        // An id the server does not know ends in the error Unknown user.
        rocker.getUserInfo(9999, unknown);
        assertEquals("Unknown user", unknown.error().getMessage());
    }

    @Test
    public void upgradeAndDowngradeChangeTheCachedLevel() throws Exception {
        Answer<UpgradeUserResponse> upgraded = new Answer<>();
        // An upgrade of 3 makes the cached active user premium, and the server then reports 3
        // months; the downgrade clears premium again.
        rocker.upgradeUser(userId, 3, upgraded);
        ok(upgraded);
        assertTrue(rocker.getActiveUser().isPremium());
        Answer<User> info = new Answer<>();
        rocker.getUserInfo(userId, info);
        assertEquals(3, ok(info).getSubMonths());
        Answer<RMRResponse> downgraded = new Answer<>();
        rocker.downgradeUser(userId, downgraded);
        ok(downgraded);
        assertFalse(rocker.getActiveUser().isPremium());
    }

    @Test
    public void aRefusedUpgradeLeavesTheLevel() throws Exception {
        Answer<UpgradeUserResponse> upgraded = new Answer<>();
        // An upgrade for an unknown id fails and must not change the active user's level.
        rocker.upgradeUser(9999, 3, upgraded);
        assertNotNull(upgraded.error());
        assertFalse(rocker.getActiveUser().isPremium());
    }

    @Test
    public void favouritesAreListedNewestFirstAndDriveRecommendations() throws Exception {
        Answer<int[]> none = new Answer<>();
        rocker.getUserRecommendedMixes(userId, 5, none);
        // Before any favourite is added, the recommendations are an empty array rather than an
        // error.
        assertArrayEquals(new int[0], ok(none));
        for (int mixId : new int[]{3, 1}) {
            Answer<List<Mix>> cached = new Answer<>();
            // Each mix is cached before it is favourited, and getUserFavorites returns Mix objects
            // without a callback.
            rocker.getMix(new int[]{mixId}, cached);
            ok(cached);
            Answer<ResponseBody> added = new Answer<>();
            rocker.addMixToFavorites(userId, mixId, added);
            ok(added);
        }
        // Mix 3 was added before mix 1, and the list gives 1 then 3, so the newest comes first.
        assertEquals(Arrays.asList(1, 3), ids(rocker.getUserFavorites()));
        Answer<int[]> recommended = new Answer<>();
        rocker.getUserRecommendedMixes(userId, 5, recommended);
        // With 1 and 3 as favourites, mix 2 is the one recommended.
        assertArrayEquals(new int[]{2}, ok(recommended));
        Answer<ResponseBody> removed = new Answer<>();
        rocker.removeMixFromFavorites(userId, 3, removed);
        ok(removed);
        assertEquals(Arrays.asList(1), ids(rocker.getUserFavorites()));
        Answer<ResponseBody> unknown = new Answer<>();
        // Mix 42 is unknown, so the add fails and the list stays as it was.
        rocker.addMixToFavorites(userId, 42, unknown);
        assertNotNull(unknown.error());
        assertEquals(Arrays.asList(1), ids(rocker.getUserFavorites()));
    }

    @Test
    public void commentsAndRatingsArePosted() throws Exception {
        Answer<ResponseBody> comment = new Answer<>();
        rocker.postNewMixComment(2, "Nice", userId, comment);
        // The server's response numbers this as the first comment, and the server keeps the posted
        // text.
        assertTrue(ok(comment).string().contains("\"comment_number\":\"1\""));
        assertEquals("Nice", host.server.comments.get(0).get("comment_text"));
        Answer<ResponseBody> rating = new Answer<>();
        rocker.postNewMixRating(1, 5, rating);
        // After this rating, mix 1 reports 3 votes.
        assertTrue(ok(rating).string().contains("\"number_votes\":3"));
        Answer<ResponseBody> outOfRange = new Answer<>();
        // A rating of 9 is refused with an error.
        rocker.postNewMixRating(1, 9, outOfRange);
        assertNotNull(outOfRange.error());
    }

    @Test
    public void logoutClearsTheActiveUser() {
        rocker.logout();
        assertNull(rocker.getActiveUser());
    }

    private static List<Integer> ids(List<Mix> mixes) {
        // Keeps the list order, so the assertions check ordering as well as contents.
        List<Integer> ids = new ArrayList<>();
        for (Mix mix : mixes) {
            ids.add(mix.getId());
        }
        return ids;
    }
}
