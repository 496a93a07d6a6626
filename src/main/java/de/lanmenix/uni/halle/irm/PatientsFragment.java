/*
 * Keeps patient records in a private SQLite database named "born" behind a form and a patient
 * list, and contacts the chosen patient by e-mail, SMS, logged phone call or printed letter.
 * onCreateView wires each form button to a handler. Saving inserts or updates a patients row,
 * writes a history row, and rebuilds that patient's plans rows from the impulses table, starting
 * at the start date. Picking a list entry moves the shared patientCursor to that row and fills the
 * form through showPatient, which also reveals the four contact buttons that resetPatientDetails
 * hides. The send, call and letter handlers all take the patient from patientCursor; each
 * successful send raises the patient's rank by one, removes one matching plan row and logs a
 * history row.
 */
package de.lanmenix.uni.halle.irm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.itextpdf.text.Document;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.DataOutputStream;
import java.net.Socket;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Fragment for the patients screen; the form fields, including the id field that tells a new
 * patient from an existing one, are the working state that the handlers read and write.
 */
public class PatientsFragment extends SherlockFragment {
	/**
	 * Result of the patient query ordered by lastname, replaced on each updatePatientsList call;
	 * its current position is the selected patient, set by the list click listener and read by
	 * send_email, send_sms, call and send_letter for _id, sid, phone and mobile_phone.
	 */
	Cursor patientCursor;
	/**
	 * The inflated layout; the button listeners pass this rather than the clicked button, because
	 * the handlers look up every form field under the view they are given.
	 */
	private View view;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.patients, container, false);
		
		// Clearing first selects the "none" contact type, empties the id field so the first save
		// inserts, and hides the four contact buttons until a patient is picked.
		resetPatientDetails(view);
		
		Button button_save = (Button) view.findViewById(R.id.patients_form_save);
		button_save.setOnClickListener(new OnClickListener()
        {
           public void onClick(View v)
           {
        	   patients_form_save(view);
           }
        });
		
		Button button_new = (Button) view.findViewById(R.id.patients_form_new);
		button_new.setOnClickListener(new OnClickListener()
        {
           public void onClick(View v)
           {
        	   resetPatientDetails(view);
           }
        });
		
		Button button_delete = (Button) view.findViewById(R.id.patients_form_delete);
		button_delete.setOnClickListener(new OnClickListener()
        {
           public void onClick(View v)
           {
        	   deletePatient(view);
           }
        });
		
		Button button_email = (Button) view.findViewById(R.id.patients_form_send_email);
		button_email.setOnClickListener(new OnClickListener()
        {
           public void onClick(View v)
           {
        	   send_email(view);
           }
        });
		
		Button button_sms = (Button) view.findViewById(R.id.patients_form_sms);
		button_sms.setOnClickListener(new OnClickListener()
        {
           public void onClick(View v)
           {
              send_sms(view);
           }
        });
		
		Button button_call = (Button) view.findViewById(R.id.patients_form_call);
		button_call.setOnClickListener(new OnClickListener()
        {
           public void onClick(View v)
           {
              call(view);
           }
        });
		
		Button button_letter = (Button) view.findViewById(R.id.patients_form_letter);
		button_letter.setOnClickListener(new OnClickListener()
        {
           public void onClick(View v)
           {
              send_letter(view);
           }
        });
		
		// The start date is chosen from a calendar dialog; the take button writes the chosen day
		// into this field and the cancel button only closes the dialog.
		final EditText startdate = (EditText) view.findViewById(R.id.patients_form_startdate);
		startdate.setOnClickListener(new OnClickListener()
        {
           public void onClick(View v)
           { 
        	   final Dialog dialog = new Dialog(getSherlockActivity());
        	   dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        	   dialog.setContentView(R.layout.calendar_dialog);
        	   dialog.setCanceledOnTouchOutside(true);
        	   dialog.show();
        		    final CalendarView cal = (CalendarView)dialog.findViewById(R.id.calendar);
        	   
        	   Button button_take = (Button) dialog.findViewById(R.id.take_date);
        	   button_take.setOnClickListener(new OnClickListener()
        	   {
        		   public void onClick(View v)
        		   {
        			   // This pattern writes days below 10 with one digit, which the "yyyy-MM-dd"
        			   // parse in patients_form_save still accepts because numeric fields are
        			   // parsed by their digits rather than by the letter count.
        			   DateFormat dfmt = new SimpleDateFormat("yyyy-MM-d");
        			   Date date = new Date();
           			   // CalendarView.getDate gives the selected day as epoch milliseconds, which
           			   // the Date wraps for formatting.
           			   date.setTime(cal.getDate());
        			   startdate.setText(dfmt.format(date));
        			   dialog.cancel();
        		   }
        	   });
        	   
        	   Button button_cancel = (Button) dialog.findViewById(R.id.cancel_date);
        	   button_cancel.setOnClickListener(new OnClickListener()
        	   {
        		   public void onClick(View v)
        		   {
        			   dialog.cancel();
        		   }
        		});
           }
        });
		
		// Loads the list and installs the item-click listener that positions patientCursor; the
		// contact handlers need that position to be set.
		updatePatientsList(view);
		
		Spinner genderspinner = (Spinner)view.findViewById(R.id.patients_form_gender);
		// The gender array order defines the stored value: the selected position is saved as
		// gender and showPatient restores it with setSelection, so reordering R.array.gender
		// changes what stored numbers mean.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getSherlockActivity(), R.array.gender, R.layout.spinner_item);
		genderspinner.setAdapter(adapter);
		
		return view;
	}
	
	// button actions
	
	public void patients_form_save(View v) {
		// Validates the form, writes the patient row and a history entry, then rebuilds the
		// patient's plan dates; on success it refreshes the list and clears the form.
		SQLiteDatabase database = getSherlockActivity().openOrCreateDatabase("born", Context.MODE_PRIVATE, null);
		// checkfields requires all ten text fields to be non-empty; rank is not required and the
		// contact type always has a selection.
		if (!checkfields(v)) {
			Toast.makeText(getSherlockActivity()
					,"Bitte alle Felder ausfüllen"
					,Toast.LENGTH_SHORT).show();
		} else {
			ContentValues initialValues = new ContentValues();
			initialValues.put("sid",((TextView)v.findViewById(R.id.patients_form_sid)).getText().toString());
			// Gender is saved as the spinner position, an integer, not as the displayed text.
			initialValues.put("gender",((Spinner)v.findViewById(R.id.patients_form_gender)).getSelectedItemPosition());
			initialValues.put("firstname",((TextView)v.findViewById(R.id.patients_form_firstname)).getText().toString());
			initialValues.put("lastname",((TextView)v.findViewById(R.id.patients_form_lastname)).getText().toString());
			initialValues.put("phone",((TextView)v.findViewById(R.id.patients_form_phone)).getText().toString());
			initialValues.put("mobile_phone",((TextView)v.findViewById(R.id.patients_form_mobile_phone)).getText().toString());
			initialValues.put("email",((TextView)v.findViewById(R.id.patients_form_email)).getText().toString());
			initialValues.put("address",((TextView)v.findViewById(R.id.patients_form_address)).getText().toString());
			initialValues.put("zip",((TextView)v.findViewById(R.id.patients_form_zip)).getText().toString());
			initialValues.put("city",((TextView)v.findViewById(R.id.patients_form_city)).getText().toString());
			initialValues.put("startdate",((TextView)v.findViewById(R.id.patients_form_startdate)).getText().toString());
			// The toast shows the values collected so far, before rank and contacttype are added.
			Toast.makeText(getSherlockActivity()
					,initialValues.toString()
					,Toast.LENGTH_SHORT).show();
			// An empty rank is saved as "0" and also written back into the field, so the
			// Integer.parseInt of the rank field further down gets a number.
			if (((TextView)v.findViewById(R.id.patients_form_rank)).getText().toString().equals("")) {
				initialValues.put("rank","0");
				((TextView)v.findViewById(R.id.patients_form_rank)).setText("0");
			} else {
				initialValues.put("rank",((TextView)getSherlockActivity().findViewById(R.id.patients_form_rank)).getText().toString());
			}
			// Contact type codes are none 0, e-mail 1, SMS 2, phone 3, letter 4; showPatient maps
			// them back to radio buttons, and the send queries select plans by code 1, 2 or 4.
			if (((RadioGroup)v.findViewById(R.id.patients_form_contacttype)).getCheckedRadioButtonId()==(R.id.patients_form_contacttype_none)) {
				initialValues.put("contacttype","0");
			}
			if (((RadioGroup)v.findViewById(R.id.patients_form_contacttype)).getCheckedRadioButtonId()==(R.id.patients_form_contacttype_email)) {
				initialValues.put("contacttype","1");
			}
			if (((RadioGroup)v.findViewById(R.id.patients_form_contacttype)).getCheckedRadioButtonId()==(R.id.patients_form_contacttype_sms)) {
				initialValues.put("contacttype","2");
			}
			if (((RadioGroup)v.findViewById(R.id.patients_form_contacttype)).getCheckedRadioButtonId()==(R.id.patients_form_contacttype_phone)) {
				initialValues.put("contacttype","3");
			}
			if (((RadioGroup)v.findViewById(R.id.patients_form_contacttype)).getCheckedRadioButtonId()==(R.id.patients_form_contacttype_letter)) {
				initialValues.put("contacttype","4");
			}
			
			// An empty hidden id field means a new patient, so the row is inserted; otherwise the
			// row with that _id is updated.
			String idString = ((TextView)getSherlockActivity().findViewById(R.id.patients_form_id)).getText().toString();
			
			if (!idString.equals("")){
				// The diff is built before the update, while the database still holds the old
				// values.
				String content = compare_patients_data(idString, initialValues);
				database.update("patients", initialValues, "_id = ?", new String[]{idString});
				// The history row's comment is the user name stored under "user" in the
				// "preferences" SharedPreferences, or an empty string if none is stored.
				SharedPreferences settings = getSherlockActivity().getSharedPreferences("preferences", Context.MODE_PRIVATE);
				ContentValues data_changed = new ContentValues();
				data_changed.put("sid",((TextView)v.findViewById(R.id.patients_form_sid)).getText().toString());
				data_changed.put("historytype", "patient data changed");
				data_changed.put("type", "patient");
				data_changed.put("content", content);
				data_changed.put("comment", settings.getString("user", ""));
				database.insert("history",null,data_changed);
			} else {
				// The new row id goes into the id field, so that the plan rebuild below can read
				// it as patient_id.
				long rowId = database.insert("patients", null, initialValues);
				((TextView)v.findViewById(R.id.patients_form_id)).setText(String.valueOf(rowId));
				SharedPreferences settings = getSherlockActivity().getSharedPreferences("preferences", Context.MODE_PRIVATE);
				ContentValues create_patient = new ContentValues();
				create_patient.put("sid",((TextView)v.findViewById(R.id.patients_form_sid)).getText().toString());
				create_patient.put("historytype",  "patient created");
				create_patient.put("type", "patient");
				create_patient.put("content", initialValues.toString());
				create_patient.put("comment", settings.getString("user", ""));
				database.insert("history", null, create_patient);
			}
			
			// get startdate
			String impulseDate = ((TextView)v.findViewById(R.id.patients_form_startdate)).getText().toString();
			// The start date must parse with this pattern; if it does not, the ParseException
			// skips the plan rebuild, while the list refresh and form reset below still run.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			
			Calendar cal = Calendar.getInstance();
			try {
				cal.setTime(sdf.parse(impulseDate));

				String patient_id = ((TextView)v.findViewById(R.id.patients_form_id)).getText().toString();
				// type becomes the plans contacttype, using the same code mapping as above.
				String type = "0";
				if (((RadioGroup)v.findViewById(R.id.patients_form_contacttype)).getCheckedRadioButtonId()==(R.id.patients_form_contacttype_none)) {
					type = "0";
				}
				if (((RadioGroup)v.findViewById(R.id.patients_form_contacttype)).getCheckedRadioButtonId()==(R.id.patients_form_contacttype_email)) {
					type = "1";
				}
				if (((RadioGroup)v.findViewById(R.id.patients_form_contacttype)).getCheckedRadioButtonId()==(R.id.patients_form_contacttype_sms)){
					type = "2";
				}
				if (((RadioGroup)v.findViewById(R.id.patients_form_contacttype)).getCheckedRadioButtonId()==(R.id.patients_form_contacttype_phone)){
					type = "3";
				}
				if (((RadioGroup)v.findViewById(R.id.patients_form_contacttype)).getCheckedRadioButtonId()==(R.id.patients_form_contacttype_letter)){
					type = "4";
				}

				// All existing plans of the patient are deleted first, so each save replaces the
				// schedule instead of adding to it.
				database.delete("plans", "patient_id=?", new String[]{patient_id});
				
				// rank counts impulses already handled; it is raised by one on each successful
				// e-mail, SMS or letter.
				int rank = Integer.parseInt(((TextView)v.findViewById(R.id.patients_form_rank)).getText().toString());
		
				
				// Impulses are walked in number order, and each row's interval is a day count
				// added to the running date.
				Cursor c2 = database.rawQuery("SELECT * FROM impulses ORDER BY number;", null);
				c2.moveToFirst();
				
				// cal moves forward for every impulse, including skipped ones, so the remaining
				// dates keep their spacing from the start date. Example: intervals 7, 14 and 28
				// with rank 1 give offsets of 7, 21 and 49 days; i=0 is skipped because 1 > 0, so
				// plans are written at 21 and 49 days.
				for (int i=0;i<(c2.getCount());i++){
					// get next date
					cal.add(Calendar.DATE,c2.getInt(c2.getColumnIndex("interval")));
					String impulseDate1 = sdf.format(cal.getTime());
					// insert plans
					if (rank <= i) {
						// The positional insert assumes plans has the column order _id,
						// patient_id, contacttype, date; passing null lets SQLite assign the _id.
						database.execSQL("insert into plans "+"values (?, ?, ?, ?);", new Object[]{null, Long.valueOf(patient_id), type, impulseDate1});
					}
					c2.moveToNext();
				}
				c2.close();
				
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			// The list is rebuilt before the form is cleared, so the saved patient appears at
			// once; this also replaces patientCursor, so a patient has to be picked again before
			// sending.
			updatePatientsList(v);
			resetPatientDetails(v);
			
			database.close(); 

		}
	}
	
	/**
	 * Loads the stored row for id and compares each column, as a string, with the value in cv.
	 * Every column that differs adds a line "old X = a new X = b" ending with a newline; with no
	 * change the result is empty. Gender is stored as an integer but getAsString and getString
	 * both give its decimal text, so an unchanged value compares equal.
	 */
	private String compare_patients_data(String id, ContentValues cv) {
		String content = "";
		SQLiteDatabase database = getSherlockActivity().openOrCreateDatabase("born", Context.MODE_PRIVATE, null);
		Cursor c2 = database.rawQuery("SELECT * FROM patients WHERE _id = ?;", new String[]{id});
		c2.moveToFirst();
		
		if (!c2.getString(c2.getColumnIndex("sid")).equals(cv.getAsString("sid"))) {		
			content = content + "old sid = "+c2.getString(c2.getColumnIndex("sid"))+" new sid = "+cv.getAsString("sid") + "\n";
		}
		if (!c2.getString(c2.getColumnIndex("firstname")).equals(cv.getAsString("firstname"))) {		
			content = content + "old firstname = "+c2.getString(c2.getColumnIndex("firstname"))+" new firstname = "+cv.getAsString("firstname") + "\n";
		}
		if (!c2.getString(c2.getColumnIndex("lastname")).equals(cv.getAsString("lastname"))) {		
			content = content + "old lastname = "+c2.getString(c2.getColumnIndex("lastname"))+" new lastname = "+cv.getAsString("lastname") + "\n";
		}
		if (!c2.getString(c2.getColumnIndex("address")).equals(cv.getAsString("address"))) {		
			content = content + "old address = "+c2.getString(c2.getColumnIndex("address"))+" new address = "+cv.getAsString("address") + "\n";
		}
		if (!c2.getString(c2.getColumnIndex("zip")).equals(cv.getAsString("zip"))) {		
			content = content + "old zip = "+c2.getString(c2.getColumnIndex("zip"))+" new zip = "+cv.getAsString("zip")+ "\n";
		}
		if (!c2.getString(c2.getColumnIndex("city")).equals(cv.getAsString("city"))) {		
			content = content + "old city = "+c2.getString(c2.getColumnIndex("city"))+" new city = "+cv.getAsString("city") + "\n";
		}
		if (!c2.getString(c2.getColumnIndex("email")).equals(cv.getAsString("email"))) {		
			content = content + "old email = "+c2.getString(c2.getColumnIndex("email"))+" new email = "+cv.getAsString("email") + "\n";
		}
		if (!c2.getString(c2.getColumnIndex("phone")).equals(cv.getAsString("phone"))) {		
			content = content + "old phone = "+c2.getString(c2.getColumnIndex("phone"))+" new phone = "+cv.getAsString("phone")+ "\n";
		}
		if (!c2.getString(c2.getColumnIndex("startdate")).equals(cv.getAsString("startdate"))) {		
			content = content + "old startdate = "+c2.getString(c2.getColumnIndex("startdate"))+" new startdate = "+cv.getAsString("startdate") + "\n";
		}
		if (!c2.getString(c2.getColumnIndex("rank")).equals(cv.getAsString("rank"))) {		
			content = content + "old rank = "+c2.getString(c2.getColumnIndex("rank"))+" new rank = "+cv.getAsString("rank") + "\n";
		}
		if (!c2.getString(c2.getColumnIndex("mobile_phone")).equals(cv.getAsString("mobile_phone"))) {		
			content = content + "old mobile_phone = "+c2.getString(c2.getColumnIndex("mobile_phone"))+" new mobile_phone = "+cv.getAsString("mobile_phone") + "\n";
		}
		if (!c2.getString(c2.getColumnIndex("gender")).equals(cv.getAsString("gender"))) {		
			content = content + "old gender = "+c2.getString(c2.getColumnIndex("gender"))+" new gender = "+cv.getAsString("gender") + "\n";
		}
		if (!c2.getString(c2.getColumnIndex("contacttype")).equals(cv.getAsString("contacttype"))) {		
			content = content + "old contacttype = "+c2.getString(c2.getColumnIndex("contacttype"))+" new contacttype = "+cv.getAsString("contacttype") + "\n";
		}
		
		database.close();
		return content;
	}
	
	/**
	 * Runs the same ordered query twice: one result is kept in patientCursor for the selection,
	 * and the other is bound to the list. Because both have the same row order, a list position
	 * indexes patientCursor directly.
	 */
	private void updatePatientsList(View view) {
		SQLiteDatabase database = getSherlockActivity().openOrCreateDatabase("born", Context.MODE_PRIVATE, null);
		ListView lv = (ListView) view.findViewById(R.id.patient_list);

		String[] fields = new String[]{"lastname","firstname","sid","startdate"};
		String q = "select * from patients order by lastname;";
		
		patientCursor = database.rawQuery(q, null);
		// Counting reads the rows in before the database is closed below.
		patientCursor.getCount();
		
		// The list binds its own cursor over the same rows, so drawing rows leaves patientCursor
		// on the patient picked.
		CursorAdapter data = new SimpleCursorAdapter(getSherlockActivity(),R.layout.patient_list,database.rawQuery(q, null),fields,new int[] {R.id.PATIENT_LASTNAME_CELL, R.id.PATIENT_FIRSTNAME_CELL},0);
		
		lv.setAdapter(data);
		
	    // The listener reads the view parameter of updatePatientsList, so clicks fill the form
	    // under that view.
	    lv.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				patientCursor.moveToPosition(position);
				showPatient(patientCursor,view);
				Toast.makeText(getSherlockActivity().getApplicationContext(),
						"ausgewählt: " + patientCursor.getString(patientCursor.getColumnIndex("firstname")) + " " + patientCursor.getString(patientCursor.getColumnIndex("lastname")), Toast.LENGTH_SHORT).show();
			}
	    });
	    
		
		database.close(); 
	}
	
	/**
	 * Copies the cursor's current row into the form, selects the matching contact-type radio
	 * button, lists the patient's plan dates, and then shows the contact buttons. A contacttype
	 * outside 0 to 4 leaves the radio group as it was.
	 */
	private void showPatient(Cursor c, View v) {
		SQLiteDatabase database = getSherlockActivity().openOrCreateDatabase("born", Context.MODE_PRIVATE, null);
		if (c.getString(c.getColumnIndex("contacttype")).equals("0")){
			((RadioGroup)v.findViewById(R.id.patients_form_contacttype)).check(R.id.patients_form_contacttype_none);
		} else if (c.getString(c.getColumnIndex("contacttype")).equals("1")) {
			((RadioGroup)v.findViewById(R.id.patients_form_contacttype)).check(R.id.patients_form_contacttype_email);
		} else if (c.getString(c.getColumnIndex("contacttype")).equals("2")) {
			((RadioGroup)v.findViewById(R.id.patients_form_contacttype)).check(R.id.patients_form_contacttype_sms);
		} else if (c.getString(c.getColumnIndex("contacttype")).equals("3")) {
			((RadioGroup)v.findViewById(R.id.patients_form_contacttype)).check(R.id.patients_form_contacttype_phone);
		} else if (c.getString(c.getColumnIndex("contacttype")).equals("4")) {
			((RadioGroup)v.findViewById(R.id.patients_form_contacttype)).check(R.id.patients_form_contacttype_letter);
		}
		((TextView)v.findViewById(R.id.patients_form_id)).setText(c.getString(c.getColumnIndex("_id")));
		((TextView)v.findViewById(R.id.patients_form_sid)).setText(c.getString(c.getColumnIndex("sid")));
		((TextView)v.findViewById(R.id.patients_form_firstname)).setText(c.getString(c.getColumnIndex("firstname")));
		((TextView)v.findViewById(R.id.patients_form_lastname)).setText(c.getString(c.getColumnIndex("lastname")));
		((TextView)v.findViewById(R.id.patients_form_address)).setText(c.getString(c.getColumnIndex("address")));
		((TextView)v.findViewById(R.id.patients_form_zip)).setText(c.getString(c.getColumnIndex("zip")));
		((TextView)v.findViewById(R.id.patients_form_city)).setText(c.getString(c.getColumnIndex("city")));
		((TextView)v.findViewById(R.id.patients_form_email)).setText(c.getString(c.getColumnIndex("email")));
		((TextView)v.findViewById(R.id.patients_form_mobile_phone)).setText(c.getString(c.getColumnIndex("mobile_phone")));
		((TextView)v.findViewById(R.id.patients_form_phone)).setText(c.getString(c.getColumnIndex("phone")));
		((TextView)v.findViewById(R.id.patients_form_startdate)).setText(c.getString(c.getColumnIndex("startdate")));
		((TextView)v.findViewById(R.id.patients_form_rank)).setText(c.getString(c.getColumnIndex("rank")));
		((Spinner)v.findViewById(R.id.patients_form_gender)).setSelection(c.getInt(c.getColumnIndex("gender")));

		//get imps and append to text field
		String q = "select * from plans where patient_id=" + c.getString(c.getColumnIndex("_id")) + " order by date;";
		
		// The plans rows come back in date order and each date is appended after two spaces, so
		// three plans produce three space-separated dates in one field.
		Cursor c2 = database.rawQuery(q, null);
		TextView tv = (TextView)v.findViewById(R.id.patients_form_imp);
		tv.setText("");
		while (c2.moveToNext()) {
			tv.setText(tv.getText() + "  " + c2.getString(c2.getColumnIndex("date")));
		}
		database.close();
		

		((Button)v.findViewById(R.id.patients_form_send_email)).setVisibility(Button.VISIBLE);
		((Button)v.findViewById(R.id.patients_form_sms)).setVisibility(Button.VISIBLE);
		((Button)v.findViewById(R.id.patients_form_call)).setVisibility(Button.VISIBLE);
		((Button)v.findViewById(R.id.patients_form_letter)).setVisibility(Button.VISIBLE);

	}
	
	
	/**
	 * Clears the form like the "new" button does and also confirms the reset with a toast.
	 */
	public void patients_form_new(View view){
		resetPatientDetails(view);
		Toast.makeText(getSherlockActivity()
				,"Alle Eingabefelder wurden zurückgesetzt."
				,Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Empties every field, selects the "none" contact type and the first gender, and hides the
	 * contact buttons. It does not move or clear patientCursor.
	 */
	private void resetPatientDetails(View v) {
		((RadioGroup)v.findViewById(R.id.patients_form_contacttype)).check(R.id.patients_form_contacttype_none);
		((TextView)v.findViewById(R.id.patients_form_id)).setText("");
		((TextView)v.findViewById(R.id.patients_form_sid)).setText("");
		((TextView)v.findViewById(R.id.patients_form_firstname)).setText("");
		((TextView)v.findViewById(R.id.patients_form_lastname)).setText("");
		((TextView)v.findViewById(R.id.patients_form_mobile_phone)).setText("");
		((TextView)v.findViewById(R.id.patients_form_phone)).setText("");
		((TextView)v.findViewById(R.id.patients_form_email)).setText("");
		((TextView)v.findViewById(R.id.patients_form_address)).setText("");
		((TextView)v.findViewById(R.id.patients_form_zip)).setText("");
		((TextView)v.findViewById(R.id.patients_form_city)).setText("");
		((TextView)v.findViewById(R.id.patients_form_startdate)).setText("");
		((TextView)v.findViewById(R.id.patients_form_imp)).setText("");
		((TextView)v.findViewById(R.id.patients_form_rank)).setText("");
		((Spinner)v.findViewById(R.id.patients_form_gender)).setSelection(0);
				
		((Button)v.findViewById(R.id.patients_form_send_email)).setVisibility(Button.GONE);
		((Button)v.findViewById(R.id.patients_form_sms)).setVisibility(Button.GONE);
		((Button)v.findViewById(R.id.patients_form_call)).setVisibility(Button.GONE);
		((Button)v.findViewById(R.id.patients_form_letter)).setVisibility(Button.GONE);
		
	}
	
	/**
	 * Acts only when the id field holds a patient; after confirmation it deletes the patient row
	 * and all of its plans, while history rows stay. It then refreshes the list and clears the
	 * form. Cancelling only closes the dialog.
	 */
	public void deletePatient(View v) {
		SQLiteDatabase database = getSherlockActivity().openOrCreateDatabase("born", Context.MODE_PRIVATE, null);
		if (!((TextView)v.findViewById(R.id.patients_form_id)).getText().toString().equals("")) {
			  final String patientid = ((TextView)getSherlockActivity().findViewById(R.id.patients_form_id)).getText().toString();
			  AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
			  builder.setMessage("Sind Sie sicher, dass Sie den aktuellen Patienten inklusive aller Nachrichten löschen wollen? ("+patientid+")")
			  .setCancelable(false)
			  .setPositiveButton("LÖSCHEN", new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int id) {
				  SQLiteDatabase database = getSherlockActivity().openOrCreateDatabase("born", Context.MODE_PRIVATE, null);
				  database.delete("patients","_id=?", new String[]{patientid});
				  database.delete("plans","patient_id=?", new String[]{patientid});
				  database.close();
				  updatePatientsList(v);
				  resetPatientDetails(v);
			      dialog.cancel();
			      ((Button)v.findViewById(R.id.patients_form_send_email)).setVisibility(Button.GONE);
				  ((Button)v.findViewById(R.id.patients_form_sms)).setVisibility(Button.GONE);
				  ((Button)v.findViewById(R.id.patients_form_call)).setVisibility(Button.GONE);
				  ((Button)v.findViewById(R.id.patients_form_letter)).setVisibility(Button.GONE);
			  }
			  })
			  .setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int id) {
			  dialog.cancel();
			  }
			  });

			  AlertDialog alert = builder.create();
			  alert.show();
			  database.close();
		}
		
	}
	
	/**
	 * Returns true only if all ten text fields are non-empty; a field holding only spaces counts
	 * as filled.
	 */
	public boolean checkfields(View v){
		return !(((TextView)v.findViewById(R.id.patients_form_sid)).getText().toString().equals("")||
				((TextView)v.findViewById(R.id.patients_form_firstname)).getText().toString().equals("")||
				((TextView)v.findViewById(R.id.patients_form_lastname)).getText().toString().equals("")||
				((TextView)v.findViewById(R.id.patients_form_mobile_phone)).getText().toString().equals("")||
				((TextView)v.findViewById(R.id.patients_form_phone)).getText().toString().equals("")||
				((TextView)v.findViewById(R.id.patients_form_email)).getText().toString().equals("")||
				((TextView)v.findViewById(R.id.patients_form_address)).getText().toString().equals("")||
				((TextView)v.findViewById(R.id.patients_form_zip)).getText().toString().equals("")||
				((TextView)v.findViewById(R.id.patients_form_city)).getText().toString().equals("")||
				((TextView)v.findViewById(R.id.patients_form_startdate)).getText().toString().equals(""));
	}
	
	/**
	 * Opens a send dialog prefilled with the settings rows mailsubject and mailtext, taking each
	 * value from column index 1 of its row. The send button handles one e-mail plan of the
	 * selected patient.
	 */
	public void send_email(View view) {
		
		final SQLiteDatabase database = getSherlockActivity().openOrCreateDatabase("born", Context.MODE_PRIVATE, null);
        
		Cursor c = database.rawQuery("SELECT * FROM settings WHERE setting='mailsubject'", null);
		c.moveToFirst();
		final String emailsubject = c.getString(1);
		c = database.rawQuery("SELECT * FROM settings WHERE setting='mailtext'", null);
		c.moveToFirst();
		final String emailcontent = c.getString(1);
                final Context mContext = getSherlockActivity();
            	final Dialog dialog = new Dialog(mContext);
            	dialog.setContentView(R.layout.send_dialog);
            	dialog.setTitle("Benutzerdefinierte EMail");
            	dialog.setCanceledOnTouchOutside(true);
                ((EditText) dialog.findViewById(R.id.send_dialog_subject)).setText(emailsubject);
                ((EditText) dialog.findViewById(R.id.send_dialog_text)).setText(emailcontent);
                dialog.show();
                
                /**
                 * Send button callback
                 */
                final Button send_button = (Button) dialog.findViewById(R.id.send_dialog_send);
                send_button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View vi) {
                    	// check online connection and toast if no possible
                    	if (!isOnlineConnected()){
                    		Toast.makeText(getSherlockActivity()
            						,"Keine Verbindung. Email-Versand nicht möglich."
            						,Toast.LENGTH_SHORT).show();
                    	} else {
                    		// Picks the e-mail plans of the patient picked in the list. Only the first row of the
                    		// result is handled per tap.
                    		Cursor nc = database.rawQuery("select p._id, p.firstname, p.lastname, p.rank, p.email as email, pl.date, pl._id as planid from patients p, plans pl where pl.contacttype=1 and p._id=pl.patient_id and p._id=?;", new String[]{patientCursor.getString(patientCursor.getColumnIndex("_id"))});
                            nc.moveToFirst();
                            try {
                            	// After sendEmail returns without an exception, the same patient's
                            	// rank is raised, the handled plan row is deleted and a history
                            	// row is logged. If the patient has no e-mail plan, reading nc
                            	// throws before sendEmail is called.
                            	MailSystem mail = new MailSystem(getSherlockActivity());
								String mailcontent = ((EditText) dialog.findViewById(R.id.send_dialog_text)).getText().toString();
								
								mail.sendEmail(emailsubject, mailcontent, nc.getString(nc.getColumnIndex("email")));
								Cursor newC = database.rawQuery("select * from patients where _id=" + nc.getString(nc.getColumnIndex("_id")) + ";", null);
								newC.moveToFirst();
								ContentValues updateValues = new ContentValues();
								// The rank is read as text, parsed and raised by one; for example
								// 2 becomes 3, so a later save that rebuilds the plans skips the
								// first three impulses.
								updateValues.put("rank", Integer.parseInt(newC.getString(newC.getColumnIndex("rank")))+1);
								database.update("patients", updateValues, "_id=" + nc.getString(nc.getColumnIndex("_id")), null);
								// Only the plan row that was handled is removed; any other e-mail
								// plans of the patient stay.
								database.delete("plans","_id="+nc.getString(nc.getColumnIndex("planid")), null);
								ContentValues sent_emails = new ContentValues();
								sent_emails.put("sid",patientCursor.getString(patientCursor.getColumnIndex("sid")));
								sent_emails.put("historytype", "email sent");
								sent_emails.put("type", "email");
								sent_emails.put("content", mailcontent);
								database.insert("history", null, sent_emails); 
							} catch (Exception e) {
								e.printStackTrace();
								Toast.makeText(getSherlockActivity()
                						,"EMail-Versand fehlgeschlagen. Bitte Verbindung prüfen."
                						,Toast.LENGTH_SHORT).show();
							}
                            nc.close();
                		
                    		// The dialog closes after every attempt while online, whether or not
                    		// the send succeeded.
                    		dialog.dismiss();
                    	}
                    }
                    
                });


                /**
                 * Cancel button callback
                 */
                final Button cancel_button = (Button) dialog.findViewById(R.id.send_dialog_cancel);
                cancel_button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

	}
	
	/**
	 * Same flow as send_email for SMS: the text comes from the smstext setting, the subject field
	 * is hidden, and a successful send handles one plan with contact type 2.
	 */
	public void send_sms(View view) {
		
		final SQLiteDatabase database = getSherlockActivity().openOrCreateDatabase("born", Context.MODE_PRIVATE, null);
		Cursor sms_cursor = database.rawQuery("SELECT * FROM settings WHERE setting='smstext'", null);
		sms_cursor.moveToFirst();
		final String smscontent = sms_cursor.getString(1);
		 
		Context mContext = getSherlockActivity();
        final Dialog dialog = new Dialog(mContext);
        dialog.setContentView(R.layout.send_dialog);
        dialog.setTitle("Benutzerdefinierte SMS");
        dialog.setCanceledOnTouchOutside(true);
        ((EditText) dialog.findViewById(R.id.send_dialog_subject)).setVisibility(View.GONE);
        ((EditText) dialog.findViewById(R.id.send_dialog_text)).setText(smscontent);
        dialog.show();
        
        
        /**
         * Send button callback
         */
        final Button send_button = (Button) dialog.findViewById(R.id.send_dialog_send);
        send_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View vi) {
            	// The result also carries the SMS plan's id, which is deleted after sending.
            	Cursor nc = database.rawQuery("select p._id, p.firstname, p.lastname, p.rank, p.email as email, pl.date, pl._id as planid from patients p, plans pl where pl.contacttype=2 and p._id=pl.patient_id and p._id=?;", new String[]{patientCursor.getString(patientCursor.getColumnIndex("_id"))});
                nc.moveToFirst();
                try {
                	SmsManager sman = SmsManager.getDefault();
                	String text = ((EditText) dialog.findViewById(R.id.send_dialog_text)).getText().toString();
                	// divideMessage splits text longer than one SMS into parts, and
                	// sendMultipartTextMessage sends them as one message to the selected patient's
                	// mobile_phone.
                	ArrayList<String> parts = sman.divideMessage(text);
                	sman.sendMultipartTextMessage(patientCursor.getString(patientCursor.getColumnIndex("mobile_phone")),
	                        null, parts, null, null);
					// The SMS is already handed off by this point; if the patient has no SMS plan,
					// reading nc throws here, so the failure toast appears and rank, plans and
					// history stay unchanged.
					Cursor newC = database.rawQuery("select * from patients where _id=" + nc.getString(nc.getColumnIndex("_id")) + ";", null);
					newC.moveToFirst();
					ContentValues updateValues = new ContentValues();
					updateValues.put("rank", Integer.parseInt(newC.getString(newC.getColumnIndex("rank")))+1);
					database.update("patients", updateValues, "_id=" + nc.getString(nc.getColumnIndex("_id")), null);
					database.delete("plans","_id="+nc.getString(nc.getColumnIndex("planid")), null);
					
					ContentValues sent_sms = new ContentValues();
					sent_sms.put("sid",patientCursor.getString(patientCursor.getColumnIndex("sid")));
					sent_sms.put("historytype", "sms sent");
					sent_sms.put("type", "sms");
					sent_sms.put("content", text);
					database.insert("history", null, sent_sms);
				} catch (Exception e) {
					Toast.makeText(getSherlockActivity()
    						,"SMS-Versand fehlgeschlagen. Bitte Verbindung prüfen."
    						,Toast.LENGTH_SHORT).show();
				}
                
        		dialog.dismiss();
        		
            }
            
        });


        /**
         * Cancel button callback
         */
        final Button cancel_button = (Button) dialog.findViewById(R.id.send_dialog_cancel);
        cancel_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        
	}
	
	/**
	 * Shows the patient's phone number in large text above one row per active question, each with
	 * a spinner of its answers. Save records the chosen answers as a "called" history entry; no
	 * rank or plan is changed.
	 */
	public void call(View view) {
		final SQLiteDatabase database = getSherlockActivity().openOrCreateDatabase("born", Context.MODE_PRIVATE, null);
		final Context mContext = getSherlockActivity();
    	final Dialog dialog = new Dialog(mContext);
    	dialog.setContentView(R.layout.call_dialog);
    	dialog.setTitle("Anruf");
    	String phonenumber = patientCursor.getString(patientCursor.getColumnIndex("phone"));
        ((TextView) dialog.findViewById(R.id.dialog_text)).setText(phonenumber);
        ((TextView) dialog.findViewById(R.id.dialog_text)).setTextSize(80);
    	dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        
	    LinearLayout layout=(LinearLayout)dialog.findViewById(R.id.layout_root);
	    // The questions cursor stays open so that the save listener can walk the same rows in the
	    // same order.
	    final Cursor c2 = database.rawQuery("SELECT * FROM questions WHERE state = 'active' ORDER BY position", null);
	    c2.moveToFirst();
	    LinearLayout line = new LinearLayout(dialog.getContext());
	    line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	    line.setOrientation(LinearLayout.VERTICAL);
	    // The question rows go in as child index 3 of layout_root, so they sit at that place among
	    // the dialog's own views.
	    layout.addView(line, 3);
	    for (int i=0;i<(c2.getCount());i++){
	    	
	    	LinearLayout l = new LinearLayout(dialog.getContext());
	    	l.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 50));
	    	l.setOrientation(LinearLayout.HORIZONTAL);
		    final TextView question = new TextView(dialog.getContext());
		    question.setText(c2.getString(c2.getColumnIndex("question")));
		    question.setId(c2.getInt(c2.getColumnIndex("_id")));
		    final Spinner answer_spinner = new Spinner(dialog.getContext());
		    answer_spinner.setScrollContainer(true);
		    answer_spinner.setScrollbarFadingEnabled(true);
		    
		    // Each question's answers cursor stays open, because it backs that question's spinner.
		    final Cursor c3 = database.rawQuery("SELECT * FROM answers WHERE question_id = '" + c2.getString(c2.getColumnIndex("_id")) + "';", null);
		    String[] from = {"answer"};
	        int[] to = {android.R.id.text1};
			final SimpleCursorAdapter adapter = new SimpleCursorAdapter(getSherlockActivity(), android.R.layout.simple_spinner_item, c3, from, to, 0);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			answer_spinner.setAdapter(adapter);
			// the spinner id is the question id followed by "00"
			answer_spinner.setId(Integer.parseInt(c2.getString(c2.getColumnIndex("_id")) + "00"));
		    line.addView(l);
		    l.addView(question);
		    l.addView(answer_spinner);
		    
	    	c2.moveToNext();
	    }

        final Button save = (Button) dialog.findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View vi) {
            	// The questions are walked again from the first row, and each one finds its
            	// spinner by the same id rule, for example question 12 uses id 1200.
            	c2.moveToFirst();
            	String ev = "";
            	for (int i=0; i<(c2.getCount()); i++) {
            		String qid = c2.getString(c2.getColumnIndex("_id"));
            		Spinner sp = (Spinner) dialog.findViewById(Integer.parseInt(qid + "00"));
            		// With a cursor adapter, getSelectedItem returns the adapter's cursor moved to
            		// the chosen row, so its _id is the selected answer's id.
            		Cursor cc =  (Cursor) sp.getSelectedItem();
            		// The stored answer string has the form "questionId:answerId;" for each
            		// question, for example "12:40;13:44;"; a question with no answers is left out.
            		if (cc != null)
            			ev = ev + qid + ":" + cc.getString(cc.getColumnIndex("_id")) + ";"; 
            		c2.moveToNext();
            	}
            	Toast.makeText(getSherlockActivity(), ev, Toast.LENGTH_SHORT).show();
            	// The history row stores the answer string in evaluation and the preference user
            	// name in comment.
            	SharedPreferences settings = getSherlockActivity().getSharedPreferences("preferences", Context.MODE_PRIVATE);
            	ContentValues evaluation = new ContentValues();
            	evaluation.put("evaluation", ev);
            	evaluation.put("sid", patientCursor.getString(patientCursor.getColumnIndex("sid")));
            	evaluation.put("historytype", "called");
            	evaluation.put("type", "call");
            	evaluation.put("comment", settings.getString("user", ""));
            	database.insert("history",null,evaluation);

            	dialog.dismiss();
            }
        });


        /**
         * Cancel button callback
         */
        final Button cancel = (Button) dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
		
	}
	
	/**
	 * Opens the send dialog for a letter, prefilled from the mailtext setting; Print sends a PDF
	 * to the printer address stored in the printerip setting and, on success, handles one plan
	 * with contact type 4.
	 */
	public void send_letter(View view) {
	    Context mContext = getSherlockActivity();
	    final Dialog dialog = new Dialog(mContext);
	    final SQLiteDatabase database = getSherlockActivity().openOrCreateDatabase("born", Context.MODE_PRIVATE, null);
	    
	    Cursor c2 = database.rawQuery("SELECT * FROM settings WHERE setting='mailtext'", null);
		c2.moveToFirst();
		String lettercontent = c2.getString(1);
	    
	    dialog.setContentView(R.layout.send_dialog);
	    dialog.setTitle("Benutzerdefinierter Brief");
	    dialog.setCanceledOnTouchOutside(true);
	    ((EditText) dialog.findViewById(R.id.send_dialog_subject)).setVisibility(View.GONE);
	    ((EditText) dialog.findViewById(R.id.send_dialog_text)).setText(lettercontent);
	    dialog.show();
	    
	    
	    /**
	     * Send button callback
	     */
	    final Button send_button = (Button) dialog.findViewById(R.id.send_dialog_send);
	    send_button.setText("Drucken");
	    send_button.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View vi) {
	        	Cursor nc = database.rawQuery("select p._id, p.firstname, p.lastname, p.rank, p.email as email, pl.date, pl._id as planid from patients p, plans pl where pl.contacttype=4 and p._id=pl.patient_id and p._id=?;", new String[]{patientCursor.getString(patientCursor.getColumnIndex("_id"))});
	            nc.moveToFirst();
	            Cursor printer = database.rawQuery("SELECT parameter FROM settings WHERE setting = ?", new String[]{"printerip"});
	            printer.moveToFirst();
	            try {
	            	// print letter on the network printer named by the 'printerip' setting
	            	Socket clientSocket = new Socket(printer.getString(0), 9100);
	            	DataOutputStream outToServer =  new DataOutputStream(clientSocket.getOutputStream());
	     	       	
	     	        Document document = new Document();
	     	        // PdfWriter streams the document straight into the socket; the PDF is complete
	     	        // only once document.close() has run.
	     	        PdfWriter.getInstance(document, outToServer);
	     	        document.open();
	     	        // The page content comes from SendLetterFragment's static helpers, which
	     	        // receive only the document, so the text edited in the dialog is not passed to
	     	        // them.
	     	        SendLetterFragment.addMetaData(document);
	     	        SendLetterFragment.addContent(document);
	     	        document.close();
	    	        
	    	        // After printing, the rank update, plan deletion and history logging follow
	    	        // the same pattern as for e-mail, but the history content is left empty.
	    	        Cursor newC = database.rawQuery("select * from patients where _id=" + nc.getString(nc.getColumnIndex("_id")) + ";", null);
					newC.moveToFirst();
					ContentValues updateValues = new ContentValues();
					updateValues.put("rank", Integer.parseInt(newC.getString(newC.getColumnIndex("rank")))+1);
					database.update("patients", updateValues, "_id=" + nc.getString(nc.getColumnIndex("_id")), null);
					database.delete("plans","_id="+nc.getString(nc.getColumnIndex("planid")), null);
					
					SharedPreferences settings = getSherlockActivity().getSharedPreferences("preferences", Context.MODE_PRIVATE);
					ContentValues print_letter = new ContentValues();
					print_letter.put("sid",patientCursor.getString(patientCursor.getColumnIndex("sid")));
					print_letter.put("historytype", "letter sent");
					print_letter.put("type", "letter");
					print_letter.put("content", "");
					print_letter.put("comment", settings.getString("user", ""));
					database.insert("history", null, print_letter);
             
					} catch (Exception e) {

						Toast.makeText(getSherlockActivity()
	    						,"Drucken fehlgeschlagen. Bitte Verbindung prüfen."
	    						,Toast.LENGTH_SHORT).show();
					}
	                
	        		// The dialog closes after each print attempt, whether it succeeded or failed.
	        		dialog.dismiss();
            }
	    });


	    /**
	     * Cancel button callback
	     */
	    final Button cancel_button = (Button) dialog.findViewById(R.id.send_dialog_cancel);
	    cancel_button.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	            dialog.dismiss();
	        }
	    });

	
	}
	
	/**
	 * Returns false only when neither Wi-Fi nor mobile data is connected; a network type the device
	 * lacks counts as not connected. Each case also shows a toast naming the connection type.
	 */
	public boolean isOnlineConnected()
	{
	    boolean isOnline = true;
	    ConnectivityManager connMgr = (ConnectivityManager)getSherlockActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo ninfoWIFI = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    NetworkInfo ninfo3G = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	    // Wi-Fi is checked first, so with both Wi-Fi and mobile data connected only the Wi-Fi
	    // toast appears.
	    if (ninfoWIFI != null && ninfoWIFI.isConnected())
	    {
	        Toast.makeText(getSherlockActivity(), "Wifi connection.", 
	        Toast.LENGTH_LONG).show();
	    }
	    else if(ninfo3G != null && ninfo3G.isConnected())
	    {
	        Toast.makeText(getSherlockActivity(), "GPRS connection.", 
	        Toast.LENGTH_LONG).show();
	    }
	    else
	    {
	        Toast.makeText(getSherlockActivity(), "No network connection.", 
	        Toast.LENGTH_LONG).show();
	        isOnline = false;
	    }
	    return isOnline;
	}

}
