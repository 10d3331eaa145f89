/*
 * Robolectric tests of GameUtils' system commands and of its other calls into the engine, checked
 * through messages logged under the GameNative tag. Each command is made on the game thread and
 * the main looper is then idled, and heard waits for the game thread again before it reads the
 * log. Commands 1 to 4 drive the interstitial, the rewarded video, a purchase and opening a URL,
 * and command 99 records a Flurry event. Other tests cover the doc directory, the promotion list,
 * the ad step, ad removal and killing the process.
 */
package com.raltatra.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.Process;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import ads.AdNetwork;
import billing.BillingService;

@RunWith(RobolectricTestRunner.class)
public class GameUtilsTest extends EngineTestCase {
	/** The engine's system command, made on the game thread; the UI thread's part runs on idle. */
	private static List<String> command(int cmd, String arg) throws InterruptedException {
		onGameThread(() -> GameUtils.handleSystemCmd(cmd, arg));
		shadowOf(Looper.getMainLooper()).idle();
		return heard();
	}

	@Test
	public void interstitialThatDoesNotShowIsReported() throws Exception {
		// AdNetwork's showInterstitial returns a reason here, so command 1 reports a failure with
		// an empty argument after the space.
		assertTrue(command(1, "").contains("callSystemCommand ShowInterstitialADFailed "));
	}

	@Test
	public void rewardedVideoFailsOrPays() throws Exception {
		assertTrue(command(2, "").contains("callSystemCommand WatchRewardVideoFailed no rewarded video loaded"));
		// Loading a reward lets the next show pay it; the message joins the id and the amount with
		// ^, which gives coins^50.
		AdNetwork.loadRewardedVideo("coins", 50);
		assertTrue(command(2, "").contains("callSystemCommand WatchRewardVideoOver coins^50"));
	}

	@Test
	public void purchaseSucceedsOnlyWhenPaid() throws Exception {
		// BillingService keeps paid in a static field, so the test sets it each time and resets it
		// at the end for later tests.
		BillingService.setPaid(false);
		assertFalse(command(3, "gems").toString().contains("callOnBuyProductSucceed"));
		BillingService.setPaid(true);
		assertTrue(command(3, "gems").contains("callOnBuyProductSucceed gems"));
		BillingService.setPaid(false);
	}

	@Test
	public void openURLFallsBackToTheWebStore() throws Exception {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// An http URL is opened as it is given.
		command(4, "http://example.com/");
		assertEquals("http://example.com/", app.getNextStartedActivity().getDataString());

		// The host's own setting, and the system's chooser that a device has.
		app.checkActivities(true);
		ResolveInfo chooserActivity = new ResolveInfo();
		chooserActivity.activityInfo = new ActivityInfo();
		chooserActivity.activityInfo.packageName = "android";
		chooserActivity.activityInfo.name = "ChooserActivity";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), chooserActivity);
		command(4, "market://details?id=com.example.game");
		Intent chooser = app.getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Open with", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent web = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
		assertEquals("http://play.google.com/store/apps/details?id=com.example.game", web.getDataString());
	}

	/** Flurry is one per process: it records offline in the files of the first app that built it. */
	private static boolean flurryRecorded(String... parts) throws IOException {
		// This searches every file under the JVM temp directory; each is read as ISO-8859-1, so
		// any byte maps to one char.
		try (Stream<Path> files = Files.walk(Paths.get(System.getProperty("java.io.tmpdir")))) {
			for (Path file : (Iterable<Path>) files::iterator) {
				if (file.toString().contains(".fstreaming") && Files.isRegularFile(file)) {
					String frames = new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
					// This is true only when a single file holds every part.
					if (Arrays.stream(parts).allMatch(frames::contains)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	@Test
	public void levelIsTrackedAsFlurryEvent() throws Exception {
		// The argument splits on ^ into an event name, a parameter key and a value: Level, Error
		// and Success.
		command(99, "Level^Error^Success");
		Base64.Encoder b64 = Base64.getEncoder();
		// The expected frame text holds the names Base64-encoded, so it is built the same way
		// here.
		String event = "\"fl.event.name\":\"" + b64.encodeToString("Level".getBytes()) + "\"";
		String params = "{\"" + b64.encodeToString("Error".getBytes()) + "\":\"" + b64.encodeToString("Success".getBytes()) + "\"}";
		boolean recorded = false;
		// This polls up to 50 times at 100 ms, about five seconds, because the record can appear
		// some time after the command.
		for (int i = 0; i < 50 && !recorded; i++) {
			Thread.sleep(100);
			recorded = flurryRecorded(event, params);
		}
		assertTrue(recorded);

		// Only two ^-separated parts make the call throw; it is made directly here, not on the
		// game thread.
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> GameUtils.handleSystemCmd(99, "Level^Error"));
		List<String> before = heard();
		// Command 5 leaves the log exactly as it was.
		assertEquals(before, command(5, "anything"));
	}

	@Test
	public void docDirectoryIsMade() {
		String path = GameUtils.getDocDirectory();
		// The path is the files dir, then raltatra/Doc/, then the package name from
		// getDocFolderName, ending in a slash.
		assertEquals(MainActivity.getInstance().getFilesDir() + "/raltatra/Doc/com.raltatra.engine/", path);
		assertTrue(new File(path).isDirectory());
	}

	@Test
	public void badPromotionEndsTheListAndKeepsEarlierOnes() throws Exception {
		// Entry 8 has no Priority and no URL, so the list stops there and the valid entry 9 is
		// never added.
		JSONArray games = new JSONArray("[{GameID:7,Priority:1,URL:'u7'},{GameID:8},{GameID:9,Priority:2,URL:'u9'}]");
		onGameThread(() -> GameUtils.setPromotionGameList(games));
		List<String> calls = heard();
		// Only the last two calls are compared, because the log also holds the calls from startup.
		assertEquals(Arrays.asList("clearAllGamePromotion", "addGamePromotion 7 1 u7"), calls.subList(calls.size() - 2, calls.size()));
	}

	@Test
	public void adStepReachesTheEngineOnTheCallingThread() throws Exception {
		// The game thread is drained first so that nothing from it is logged after setAdStep.
		waitForGameThread();
		// This is called on the test thread, and the log is read at once without waiting, so the
		// message must arrive during the call itself.
		GameUtils.setAdStepInfo(3, 7);
		List<ShadowLog.LogItem> now = ShadowLog.getLogsForTag("GameNative");
		assertEquals("setAdStep 3 7", now.get(now.size() - 1).msg);
	}

	@Test
	public void removeADSReachesTheEngine() throws Exception {
		GameUtils.removeADS();
		assertTrue(heard().contains("callSystemCommand RemoveAllADs "));
	}

	@Test
	public void killSelfKillsTheProcess() throws Exception {
		onGameThread(GameUtils::killSelf);
		// ShadowProcess records the kill instead of ending the JVM.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
