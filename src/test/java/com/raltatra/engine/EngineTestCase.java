package com.raltatra.engine;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Starts MainActivity as the host does, and reads what the engine stand-in heard. */
public abstract class EngineTestCase {
	protected ActivityController<MainActivity> controller;

	@Before
	public void startApp() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
	}

	/** The game thread's queue is in order: once this marker runs, all posted before it have run. */
	protected static void waitForGameThread() throws InterruptedException {
		CountDownLatch marker = new CountDownLatch(1);
		MainActivity.getInstance().getGameView().runOnGameThread(marker::countDown);
		assertTrue(marker.await(5, TimeUnit.SECONDS));
	}

	/** Makes the call on the game thread, as the engine does, and waits for it. */
	protected static void onGameThread(Runnable call) throws InterruptedException {
		MainActivity.getInstance().getGameView().runOnGameThread(call);
		waitForGameThread();
	}

	protected static List<String> heard() throws InterruptedException {
		waitForGameThread();
		List<String> calls = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GameNative")) {
			calls.add(item.msg);
		}
		return calls;
	}
}
