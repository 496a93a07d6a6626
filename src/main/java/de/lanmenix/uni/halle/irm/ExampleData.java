/*
 * Fills the app's SQLite database with starting rows. The constructor runs createTextData and then
 * createMailData, and both write to the settings table with insertWithOnConflict and
 * CONFLICT_IGNORE, so a setting already present keeps its stored parameter and seeding can run
 * again without duplicating rows. The private helpers insert sample feedbacks, impulse intervals,
 * questions with their answer codes, patients with plan dates, and history entries. Several
 * helpers reuse one ContentValues across rows and clear it between inserts.
 */
package de.lanmenix.uni.halle.irm;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Holds no fields; every method takes the open database as an argument and writes to it directly.
 */
public class ExampleData {
	
	/**
	 * Constructor creates Example Data
	 * @param db the SQLiteDatabase
	 */
	ExampleData(SQLiteDatabase db){
		// The two calls touch different setting names, so their order does not change what ends up
		// stored.
		createTextData(db);
		createMailData(db);
	}
	
	/**
	 * Inserts three feedback texts into feedbacks, one row per text, each built in its own fresh
	 * ContentValues.
	 */
	private void insertFeedbacks(SQLiteDatabase db) {
		String[] feedbacks = new String[4];
		feedbacks[0] = "Super, weiter so!";
		feedbacks[1] = "Nicht hängen lassen!";
		feedbacks[2] = "Bitte melden sie sich bei mir!";
		for(int i = 0; i < 3; i++){
			ContentValues feedback = new ContentValues();
			 
			feedback.put("feedback", feedbacks[i]);
			db.insert("feedbacks", null, feedback);
		}
		
	}

	/**
	 * Inserts six impulse rows numbered 0 to 5: numbers 0 to 2 get interval 2 and numbers 3 to 5
	 * get interval 4.
	 */
	private void insertImpulses(SQLiteDatabase db) {
		for(int i = 0; i < 6; i++){
			ContentValues impulse = new ContentValues();
			impulse.put("number", i);
			if(i < 3)impulse.put("interval", 2);
			else impulse.put("interval", 4);
			
			db.insert("impulses", null, impulse);
		}
		
	}

	/**
	 * Adds two received-message history rows for sids 2 and 7, both dated today as yyyy-MM-dd, a
	 * format that sorts as text in date order; the content carries reply codes of the A and B
	 * form.
	 */
	private void insertSMS(SQLiteDatabase db) {
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		java.util.Date currentTime = new java.util.Date();
		ContentValues sms = new ContentValues();
		sms.put("sid", 2);
		sms.put("historytype", "sms received");
		sms.put("type", "email");
		sms.put("content", "Hallo \r\n A1, B2 \r\n Viele Grüße Mustermann1");
		sms.put("date", df.format(currentTime));
		db.insert("history", null, sms);
		
		// clear() drops the first row's keys so nothing carries over into the second insert.
		sms.clear();
		sms.put("sid", 7);
		sms.put("historytype", "sms received");
		sms.put("type", "email");
		sms.put("content", "Sehr geehrte Damen und Herren, \r\n A5, B7 \r\n Viele Grüße Mustermann6");
		sms.put("date", df.format(currentTime));
		db.insert("history", null, sms);
		
	}

	/**
	 * Same shape as insertSMS, but for received emails with sids 1 and 6.
	 */
	private void insertMails(SQLiteDatabase db) {
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		java.util.Date currentTime = new java.util.Date();
		ContentValues mail = new ContentValues();
		mail.put("sid", 1);
		mail.put("historytype", "email received");
		mail.put("type", "email");
		mail.put("content", "Hallo \r\n A1, B2 \r\n Viele Grüße Mustermann1");
		mail.put("date", df.format(currentTime));
		db.insert("history", null, mail);
		
		mail.clear();
		mail.put("sid", 6);
		mail.put("historytype", "email received");
		mail.put("type", "email");
		mail.put("content", "Sehr geehrte Damen und Herren, \r\n A5, B7 \r\n Viele Grüße Mustermann6");
		mail.put("date", df.format(currentTime));
		db.insert("history", null, mail);
	}

