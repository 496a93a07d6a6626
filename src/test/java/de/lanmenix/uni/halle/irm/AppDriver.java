package de.lanmenix.uni.halle.irm;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Drives the app as its user does: the splash, the login dialogs, the tabs. */
public class AppDriver {

	/** Runs the launcher activity and returns the intent its splash starts after its second. */
	public static Intent splash() throws InterruptedException {
		IntroScreenActivity intro = Robolectric.buildActivity(IntroScreenActivity.class).setup().get();
		for (int i = 0; i < 50 && !intro.isFinishing(); i++) {
			Thread.sleep(100);
		}
		return shadowOf(intro).getNextStartedActivity();
	}

	/** Starts MainActivity, answers the password and the user name dialogs. */
	public static MainActivity login(String password, String user) {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		answer(password);
		if (user != null) {
			answer(user);
		}
		return activity;
	}

	/** Types the text into the latest dialog's text field and presses Ok. */
	public static void answer(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		field(dialog).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	public static EditText field(AlertDialog dialog) {
		View v = shadowOf(dialog).getView();
		return (EditText) (v instanceof EditText ? v : ((ViewGroup) v).getChildAt(0));
	}

	public static void idle() {
		ShadowLooper.idleMainLooper();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
