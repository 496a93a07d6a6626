/*
 * Exercises the app's e-mail paths against a mail server started fresh before each test. Mail is
 * sent from the patient form, from a due row, from the send-all button and from the sent page, and
 * replies are fetched and scored. Each setup logs in, saves system settings that point at the
 * local server and gives patient 1 a due plan. The assertions read the server's received messages
 * and the app's patients, plans and history tables. Failure cases cut the network or stop the
 * server and expect a toast with nothing recorded.
 */
package de.lanmenix.uni.halle.irm;

import static de.lanmenix.uni.halle.irm.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.security.KeyStore;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Sending and fetching e-mail against GreenMail on this machine: SMTP, POP3S and IMAPS. GreenMail's
 * SSL server sockets need the JDK's own TLS provider, not the Conscrypt that Robolectric installs.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MailTest {

	GreenMail greenMail;
	MainActivity activity;

	/** The JVM trusts GreenMail's certificate; the app asks for plain SSL sockets. */
	@BeforeClass
	public static void trustGreenMail() throws Exception {
		// Loads the server's bundled PKCS12 key store and sets a default TLS context built from
		// it, so the JDK's SSL sockets accept the server's certificate; this runs once per class
		// because it changes JVM-wide state.
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(GreenMail.class.getClassLoader().getResourceAsStream("greenmail.p12"), "changeit".toCharArray());
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(keys);
		SSLContext context = SSLContext.getInstance("TLS");
		// Null key managers and a null random source let the JDK use its defaults; only the trust
		// side is set.
		context.init(null, trust.getTrustManagers(), null);
		SSLContext.setDefault(context);
	}

	@Before
	public void mailServerAndSettings() {
		// SMTP on 3025, POP3S on 3995 and IMAPS on 3993, the ports the settings and fetch tests
		// use.
		greenMail = new GreenMail(new ServerSetup[] { ServerSetupTest.SMTP, ServerSetupTest.POP3S, ServerSetupTest.IMAPS });
		greenMail.start();
		// This account is the mailbox the fetch tests deliver to and the one the saved settings
		// log in as.
		greenMail.setUser("reha@localhost", "reha", "geheim");
		activity = login();
		settings(activity);
		SettingsTest.systemSettings(activity, "127.0.0.1", "3995", "pop3", "3025", "127.0.0.1");
		duePatient(activity, 1, "Mustermann", 1);
	}

	@After
	public void stop() {
		greenMail.stop();
	}

	private void assertSentTo(String address) throws Exception {
		// Exactly one message, sent to the given address, and the patient handled: rank raised to
		// 1 and no plan left.
		assertEquals(1, greenMail.getReceivedMessages().length);
		assertEquals(address, greenMail.getReceivedMessages()[0].getAllRecipients()[0].toString());
		assertEquals("1|", rows(activity, "SELECT rank FROM patients"));
		assertEquals("", rows(activity, "SELECT _id FROM plans"));
	}

	private void sendDialog() {
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.send_dialog_send);
	}

	@Test
	public void patientFormSendsAnEmail() throws Exception {
		// A second due patient shows that the form acts only on the selected patient; row 0 of the
		// list is Brandt.
		duePatient(activity, 2, "Brandt", 1);
		tab(activity, 1);
		clickItem(screen(activity), R.id.patient_list, 0);
		click(screen(activity), R.id.patients_form_send_email);
		sendDialog();
		assertEquals("brandt@example.org", greenMail.getReceivedMessages()[0].getAllRecipients()[0].toString());
		assertOnlyBrandtHandled(activity, "email sent");
	}

	@Test
	public void sendAllDueEmails() throws Exception {
		tab(activity, 3);
		click(page(activity, 0), R.id.send_button);
		// The plans table is polled until it is empty instead of being read at once, since the
		// send completes later.
		await(() -> rows(activity, "SELECT _id FROM plans").isEmpty());
		assertSentTo("mustermann@example.org");
		// The history comment holds the user name stored at login.
		assertEquals("101 email sent schwester|", rows(activity, "SELECT sid || ' ' || historytype || ' ' || comment FROM history"));
		// The latest dialog, opened by the send, must close as well.
		await(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void sendOneDueEmailFromItsRow() throws Exception {
		tab(activity, 3);
		clickItem(page(activity, 0), R.id.s_listview, 0);
		sendDialog();
		assertSentTo("mustermann@example.org");
	}

	@Test
	public void rowDialogRecordsTheClickedPatientAndTheEditedText() throws Exception {
		duePatient(activity, 2, "Brandt", 1);
		tab(activity, 3);
		View send = page(activity, 0);
		clickItem(send, R.id.s_listview, 0);
		type(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.send_dialog_text, "Wie geht es?");
		// the list draws its second row while the dialog is open
		item(send, R.id.s_listview, 1, R.id.ID_CELL);
		sendDialog();
		assertEquals("mustermann@example.org", greenMail.getReceivedMessages()[0].getAllRecipients()[0].toString());
		// The history row must take the clicked row's patient and the typed text, not those of the
		// row drawn later.
		assertEquals("101 Wie geht es?|", rows(activity, "SELECT sid || ' ' || content FROM history"));
	}

	@Test
	public void mailToSeveralRecipients() throws Exception {
		// Two comma-separated addresses must give two received messages.
		new MailSystem(activity).sendEmail("Nachsorge", "Wie geht es?", "a@example.org,b@example.org");
		assertEquals(2, greenMail.getReceivedMessages().length);
	}

	@Test
	public void sentPageSendsEveryDueEmail() throws Exception {
		duePatient(activity, 2, "Brandt", 1);
		tab(activity, 3);
		View sent = page(activity, 1);
		ViewPagerFragment pager = (ViewPagerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
		((SentMailFragment) pager.mMyFragmentPagerAdapter.getItem(1)).send_emails(sent);
		assertEquals(2, greenMail.getReceivedMessages().length);
		// Both patients handled: each rank raised to 1 and every plan removed.
		assertEquals("1|1|", rows(activity, "SELECT rank FROM patients"));
		assertEquals("", rows(activity, "SELECT _id FROM plans"));
	}

	@Test
	public void noConnectedNetworkSendsNoEmail() throws Exception {
		// Wi-Fi is there but not connected, and the device has no mobile network
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		tab(activity, 3);
		click(page(activity, 0), R.id.send_button);
		assertEquals("Keine Verbindung. Email-Versand nicht möglich.", ShadowToast.getTextOfLatestToast());
		// A sent-mail history row gives page 1 a row to click, so sending from that row is checked
		// for the same toast.
		db(activity).execSQL("INSERT INTO history (sid, historytype, type) VALUES (101, 'email sent', 'email')");
		clickItem(page(activity, 1), R.id.s_listview, 0);
		sendDialog();
		assertEquals("Keine Verbindung. Email-Versand nicht möglich.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, greenMail.getReceivedMessages().length);
	}

	@Test
	public void sentEmailRowSendsThePatientsDueEmail() throws Exception {
		// The sent row for sid 101 makes page 1 list the patient; sending from it must use the
		// subject and text stored in settings.
		db(activity).execSQL("INSERT INTO history (sid, historytype, type) VALUES (101, 'email sent', 'email')");
		db(activity).execSQL("UPDATE settings SET parameter = ? WHERE setting = 'mailsubject'", new Object[] { "Nachsorge" });
		db(activity).execSQL("UPDATE settings SET parameter = ? WHERE setting = 'mailtext'", new Object[] { "Wie geht es Ihnen?" });
		tab(activity, 3);
		View sent = page(activity, 1);
		clickItem(sent, R.id.s_listview, 0);
		sendDialog();
		assertSentTo("mustermann@example.org");
		assertEquals("Nachsorge", greenMail.getReceivedMessages()[0].getSubject());
		assertEquals("Wie geht es Ihnen?", GreenMailUtil.getBody(greenMail.getReceivedMessages()[0]).trim());
	}

	/** Sent with javax.mail, as a patient's mail program would; GreenMail's own client clashes with it. */
	private static void mailToTheClinic(String from, String text) throws Exception {
		Properties props = new Properties();
		// Plain SMTP on the server's test port, so delivery needs no TLS setup.
		props.setProperty("mail.smtp.host", "127.0.0.1");
		props.setProperty("mail.smtp.port", "3025");
		MimeMessage message = new MimeMessage(Session.getInstance(props));
		message.setFrom(new InternetAddress(from));
		message.setRecipients(Message.RecipientType.TO, "reha@localhost");
		message.setSubject("Antwort");
		message.setText(text);
		Transport.send(message);
	}

	/**
	 * Shared by the POP3S and IMAPS tests, which differ only in port and protocol.
	 */
	private void fetchAndEvaluate(String port, String protocol) throws Exception {
		SettingsTest.systemSettings(activity, "127.0.0.1", port, protocol, "3025", "127.0.0.1");
		// Question 1 with token A has answer 7 whose token is 2, so the reply text A2 scores as
		// 1:7;.
		db(activity).execSQL("INSERT INTO questions (_id, question, token, position, state) VALUES (1, 'Wie ging es Ihnen?', 'A', 1, 'active')");
		db(activity).execSQL("INSERT INTO answers (_id, question_id, answer, token) VALUES (7, 1, 'gut', '2')");
		// a question that has no answers yet is left out of the evaluation
		db(activity).execSQL("INSERT INTO questions (_id, question, token, position, state) VALUES (2, 'Neu?', 'B', 2, 'active')");
		mailToTheClinic("mustermann@example.org", "A2 B4");
		// A reply from an address that no patient has must not become a history row.
		mailToTheClinic("fremd@example.org", "Angebot");
		tab(activity, 3);
		View received = page(activity, 2);
		click(received, R.id.receive_button);
		// Line breaks in the fetched body are stripped before comparing.
		assertEquals("101 A2 B4|", rows(activity, "SELECT sid || ' ' || content FROM history WHERE historytype = 'email received'").replace("\r\n", ""));

		// Saving the first received row's dialog unchanged stores the evaluation parsed from the
		// reply.
		clickItem(received, R.id.rm_listview, 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		click(dialog.getWindow().getDecorView(), R.id.save);
		assertEquals("1:7;|", rows(activity, "SELECT evaluation FROM history"));
	}

	@Test
	public void fetchOverPop3sAndEvaluate() throws Exception {
		fetchAndEvaluate("3995", "pop3");
	}

	@Test
	public void fetchOverImapsAndEvaluate() throws Exception {
		fetchAndEvaluate("3993", "imap");
	}

	@Test
	public void mailServerDownKeepsThePlan() throws Exception {
		// The server is stopped before the send, so delivery fails; the toast is awaited because
		// the attempt finishes later.
		greenMail.stop();
		tab(activity, 3);
		click(page(activity, 0), R.id.send_button);
		await(() -> "EMail-Versand fehlgeschlagen. Bitte Verbindung prüfen.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("EMail-Versand fehlgeschlagen. Bitte Verbindung prüfen.", ShadowToast.getTextOfLatestToast());
		assertEquals("0|", rows(activity, "SELECT rank FROM patients"));
		assertEquals("", rows(activity, "SELECT _id FROM history"));
	}
}