	/**
	 * Question 1 gets five answers with tokens 1 to 5 from best to worst; question 2 gets eight
	 * answers with tokens 1 to 8 for 0 to 7 active days, so there the token equals the day count
	 * plus one.
	 */
	private void createAnswers(SQLiteDatabase db) {
		ContentValues s = new ContentValues();
		s.put("question_id", "1");
		s.put("answer", "sehr gut");
		s.put("token", "1");
		db.insert("answers", null, s);
		s.clear();
		
		s.put("question_id", "1");
		s.put("answer", "gut");
		s.put("token", "2");

		db.insert("answers", null, s);
		s.clear();
		
		s.put("question_id", "1");
		s.put("answer", "mittelmäßig");
		s.put("token", "3");

		db.insert("answers", null, s);
		s.clear();
		
		s.put("question_id", "1");
		s.put("answer", "schlecht");
		s.put("token", "4");

		db.insert("answers", null, s);
		s.clear();
		
		s.put("question_id", "1");
		s.put("answer", "sehr schlecht");
		s.put("token", "5");
		db.insert("answers", null, s);
		s.clear();
		
		
		s.put("question_id", "2");
		s.put("answer", "0 Tage");
		s.put("token", "1");

		db.insert("answers", null, s);
		s.clear();
		
		s.put("question_id", "2");
		s.put("answer", "1 Tag");
		s.put("token", "2");

		db.insert("answers", null, s);
		s.clear();
		
		s.put("question_id", "2");
		s.put("answer", "2 Tage");
		s.put("token", "3");

		db.insert("answers", null, s);
		s.clear();
		
		s.put("question_id", "2");
		s.put("answer", "3 Tage");
		s.put("token", "4");
		db.insert("answers", null, s);
		s.clear();
		
		s.put("question_id", "2");
		s.put("answer", "4 Tage");
		s.put("token", "5");
		db.insert("answers", null, s);
		s.clear();
		
		s.put("question_id", "2");
		s.put("answer", "5 Tage");
		s.put("token", "6");
		db.insert("answers", null, s);
		s.clear();
		
		s.put("question_id", "2");
		s.put("answer", "6 Tage");
		s.put("token", "7");
		db.insert("answers", null, s);
		s.clear();
		
		s.put("question_id", "2");
		s.put("answer", "7 Tage");
		s.put("token", "8");
		db.insert("answers", null, s);
		
	}

	/**
	 * Fixed _id values 1 and 2 match the question_id values used in createAnswers; tokens A and B
	 * and positions 1 and 2 set each question's code letter and position.
	 */
	private void createQuestions(SQLiteDatabase db) {
		ContentValues s = new ContentValues();
		s.put("_id", 1);
		s.put("question", "Wie ging es Ihnen in den letzten 7 Tagen gesundheitlich?");
		s.put("token" , "A");
		s.put("position" , "1");
		s.put("state" , "active");
		db.insert("questions", null, s);
		s.clear();
		
		s.put("_id" , 2);
		s.put("question" , "An wie vielen Tagen waren Sie in der letzten Woche sportlich aktiv (mind. 30 min)?");
		s.put("token" , "B");
		s.put("position" , "2");
		s.put("state" , "active");
		db.insert("questions", null, s);
		
	}

	/**
	 * Creates 40 sample patients with _id and sid both running 0 to 39, each with six plan rows
	 * and a creation history entry. Gender alternates 0 and 1, contacttype cycles 0 to 4, and
	 * startdate puts i % 12 unpadded into the month slot, so i = 13 gives 2012-1-01 and i = 0
	 * gives 2012-0-01.
	 */
	private void createPatients(SQLiteDatabase db){
		// One ContentValues serves all 40 rows without clear(); each pass sets every key again, so
		// no value from the previous patient survives.
		ContentValues s = new ContentValues();
		for(int i = 0 ; i < 40; i++){
			s.put("_id" ,i);
			s.put("sid" , i);
			s.put("gender" , (i % 2));
			s.put("firstname" , "Musternachname "+ i);
			s.put("lastname" , "Mustervorname " + i);
			// Every operand follows an empty string, so the numbers are joined as text, not added:
			// i = 3 gives 331323334353637.
			s.put("phone" , "" + i + i + 1 + i + 2 + i + 3 + i + 4 + i + 5 + i + 6 + i + 7);
			s.put("mobile_phone" , "" + i + i + 1 + i + 2 + i + 3 + i + 4 + i + 5 + i + 6 + i + 7);
			s.put("email" , i + "@mustermail.de");
			s.put("address" , "Musterstr. " + i);
			s.put("zip" , "01234");
			s.put("city" , "Musterstadt");
			s.put("contacttype" , i % 5);
			s.put("startdate" , "2012-" + (i % 12) + "-01");
			s.put("rank" , 0);

			// replace() deletes any row clashing on a unique key before inserting, so reseeding
			// overwrites patients instead of failing on duplicates.
			db.replace("patients", null, s);
			
			createImpulses(i, db);
			// Called after the insert and given the same ContentValues, so the history entry
			// records the patient values just written.
			createHistoryEntry(i, db, s);
		}
	}
	
	/**
	 * The content is the ContentValues string form of the patient row; no date is set on this
	 * history row.
	 */
	private void createHistoryEntry(int i, SQLiteDatabase db, ContentValues s){
		ContentValues hs = new ContentValues();
		hs.put("sid", i);
		hs.put("historytype", "patient created");
		hs.put("type", "patient");
		hs.put("content" , s.toString());
		db.insert("history", null, hs);
	}
	
