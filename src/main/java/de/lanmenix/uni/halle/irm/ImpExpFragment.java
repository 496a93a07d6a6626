/*
 * Backs up, restores, exports and imports the app's SQLite database "born" using files in the
 * external storage directory, one button per action. Backup and restore go through DESEncryption.
 * Export appends joined patient history rows to a text file. Import reads comma-separated patient
 * rows from a CSV file and inserts them. Each handler opens the database itself and stores the
 * handle in the shared database field, so no button relies on another having been pressed first.
 * Exceptions are caught and printed inside each handler.
 */
package de.lanmenix.uni.halle.irm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.StringTokenizer;

public class ImpExpFragment extends SherlockFragment {

	/**
	 * Shared handle, reopened by the import, backup and export handlers before they use it.
	 */
	SQLiteDatabase database;
	final Context context = getSherlockActivity();
	Cursor cursor;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		RelativeLayout v = (RelativeLayout) inflater.inflate(
				R.layout.impexp, container, false);

		Button restorebutton = (Button) v.findViewById(R.id.restorebutton);
		restorebutton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				restoreDB();
			}
		});

		Button backupbutton = (Button) v.findViewById(R.id.backupbutton);
		backupbutton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				backupDB();
			}
		});
		
		Button exportbutton = (Button) v.findViewById(R.id.exportbutton);
		exportbutton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				exportData();
			}
		});
		
		Button importbutton = (Button) v.findViewById(R.id.importbutton);
		importbutton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
		        try {
		        	// Reads datei.csv from the top of external storage, where each line must hold
		        	// at least three comma-separated fields. StringTokenizer drops empty fields,
		        	// so a line like "a,,1" yields only two tokens and the third nextToken throws
		        	// NoSuchElementException.
		        	FileReader fr = new FileReader(Environment.getExternalStorageDirectory()+"/datei.csv");
		        	BufferedReader br = new BufferedReader(fr);
		        	String zeile;
		        	database = getSherlockActivity().openOrCreateDatabase("born", Context.MODE_PRIVATE, null);
		        	while ((zeile = br.readLine()) != null) {
		        		StringTokenizer st = new StringTokenizer(zeile,",");
		        		String nachname = st.nextToken();
		        		String vorname = st.nextToken();
		        		// The third field must parse as an int. A line such as "a,b,x" throws
		        		// NumberFormatException, which leaves the loop through the catch below,
		        		// while rows inserted before it stay in the table.
		        		Integer geburtsdatum = Integer.valueOf(st.nextToken());
		        		ContentValues patient = new ContentValues();
		        		patient.put("lastname", nachname);
		        		patient.put("firstname", vorname);
		        		patient.put("contacttype", "0");
		        		database.insert("patients", null, patient);
		        	}
		        }
		        catch(Exception e) {
		            e.printStackTrace();
		        }
			}
		});

		return v;
	}

	/**
	 * Does nothing unless external storage is writable. It passes the storage directory and a
	 * stream over the live database file to DESEncryption.encrypt, then shows a toast with the
	 * path of bornbackup inside that directory.
	 */
	private void backupDB() {
		try {
			File sd = Environment.getExternalStorageDirectory();

			if (sd.canWrite()) {
				String backupDBPath = "bornbackup";
				File currentDB = getSherlockActivity().getDatabasePath("born");
				File backupDB = new File(sd, backupDBPath);
				DESEncryption.encrypt(sd, new FileInputStream(currentDB));
				database = getSherlockActivity().openOrCreateDatabase("born", Context.MODE_PRIVATE, null);
				Toast.makeText(getSherlockActivity().getBaseContext(), "Erfolgreich gespeichert: "+backupDB.toString(), Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Calls DESEncryption.decrypt on the storage directory, then copies the file bornrestore from
	 * that directory over the database file. If bornrestore is absent after the decrypt call,
	 * FileInputStream throws and the catch shows the failure toast. No message is shown on
	 * success.
	 */
	private void restoreDB() {
		try {
			File sd = Environment.getExternalStorageDirectory();

			if (sd.canWrite()) {
				String backupDBPath = "bornbackup";
				File currentDB = getSherlockActivity().getDatabasePath("born");
				@SuppressWarnings("unused")
				File backupDB = new File(sd, backupDBPath);
				DESEncryption.decrypt(sd);
				String bornrestore = "bornrestore";
				File restore = new File(sd, bornrestore);
				// createNewFile does nothing when the file already exists; the FileOutputStream in
				// copyFile then truncates it, so the old contents are fully replaced.
				currentDB.createNewFile();
				copyFile(restore, currentDB);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getSherlockActivity().getBaseContext(), "Daten konnten nicht geschrieben werden.", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Export.txt is opened in append mode, so each export adds to the end of earlier ones instead
	 * of replacing them.
	 */
	private void exportData() {
		try {
			File exportFile = new File(Environment.getExternalStorageDirectory(), "Export.txt");
			FileWriter exportFileWriter = new FileWriter(exportFile, true);
			database = getSherlockActivity().openOrCreateDatabase("born", Context.MODE_PRIVATE, null);
			
			// Inner join: patients without history produce no lines, and a patient with three
			// history rows produces three lines.
			Cursor historycursor = this.database.rawQuery("SELECT * FROM patients p , history h WHERE p.sid = h.sid; ", null);
			while(historycursor.moveToNext()){
				// One line per row, with six values joined by single spaces. A NULL column comes
				// back from getString as null and is written as the text "null" by the string
				// concatenation.
				exportFileWriter.write(historycursor.getString(historycursor.getColumnIndex("sid"))+" "+
				historycursor.getString(historycursor.getColumnIndex("historytype"))+" "+
				historycursor.getString(historycursor.getColumnIndex("type"))+" "+
				historycursor.getString(historycursor.getColumnIndex("content"))+" "+
				historycursor.getString(historycursor.getColumnIndex("evaluation"))+" "+
				historycursor.getString(historycursor.getColumnIndex("comment")));		
				exportFileWriter.write (System.getProperty("line.separator"));
				// Flushing after each row keeps every completed line on disk if a later row
				// throws.
				exportFileWriter.flush();
			}
			
			exportFileWriter.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies all of src into dst with one transferTo call starting at offset 0. Both channels are
	 * closed in the finally block even when the transfer throws.
	 */
	private static void copyFile(File src, File dst) throws IOException {
		FileChannel inChannel = new FileInputStream(src).getChannel();
		FileChannel outChannel = new FileOutputStream(dst).getChannel();
		try {
			inChannel.transferTo(0, inChannel.size(), outChannel);
		} finally {
			if (inChannel != null) {
				inChannel.close();
			}
			if (outChannel != null) {
				outChannel.close();
			}
		}
	}
}
