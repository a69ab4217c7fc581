/*
 * Shared helpers for the Robolectric game tests. start builds GameActivity from an intent carrying
 * gameType and difficulty and then reports a 480 x 800 surface size to it. The accessors read
 * private fields of the renderer and surface by name through reflection, so a renamed field fails
 * the tests with an AssertionError at run time rather than at compile time. The touch helpers turn
 * pixel positions into MotionEvents. The wait helpers poll, because the renderer's state changes
 * on its own thread.
 */
package jp.gr.java_conf.yos731asw.RingsOfNumbers;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The host's part of a game: a surface size, touches, and a look at the renderer's state. */
class Games {

	/**
	 * This is the surface size in pixels handed to surfaceChanged. Centre taps and the give-up tap
	 * are placed relative to it.
	 */
	static final int WIDTH = 480;
	static final int HEIGHT = 800;

	static ActivityController<GameActivity> start(int gameType, int difficulty) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class);
		intent.putExtra("gameType", gameType);
		intent.putExtra("difficulty", difficulty);
		// setup() runs create, start, resume and the rest, so the game is already live before its
		// surface size arrives.
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
		sized(controller.get());
		return controller;
	}

	/** What a device does once the surface has its size. */
	static PlayFieldSurfaceView sized(Activity activity) {
		PlayFieldSurfaceView surface = surface(activity);
		// The format argument is passed as 0.
		surface.surfaceChanged(surface.getHolder(), 0, WIDTH, HEIGHT);
		return surface;
	}

	static PlayFieldSurfaceView surface(Activity activity) {
		return (PlayFieldSurfaceView) activity.findViewById(R.id.playFieldView);
	}

	static FieldRenderer renderer(Activity activity) {
		return (FieldRenderer) get(surface(activity), "renderer");
	}

	static NumberRing[] rings(FieldRenderer renderer) {
		return (NumberRing[]) get(renderer, "rings");
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("rings_of_numbers", Activity.MODE_PRIVATE);
	}

	/**
	 * Looks from the runtime class up through its superclasses, so a field declared in
	 * FieldRenderer is still found on a TimeLimitGame. If no class declares the name, the loop
	 * ends when the superclass becomes null.
	 */
	static Object get(Object object, String name) {
		for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(object);
			} catch (NoSuchFieldException e) {
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no field " + name);
	}

	static void waitFor(String what, BooleanSupplier condition) {
		// Checks every 20 ms for up to 20 seconds. fail throws, and that ends the loop.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	static void waitForState(FieldRenderer renderer, int state) {
		waitFor("state " + state, () -> renderer.state == state);
	}

	static void touch(View view, int action, float x, float y) {
		// downTime, eventTime and metaState are all 0. The event is recycled after dispatch
		// because obtain draws it from a shared pool.
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	static void tap(View view, float x, float y) {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
	}

	static void tapGiveUp(View view) {
		// Button positions are given in dp from the top corners and scaled to pixels. At density
		// 1.5 the give-up tap lands at (480 - 43.5, 24).
		float density = view.getResources().getDisplayMetrics().density;
		tap(view, WIDTH - 29 * density, 16 * density);
	}

	static void tapShowSum(View view) {
		float density = view.getResources().getDisplayMetrics().density;
		tap(view, 29 * density, 16 * density);
	}

	/** Drags ring i from one angle to another, in degrees clockwise from the top. */
	static void drag(View view, FieldRenderer renderer, int i, double from, double to) {
		int radius = (Integer) get(renderer, "radius");
		int ringGap = (Integer) get(renderer, "ringGap");
		// d is the radius of the midline of ring i's band. Ring 0 is outermost, and each later
		// ring is one ringGap further in. With radius 200 and ringGap 40, d is 180 for ring 0 and
		// 140 for ring 1.
		double d = radius - ringGap * i - ringGap / 2.0;
		// Angles run clockwise from the top, and screen y grows downward, so x adds the sine and y
		// subtracts the cosine.
		float fromX = (float) (renderer.centerX + d * Math.sin(Math.toRadians(from)));
		float fromY = (float) (renderer.centerY - d * Math.cos(Math.toRadians(from)));
		float toX = (float) (renderer.centerX + d * Math.sin(Math.toRadians(to)));
		float toY = (float) (renderer.centerY - d * Math.cos(Math.toRadians(to)));
		// One MOVE jumps straight to the end point, with no steps in between.
		touch(view, MotionEvent.ACTION_DOWN, fromX, fromY);
		touch(view, MotionEvent.ACTION_MOVE, toX, toY);
		touch(view, MotionEvent.ACTION_UP, toX, toY);
	}

	/** Turns every ring into line with ring 0, which the board is built to add up in. */
	static void solve(View view, FieldRenderer renderer) {
		NumberRing[] rings = rings(renderer);
		int n = rings[0].getValues().length;
		for (int i = 1; i < rings.length; i++) {
			// steps is how far ring i's index is ahead of ring 0's, brought into 0..n-1 even when
			// the difference is negative. With n = 8, selected indexes 1 and 6 give (-5 % 8 + 8) %
			// 8 = 3.
			int steps = ((rings[i].getSelected() - rings[0].getSelected()) % n + n) % n;
			// The extra 5 degrees stays under half a slot (22.5 degrees when n is 8), so the ring
			// still snaps to exactly steps slots.
			drag(view, renderer, i, 10, 10 + steps * 360.0 / n + 5);
		}
	}

	/** Whether every row adds up to the centre number. */
	static boolean solved(NumberRing[] rings, int target) {
		// Row r reads each ring at its selected index plus r, wrapping at n. All n rows must reach
		// target, and the first mismatch returns false.
		int n = rings[0].getValues().length;
		for (int row = 0; row < n; row++) {
			int sum = 0;
			for (NumberRing ring : rings) sum += ring.getValue((ring.getSelected() + row) % n);
			if (sum != target) return false;
		}
		return true;
	}
}
