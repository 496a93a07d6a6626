/*
 * Tests printing follow-up letters for a logged-in app whose patient has a due letter plan. A
 * letter is either written as a PDF to external storage or sent as a job to a network printer.
 * After a letter goes out, the patient's rank rises, the plan is dropped and a history row records
 * it. A letter that cannot be written must leave all three untouched. Letters already sent can be
 * printed again and scored from the unanswered page.
 */
package de.lanmenix.uni.halle.irm;

import static de.lanmenix.uni.halle.irm.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.widget.Spinner;

import hosts.NetworkPrinter;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LetterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	MainActivity activity;
	File sd;

	@Before
	public void patientWithDueLetter() {
		activity = login();
		duePatient(activity, 1, "Mustermann", 4);
		sd = Environment.getExternalStorageDirectory();
		sd.mkdirs();
	}

	/**
	 * A written PDF starts with the bytes %PDF; Latin-1 is used so that every byte maps to one
	 * char.
	 */
	private void assertPrinted(File pdf) throws Exception {
		assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));
	}

	/**
	 * The state after exactly one letter: rank raised from 0 to 1, no plans left, and a single
	 * history row for sid 101.
	 */
	private void assertLetterSent() {
		assertEquals("1|", rows(activity, "SELECT rank FROM patients"));
		assertEquals("", rows(activity, "SELECT _id FROM plans"));
		assertEquals("101 letter sent|", rows(activity, "SELECT sid || ' ' || historytype FROM history"));
	}

	@Test
	public void patientFormPrintsOnTheNetworkPrinterOfTheSettings() throws Exception {
		File printed = tmp.newFile("printer.out");
		// Local listener on port 9100 that writes the jobs it receives to the temp file; it is
		// closed in finally so the port is freed even when an assertion fails.
		NetworkPrinter printer = new NetworkPrinter(9100, printed);
		duePatient(activity, 2, "Brandt", 4);
		try {
			settings(activity);
			SettingsTest.systemSettings(activity, "127.0.0.1", "3995", "pop3", "3025", "127.0.0.1");
			tab(activity, 1);
			clickItem(screen(activity), R.id.patient_list, 0);
			click(screen(activity), R.id.patients_form_letter);
			click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.send_dialog_send);
			// Waits up to 5000 ms for one job and expects exactly one, so only the selected
			// patient, Brandt, is printed.
			assertEquals(1, printer.awaitJobs(1, 5000));
		} finally {
			printer.close();
		}
		assertPrinted(printed);
		assertOnlyBrandtHandled(activity, "letter sent");
	}

	@Test
	public void letterThatCannotBeWrittenKeepsThePlan() {
		// a folder stands where the letter's file would go
		new File(sd, "Mustermann.pdf").mkdir();
		tab(activity, 6);
		// The send button on page 0 tries every due letter; writing fails because the target path
		// is a directory.
		click(page(activity, 0), R.id.send_button);
		assertEquals("0|", rows(activity, "SELECT rank FROM patients"));
		assertEquals("1|", rows(activity, "SELECT patient_id FROM plans"));
		assertEquals("", rows(activity, "SELECT _id FROM history"));
	}

	@Test
	public void printAllDueLettersAfterALookAtTheUnansweredOnes() throws Exception {
		// A letter-sent history row gives the unanswered page something to list before the due
		// letters are sent.
		db(activity).execSQL("INSERT INTO history (sid, historytype, type, date) VALUES (101, 'letter sent', 'letter', '2020-01-01')");
		tab(activity, 6);
		page(activity, 1);
		click(page(activity, 0), R.id.send_button);
		assertPrinted(new File(sd, "Mustermann.pdf"));
		assertEquals("1|", rows(activity, "SELECT rank FROM patients"));
		assertEquals("", rows(activity, "SELECT _id FROM plans"));
	}

	@Test
	public void printOneDueLetterFromItsRow() throws Exception {
		tab(activity, 6);
		clickItem(page(activity, 0), R.id.s_listview, 0);
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.send_dialog_send);
		assertPrinted(new File(sd, "Mustermann.pdf"));
		assertLetterSent();
	}

	@Test
	public void unansweredLetterIsPrintedAgainAndEvaluated() throws Exception {
		db(activity).execSQL("DELETE FROM plans");
		db(activity).execSQL("INSERT INTO history (sid, historytype, type, date) VALUES (101, 'letter sent', 'letter', '2020-01-08'), (101, 'letter sent', 'letter', '2020-02-08')");
		db(activity).execSQL("INSERT INTO questions (_id, question, token, position, state) VALUES (1, 'Wie ging es Ihnen?', 'A', 1, 'active')");
		db(activity).execSQL("INSERT INTO answers (_id, question_id, answer, token) VALUES (7, 1, 'gut', '2'), (8, 1, 'schlecht', '4')");
		tab(activity, 6);
		View unanswered = page(activity, 1);
		File pdf = new File(sd, "Mustermann.pdf");

		click(unanswered, R.id.send_button);
		assertPrinted(pdf);
		// Deleted so the next assertPrinted proves that the row dialog wrote a new file.
		pdf.delete();
		clickItem(unanswered, R.id.s_listview, 0);
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		click(dialog, R.id.send_dialog_send);
		assertPrinted(pdf);
		assertEquals("0|", rows(activity, "SELECT rank FROM patients"));
		assertEquals("letter sent|letter sent|", rows(activity, "SELECT historytype FROM history"));

		// the two letters evaluated in turn, each at the top of the list
		for (int answer = 1; answer >= 0; answer--) {
			clickItem(unanswered, R.id.s_listview, 0);
			dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
			((Spinner) dialog.findViewById(100)).setSelection(answer);
			click(dialog, R.id.sent_dialog_save);
		}
		// The older letter got 1:8; and the newer one 1:7;, so the first pass, with selection 1,
		// scored the older letter, and selection 1 stands for answer id 8; each entry is question
		// id, colon, answer id, semicolon.
		assertEquals("1:8;|1:7;|", rows(activity, "SELECT evaluation FROM history ORDER BY date"));
	}
}
