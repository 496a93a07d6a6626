package de.lanmenix.uni.halle.irm;

import static de.lanmenix.uni.halle.irm.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.SmsManager;
import android.view.View;

import com.android.internal.telephony.ISms;

import hosts.SmsInboxProvider;

import java.lang.reflect.Proxy;
import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Sending and taking in SMS; Robolectric's SmsManager records what is sent, the stand-in holds the
 * inbox.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsTest {

	MainActivity activity;

	@Before
	public void patientWithDueSms() {
		activity = login();
		// the device is a phone with a SIM: SmsManager finds its SMS service (subscription 1)
		ISms service = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] { ISms.class },
				(proxy, method, args) -> method.getReturnType() == int.class ? 1
						: method.getReturnType() == boolean.class ? false : method.getReturnType() == IBinder.class ? new Binder() : null);
		ShadowServiceManager.addBinderService("isms", ISms.class, service);
		duePatient(activity, 1, "Mustermann", 2);
	}

	/**
	 * Throws a NullPointerException if nothing was sent, since the shadow then returns null
	 * params.
	 */
	private String lastRecipient() {
		return shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDestinationAddress();
	}

	/**
	 * Expected state once Mustermann's due SMS is out: rank 1, no plans left, and one history row
	 * for sid 101; rows joins each row with '|', so no rows give "".
	 */
	private void assertSent() {
		assertEquals("1|", rows(activity, "SELECT rank FROM patients"));
		assertEquals("", rows(activity, "SELECT _id FROM plans"));
		assertEquals("101 sms sent|", rows(activity, "SELECT sid || ' ' || historytype FROM history"));
	}

	/**
	 * Needs an open dialog; it clicks the send button of whichever dialog opened last.
	 */
	private void sendDialog() {
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.send_dialog_send);
	}

	/** Clicks the list's first row, edits the dialog's text, and sends it while the list draws its second row. */
	private void sendEditedTextFromTheFirstRow(View page) {
		clickItem(page, R.id.s_listview, 0);
		type(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.send_dialog_text, "Wie geht es?");
		// Reading row 1 makes the list draw another patient's row before the send, so the
		// recipient checks show that the dialog keeps the clicked row's patient.
		item(page, R.id.s_listview, 1, R.id.ID_CELL);
		sendDialog();
		assertEquals("Wie geht es?", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts().get(0));
	}

	@Test
	public void patientFormSendsAnSms() {
		duePatient(activity, 2, "Brandt", 2);
		tab(activity, 1);
		// With Brandt added second, row 0 here is Brandt's, as the recipient 01701002 below
		// confirms.
		clickItem(screen(activity), R.id.patient_list, 0);
		// the list draws its second row, Mustermann, after Brandt was picked
		item(screen(activity), R.id.patient_list, 1, R.id.PATIENT_LASTNAME_CELL);
		click(screen(activity), R.id.patients_form_sms);
		type(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.send_dialog_text, "Wie geht es?");
		sendDialog();
		assertEquals("01701002", lastRecipient());
		assertEquals("Wie geht es?", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts().get(0));
		assertOnlyBrandtHandled(activity, "sms sent");
	}

	@Test
	public void sendAllDueSmsToThePatientsMobile() {
		tab(activity, 4);
		click(page(activity, 0), R.id.send_button);
		assertEquals("01701001", lastRecipient());
		assertSent();
		// the sent page's send button sends the due SMS too
		duePatient(activity, 2, "Brandt", 2);
		click(page(activity, 1), R.id.send_button);
		assertEquals("01701002", lastRecipient());
	}

	@Test
	public void sendOneDueSmsFromItsRow() {
		tab(activity, 4);
		clickItem(page(activity, 0), R.id.s_listview, 0);
		sendDialog();
		assertEquals("01701001", lastRecipient());
		assertSent();
	}

	@Test
	public void rowDialogsSendTheEditedTextAndRecordTheClickedPatient() {
		duePatient(activity, 2, "Brandt", 2);
		tab(activity, 4);
		sendEditedTextFromTheFirstRow(page(activity, 0));
		assertEquals("01701001", lastRecipient());
		assertEquals("101 Wie geht es?|", rows(activity, "SELECT sid || ' ' || content FROM history"));

		// A sent-history row for sid 102 puts Brandt first on the sent page, so the helper's row 0
		// there is his and the recipient is 01701002.
		db(activity).execSQL("INSERT INTO history (sid, historytype, type, date) VALUES (102, 'sms sent', 'sms', '2020-01-01')");
		sendEditedTextFromTheFirstRow(page(activity, 1));
		assertEquals("01701002", lastRecipient());
		assertEquals("101|102|", rows(activity, "SELECT sid FROM history WHERE content = 'Wie geht es?' ORDER BY sid"));
	}

	@Test
	public void sentSmsRowSendsThePatientsDueSms() {
		// A sent row for 101, made without sending, is enough for the sent page to list Mustermann
		// and send his due SMS.
		db(activity).execSQL("INSERT INTO history (sid, historytype, type, date) VALUES (101, 'sms sent', 'sms', '2020-01-01')");
		tab(activity, 4);
		clickItem(page(activity, 1), R.id.s_listview, 0);
		sendDialog();
		assertEquals("01701001", lastRecipient());
		assertEquals("", rows(activity, "SELECT _id FROM plans"));
	}

	@Test
	public void importInboxOfKnownNumbersAndEvaluate() {
		SmsInboxProvider inbox = Robolectric.setupContentProvider(SmsInboxProvider.class, "sms");
		ContentValues sms = new ContentValues();
		sms.put("address", "01701001");
		sms.put("body", "A2 B4");
		inbox.insert(Uri.parse("content://sms/inbox"), sms);
		sms.put("address", "0999");
		sms.put("body", "Werbung");
		inbox.insert(Uri.parse("content://sms/inbox"), sms);
		// The test expects "A2" to match question token A and answer token 2, giving "1:7;"
		// (question 1, answer 7), while "B4" adds nothing because no question has token B.
		db(activity).execSQL("INSERT INTO questions (_id, question, token, position, state) VALUES (1, 'Wie ging es Ihnen?', 'A', 1, 'active')");
		db(activity).execSQL("INSERT INTO answers (_id, question_id, answer, token) VALUES (7, 1, 'gut', '2')");

		tab(activity, 4);
		View received = page(activity, 2);
		click(received, R.id.receive_button);
		assertEquals("101 A2 B4|", rows(activity, "SELECT sid || ' ' || content FROM history WHERE historytype = 'sms received'"));
		// Only the known number's message is taken out of the provider; the unknown 0999 stays in
		// the inbox.
		assertEquals("0999|", rowsOf(inbox));

		clickItem(received, R.id.rm_listview, 0);
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.save);
		assertEquals("1:7;|", rows(activity, "SELECT evaluation FROM history"));
	}

	@Test
	public void receivedSmsListInTimeOrderAndPlaceholderIgnoresTaps() {
		SmsInboxProvider inbox = Robolectric.setupContentProvider(SmsInboxProvider.class, "sms");
		ContentValues sms = new ContentValues();
		sms.put("address", "01701001");
		sms.put("body", "nachmittags");
		// GregorianCalendar months start at 0, so 11 is December; the afternoon message is
		// inserted first on purpose.
		sms.put("date", new GregorianCalendar(2026, 11, 1, 14, 0).getTimeInMillis());
		inbox.insert(Uri.parse("content://sms/inbox"), sms);
		sms.put("body", "morgens");
		sms.put("date", new GregorianCalendar(2026, 11, 1, 9, 5).getTimeInMillis());
		inbox.insert(Uri.parse("content://sms/inbox"), sms);

		tab(activity, 4);
		View received = page(activity, 2);
		click(received, R.id.receive_button);
		// The morning message heads the list although it was inserted second, so the list is in
		// time order, not insertion order.
		assertEquals("2026-12-01 09:05:00", item(received, R.id.rm_listview, 0, R.id.DATE_CELL));
		// Each save handles the top message, so two saves empty the list.
		for (int i = 0; i < 2; i++) {
			clickItem(received, R.id.rm_listview, 0);
			click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.save);
		}
		// Tapping the placeholder opens nothing and leaves it as row 0.
		clickItem(received, R.id.rm_listview, 0);
		assertEquals("Keine SMS im Posteingang", item(received, R.id.rm_listview, 0, 0));
	}

	/**
	 * Lists each inbox address followed by '|', the same format as rows, so both can be compared
	 * to strings alike.
	 */
	private static String rowsOf(SmsInboxProvider inbox) {
		android.database.Cursor c = inbox.query(Uri.parse("content://sms/inbox"), null, null, null, null);
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) {
			sb.append(c.getString(c.getColumnIndex("address"))).append('|');
		}
		return sb.toString();
	}

	@Test
	public void noMobileNetworkSendsNothing() {
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)).setAvailableStatus(false);
		// Cleared first so that the assertNull below can only see a send made in this test.
		shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
		tab(activity, 4);
		click(page(activity, 0), R.id.send_button);
		assertEquals("Keine Verbindung. SMS-Versand nicht m\u00c3\u00b6glich.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
		// Rank stays 0 because nothing was sent.
		assertEquals("0|", rows(activity, "SELECT rank FROM patients"));
		// a device without a mobile radio has no such network at all
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		// With no mobile network info at all, the button still sends nothing.
		click(page(activity, 0), R.id.send_button);
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
	}
}