	/**
	 * Inserts six plan rows for patient i, at 14, 28, 42, 70, 98 and 126 days after its startdate,
	 * because each add() moves the same Calendar further on. For i = 1 the start is 2012-01-01 and
	 * the dates are 2012-01-15, 01-29, 02-12, 03-11, 04-08 and 05-06; the step from 02-12 to 03-11
	 * crosses the 29-day February of 2012. Each row also carries i and i % 5.
	 */
	private void createImpulses(int i, SQLiteDatabase db){
		String startdate =("2012-" + (i % 12) + "-01");
		Calendar impulse = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try {
			impulse.setTime(sdf.parse(("2012-" + (i % 12) + "-01")));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		impulse.add(Calendar.DAY_OF_MONTH, 14);
		String date = sdf.format(impulse.getTime());
		db.execSQL("insert into plans values ("
				+ "?" + ", " + i + ", '" + (i % 5) + "', '" + date + "');"
		);
		
		impulse.add(Calendar.DAY_OF_MONTH, 14);
		date = sdf.format(impulse.getTime());
		db.execSQL("insert into plans values ("
				+ "?" + ", " + i + ", '" + (i % 5) + "', '" + date + "');"
		);
		
		impulse.add(Calendar.DAY_OF_MONTH, 14);
		date = sdf.format(impulse.getTime());
		db.execSQL("insert into plans values ("
				+ "?" + ", " + i + ", '" + (i % 5) + "', '" + date + "');"
		);
		
		impulse.add(Calendar.DAY_OF_MONTH, 28);
		date = sdf.format(impulse.getTime());
		db.execSQL("insert into plans values ("
				+ "?" + ", " + i + ", '" + (i % 5) + "', '" + date + "');"
		);
		
		impulse.add(Calendar.DAY_OF_MONTH, 28);
		date = sdf.format(impulse.getTime());
		db.execSQL("insert into plans values ("
				+ "?" + ", " + i + ", '" + (i % 5) + "', '" + date + "');"
		);
		
		impulse.add(Calendar.DAY_OF_MONTH, 28);
		date = sdf.format(impulse.getTime());
		db.execSQL("insert into plans values ("
				+ "?" + ", " + i + ", '" + (i % 5) + "', '" + date + "');"
		);
	}
	
	/**
	 * Default mail, print and login settings; a setting that is already stored keeps its value, so
	 * repeated seeding keeps one row per setting and what the user saved.
	 */
	private void createMailData(SQLiteDatabase db){
		// Empty parameters wait for values the user enters; the ports default to 110 and 587, the
		// standard POP3 and mail submission ports, matching pop3 as the protocol.
		ContentValues s = new ContentValues();
		s.put("setting", "emailadress");
		s.put("parameter" , "");
		db.insertWithOnConflict("settings", null, s, SQLiteDatabase.CONFLICT_IGNORE);
		s.clear();
		
		s.put("setting", "emailusername");
		s.put("parameter" , "");
		db.insertWithOnConflict("settings", null, s, SQLiteDatabase.CONFLICT_IGNORE);
		s.clear();
		
		s.put("setting" , "emailpassword");
		s.put("parameter" , "");
		db.insertWithOnConflict("settings", null, s, SQLiteDatabase.CONFLICT_IGNORE);
		s.clear();
		
		s.put("setting", "receiveserver");
		s.put("parameter" , "");
		db.insertWithOnConflict("settings", null, s, SQLiteDatabase.CONFLICT_IGNORE);
		s.clear();
		
		s.put("setting" , "receiveport");
		s.put("parameter" , "110");
		db.insertWithOnConflict("settings", null, s, SQLiteDatabase.CONFLICT_IGNORE);
		s.clear();
		
		s.put("setting" , "protocoll");
		s.put("parameter" , "pop3");
		db.insertWithOnConflict("settings", null, s, SQLiteDatabase.CONFLICT_IGNORE);
		s.clear();
		
		s.put("setting", "sendserver");
		s.put("parameter" , "");
		db.insertWithOnConflict("settings", null, s, SQLiteDatabase.CONFLICT_IGNORE);
		s.clear();
		
		s.put("setting" , "sendport");
		s.put("parameter" , "587");
		// No clear() follows from here on; the later rows still hold exactly setting and
		// parameter, because each put overwrites both keys.
		db.insertWithOnConflict("settings", null, s, SQLiteDatabase.CONFLICT_IGNORE);
		
		//printerip
		s.put("setting" , "printerip");
		s.put("parameter" , "");
		db.insertWithOnConflict("settings", null, s, SQLiteDatabase.CONFLICT_IGNORE);
		
		//admin standard-password
		s.put ("setting" , "adminpassword");
		// Default login passwords are stored as ordinary settings rows, so a password the user has
		// already changed is not reset by reseeding.
		s.put("parameter" , "admin");
		db.insertWithOnConflict("settings", null, s, SQLiteDatabase.CONFLICT_IGNORE);
		
		s.put("setting" , "mainpassword");
		s.put("parameter" , "neo");
		db.insertWithOnConflict("settings", null, s, SQLiteDatabase.CONFLICT_IGNORE);
	} 
	
	/**
	 * Public, unlike the other seeders, and called first by the constructor; stores the mail
	 * subject, mail body and SMS body, which list the two questions and their A and B reply codes.
	 */
	public void createTextData(SQLiteDatabase db){
		String mailsubject = "Bewegung und Sport im Alltag";
		// Accented letters are inserted by numeric char cast rather than as literal characters,
		// which keeps these strings plain ASCII in the source; lines are broken with \r\n.
		String mailcontent = "Liebe(r) Teilnehmer(in),\r\nBitte beantworten Sie dazu die folgenden 2 Fragen mit den \r\n"
		        +        "entsprechenden K"+ (char)252 + "rzeln, die am besten auf Sie zutreffen \r\n"
		        +        "(z.B. 'A2 B4' oder 'A3 B0').\r\n\r\n"
		        +        "Wie ging es Ihnen in den letzten 7 Tagen gesundheitlich?\r\n"
		        +        "A1: sehr gut, A2: gut, A3: mittelm" + (char)228 + "ssig, A4: schlecht, A5: sehr schlecht\r\n\r\n"
		        +        "An wie vielen Tagen waren Sie in der letzten Woche \r\n"
		        +        "sportlich aktiv (mind. 30 min)?\r\n"
		        +        "B0 f" + (char)252 + "r 0 Tage, B1 f" + (char)252 + "r 1 Tag bis B7 f" + (char)252 + "r 7 Tage in der letzten Woche\r\n\r\n"
		        +        "Bei Beratungsbedarf rufen Sie bitte Ihre Ansprechpartnerin in der Klinik an.\r\n"
		        +        "Wir w" + (char)252 + "nschen weiterhin viel Erfolg bei Ihren Bewegungsaktivit"
		        +        (char)228 + "ten!\r\n\r\n\r\n"
		        +        "Ihr Reha-Team";	
		// The SMS body asks the same questions with the same codes, but uses fewer line breaks.
		String smscontent = ("Liebe(r) Teilnehmer(in)! Nach der erlebnisreichen Reha hat "
				        + "der Alltag Sie nun wieder. Wie ist es Ihnen in dieser Zeit bisher "
				        + "ergangen?\r\n\r\n"
				        + "Bitte beantworten Sie dazu die folgenden 2 Fragen mit den entsprechenden "
				        + "K" + (char)252 + "rzeln, die am besten auf Sie zutreffen (z.B. 'A2 B4' oder "
				        + "'A3 B0').\r\n\r\n"
				        + "Wie ging es Ihnen in den letzten 7 Tagen gesundheitlich? "
				        + "A1: sehr gut, A2: gut, A3: mittelm" + (char)228 + "" + (char)223 +""
				        + "ig, A4: schlecht, A5: sehr schlecht\r\n\r\n"
				        + "An wie vielen Tagen waren Sie in der letzten Woche sportlich "
				        + "aktiv (mind. 30 min)? Antwort: B0 f"+(char)252+"r 0 Tage, B1 f" + (char)252 + ""
				        + "r 1 Tag bis B7 f"+(char)252+"r 7 Tage in der letzten Woche\r\n\r\n"
				        + "Bei Beratungsbedarf rufen Sie bitte Ihre Ansprechpartnerin in der Klinik an. Wir w"
				        + (char)252 + "nschen weiterhin viel Erfolg bei Ihren Bewegungsaktivit"+(char)228+"ten! "
				        + "Ihr Reha-Team");
		
		
	    // One ContentValues is reused and cleared after each of the three inserts.
	    ContentValues s = new ContentValues();

	    //Mail subject
		s.put("setting" , "mailsubject");
		s.put("parameter" , mailsubject);
		db.insertWithOnConflict("settings", null, s, SQLiteDatabase.CONFLICT_IGNORE);
		s.clear();

		//Mail text
		s.put("setting" , "mailtext");
		s.put("parameter" , mailcontent);
		db.insertWithOnConflict("settings", null, s, SQLiteDatabase.CONFLICT_IGNORE);
		s.clear();
		
		//SMS text
		s.put("setting" , "smstext");
		s.put("parameter" , smscontent);
		db.insertWithOnConflict("settings", null, s, SQLiteDatabase.CONFLICT_IGNORE);
		s.clear();
	} 
}
