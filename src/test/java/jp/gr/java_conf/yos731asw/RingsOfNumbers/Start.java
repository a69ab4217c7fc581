/*
 * Boots the app as the manifest's launcher entry says: it gets the launch intent from the package
 * manager and builds that activity through its full setup. It then walks the view tree and prints
 * the text of every TextView in order. It asserts nothing, so it passes whenever startup does not
 * throw.
 */
package jp.gr.java_conf.yos731asw.RingsOfNumbers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app with Robolectric as its host, as a device would: by the launcher activity that the
 * manifest names. Then prints what its screen shows. README's start command runs it by name; the
 * test command passes it over.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The package manager answers from the app's manifest, so a change of launcher activity is
		// followed without editing this test.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		// Button extends TextView, so button labels print as well. Groups recurse depth first with
		// children in index order, and other views, such as the banner view, print nothing.
		if (view instanceof TextView) {
			System.out.println(((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
