package de.lanmenix.uni.halle.irm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Drives the app as its user does: the splash, the login dialogs, the tabs. */
public class AppDriver {

	/** Runs the launcher activity and returns the intent its splash starts after its second. */
	public static Intent splash() throws InterruptedException {
		// The splash finishes after its delay. This polls on the real clock for up to 50 × 100 ms
		// = 5 s.
		IntroScreenActivity intro = Robolectric.buildActivity(IntroScreenActivity.class).setup().get();
		for (int i = 0; i < 50 && !intro.isFinishing(); i++) {
			Thread.sleep(100);
		}
		return shadowOf(intro).getNextStartedActivity();
	}

	/** A fresh start, logged in with the seeded password. */
	public static MainActivity login() {
		// setPosition is static, so it is reset before the activity is built; otherwise a test
		// would start where an earlier one left off.
		MainActivity.setPosition(0);
		return login("neo", "schwester");
	}

	/** Starts MainActivity, answers the password and the user name dialogs. */
	public static MainActivity login(String password, String user) {
		// setup runs the activity to resumed, which shows the password dialog.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		answer(password);
		// A null user answers only the password dialog.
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
		// Idling runs what the click posted before the next dialog is looked up.
		idle();
	}

	public static EditText field(AlertDialog dialog) {
		View v = shadowOf(dialog).getView();
		// The dialog's view is either the EditText itself or a group whose first child is the
		// EditText.
		return (EditText) (v instanceof EditText ? v : ((ViewGroup) v).getChildAt(0));
	}

	public static void idle() {
		// Both the shadow and the looper's own queue are drained, so work posted from either runs.
		ShadowLooper.idleMainLooper();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static SQLiteDatabase db(MainActivity activity) {
		// This opens the app's own database, "born", by name.
		return activity.openOrCreateDatabase("born", 0, null);
	}

	/** The first column of each row of the query, one string per row. */
	public static String rows(MainActivity activity, String sql, String... args) {
		Cursor c = db(activity).rawQuery(sql, args);
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) {
			// Each row's value is followed by '|', so no rows give "" and a null value gives
			// "null|".
			sb.append(c.getString(0)).append('|');
		}
		c.close();
		return sb.toString();
	}

	public static void tab(MainActivity activity, int tab) {
		activity.getSupportActionBar().selectTab(activity.getSupportActionBar().getTabAt(tab));
		idle();
	}

	/** Chooses an options menu item by its id, as the action bar does. */
	public static void menu(MainActivity activity, int id) {
		// A fresh menu is built and the activity's handlers are called directly. An id not in the
		// menu makes findItem return null.
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(id));
		idle();
	}

	/** The settings pager, after the admin password. */
	public static void settings(MainActivity activity) {
		menu(activity, R.id.settings);
		answer("admin");
	}

	/** The fragment shown in the container: a tab's, the settings' or import/export's. */
	public static View screen(MainActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
	}

	/** Clicks the pager's label of the page and returns the page's view. */
	public static View page(MainActivity activity, int page) {
		ViewPagerFragment pager = (ViewPagerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
		// Only pages 0 to 4 have labels, and a higher page throws.
		int[] labels = { R.id.page1, R.id.page2, R.id.page3, R.id.page4, R.id.page5 };
		pager.getView().findViewById(labels[page]).performClick();
		idle();
		ViewPager vp = (ViewPager) pager.getView().findViewById(R.id.viewpager_container);
		// The current item is read after the click, so the view is that of the page the label
		// selected.
		return pager.mMyFragmentPagerAdapter.getItem(vp.getCurrentItem()).getView();
	}

	public static void clickItem(View root, int listId, int position) {
		ListView lv = (ListView) root.findViewById(listId);
		// A null convertView makes the adapter build a new row, as the list does when it draws.
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, lv.getItemIdAtPosition(position));
		idle();
	}

	public static String item(View root, int listId, int position, int textId) {
		ListView lv = (ListView) root.findViewById(listId);
		View row = lv.getAdapter().getView(position, null, lv);
		// A textId of 0 means the row itself is the TextView.
		return ((TextView) (textId == 0 ? row : row.findViewById(textId))).getText().toString();
	}

	/**
	 * Unlike click, this doesn't idle afterwards.
	 */
	public static void type(View root, int id, String text) {
		((TextView) root.findViewById(id)).setText(text);
	}

	public static void click(View root, int id) {
		root.findViewById(id).performClick();
		idle();
	}

	/** A patient with a plan of this contact type that is due, as the patients tab would save it. */
	public static void duePatient(MainActivity activity, int id, String lastname, int contacttype) {
		// sid is 100+id, and the phone is "0345100"+id, so id 1 gives sid 101 and phone 03451001,
		// as the tests expect.
		db(activity).execSQL("INSERT INTO patients (_id, sid, gender, firstname, lastname, phone, mobile_phone, email, address, zip, city, contacttype, startdate, rank)"
				+ " VALUES (?, ?, 0, 'Erika', ?, ?, ?, ?, 'Markt 1', '06108', 'Halle', ?, '2020-01-01', 0)",
				new Object[] { id, 100 + id, lastname, "0345100" + id, "0170100" + id, lastname.toLowerCase() + "@example.org", contacttype });
		// The plan is dated a week after the start date.
		db(activity).execSQL("INSERT INTO plans (patient_id, contacttype, date) VALUES (?, ?, '2020-01-08')", new Object[] { id, contacttype });
	}

	/** Brandt (id 2), picked first in the patient form, was handled; Mustermann's rank and plan stay. */
	public static void assertOnlyBrandtHandled(MainActivity activity, String historytype) {
		// Brandt's rank went from 0 to 1, and Mustermann's stayed 0.
		assertEquals("Mustermann 0|Brandt 1|", rows(activity, "SELECT lastname || ' ' || rank FROM patients ORDER BY _id"));
		assertEquals("1|", rows(activity, "SELECT patient_id FROM plans"));
		assertEquals("102 " + historytype + "|", rows(activity, "SELECT sid || ' ' || historytype FROM history"));
	}

	/** Waits for a worker thread of the app while the main looper runs. */
	public static void await(java.util.concurrent.Callable<Boolean> done) throws Exception {
		// This waits up to 100 × 100 ms = 10 s and returns without failing if it's never done, so
		// callers must assert afterwards.
		for (int i = 0; i < 100 && !done.call(); i++) {
			Thread.sleep(100);
			idle();
		}
	}
}
