/*
 * Tests the patients tab after login, with two impulses inserted so that saving a patient derives
 * its contact plans from them. newPatient fills every field of the form and is shared with other
 * test classes that create patients through the screen. The tests cover creating a patient,
 * editing it with a change log, a schema upgrade, validation, deletion after confirmation and the
 * date picker.
 */
package de.lanmenix.uni.halle.irm;

import static de.lanmenix.uni.halle.irm.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CalendarView;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PatientsTest {

	MainActivity activity;
	View form;

	@Before
	public void patientsTab() {
		activity = login();
		// Impulse 1 at 7 days and impulse 2 at 14 days; the plan dates checked below follow from
		// these intervals.
		db(activity).execSQL("INSERT INTO impulses (number, interval) VALUES (1, 7), (2, 14)");
		tab(activity, 1);
		form = screen(activity);
	}

	/** Fills the form for a new patient with e-mail contact and saves it. */
	static void newPatient(View form, String sid, String lastname, String email) {
		type(form, R.id.patients_form_sid, sid);
		type(form, R.id.patients_form_firstname, "Erika");
		type(form, R.id.patients_form_lastname, lastname);
		type(form, R.id.patients_form_phone, "0345 1234");
		// The mobile number ends with the sid, so each patient gets a distinct one and the upgrade
		// test can look for it.
		type(form, R.id.patients_form_mobile_phone, "0170 555" + sid);
		type(form, R.id.patients_form_email, email);
		type(form, R.id.patients_form_address, "Markt 1");
		type(form, R.id.patients_form_zip, "06108");
		type(form, R.id.patients_form_city, "Halle");
		type(form, R.id.patients_form_startdate, "2026-01-05");
		// The chosen contact option sets the plans' contact type; the save test reads those plans
		// under type 1.
		click(form, R.id.patients_form_contacttype_email);
		click(form, R.id.patients_form_save);
	}

	@Test
	public void saveNewPatientBuildsPlansFromTheImpulses() {
		newPatient(form, "101", "Mustermann", "erika@example.org");
		assertEquals("Mustermann|", rows(activity, "SELECT lastname FROM patients"));
		assertEquals("patient created|", rows(activity, "SELECT historytype FROM history WHERE sid = 101"));
		// From start day 5, impulse 1 adds 7 to give day 12, and impulse 2 adds 14 more to give
		// day 26, so each interval counts from the previous plan.
		assertEquals("2026-01-12|2026-01-26|", rows(activity, "SELECT date FROM plans WHERE contacttype = 1 ORDER BY date"));
		// An empty id field shows that the form was reset after a new patient was saved.
		assertEquals("", ((android.widget.TextView) form.findViewById(R.id.patients_form_id)).getText().toString());
	}

	@Test
	public void saveExistingPatientRecordsTheChangeAndRebuildsPlans() {
		newPatient(form, "101", "Mustermann", "erika@example.org");
		clickItem(form, R.id.patient_list, 0);
		assertEquals(View.VISIBLE, form.findViewById(R.id.patients_form_send_email).getVisibility());
		// Selecting the row shows the send button and lists the patient's plan dates.
		assertTrue(((android.widget.TextView) form.findViewById(R.id.patients_form_imp)).getText().toString().contains("2026-01-12"));
		type(form, R.id.patients_form_city, "Leipzig");
		type(form, R.id.patients_form_rank, "1");
		click(form, R.id.patients_form_save);
		assertEquals("Leipzig|", rows(activity, "SELECT city FROM patients"));
		// Each changed field adds one line with its old and new value, city before rank.
		assertEquals("old city = Halle new city = Leipzig\nold rank = 0 new rank = 1\n|",
				rows(activity, "SELECT content FROM history WHERE historytype = 'patient data changed'"));
		// With rank 1, only the plan from impulse 2 (day 26) is left.
		assertEquals("2026-01-26|", rows(activity, "SELECT date FROM plans"));
	}

	@Test
	public void upgradeFromSchemaVersion2KeepsTheMobileNumber() {
		// Lowering the stored schema version makes the next login's database open run the upgrade;
		// the mobile number column must survive it.
		db(activity).setVersion(2);
		MainActivity restarted = login();
		tab(restarted, 1);
		newPatient(screen(restarted), "101", "Mustermann", "erika@example.org");
		assertEquals("0170 555101|", rows(activity, "SELECT mobile_phone FROM patients"));
	}

	@Test
	public void missingFieldShowsToastAndWritesNothing() {
		type(form, R.id.patients_form_sid, "101");
		// Only the sid is filled in, so validation must stop the save.
		click(form, R.id.patients_form_save);
		assertEquals("Bitte alle Felder ausfüllen", ShadowToast.getTextOfLatestToast());
		assertEquals("", rows(activity, "SELECT _id FROM patients"));
	}

	@Test
	public void deleteAfterConfirmationRemovesPatientAndPlans() {
		newPatient(form, "101", "Mustermann", "erika@example.org");
		clickItem(form, R.id.patient_list, 0);
		click(form, R.id.patients_form_delete);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// idle lets the work queued by the confirmation run before the tables are read.
		idle();
		assertEquals("", rows(activity, "SELECT _id FROM patients"));
		assertEquals("", rows(activity, "SELECT _id FROM plans"));
	}

	@Test
	public void calendarDialogSetsTheStartDate() {
		click(form, R.id.patients_form_startdate);
		Dialog dialog = ShadowDialog.getLatestDialog();
		Calendar day = Calendar.getInstance();
		day.set(2026, Calendar.MARCH, 4);
		((CalendarView) dialog.findViewById(R.id.calendar)).setDate(day.getTimeInMillis());
		dialog.findViewById(R.id.take_date).performClick();
		// The day of month is not padded, so the 4th shows as a single digit.
		assertEquals("2026-03-4", ((android.widget.TextView) form.findViewById(R.id.patients_form_startdate)).getText().toString());
	}
}
