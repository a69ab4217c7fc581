/*
 * Plays time-limit games (game type 1) and checks the rounds, the time left and the best-round
 * record kept in the shared preferences. saved builds a real game, pauses it and saves its state,
 * then overwrites the round, time-left and status keys. restore can then start a game in any
 * chosen situation without playing up to it. Times are in milliseconds: a game starts with 60000,
 * and each cleared round adds 30000.
 */
package jp.gr.java_conf.yos731asw.RingsOfNumbers;

import static jp.gr.java_conf.yos731asw.RingsOfNumbers.Games.*;
import static org.junit.Assert.*;

import android.os.Bundle;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TimeLimitTest {

	private ActivityController<GameActivity> game;

	@After
	public void stop() {
		game.pause();
	}

	/** A game saved at once after its start, then given another round, time left and state. */
	static Bundle saved(int round, long timeLeft, int state) {
		ActivityController<GameActivity> first = start(1, 0);
		Bundle saved = new Bundle();
		// The first activity is only paused, and its values are overwritten in the bundle before
		// anyone uses it.
		first.pause().saveInstanceState(saved);
		saved.putInt("timeLimitRound", round);
		saved.putLong("timeLimitTimeLeft", timeLeft);
		saved.putInt("gameStatus", state);
		return saved;
	}

	static ActivityController<GameActivity> restore(Bundle saved) {
		// setup(saved) hands the bundle to both creation and restoring. No intent is given, so the
		// game comes entirely from the saved state.
		ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup(saved);
		sized(game.get());
		return game;
	}

	@Test
	public void clearingARoundStartsTheNextWithThirtySecondsMore() {
		game = start(1, 0);
		TimeLimitGame renderer = (TimeLimitGame) renderer(game.get());
		assertEquals(1, renderer.getRound());
		assertEquals(60000, renderer.getTimeLeft());
		assertEquals(3, rings(renderer).length);
		assertEquals(6, rings(renderer)[0].getValues().length);
		waitForState(renderer, 2);

		PlayFieldSurfaceView view = surface(game.get());
		solve(view, renderer);
		waitForState(renderer, 5);
		long left = renderer.getTimeLeft();
		long taken = renderer.getPlayTime();
		// What was taken and what remains must add up to the 60000 start, within a second of slack
		// for the gap between the two reads.
		assertTrue(taken > 0 && left < 60000);
		assertTrue(taken + left >= 60000 && taken + left < 61000);
		// Clearing a round writes no record; the record is written only when time runs out, as the
		// last test shows.
		assertEquals(0, prefs().getInt("timeLimitRecordRound", 0));

		// On a cleared round, the tap moves on to the next round instead of leaving.
		tap(view, WIDTH / 2, HEIGHT / 2);
		assertFalse(game.get().isFinishing());
		assertEquals(2, renderer.getRound());
		assertEquals(left + 30000, renderer.getTimeLeft());
		NumberRing[] rings = rings(renderer);
		// Round 2 takes its ring count and ring length from row 1 of LevelTable.levels, so rows
		// are indexed by round minus one.
		assertEquals(LevelTable.levels[1][0], rings.length);
		assertEquals(LevelTable.levels[1][1], rings[0].getValues().length);
		waitForState(renderer, 2);

		tapGiveUp(view);
		waitForState(renderer, 7);
		tap(view, WIDTH / 2, HEIGHT / 2);
		assertTrue(game.get().isFinishing());
	}

	@Test
	public void pastTheTableTheBoardStaysAtFourRingsOfEight() {
		// Saved in state 5 at the last round in the table with 5000 ms left. The tap must start
		// round levels.length + 1 with 5000 + 30000 ms.
		game = restore(saved(LevelTable.levels.length, 5000, 5));
		TimeLimitGame renderer = (TimeLimitGame) renderer(game.get());
		tap(surface(game.get()), WIDTH / 2, HEIGHT / 2);
		assertEquals(LevelTable.levels.length + 1, renderer.getRound());
		assertEquals(35000, renderer.getTimeLeft());
		assertEquals(4, rings(renderer).length);
		assertEquals(8, rings(renderer)[0].getValues().length);
	}

	@Test
	public void runningOutStoresTheRoundsClearedOnlyWhenTheyBeatTheBest() {
		prefs().edit().putInt("timeLimitRecordRound", 2).commit();
		// The best so far is 2. Running out at round 5 means 4 rounds cleared, which beats it.
		game = restore(saved(5, 300, 2));
		TimeLimitGame renderer = (TimeLimitGame) renderer(game.get());
		waitForState(renderer, 7);
		assertEquals(4, prefs().getInt("timeLimitRecordRound", 0));
		assertEquals(true, get(renderer, "newRecord"));
		assertEquals(0, renderer.getTimeLeft());

		PlayFieldSurfaceView view = surface(game.get());
		tap(view, WIDTH / 2, HEIGHT / 2);
		assertFalse(game.get().isFinishing());
		// A tap during the first 2 seconds of the result panel does not leave; a tap after that
		// does.
		waitFor("2 s on the panel", () -> renderer.getResultElapsed() >= 2000);
		tap(view, WIDTH / 2, HEIGHT / 2);
		assertTrue(game.get().isFinishing());
		// Paused here so this game's render thread ends before the field is replaced, because the
		// After hook pauses only the last game.
		game.pause();

		TextView best = Robolectric.buildActivity(StartTimeLimitActivity.class).setup().get().findViewById(R.id.textViewTimeLimitRecord);
		assertEquals("4", best.getText().toString());

		// Running out at round 4 means 3 cleared, below the stored 4, so the record stays and
		// newRecord is false.
		game = restore(saved(4, 300, 2));
		TimeLimitGame second = (TimeLimitGame) renderer(game.get());
		waitForState(second, 7);
		assertEquals(4, prefs().getInt("timeLimitRecordRound", 0));
		assertEquals(false, get(second, "newRecord"));
	}
}
