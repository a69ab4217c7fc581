/*
 * Drives free-play games (game type 0) through GameActivity under Robolectric. The Games helpers
 * start the game and give its surface a size, send touches, and read the renderer's rings and
 * state through reflection. Each test waits for a renderer state, acts, and then checks the counts
 * stored in the shared preferences and whether the activity is finishing. The After hook pauses
 * the activity; RecreationTest shows that pausing ends the render thread.
 */
package jp.gr.java_conf.yos731asw.RingsOfNumbers;

import static jp.gr.java_conf.yos731asw.RingsOfNumbers.Games.*;
import static org.junit.Assert.*;

import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FreePlayTest {

	private ActivityController<GameActivity> game;

	@After
	public void stop() {
		game.pause();
	}

	@Test
	public void solvingRecordsACompletedGameAndATapLeaves() {
		game = start(0, 1);
		FieldRenderer renderer = renderer(game.get());
		NumberRing[] rings = rings(renderer);
		assertEquals(3, rings.length);
		assertEquals(8, rings[0].getValues().length);
		assertEquals(1, renderer.state);
		// State 1 holds right after start, but the renderer's thread moves it on, so later states
		// are polled with a time limit rather than checked once.
		waitForState(renderer, 2);

		PlayFieldSurfaceView view = surface(game.get());
		// A tap near the top-left corner flips showRowSum. Each assert uses the opposite value as
		// its default, so a missing key fails the check.
		tapShowSum(view);
		assertFalse(prefs().getBoolean("showRowSum", true));
		tapShowSum(view);
		assertTrue(prefs().getBoolean("showRowSum", false));

		solve(view, renderer);
		waitForState(renderer, 5);
		// The counts are kept per difficulty, and each key ends in the difficulty's number.
		assertEquals(1, prefs().getInt("freePlayGameCount1", 0));
		assertEquals(1, prefs().getInt("freePlayCompletedCount1", 0));
		// Once the game has ended, a tap at the centre leaves the activity.
		tap(view, WIDTH / 2, HEIGHT / 2);
		assertTrue(game.get().isFinishing());
	}

	@Test
	public void givingUpLinesTheRingsUpAndRecordsAGameNotCompleted() {
		game = start(0, 0);
		FieldRenderer renderer = renderer(game.get());
		NumberRing[] rings = rings(renderer);
		assertEquals(6, rings[0].getValues().length);
		waitForState(renderer, 2);

		tapGiveUp(surface(game.get()));
		// After giving up, every ring stands at ring 0's selected index.
		for (NumberRing ring : rings) assertEquals(rings[0].getSelected(), ring.getSelected());
		assertEquals(1, prefs().getInt("freePlayGameCount0", 0));
		assertEquals(0, prefs().getInt("freePlayCompletedCount0", 0));
		waitForState(renderer, 7);
		tap(surface(game.get()), WIDTH / 2, HEIGHT / 2);
		assertTrue(game.get().isFinishing());
	}

	@Test
	public void backRecordsAGameNotCompletedAndLeaves() {
		game = start(0, 2);
		assertEquals(4, rings(renderer(game.get())).length);
		// Pressing back mid-game counts as a game that was not completed, at difficulty 2.
		game.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, prefs().getInt("freePlayGameCount2", 0));
		assertEquals(0, prefs().getInt("freePlayCompletedCount2", 0));
		assertTrue(game.get().isFinishing());
	}
}
