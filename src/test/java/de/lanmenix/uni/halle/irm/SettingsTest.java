/*
 * Tests the four settings pages reached after login: system settings for mail and printer, message
 * texts, questions with answers, and impulses. Each page is filled through its views and saved,
 * then checked in the settings, questions, answers and impulses tables. systemSettings is shared
 * with the mail and letter tests to point the app at local servers.
 */
package de.lanmenix.uni.halle.irm;

import static de.lanmenix.uni.halle.irm.AppDriver.*;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Setting keys in insertion order; saving texts must update the rows in place, because
	 * deleting and re-adding them would change this rowid order.
	 */
	static final String SETTINGS_ORDER = "mailsubject|mailtext|smstext|emailadress|emailusername|emailpassword|receiveserver|"
			+ "receiveport|protocoll|sendserver|sendport|printerip|adminpassword|mainpassword|";

	MainActivity activity;

	@Before
	public void openSettings() {
		activity = login();
		settings(activity);
	}

	/** Saves the system settings screen with these values. */
	static void systemSettings(MainActivity activity, String server, String receivePort, String protocol, String sendPort, String printer) {
		// Page 0 of the settings pager holds the system fields; the same server is used for both
		// receiving and sending.
		View page = page(activity, 0);
		type(page, R.id.emailaddress, "reha@localhost");
		type(page, R.id.username, "reha");
		type(page, R.id.emailpassword, "geheim");
		type(page, R.id.receivemailserver, server);
		type(page, R.id.receivemailport, receivePort);
		((Spinner) page.findViewById(R.id.protocoll)).setSelection(protocol.equals("imap") ? 0 : 1);
		// Position 0 of the protocol spinner is imap, and position 1 is chosen for any other
		// protocol.
		type(page, R.id.sendmailserver, server);
		type(page, R.id.sendmailport, sendPort);
		type(page, R.id.printerip, printer);
		click(page, R.id.save);
	}

	@Test
	public void systemSettingsAreSavedAndReadBackByMailSystem() {
		systemSettings(activity, "127.0.0.1", "3993", "imap", "3025", "127.0.0.1");
		// Constructing MailSystem loads the saved settings into the static fields that are read
		// right after.
		new MailSystem(activity);
		assertEquals("reha@localhost", MailSystem.from);
		assertEquals("reha", MailSystem.user);
		assertEquals("3993", MailSystem.receiveport);
		assertEquals("imap", MailSystem.protocoll);
		assertEquals("3025", MailSystem.sendport);
		assertEquals("127.0.0.1|", rows(activity, "SELECT parameter FROM settings WHERE setting = 'printerip'"));

		// read back after the app starts again
		activity = login();
		settings(activity);
		View page = page(activity, 0);
		assertEquals("reha@localhost", ((TextView) page.findViewById(R.id.emailaddress)).getText().toString());
		// Position 0 is read back, which matches the imap that was saved.
		assertEquals(0, ((Spinner) page.findViewById(R.id.protocoll)).getSelectedItemPosition());
	}

	@Test
	public void notificationTextsAreSavedInPlace() {
		View page = page(activity, 1);
		type(page, R.id.smscontent, "Wie geht es Ihnen?");
		// The counter shows characters left: 700 minus the text's 18 characters gives 682.
		assertEquals("682", ((TextView) page.findViewById(R.id.smscount)).getText().toString());
		type(page, R.id.emailsubject, "Nachsorge");
		click(page, R.id.save);
		assertEquals("Nachsorge|", rows(activity, "SELECT parameter FROM settings WHERE setting = 'mailsubject'"));
		assertEquals("Wie geht es Ihnen?|", rows(activity, "SELECT parameter FROM settings WHERE setting = 'smstext'"));
		assertEquals(SETTINGS_ORDER, rows(activity, "SELECT setting FROM settings ORDER BY rowid"));
	}

	@Test
	public void questionWithAnswersIsStoredEditedAndDropped() {
		View page = page(activity, 2);
		type(page, R.id.question, "Wie ging es Ihnen?");
		type(page, R.id.token, "A");
		type(page, R.id.position, "1");
		((CheckBox) page.findViewById(R.id.state)).setChecked(true);
		click(page, R.id.store_question);
		assertEquals("Wie ging es Ihnen?|", rows(activity, "SELECT question FROM questions WHERE state = 'active'"));

		// The new answer belongs to the question just stored; the dialog's add button saves it.
		click(page, R.id.add_answer);
		answerDialog("gut", "2", R.id.add_answer);
		assertEquals("gut|", rows(activity, "SELECT answer FROM answers"));

		// Clicking an existing answer opens the same dialog, where add updates that row instead of
		// inserting a second one.
		clickItem(page, R.id.answers, 0);
		answerDialog("sehr gut", "1", R.id.add_answer);
		assertEquals("sehr gut 1|", rows(activity, "SELECT answer || ' ' || token FROM answers"));

		clickItem(page, R.id.answers, 0);
		answerDialog("sehr gut", "1", R.id.delete);
		assertEquals("", rows(activity, "SELECT answer FROM answers"));

		clickItem(page, R.id.questions, 0);
		click(page, R.id.drop);
		// The check also covers answers, which are already empty after the delete above.
		assertEquals("", rows(activity, "SELECT _id FROM questions") + rows(activity, "SELECT _id FROM answers"));
	}

	private void answerDialog(String answer, String token, int button) {
		// Fills the latest dialog and presses the given button, either add or delete.
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		type(dialog, R.id.answer, answer);
		type(dialog, R.id.answer_token, token);
		click(dialog, button);
	}

	@Test
	public void impulseIsSavedAndDeleted() {
		View page = page(activity, 3);
		type(page, R.id.impulse_number, "1");
		type(page, R.id.impulse_interval, "7");
		click(page, R.id.save_impulse);
		assertEquals("7|", rows(activity, "SELECT interval FROM impulses WHERE number = 1"));
		// The selected impulse row is the one the delete button acts on.
		clickItem(page, R.id.impulse_list, 0);
		click(page, R.id.delete_impulse);
		assertEquals("", rows(activity, "SELECT _id FROM impulses"));
	}
}
