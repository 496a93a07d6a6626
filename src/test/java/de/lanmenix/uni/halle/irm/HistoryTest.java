/*
 * Drives the history tab through the app's own screens: two patients are created on the patients
 * tab, one is picked in the history tab's patient list, and its first history row is edited in a
 * dialog. The edit is checked both in the history table and in the redrawn row.
 */
package de.lanmenix.uni.halle.irm;

import static de.lanmenix.uni.halle.irm.AppDriver.*;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

	@Test
	public void editEvaluationAndCommentOfAHistoryRow() {
		MainActivity activity = login();
		tab(activity, 1);
		PatientsTest.newPatient(screen(activity), "101", "Mustermann", "erika@example.org");
		PatientsTest.newPatient(screen(activity), "102", "Brandt", "brandt@example.org");
		tab(activity, 2);
		View history = screen(activity);
		// The patient list puts Brandt first, so row 1 is the patient with sid 101, whose
		// evaluation the query at the end reads.
		clickItem(history, R.id.patients_list, 1);
		assertEquals("patient created", item(history, R.id.patients_history, 0, R.id.historytype));
		clickItem(history, R.id.patients_history, 0);
		// the patients list draws its first row, Brandt, while the dialog is open
		item(history, R.id.patients_list, 0, R.id.PATIENT_LASTNAME_CELL);
		Dialog dialog = ShadowDialog.getLatestDialog();
		View form = dialog.getWindow().getDecorView();
		type(form, R.id.evaluation, "1:2;");
		type(form, R.id.comment, "gut erreicht");
		click(form, R.id.submit);
		assertEquals("1:2;|", rows(activity, "SELECT evaluation FROM history WHERE sid = 101"));
		assertEquals("gut erreicht", item(history, R.id.patients_history, 0, R.id.comment));
	}
}
