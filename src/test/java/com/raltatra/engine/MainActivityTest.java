/*
 * Checks that MainActivity uses its GameView as its content and passes each lifecycle step and the
 * back key to the engine, as read from the GameNative log.
 */
package com.raltatra.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.ViewGroup;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends EngineTestCase {
	@Test
	public void lifecycleReachesTheEngine() throws Exception {
		ViewGroup content = controller.get().findViewById(android.R.id.content);
		assertSame(controller.get().getGameView(), content.getChildAt(0));
		// Setup logs initJNI twice and then callOnResume.
		assertEquals(Arrays.asList("initJNI", "initJNI", "callOnResume"), heard());

		controller.pause();
		controller.resume();
		controller.get().onBackPressed();
		// Entries 3 to 5 come after the three startup entries.
		assertEquals(Arrays.asList("callOnPause", "callOnResume", "callOnBackKeyPressed"), heard().subList(3, 6));

		controller.pause().stop().destroy();
		// onDestroy purges both AudioEngine and GameUtils, and two releaseJNI entries are
		// expected.
		assertEquals(2, Collections.frequency(heard(), "releaseJNI"));
	}
}
