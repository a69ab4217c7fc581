/*
 * Checks that GameActivity keeps a game across recreation, where its state is saved and a new
 * activity is built. It also checks that time spent paused is left out of the play time. Boards
 * are compared by ring values and selected indexes, not by identity, because the renderer after
 * recreation is a new object.
 */
package jp.gr.java_conf.yos731asw.RingsOfNumbers;

import static jp.gr.java_conf.yos731asw.RingsOfNumbers.Games.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RecreationTest {

	private ActivityController<GameActivity> game;

	@After
	public void stop() {
		game.pause();
	}

	private static void assertSameRings(NumberRing[] expected, NumberRing[] actual) {
		assertEquals(expected.length, actual.length);
		for (int i = 0; i < expected.length; i++) {
			assertArrayEquals(expected[i].getValues(), actual[i].getValues());
			assertEquals(expected[i].getSelected(), actual[i].getSelected());
		}
	}

	@Test
	public void aRecreatedFreePlayGameKeepsItsBoardAndDifficulty() {
		game = start(0, 2);
		NumberRing[] before = rings(renderer(game.get()));
		// recreate saves the state and builds a new activity, and the new surface needs its size
		// again, which sized supplies.
		game.recreate();
		sized(game.get());
		FieldRenderer renderer = renderer(game.get());
		assertSameRings(before, rings(renderer));
		// The restored game is in state 2 at once, without the wait the first start needed.
		assertEquals(2, renderer.state);

		tapGiveUp(surface(game.get()));
		assertEquals(1, prefs().getInt("freePlayGameCount2", 0));
		// Only difficulty 2's count rises, which shows the difficulty survived recreation as well.
		assertEquals(0, prefs().getInt("freePlayGameCount0", 0));
	}

	@Test
	public void aRecreatedTimeLimitGameKeepsItsRoundTimeAndRecord() {
		// Restored at round 3 with 300 ms left and state 2, which runs out of time into state 7.
		game = TimeLimitTest.restore(TimeLimitTest.saved(3, 300, 2));
		TimeLimitGame before = (TimeLimitGame) renderer(game.get());
		waitForState(before, 7);
		// Pausing ends the render thread, so the play time read next cannot change before
		// recreate.
		game.pause();
		long playTime = before.getPlayTime();
		game.recreate();
		TimeLimitGame renderer = (TimeLimitGame) renderer(game.get());
		assertNotSame(before, renderer);
		assertSameRings(rings(before), rings(renderer));
		assertEquals(7, renderer.state);
		assertEquals(3, renderer.getRound());
		assertEquals(0, renderer.getTimeLeft());
		assertEquals(playTime, renderer.getPlayTime());
		// The flag that marks a new best round survives recreation too.
		assertEquals(true, get(renderer, "newRecord"));
	}

	@Test
	public void timeSpentPausedIsNotCounted() throws InterruptedException {
		game = start(0, 0);
		FieldRenderer renderer = renderer(game.get());
		waitForState(renderer, 2);
		// The sleeps give the render thread time to run. Pausing must end that thread, which the
		// check on its state confirms.
		Thread.sleep(200);
		game.pause();
		assertEquals(Thread.State.TERMINATED, ((Thread) get(surface(game.get()), "renderThread")).getState());
		long before = renderer.getPlayTime();
		Thread.sleep(1000);
		assertEquals(before, renderer.getPlayTime());

		game.resume();
		Thread.sleep(200);
		game.pause();
		long counted = renderer.getPlayTime() - before;
		// The game ran for about 200 ms after resuming, so the counted time must be above 0 and
		// well below the 1000 ms spent paused.
		assertTrue("counted " + counted, counted > 0 && counted < 800);
	}
}
