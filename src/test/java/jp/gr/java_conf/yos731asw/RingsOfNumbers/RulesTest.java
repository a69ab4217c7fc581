/*
 * Tests the game rules directly against the renderer and the timer classes, without a running
 * game. created() only runs create and then sizes the surface, so no render thread moves the rings
 * between a change and its check. Boards are generated 200 times for each difficulty and compared
 * with a table. Drags and giving up are tried on boards built by inPlay. The timers are stepped by
 * hand with the current and previous times in milliseconds.
 */
package jp.gr.java_conf.yos731asw.RingsOfNumbers;

import static jp.gr.java_conf.yos731asw.RingsOfNumbers.Games.*;
import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	/** A free-play game created but not resumed, so no render thread moves its rings. */
	private static GameActivity created() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class);
		GameActivity game = Robolectric.buildActivity(GameActivity.class, intent).create().get();
		sized(game);
		return game;
	}

	@Test
	public void everyBoardAddsUpInEachColumnWithinItsValuesAndStartsUnsolved() {
		GameActivity game = created();
		// Each row, indexed by difficulty 0..2, holds the ring count, the values per ring, and the
		// lowest and highest value.
		int[][] presets = {{3, 6, 1, 5}, {3, 8, 1, 9}, {4, 8, 1, 9}};
		for (int difficulty = 0; difficulty < presets.length; difficulty++) {
			for (int board = 0; board < 200; board++) {
				game.startFreePlay(difficulty);
				FieldRenderer renderer = renderer(game);
				NumberRing[] rings = rings(renderer);
				int target = (Integer) get(renderer, "sumNumber");
				assertEquals(presets[difficulty][0], rings.length);
				// A column is the same raw index on every ring and must add up to the board's
				// sumNumber. The rows the player sees start at each ring's selected index, and
				// solved must find at least one that does not add up.
				for (int column = 0; column < presets[difficulty][1]; column++) {
					int sum = 0;
					for (NumberRing ring : rings) {
						int value = ring.getValue(column);
						assertTrue(value >= presets[difficulty][2] && value <= presets[difficulty][3]);
						sum += value;
					}
					assertEquals(target, sum);
				}
				assertFalse(solved(rings, target));
			}
		}
	}

	/** A game in play whose rings of 1..8 stand at the given indexes. */
	private static FieldRenderer inPlay(GameActivity game, int... selected) {
		FieldRenderer renderer = renderer(game);
		NumberRing[] rings = new NumberRing[selected.length];
		// Every ring holds the same eight values, so giving up can be judged by the selected
		// indexes alone.
		for (int i = 0; i < rings.length; i++) rings[i] = new NumberRing(new int[] {1, 2, 3, 4, 5, 6, 7, 8}, selected[i]);
		renderer.startGame(rings, 8, 12);
		// setState(2) puts the game straight into play.
		renderer.setState(2);
		return renderer;
	}

	@Test
	public void aDraggedRingSnapsToTheNearestStepAndWraps() {
		GameActivity game = created();
		FieldRenderer renderer = inPlay(game, 0, 2, 0);
		NumberRing ring = rings(renderer)[1];
		// {degrees dragged, index after, angle left}
		double[][] drags = {{100, 0, 10}, {115, 5, -20}, {-70, 7, 20}, {-60, 0, -15}};
		// The cases run in order, and each starts from the index the last one left. From index 2,
		// a 100-degree drag is two 45-degree slots plus 10, giving index 0 with 10 degrees left.
		// The next drag of 115 is 25 past two slots, more than half a slot, so it counts three
		// slots back to index 5 with -20 left. Negative drags count the index up and wrap from 7
		// to 0.
		for (double[] drag : drags) {
			// Only the angle is reset; the index carries over from the previous case.
			ring.setAngle(0);
			drag(surface(game), renderer, 1, 120, 120 + drag[0]);
			assertEquals((int) drag[1], ring.getSelected());
			assertEquals(drag[2], ring.getAngle(), 0.001);
		}
		// Dragging ring 1 must leave its neighbours where they were.
		assertEquals(0, rings(renderer)[0].getSelected());
		assertEquals(0, rings(renderer)[2].getSelected());
	}

	@Test
	public void givingUpTurnsEachRingTheShorterWayIntoLine() {
		GameActivity game = created();
		// ring 0 at 3: ring 1 turns 2 steps, ring 2 back 2, ring 3 half a turn back
		FieldRenderer renderer = inPlay(game, 3, 1, 5, 7);
		// State 6 is giving up. Each ring's index is set to ring 0's at once, and its angle holds
		// the turn still to be shown: 45 degrees per step, positive when the index rises. When
		// both ways are half a turn, as with ring 3 going from 7 to 3, the negative way is taken.
		renderer.setState(6);
		double[] angles = {0, 90, -90, -180};
		for (int i = 0; i < angles.length; i++) {
			assertEquals(3, rings(renderer)[i].getSelected());
			assertEquals(angles[i], rings(renderer)[i].getAngle(), 0.001);
		}
		// ring 0 at 7 with ring 1 six steps behind, then at 1 with ring 1 six ahead: each turns the
		// two steps the other way
		renderer = inPlay(game, 7, 1);
		renderer.setState(6);
		assertEquals(-90, rings(renderer)[1].getAngle(), 0.001);
		renderer = inPlay(game, 1, 7);
		renderer.setState(6);
		assertEquals(90, rings(renderer)[1].getAngle(), 0.001);
	}

	@Test
	public void theTimersRunTheirCycles() {
		// Each advance gets times 50 ms apart. The loop tracks the highest alpha seen and stops
		// when advance returns true.
		PulseTimer pulse = new PulseTimer();
		int peak = 0;
		int t = 0;
		do {
			t += 50;
			peak = Math.max(peak, pulse.alpha);
		} while (!pulse.advance(t, t - 50));
		assertEquals(0x78000000, peak);
		// three cycles of a second each
		assertTrue(t >= 3000 && t <= 3050);

		FadeTimer fade = new FadeTimer();
		fade.reset();
		// The fade reads 0 at the end of its first second and 0xff000000 at the end of its second.
		fade.advance(1000, 0);
		assertEquals(0, fade.alpha);
		fade.advance(2000, 1000);
		assertEquals(0xff000000, fade.alpha);

		StepTimer step = new StepTimer();
		step.advance(1000, 0);
		assertEquals(68, step.alpha);
		step.advance(1500, 1000);
		assertEquals(34, step.alpha);

		RingRotation rotation = new RingRotation();
		NumberRing[] rings = {new NumberRing(new int[] {1}, 0), new NumberRing(new int[] {1}, 0)};
		// At 1500 ms ring 0 still stands at 0 and ring 1 at 90 degrees. By 2000 ms advance reports
		// done and ring 1 is back at 0.
		assertFalse(rotation.advance(1500, 0, rings));
		assertEquals(0, rings[0].getAngle(), 0.001);
		assertEquals(90, rings[1].getAngle(), 0.001);
		assertTrue(rotation.advance(2000, 1500, rings));
		assertEquals(0, rings[1].getAngle(), 0.001);
	}
}
