/*
 * Runs one activity under Robolectric outside any test suite and prints what it shows. main hands
 * the class to JUnit, whose runner calls start. start builds the activity named by the "activity"
 * property and presses OK on the latest alert dialog if there is one. It then idles the main
 * looper so that posted work finishes, and prints each shown dialog's text, the toast count and
 * the class of the content view. texts walks a dialog's view tree to gather its visible text.
 */
package com.prilevel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, not a test: starts the activity named by the system property "activity" under
 * Robolectric as Android would, answers the first-run question with OK, lets the data unpack, and
 * prints the log as it comes, then the dialogs, toasts and content view that show.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	public static void main(String[] args) {
		// Going through JUnit lets RobolectricTestRunner set up the Android environment before
		// start runs. The exit code is 0 only when start passed and 1 otherwise.
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		// Runs each AsyncTask's background work inline on the calling thread, so work started by
		// the OK click is complete once idle returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// asSubclass throws ClassCastException when the named class is not an Activity, so the run
		// stops before anything is built.
		Class<? extends Activity> type = Class.forName(System.getProperty("activity")).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type).setup().get();
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		if (question != null) {
			question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			System.out.println("dialog" + (dialog.isShowing() ? " (showing):" : ":") + texts(dialog.getWindow().getDecorView()));
		}
		if (ShadowToast.shownToastCount() > 0) {
			System.out.println("toasts: " + ShadowToast.shownToastCount() + ", the latest [" + ShadowToast.getTextOfLatestToast() + "]");
		}
		ViewGroup content = activity.findViewById(android.R.id.content);
		// Expects the content view to hold at least one child, and prints the class of the first
		// one.
		System.out.println("content view: " + content.getChildAt(0).getClass().getName());
	}

	/**
	 * Gathers text depth-first in child order, as one " [text]" piece for each visible TextView
	 * with non-empty text. Views that are neither a TextView nor a ViewGroup add nothing. For
	 * example, a title "A" followed by a button "OK" gives " [A] [OK]".
	 */
	private static String texts(View view) {
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			return text.length() == 0 || view.getVisibility() != View.VISIBLE ? "" : " [" + text + "]";
		}
		StringBuilder texts = new StringBuilder();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return texts.toString();
	}
}
