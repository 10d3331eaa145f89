/*
 * Robolectric tests of AudioEngine's sound players, with each call made on the game thread as the
 * engine makes it. The tests read AudioEngine's players array and the GameNative log. They cover
 * which player a new sound takes, freeing a player when its sound ends or is stopped, pause and
 * resume by id and for all sounds, seeking by time and by byte offset, and the delayed volume
 * change.
 */
package com.raltatra.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.FileInputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioEngineTest extends EngineTestCase {
	/**
	 * These are 48 zero bytes; the seek test relies on this length, since it expects a 32-byte
	 * source from offset 16.
	 */
	private static final byte[] SOUND = new byte[48];

	@Before
	public void decodeEverySoundAsOneSecond() {
		// Every source gets a 1000 ms duration and no preparation delay, so idling past 1000 ms
		// reaches the end of a sound.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new MediaInfo(1000, 0));
	}

	/** The engine plays each sound from the game thread. */
	private static void play(int id, boolean repeat) throws InterruptedException {
		onGameThread(() -> AudioEngine.playSoundFromBuffer(SOUND, id, repeat, 1f));
	}

	private static AudioEngine.FileMediaPlayer player(int i) {
		return AudioEngine.players[i];
	}

	private static void idleMainFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void eleventhSoundTakesPlayerZero() throws Exception {
		play(1, false);
		// This is kept so that after the loop the test can check that this file was closed when
		// sound 11 took its player.
		FileInputStream first = player(0).dataStream;
		for (int id = 2; id <= 11; id++) {
			play(id, false);
		}
		// The test expects the eleventh sound to take player zero and cut off sound 1, while
		// player 1 still holds sound 2.
		assertEquals(11, player(0).getSoundId());
		assertTrue(player(0).isPlaying());
		assertEquals(2, player(1).getSoundId());
		// The cut-off sound's file is closed, and no sound leaves a file in the cache.
		assertFalse(first.getFD().valid());
		assertEquals(0, MainActivity.getInstance().getCacheDir().list((dir, name) -> name.startsWith("tmep")).length);
	}

	@Test
	public void endOfSoundFreesPlayerUnlessItRepeats() throws Exception {
		play(1, false);
		play(2, true);
		// 1500 ms passes the end of the one-second sound 1, while sound 2 repeats.
		idleMainFor(1500);
		assertTrue(player(0).isFree());
		assertFalse(player(1).isFree());
		assertTrue(player(1).playing);
		assertTrue(player(1).isPlaying());
		// 1500 ms minus one full 1000 ms pass leaves sound 2 at 500 ms.
		assertEquals(500, player(1).getCurrentPosition());
		assertTrue(heard().contains("onAudioOver 1"));
		assertFalse(heard().contains("onAudioOver 2"));
	}

	@Test
	public void stopFreesWithoutOnAudioOver() throws Exception {
		play(1, false);
		play(2, false);
		play(3, true);
		// Stopping id 2 frees only player 1, which the second play took.
		onGameThread(() -> AudioEngine.stopSound(2));
		assertTrue(player(1).isFree());
		assertFalse(player(0).isFree());
		onGameThread(AudioEngine::stopAllSounds);
		assertTrue(player(0).isFree() && player(2).isFree());
		idleMainFor(1500);
		// Idling past where the sounds would have ended shows that a stopped sound reports no
		// onAudioOver.
		assertFalse(heard().toString().contains("onAudioOver"));
	}

	@Test
	public void pauseAndResume() throws Exception {
		// As on a device, a call that the player's state doesn't allow fails.
		for (AudioEngine.FileMediaPlayer player : AudioEngine.players) {
			shadowOf(player).setInvalidStateBehavior(InvalidStateBehavior.ASSERT);
		}
		play(1, false);
		play(2, false);
		onGameThread(() -> AudioEngine.pauseSound(1));
		assertFalse(player(0).isPlaying());
		onGameThread(() -> AudioEngine.resumeSound(1));
		assertTrue(player(0).isPlaying());
		onGameThread(AudioEngine::pauseAllSounds);
		assertFalse(player(0).isPlaying() || player(1).isPlaying());
		onGameThread(AudioEngine::resumeAllSounds);
		assertTrue(player(0).isPlaying() && player(1).isPlaying());

		// The app's own pause and resume restart only what was playing.
		onGameThread(() -> AudioEngine.pauseSound(2));
		// controller.pause and resume go through MainActivity's onPause and onResume, which call
		// AudioEngine.pause and resume.
		controller.pause();
		assertFalse(player(0).isPlaying());
		controller.resume();
		assertTrue(player(0).isPlaying());
		// Sound 2 was paused by id before the app paused, so the app's resume leaves it paused.
		assertFalse(player(1).isPlaying());

		// A stopped player that still holds the id is skipped for the one that plays it.
		play(1, false);
		onGameThread(() -> AudioEngine.stopSound(1));
		onGameThread(() -> AudioEngine.pauseSound(1));
		onGameThread(() -> AudioEngine.resumeSound(1));
		// The second play of id 1 took player 2, the first free one, and this checks that pause
		// and resume by id acted on it.
		assertTrue(player(2).isPlaying());
	}

	@Test
	public void seekByTimeAndByteOffset() throws Exception {
		play(1, false);
		onGameThread(() -> AudioEngine.seekToTime(1, 300));
		// This runs what is already due on the main looper before the position is read.
		idleMainFor(0);
		assertEquals(300, player(0).getCurrentPosition());

		onGameThread(() -> AudioEngine.seekToPos(1, 16));
		ShadowMediaPlayer shadow = shadowOf(player(0));
		// The test expects the same file descriptor set as the source from offset 16, with length
		// 48 - 16 = 32.
		assertEquals(DataSource.toDataSource(player(0).dataStream.getFD(), 16, 32), shadow.getDataSource());
		assertEquals(48, player(0).fileLength);
		assertTrue(player(0).isPlaying());
	}

	@Test
	public void volumeChangesAfter200ms() throws Exception {
		play(1, false);
		onGameThread(() -> AudioEngine.setVolume(1, 0.25f));
		idleMainFor(199);
		// At 199 ms the old volume of 1 still holds; the change falls due at 200 ms.
		assertEquals(1f, shadowOf(player(0)).getLeftVolume(), 0f);
		idleMainFor(1);
		assertEquals(0.25f, shadowOf(player(0)).getLeftVolume(), 0f);
	}
}
