package de.lanmenix.uni.halle.irm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper{
	DatabaseHelper(Context context){
		// Database "born", schema version 3; raising the version runs onUpgrade on existing
		// installs.
		super(context, "born", null, 3);

	}
		@Override
		public void onCreate(SQLiteDatabase db){
			// Each table is dropped before it is created, so onCreate also works over leftover
			// tables.
			db.execSQL("drop table if exists patients;");
			
			db.execSQL("CREATE TABLE patients (_id INTEGER primary key autoincrement,sid INTEGER,"
					+ "gender INTEGER,"
					+ "firstname TEXT,lastname TEXT,"
					+ "phone TEXT,mobile_phone TEXT,"
					+ "email TEXT,"
					+ "address TEXT,zip TEXT,city TEXT,"
					+ "contacttype INTEGER,startdate INTEGER,rank INTEGER);");
			
			//contact_type: Kontakttypen per Identifizierungsnummer.
			//1=mail, 2=sms, 3=call
			//this is a list that should be grown, if an other contacttype gets established.
			
			db.execSQL("drop table if exists plans;");
			
			db.execSQL("CREATE TABLE plans (_id INTEGER primary key autoincrement,"
					+ "patient_id INTEGER,"
					+ "contacttype TEXT,"
					+ "date TEXT);");
			
			db.execSQL("drop table if exists history;");
			
			db.execSQL("CREATE TABLE history (_id INTEGER primary key autoincrement,"
					+ "sid INTEGER,"
					+ "historytype TEXT,"
					+ "type TEXT,"
					+ "content TEXT,"
					+ "evaluation TEXT,"
					+ "comment Text,"
					+ "date DATETIME DEFAULT CURRENT_TIMESTAMP );");
			//historytype: Einteilung in geplante, gesendete und gegebenenfalls schon evaluierte Nachrichten. 
			//geplant=planned, gesendete = sends=e, evaluiert=evaluated
			//type: hält die Art der Nachricht fest. (sms, mail, call)
			//content: bei gesendeten Nachrichten muss der Inhalt gespeichert werden, um nachzuvollziehen, was geschrieben wurde.
			
			db.execSQL("drop table if exists qustions;");
			
			db.execSQL("CREATE TABLE questions (_id INTEGER primary key autoincrement ,"
					+ "question TEXT,"
					+ "token TEXT,"
					+ "position INTEGER,"
					+ "state TEXT );");
			
			db.execSQL("drop table if exists answers;");
			
			db.execSQL("CREATE TABLE answers (_id INTEGER primary key autoincrement,"
					+ "question_id INTEGER,"
					+ "answer TEXT,"
					+ "token TEXT);");
			
			db.execSQL("drop table if exists settings;");
			
			// Setting names are unique; CallFragment reads the 'mailtext' row and shows its
			// parameter text.
			db.execSQL("CREATE TABLE settings (setting TEXT primary key,"
					+ "parameter TEXT);");
			
			db.execSQL("drop table if exists impulses;");
			
			db.execSQL("CREATE TABLE impulses (_id INTEGER primary key autoincrement,"
					+ "number INTEGER, interval INTEGER);");
			
			//number steht dabei jeweils fuer ein Kontaktintervall.
			//5-Pro-Tag bedeutet 5 mails / tag.
			//interval steht dabei jeweils für ein Kontaktähnlichkeit.
			
			db.execSQL("drop table if exists feedbacks;");
			
			db.execSQL("CREATE TABLE feedbacks (_id INTEGER primary key autoincrement,"
					+ "feedback TEXT);");
			
		}
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("drop table if exists patients;");
			
			db.execSQL("CREATE TABLE patients (_id INTEGER primary key autoincrement,sid INTEGER,"
					+ "gender TEXT,"
					+ "firstname TEXT,lastname TEXT,"
					+ "phone TEXT,mobile_phone TEXT,"
					+ "email TEXT,"
					+ "address TEXT,zip TEXT,city TEXT,"
					+ "contacttype INTEGER,startdate INTEGER,rank INTEGER);");
			
			db.execSQL("drop table if exists plans;");
			
			// contacttype is TEXT here, but CallFragment compares it with the number 3; SQLite's
			// column affinity stores numeric values as numbers, so the match still works.
			db.execSQL("CREATE TABLE plans (_id INTEGER primary key autoincrement,"
					+ "patient_id INTEGER,"
					+ "contacttype TEXT,"
					+ "date TEXT);");		
		}
	}
