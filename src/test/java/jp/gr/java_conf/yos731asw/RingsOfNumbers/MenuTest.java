/*
 * Checks the menu and its two setup screens under Robolectric without running a game. The menu's
 * buttons start the setup activities for a result, and the free-play setup shows counts per
 * difficulty read from the shared preferences. route plays out the round trip: the menu asks for a
 * setup, the setup finishes, and its result goes back to the menu. ShadowActivity records each
 * started intent, so the tests inspect what would have launched instead of launching it.
 */
package jp.gr.java_conf.yos731asw.RingsOfNumbers;

import static jp.gr.java_conf.yos731asw.RingsOfNumbers.Games.prefs;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * getGlobalVisibleRect returns false when no part of the view is on screen. Comparing heights
	 * also catches a view cut off at the top or bottom.
	 */
	private static void assertOnScreen(View view) {
		Rect visible = new Rect();
		assertTrue(view.getGlobalVisibleRect(visible));
		assertEquals(view.getHeight(), visible.height());
	}

	@Test
	public void theMenuShowsItsVersionAdAndButtonsAndEachButtonStartsItsSetup() {
		Activity menu = Robolectric.buildActivity(RingsOfNumbersActivity.class).setup().get();
		assertEquals("Version 1.0", text(menu, R.id.textViewVersion));
		// The banner is found as the first child of the admob container, not by an id of its own.
		View ad = ((ViewGroup) menu.findViewById(R.id.admob)).getChildAt(0);
		assertTrue(ad instanceof AdView);
		assertOnScreen(ad);
		assertOnScreen(menu.findViewById(R.id.buttonFreePlay));
		assertOnScreen(menu.findViewById(R.id.buttonTimeLimit));

		menu.findViewById(R.id.buttonFreePlay).performClick();
		// Each call removes the start it returns, so the second click's start is the one read
		// next.
		ShadowActivity.IntentForResult started = shadowOf(menu).getNextStartedActivityForResult();
		assertEquals(StartFreePlayActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(1, started.requestCode);
		menu.findViewById(R.id.buttonTimeLimit).performClick();
		started = shadowOf(menu).getNextStartedActivityForResult();
		assertEquals(StartTimeLimitActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(2, started.requestCode);
	}

	@Test
	public void theFreePlaySetupShowsEachDifficultysFigures() {
		// Stored before the setup screen is built: 3 games at difficulty 1, of which 2 were
		// completed.
		prefs().edit().putInt("freePlayGameCount1", 3).putInt("freePlayCompletedCount1", 2).commit();
		Activity setup = Robolectric.buildActivity(StartFreePlayActivity.class).setup().get();
		assertEquals("Easy", text(setup, R.id.textViewFreePlayDifficultyValue));
		SeekBar seekBar = setup.findViewById(R.id.seekBarFreePlayDifficulty);
		// Once the bar moves to 1, not completed is 3 - 2 = 1 and the ratio 2 of 3 shows as 66%,
		// so the percentage is cut down, not rounded up.
		seekBar.setProgress(1);
		assertEquals("Normal", text(setup, R.id.textViewFreePlayDifficultyValue));
		assertEquals("3", text(setup, R.id.textViewFreePlayTotalGames));
		assertEquals("2", text(setup, R.id.textViewFreePlayCompleted));
		assertEquals("1", text(setup, R.id.textViewFreePlayNotCompleted));
		assertEquals("66%", text(setup, R.id.textViewFreePlayRatioOfCompleted));
		seekBar.setProgress(2);
		assertEquals("Hard", text(setup, R.id.textViewFreePlayDifficultyValue));
		// Nothing is stored for difficulty 2, so the counts read 0 and the ratio shows 0% instead
		// of failing on zero games.
		assertEquals("0", text(setup, R.id.textViewFreePlayTotalGames));
		assertEquals("0", text(setup, R.id.textViewFreePlayNotCompleted));
		assertEquals("0%", text(setup, R.id.textViewFreePlayRatioOfCompleted));
	}

	@Test
	public void theTimeLimitSetupShowsADashWithNoBestRound() {
		Activity setup = Robolectric.buildActivity(StartTimeLimitActivity.class).setup().get();
		// The shared preferences hold no best round here, so the record shows a dash.
		assertEquals("-", text(setup, R.id.textViewTimeLimitRecord));
	}

	/** Starts the setup screen that the menu asked for and hands its result back to the menu. */
	private static Intent route(Activity menu, int button, boolean start, int progress) throws ClassNotFoundException {
		menu.findViewById(button).performClick();
		Intent request = shadowOf(menu).getNextStartedActivity();
		// The setup class is taken from the recorded intent and built with that same intent, so
		// the extras the menu put on it reach the setup.
		Activity setup = Robolectric.buildActivity(Class.forName(request.getComponent().getClassName()).asSubclass(Activity.class), request).setup().get();
		if (start) {
			// A negative progress leaves the bar alone; only the free-play setup has this bar.
			if (progress >= 0) ((SeekBar) setup.findViewById(R.id.seekBarFreePlayDifficulty)).setProgress(progress);
			setup.findViewById(button == R.id.buttonFreePlay ? R.id.buttonFreePlayStart : R.id.buttonTimeLimitStart).performClick();
		} else {
			// Back finishes the setup without pressing start.
			setup.onBackPressed();
		}
		assertTrue(setup.isFinishing());
		// Robolectric does not deliver results by itself. receiveResult passes the setup's result
		// code and intent to the menu's onActivityResult.
		shadowOf(menu).receiveResult(request, shadowOf(setup).getResultCode(), shadowOf(setup).getResultIntent());
		// Returns whatever the menu started in reply, or null if it started nothing.
		return shadowOf(menu).getNextStartedActivity();
	}

	@Test
	public void anOkResultStartsTheGameAndBackStartsNone() throws ClassNotFoundException {
		Activity menu = Robolectric.buildActivity(RingsOfNumbersActivity.class).setup().get();
		Intent game = route(menu, R.id.buttonFreePlay, true, 2);
		assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
		assertEquals(0, game.getIntExtra("gameType", -1));
		assertEquals(2, game.getIntExtra("difficulty", -1));

		game = route(menu, R.id.buttonTimeLimit, true, -1);
		assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
		assertEquals(1, game.getIntExtra("gameType", -1));

		// Backing out of either setup must start no game.
		assertNull(route(menu, R.id.buttonFreePlay, false, -1));
		assertNull(route(menu, R.id.buttonTimeLimit, false, -1));
	}
}
