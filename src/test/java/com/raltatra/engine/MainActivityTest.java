package com.raltatra.engine;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends EngineTestCase {
	@Test
	public void lifecycleReachesTheEngine() throws Exception {
		assertEquals(Arrays.asList("initJNI", "initJNI", "callOnResume"), heard());

		controller.pause();
		controller.resume();
		controller.get().onBackPressed();
		assertEquals(Arrays.asList("callOnPause", "callOnResume", "callOnBackKeyPressed"), heard().subList(3, 6));

		controller.pause().stop().destroy();
		assertEquals(2, Collections.frequency(heard(), "releaseJNI"));
	}
}
