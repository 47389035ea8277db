/*
 * Robolectric tests of playback. Rocker's controls become intents to RockerPlayService, which runs
 * RMRPlayer and reports through a player-info broadcast. setUp caches mix 1 and loads it, which
 * opens a current PlayLog at start point 0. The tests read the last broadcast through info() and
 * the current log through currentLog(). Play logs are posted to the host's server, and the tests
 * wait for that upload and for the local batch to empty.
 */
package com.quamevio.sdk.playback;

import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.c25k.reboot.Host;
import com.c25k.reboot.Host.Answer;
import com.quamevio.sdk.Rocker;
import com.quamevio.sdk.models.Mix;
import com.quamevio.sdk.models.MixDownload;
import com.quamevio.sdk.models.PlayLog;
import com.quamevio.sdk.models.QuameVioDb;
import com.quamevio.sdk.models.RMRPlayerInfo;
import com.quamevio.sdk.utils.RockerUtils;
import com.un4seen.bass.BASS;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback: Rocker's intents reach RockerPlayService as Android delivers them, and RMRPlayer
 * runs on the BASS stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RockerPlayServiceTest {

    private Host host;
    private Rocker rocker;
    private Mix mix;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        rocker = Rocker.getInstance();
        rocker.setup(host.app);
        Answer<Mix> answer = new Answer<>();
        rocker.getMix(1, answer);
        mix = answer.get();
        rocker.loadMix(mix);
        host.runServices();
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    private RMRPlayerInfo info() {
        // Reads the RMRPlayerInfo parcel from the most recent player-info broadcast.
        return host.lastBroadcast(RockerPlayService.BROADCAST_PLAYER_INFO, 1000).getParcelableExtra("player_info");
    }

    private PlayLog currentLog() {
        return QuameVioDb.getInstance().getCurrentMixLog(host.app);
    }

    private void send(String action) throws Exception {
        host.app.startService(new Intent(host.app, RockerPlayService.class).setAction(action));
        host.runServices();
    }

    @Test
    public void playSkipPauseAndFinishAreBroadcastAndLogged() throws Exception {
        assertEquals(0, currentLog().getStartPoint());
        // Play then one skip puts the position at 150 inside Pick It Up, with a buffer progress of
        // 0 for a streamed mix, and counts one skip on the current log.
        rocker.play();
        rocker.skip();
        host.runServices();
        RMRPlayerInfo info = info();
        assertEquals(1, info.getMixId());
        assertEquals(RMRPlayer.STATE_PLAYING, info.getPlayerState());
        assertEquals(150, info.getCurrentPosition());
        assertEquals(1800, info.getMaxLength());
        assertEquals(0, info.getBufferProgress());
        assertEquals("Pick It Up", info.getCurrentTrack().getTrackTitle());
        assertEquals(1, currentLog().getSkipCount());

        // Pausing posts the log with a total of 150 and one skip, then removes it from the local
        // batch.
        rocker.pause();
        host.runServices();
        assertEquals(RMRPlayer.STATE_PAUSED, info().getPlayerState());
        Host.await(() -> host.server.playLogs.size() == 1);
        assertEquals("150", host.server.playLogs.get(0).get("total_time"));
        assertEquals("1", host.server.playLogs.get(0).get("skips"));
        Host.await(() -> QuameVioDb.getInstance().getMixLogBatch(host.app).isEmpty());

        // The next session starts at 150, where the pause left it; one more skip adds 150, so the
        // stop posts a total of 150 from start point 150.
        rocker.play();
        rocker.skip();
        rocker.stop();
        host.runServices();
        assertEquals(RMRPlayer.STATE_ENDED, info().getPlayerState());
        Host.await(() -> host.server.playLogs.size() == 2);
        assertEquals("150", host.server.playLogs.get(1).get("total_time"));
        assertEquals("150", host.server.playLogs.get(1).get("start_point"));
    }

    @Test
    public void loadingAnotherMixEndsTheLogWhereThePreviousMixWas() throws Exception {
        rocker.play();
        rocker.skip();
        host.runServices();
        Answer<Mix> other = new Answer<>();
        rocker.getMix(2, other);
        // Loading mix 2 closes mix 1's log at 150 and keeps it in the batch, then opens a current
        // log for mix 2.
        rocker.loadMix(other.get());
        host.runServices();
        List<PlayLog> ended = QuameVioDb.getInstance().getMixLogBatch(host.app);
        assertEquals(1, ended.get(0).getMixId());
        assertEquals(150, ended.get(0).getTotalTime());
        assertEquals(2, currentLog().getMixId());
    }

    @Test
    public void aDownloadedMixPlaysFromItsFile() throws Exception {
        File file = new File(RockerUtils.getMixFilePath(host.app, mix));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        // The file and a row at progress 100 mark mix 1 as downloaded; loading it again then
        // reports a buffer progress of 100 instead of 0.
        QuameVioDb.getInstance().addDownload(host.app, new MixDownload(5, 1, 100, 0));
        rocker.loadMix(mix);
        rocker.play();
        host.runServices();
        assertEquals(100, info().getBufferProgress());
    }

    @Test
    public void theStateDecidesWhatTakesEffect() throws Exception {
        // A skip before play changes nothing: the position and the skip count stay 0.
        rocker.skip();
        host.runServices();
        assertEquals(0, info().getCurrentPosition());
        assertEquals(0, currentLog().getSkipCount());
        rocker.play();
        // Of 150, 40 and -1 the volume ends at 0.4, that is 40 / 100, so the later -1 does not
        // take effect.
        rocker.changeVolume(150);
        rocker.changeVolume(40);
        rocker.changeVolume(-1);
        host.runServices();
        assertEquals(0.4f, BASS.BASS_GetVolume(), 0.001f);
        // Seeking to 400 seconds lands in Cool Down.
        host.app.startService(new Intent(host.app, RockerPlayService.class)
                .setAction(RockerPlayService.ACTION_SEEK_TO).putExtra(Rocker.EXTRA_SECONDS, 400.0));
        host.runServices();
        assertEquals("Cool Down", info().getCurrentTrack().getTrackTitle());
        // After stop, play does not restart the mix, so the skip leaves it ended and the service
        // not playing.
        rocker.stop();
        rocker.play();
        rocker.skip();
        host.runServices();
        assertEquals(RMRPlayer.STATE_ENDED, info().getPlayerState());
        assertFalse(host.service(RockerPlayService.class).isPlaying());
    }

    @Test
    public void theEndOfTheMixStopsOrLoops() throws Exception {
        rocker.setLooping(true);
        rocker.play();
        // Twelve skips of 150 reach 12 × 150 = 1800, the mix length; with looping on, the position
        // returns to 0.
        for (int i = 0; i < 12; i++) {
            rocker.skip();
        }
        host.runServices();
        info();
        assertEquals(0, info().getCurrentPosition());
        rocker.setLooping(false);
        // Without looping the same twelve skips end the mix, and play afterwards keeps it ended.
        for (int i = 0; i < 12; i++) {
            rocker.skip();
        }
        host.runServices();
        info();
        assertEquals(RMRPlayer.STATE_ENDED, info().getPlayerState());
        rocker.play();
        host.runServices();
        assertEquals(RMRPlayer.STATE_ENDED, info().getPlayerState());
    }

    @Test
    public void headsetMediaButtonNoisyAndFocusControlPlayback() throws Exception {
        rocker.play();
        host.runServices();
        RockerPlayService service = host.service(RockerPlayService.class);
        // Unplugging the headset (state 0) pauses, and plugging it back in (state 1) resumes.
        host.app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        info();
        assertFalse(service.isPlaying());
        host.app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        info();
        assertTrue(service.isPlaying());
        KeyEvent playPause = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        // Each play/pause key toggles playback, and becoming noisy pauses it.
        host.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, playPause));
        info();
        assertFalse(service.isPlaying());
        host.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, playPause));
        info();
        assertTrue(service.isPlaying());
        host.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        info();
        assertFalse(service.isPlaying());

        rocker.play();
        host.runServices();
        AudioManager audio = (AudioManager) host.app.getSystemService(AudioManager.class);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        // The volume starts at 1 so the ducked level is known: ducking gives 0.2, and regaining
        // focus restores 1 and keeps playing, while a full loss stops playback.
        BASS.BASS_SetVolume(1f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        info();
        assertEquals(0.2f, BASS.BASS_GetVolume(), 0.01f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        info();
        assertEquals(1f, BASS.BASS_GetVolume(), 0.01f);
        assertTrue(service.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(service.isPlaying());
    }

    @Test
    public void killingTheServiceStopsThePlayer() throws Exception {
        rocker.play();
        host.runServices();
        // Killing the service destroys it and clears the player's current mix.
        rocker.killService();
        host.runServices();
        assertNull(host.service(RockerPlayService.class));
        assertNull(RMRPlayer.instance().getCurrentMix());
    }
}
