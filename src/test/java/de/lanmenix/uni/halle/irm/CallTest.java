/*
 * Robolectric tests of the call flow, each starting from a logged-in user, a patient whose call is
 * due, and one active question with one answer. They open the call dialog from the patient form or
 * from the calls tab, save it, and check the history row written, that the patient's plan is
 * removed, and that going off hook brings MainActivity back to the front once.
 */
package de.lanmenix.uni.halle.irm;

import static de.lanmenix.uni.halle.irm.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CallTest {

	MainActivity activity;

	@Before
	public void patientWithDueCallAndAQuestion() {
		activity = login();
		// Patient id 1 gets sid 101 and phone "03451001", which the assertions below expect.
		duePatient(activity, 1, "Mustermann", 3);
		db(activity).execSQL("INSERT INTO questions (_id, question, token, position, state) VALUES (1, 'Wie ging es Ihnen?', 'A', 1, 'active')");
		db(activity).execSQL("INSERT INTO answers (_id, question_id, answer, token) VALUES (7, 1, 'gut', '2')");
	}

	private View callDialog() {
		// The call dialog is the latest dialog shown; its decor view holds its buttons.
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	@Test
	public void patientFormRecordsTheCallsEvaluation() {
		tab(activity, 1);
		clickItem(screen(activity), R.id.patient_list, 0);
		click(screen(activity), R.id.patients_form_call);
		click(callDialog(), R.id.save);
		// The evaluation "1:7;" pairs question id 1 with answer id 7; the comment is the user name
		// given at login.
		assertEquals("101 called 1:7; schwester|", rows(activity, "SELECT sid || ' ' || historytype || ' ' || evaluation || ' ' || comment FROM history"));
	}

	@Test
	public void callsTabDialsAndSaveRemovesThePlan() {
		tab(activity, 5);
		clickItem(page(activity, 0), R.id.s_listview, 0);
		View dialog = callDialog();
		click(dialog, R.id.call);
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL + " tel:03451001", call.getAction() + " " + call.getData());
		click(dialog, R.id.save);
		assertEquals("101 called 1:7;|", rows(activity, "SELECT sid || ' ' || historytype || ' ' || evaluation FROM history"));
		// An empty result means no plan rows remain.
		assertEquals("", rows(activity, "SELECT _id FROM plans"));
	}

	@Test
	public void saveKeepsTheTappedRowAndSkipsAQuestionWithoutAnswers() {
		duePatient(activity, 2, "Brandt", 3);
		db(activity).execSQL("INSERT INTO questions (_id, question, token, position, state) VALUES (2, 'Neu?', 'B', 2, 'active')");
		tab(activity, 5);
		View calls = page(activity, 0);
		clickItem(calls, R.id.s_listview, 0);
		// the list draws its second row while the dialog is open
		item(calls, R.id.s_listview, 1, R.id.ID_CELL);
		click(callDialog(), R.id.save);
		assertEquals("101 called 1:7;|", rows(activity, "SELECT sid || ' ' || historytype || ' ' || evaluation FROM history"));
		assertEquals("2|", rows(activity, "SELECT patient_id FROM plans"));
	}

	@Test
	public void offHookBringsTheAppBack() {
		// the calls tab is left and opened again: one listener stays
		tab(activity, 5);
		tab(activity, 0);
		tab(activity, 5);
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		idle();
		Intent back = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		// The flags must be exactly REORDER_TO_FRONT, so the existing activity is raised rather
		// than a new one stacked.
		assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, back.getFlags());
		// A second started intent would mean a listener from the earlier tab visit also fired.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
