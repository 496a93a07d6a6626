/*
 * Sends mail over SMTP and pulls incoming mail into the patients' history, using account settings
 * read from the settings table by row position. The constructor fills the static account fields
 * and the static date format. getMails, storeMessages and getPasswordAuthentication all read those
 * statics, so a MailSystem must be constructed before any of them is used, and a later
 * construction overwrites the values for every instance. Incoming messages are matched to a
 * patient by sender address, stored as history rows and flagged for deletion, and the inbox is
 * expunged when it closes.
 */
package de.lanmenix.uni.halle.irm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

public class MailSystem extends Authenticator {
	public static String from;
	public static String user;
	public static String password;

	public static String receiveserver;
	public static String receiveport;
	public static String rport;
	public static String rserver;
	public static String protocoll;

	public static String sendserver;
	public static String sendport;

	/**
	 * Built once in the constructor with this object as its authenticator; every message sendEmail
	 * creates belongs to it.
	 */
	private final Session sendsession;
	private static SQLiteDatabase database;
	
	/**
	 * Formatter for history dates, set by the constructor. The static storeMessages depends on it
	 * being set.
	 */
	static DateFormat date;
	
	public MailSystem(SherlockFragmentActivity context) {
		
		database = context.openOrCreateDatabase("born", Context.MODE_PRIVATE, null);
		Cursor c = database.rawQuery("SELECT * FROM settings", null);
		
		// Positions read here: 3 sender address, 4 user name, 5 password, 6 receive server, 7
		// receive port, 8 protocol, 9 send server, 10 send port. This is the same layout
		// MailSettingsFragment shows.
		c.moveToPosition(3);
		from = c.getString(c.getColumnIndex("parameter"));
		
		c.moveToNext(); 
		user = c.getString(c.getColumnIndex("parameter"));
		
		c.moveToNext();
		password = c.getString(c.getColumnIndex("parameter"));
		
		c.moveToNext();
		receiveserver = c.getString(c.getColumnIndex("parameter"));
		
		c.moveToNext();
		receiveport = c.getString(c.getColumnIndex("parameter"));
		
		c.moveToNext();
		protocoll = c.getString(c.getColumnIndex("parameter"));
		
		c.moveToNext();
		sendserver = c.getString(c.getColumnIndex("parameter"));
		
		c.moveToNext();
		sendport = c.getString(c.getColumnIndex("parameter"));
		
		Properties sendprops = new Properties();
		sendprops.setProperty("mail.smtp.host", sendserver);

		// With auth set to true, the SMTP transport asks the session's authenticator, this object,
		// for credentials when it connects.
		sendprops.put("mail.smtp.auth", "true");
		sendprops.put("mail.smtp.port", sendport);
		this.sendsession = Session.getInstance(sendprops, this);

		date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * Supplies the stored user name and password whenever JavaMail requests authentication for the
	 * send session.
	 */
	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(user, password);
	}

	public boolean sendEmail(String subject, String body, String recipients)
			throws Exception {

		Message msg = new MimeMessage(this.sendsession);
		InternetAddress addressFrom = new InternetAddress(from);

		msg.setFrom(addressFrom);

		InternetAddress[] addressTo = InternetAddress.parse(recipients);
		msg.setRecipients(Message.RecipientType.TO, addressTo);

		msg.setSubject(subject);
		msg.setContent(body, "text/plain");

		// Replaces the recipients set above. A comma after the first character, as in two
		// addresses joined by a comma, sets every parsed address. Otherwise the whole string,
		// including one that starts with a comma, goes to a single InternetAddress.
		if (recipients.indexOf(',') > 0)
			msg.setRecipients(Message.RecipientType.TO,
					InternetAddress.parse(recipients));
		else
			msg.setRecipient(Message.RecipientType.TO, new InternetAddress(
					recipients));
		// Transport.send connects, sends and closes, and any failure propagates as an exception,
		// so true is returned only after a completed send.
		Transport.send(msg);

		return true;
	}

	/**
	 * Connects with the stored protocol, copies matching INBOX messages into the history through
	 * storeMessages, then closes the store. Any exception is printed and yields false, including a
	 * null protocol when no MailSystem has filled the static fields.
	 */
	public boolean getMails(SherlockFragmentActivity context) {
		try {
			Properties receiveprops = new Properties();
			// Only "pop3" and "imap" get the SSL socket factory, port and auth properties. Any
			// other value leaves the properties empty, and getStore is asked for a provider of
			// that name.
			if (protocoll.equals("pop3")) {
				receiveprops.setProperty("mail.pop3.socketFactory.class",
						"javax.net.ssl.SSLSocketFactory");
				receiveprops.put("mail.pop3.auth", "true");
				receiveprops.put("mail.pop3.port", receiveport);
			} else if (protocoll.equals("imap")) {
				receiveprops.setProperty("mail.imap.socketFactory.class",
						"javax.net.ssl.SSLSocketFactory");
				receiveprops.put("mail.imap.port", receiveport);
				receiveprops.put("mail.imap.auth", "true");
			}
			Toast.makeText(context.getBaseContext(),receiveserver + user, Toast.LENGTH_LONG).show();
			// No authenticator here, because the credentials go straight to connect.
			Session receivesession = Session.getInstance(receiveprops);
			
			Store store = receivesession.getStore(protocoll);
			store.connect(receiveserver, user, password);
			
			Folder inbox = store.getFolder("INBOX");
			// READ_WRITE is required so storeMessages can set the DELETED flag.
			inbox.open(Folder.READ_WRITE);

			storeMessages(inbox, context);
			store.close();
			
			return true;

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Opens its own database handle, which is closed after the inbox. For each message, the first
	 * patient whose email equals the sender address supplies the sid of the new history row. A
	 * text/plain message is stored whole, and a multipart message with two or more parts stores
	 * part 0. Only stored messages are flagged DELETED, so unmatched senders, other MIME types and
	 * one-part multiparts stay in the inbox.
	 */
	public static void storeMessages(Folder inbox, SherlockFragmentActivity context) throws MessagingException, IOException {

		database = context.openOrCreateDatabase("born", Context.MODE_PRIVATE, null);
		
		Message[] messages = inbox.getMessages();
		ContentValues initialValues;
		for (Message m : messages) {

			// sender address is bound as an argument, not concatenated into the SQL
			Cursor c = database.rawQuery("SELECT * FROM patients WHERE email = ?;",
					new String[] { String.valueOf(((InternetAddress) m.getFrom()[0]).getAddress()) });
			
			if (c.getCount() > 0){
				
				if (m.isMimeType("text/plain")){
					initialValues = new ContentValues();
					c.moveToFirst();
					initialValues.put("sid", c.getString(c.getColumnIndex("sid")));
					initialValues.put("historytype","email received");
					initialValues.put("type", "email");
					initialValues.put("content", m.getContent().toString());
					// The sent date is written with the constructor's pattern yyyy-MM-dd HH:mm:ss.
					initialValues.put("date", date.format(m.getSentDate()));
					database.insert("history", null, initialValues);
					m.setFlag(Flags.Flag.DELETED, true);
				}
				else if (m.isMimeType("multipart/*")) {
					Multipart mp = (Multipart) m.getContent();
					if(mp.getCount()>1){	
						Part bp = mp.getBodyPart(0);
						System.out.println(bp.getContent());
						
						initialValues = new ContentValues();
						c.moveToFirst();
						initialValues.put("sid", c.getString(c.getColumnIndex("sid")));
						initialValues.put("historytype","email received");
						initialValues.put("type", "email");
						initialValues.put("content", bp.getContent().toString());
						initialValues.put("date", date.format(m.getSentDate()));
						database.insert("history", null, initialValues);
						m.setFlag(Flags.Flag.DELETED, true);	
							
					}
					// Parts from index 1 that have no disposition or an attachment disposition are
					// only printed, along with the content of text/xml parts. None of them is
					// stored.
					for (int j = 1; j < mp.getCount(); j++) {
						Part bp = mp.getBodyPart(j);
						String disp = bp.getDisposition();
						
						if (disp == null || disp.equalsIgnoreCase(Part.ATTACHMENT)) {
							MimeBodyPart mbp = (MimeBodyPart) bp;
							System.out.println("MIME-Typ ist "+mbp.getContentType());
							if(mbp.isMimeType("text/xml")) {
								System.out.println(mbp.getContent());
							}
						}
					}
					System.out.println("Verarbeitung abgeschlossen");
				}
			}
			else {
				System.out.println("Mail konnte nicht zugeordnet werden");
			}
			c.close();
			
		}
		// close(true) expunges the folder, permanently removing the messages flagged DELETED
		// above.
		inbox.close(true);		
		database.close();
	}
}
