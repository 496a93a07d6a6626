/*
 * Lets the user edit questions and their answers, which are stored in the "born" SQLite database,
 * through one inflated view. onCreateView wires four buttons and fills the question list. Tapping
 * a question loads its fields into the form, records its id in question_id and lists its answers.
 * Tapping an answer opens an edit dialog. Each helper opens its own database handle and rebuilds
 * its list by querying again after each change, so the root view v is passed through all of them.
 * The add_answer and drop buttons are shown when a question is picked, and hidden again by reset
 * and drop.
 */
package de.lanmenix.uni.halle.irm;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;

public class QuestionSettingsFragment extends SherlockFragment {
	/**
	 * Set only by the question-list click handler and read only by the drop button; reset and
	 * store_question leave it as it is.
	 */
	private String question_id= "";
	
	@Override
	  public View onCreateView(LayoutInflater inflater, ViewGroup container,
	      Bundle savedInstanceState) {
		
		final View v = inflater.inflate(R.layout.questionsettings, container, false);
		
		Button b;
		
		b= (Button)v.findViewById(R.id.store_question);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View ve) {
				
			// The fields are read from the root view v, not from the clicked button ve.
			store_question(v);	
				
	
			}
		});
			  
		b= (Button)v.findViewById(R.id.add_answer);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View ve) {	
				// The id and question text are read from the form at click time; the text becomes
				// the dialog title.
				add_answer( v, ((EditText)v.findViewById(R.id.question_id)).getText().toString(),((EditText)v.findViewById(R.id.question)).getText().toString() );
		
				
	
			}
		});
	
		b= (Button)v.findViewById(R.id.reset);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View ve) {	

			((EditText)v.findViewById(R.id.question_id)).setText("");
			((EditText)v.findViewById(R.id.question)).setText("");
			
			// Emptying the id field first means the next store inserts a new question instead of
			// updating the old one.
			updateanswerlist(v, null);
			v.findViewById(R.id.add_answer).setVisibility(View.INVISIBLE);
			v.findViewById(R.id.drop).setVisibility(View.INVISIBLE);
				
	
			}
		});
		
		
		b= (Button)v.findViewById(R.id.drop);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View ve) {	

				// Both deletes key on question_id, the row last picked in the list, not on the
				// form's id field, so a question's answers go with it.
				SQLiteDatabase database = getSherlockActivity().openOrCreateDatabase(
						"born", Context.MODE_PRIVATE, null);
				database.execSQL("DELETE FROM questions WHERE _id ="+question_id);
				database.execSQL("DELETE FROM answers WHERE question_id ="+question_id);
				
				  ((EditText)v.findViewById(R.id.question_id)).setText("");
				  ((EditText)v.findViewById(R.id.question)).setText("");
				
				updateanswerlist(v, null);
				v.findViewById(R.id.add_answer).setVisibility(View.INVISIBLE);
				v.findViewById(R.id.drop).setVisibility(View.INVISIBLE);

				// Refreshing the list drops the deleted row; updatequestionlist opens its own
				// handle.
				updatequestionlist( v);
				
				
				database.close();

			}
		});
	
		
		
		updatequestionlist(v);
		return v ;
	}
	
	
	
	/**
	 * Queries every question again, puts a new adapter on the questions list and sets the click
	 * handler. The handler moves the same cursor c to the clicked position, which works because
	 * the adapter is built on that cursor, so list positions match cursor rows.
	 */
	private void updatequestionlist(final View v)
	{
		SQLiteDatabase database = getSherlockActivity().openOrCreateDatabase(
				"born", Context.MODE_PRIVATE, null);

		// Columns and view ids pair by index: _id with list_question_id, question with
		// list_question, and so on through state with list_state.
		final String[] fields = new String[] { "_id",  "question",  "token",  "position",  "state" };
		final Cursor c =database.rawQuery("SELECT _id, question, token, position, state FROM questions", null);
	
	CursorAdapter data =  new SimpleCursorAdapter(getSherlockActivity(), R.layout.question_list, c, fields,
	          new int[] { R.id.list_question_id, R.id.list_question, R.id.list_token , R.id.list_position,R.id.list_state}, 0);
		
	ListView lv = (ListView)  v.findViewById(R.id.questions);
	
	

	lv.setAdapter(data);

	
	lv.setOnItemClickListener( new AdapterView.OnItemClickListener() {
	
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			  v.findViewById(R.id.add_answer).setVisibility(View.VISIBLE);
				v.findViewById(R.id.drop).setVisibility(View.VISIBLE);
				c.moveToPosition(position);
							
							 ((EditText)v.findViewById(R.id.token)).setText(c.getString(c.getColumnIndex( "token")));
							 ((EditText)v.findViewById(R.id.position)).setText(c.getString(c.getColumnIndex( "position")));
							// Only the exact text "active" checks the box; any other stored value,
							// such as "inactive", unchecks it.
							if ( c.getString(c.getColumnIndex( "state" )).equals( "active" ))
								{((CheckBox)v.findViewById(R.id.state)).setChecked( true );}
							else
							{((CheckBox)v.findViewById(R.id.state)).setChecked( false );}
							 ((EditText)v.findViewById(R.id.question)).setText(c.getString(c.getColumnIndex( "question")));
							 ((EditText)v.findViewById(R.id.question_id)).setText( ((TextView)view.findViewById(R.id.list_question_id)).getText());
							 // The form id field is copied from the row's list_question_id text,
							 // while question_id comes from the cursor's _id; both describe the
							 // same row.
							 question_id = c.getString(c.getColumnIndex( "_id"));
							 
							 updateanswerlist(v,((TextView)view.findViewById(R.id.list_question_id)).getText().toString());
		}
		
	 }
	);
	
	


	database.close();
	
	
	}
	
	/**
	 * Shows the answers of one question; id is bound as a parameter, and null shows no answers.
	 */
	protected void updateanswerlist(final View v, String id) {

		SQLiteDatabase database = getSherlockActivity().openOrCreateDatabase(
				"born", Context.MODE_PRIVATE, null);

		final String[] fields = new String[] { "_id",  "answer",  "token",  "question_id" };
		// String.valueOf turns a null id into the text "null", which is what gets bound, so no
		// answer row with a real question id matches.
		final Cursor c =database.rawQuery("SELECT * FROM answers WHERE question_id=?;", new String[] { String.valueOf(id) });
	
	CursorAdapter data =  new SimpleCursorAdapter(getSherlockActivity(), R.layout.answer_list, c, fields,
	          new int[] { R.id.list_answer_id, R.id.list_answer, R.id.list_answer_token}, 0);
		
	ListView lv = (ListView)  v.findViewById(R.id.answers);

	lv.setAdapter(data);

	
	lv.setOnItemClickListener( new AdapterView.OnItemClickListener() {
	
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			
			
			// The question id and text passed on come from the form, not from the answer row; the
			// answer's own _id identifies the row to edit.
			c.moveToPosition(position);
	
				edit_answer( v,((EditText)v.findViewById(R.id.question_id)).getText().toString(), ((EditText)v.findViewById(R.id.question)).getText().toString(),
						c.getString(c.getColumnIndex("answer")), c.getString(c.getColumnIndex("token")), c.getString(c.getColumnIndex("_id")));
							
		}
		
	 }
	);

	database.close();
	
	}

	
	/**
	 * Reuses the answer dialog layout to insert a question with the typed text and token, state
	 * "active" and no position, then refreshes the list.
	 */
	protected void add_question(final View v) {

		  final SQLiteDatabase database = getSherlockActivity().openOrCreateDatabase("born", Context.MODE_PRIVATE, null);
		
		// custom dialog
		
		final  Dialog dialog = new Dialog(getSherlockActivity());
	dialog.setContentView(R.layout.add_answer_dialog);
	dialog.setTitle("Neue Frage erstellen");
	dialog.setCanceledOnTouchOutside(true);

	dialog.show();
 
	final Button b= (Button)  dialog.findViewById(R.id.add_answer);
	b.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v2) {
		
				ContentValues values = new ContentValues();
			    values.put("question", ((EditText)dialog.findViewById(R.id.answer)).getText().toString());
				values.put("token", ((EditText)dialog.findViewById(R.id.answer_token)).getText().toString());
			    values.put("state", "active");
				 database.insert( "questions", null, values);
				
				 updatequestionlist(v);

				 dialog.cancel();

					
		}
	});
	
	final Button cancel= (Button)  dialog.findViewById(R.id.cancel);
	cancel.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
				 dialog.cancel();
				
					
		}
	});
	
	database.close();
	
	}
	

	/**
	 * Opens a dialog that inserts an answer linked to question id. The outer handle stays open
	 * until save or cancel closes it.
	 */
	protected void add_answer(final View v, final String id, String question) {

		  final SQLiteDatabase database = getSherlockActivity().openOrCreateDatabase("born", Context.MODE_PRIVATE, null);
		
		// custom dialog
		
		final  Dialog dialog = new Dialog(getSherlockActivity());
	dialog.setContentView(R.layout.add_answer_dialog);
	dialog.setTitle(question);
	dialog.setCanceledOnTouchOutside(true);

	dialog.show();
 
	final Button b= (Button)  dialog.findViewById(R.id.add_answer);
	b.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v2) {
		
				ContentValues values = new ContentValues();
			    values.put("question_id", id);
			    values.put("answer", ((EditText)dialog.findViewById(R.id.answer)).getText().toString());
				values.put("token", ((EditText)dialog.findViewById(R.id.answer_token)).getText().toString());
			

				 database.insert( "answers", null, values);
				
				 // Refreshing with the same id shows the new answer at once.
				 updateanswerlist(v,id);
                
				 dialog.cancel();
				 // Closed only after the refresh, which uses its own handle.
				 database.close();

					
		}
	});
	
	final Button cancel= (Button)  dialog.findViewById(R.id.cancel);
	cancel.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		
				 dialog.cancel();
				 database.close();
					
		}
	});
	
	}
	
	
	/**
	 * Fills the dialog with an existing answer; save updates answer_id, and delete removes
	 * answer_id.
	 */
	protected void edit_answer(final View v, final String id, String question, String answer, String token, final String answer_id) {

			  final SQLiteDatabase database = getSherlockActivity().openOrCreateDatabase("born", Context.MODE_PRIVATE, null);
			
			// custom dialog
			
			final  Dialog dialog = new Dialog(getSherlockActivity());
		dialog.setContentView(R.layout.add_answer_dialog);
		dialog.setTitle(question);
		dialog.setCanceledOnTouchOutside(true);
		 (dialog.findViewById(R.id.delete)).setVisibility(View.VISIBLE);


		((EditText)dialog.findViewById(R.id.answer)).setText(answer);
		((EditText)dialog.findViewById(R.id.answer_token)).setText(token);

		dialog.show();
		
	 
		// Save rewrites all three columns, including question_id, taken from the form, for the row
		// whose _id is answer_id.
		final Button b= (Button)  dialog.findViewById(R.id.add_answer);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v2) {
			
					SQLiteDatabase database = getSherlockActivity().openOrCreateDatabase("born", Context.MODE_PRIVATE, null);
					ContentValues values = new ContentValues();
				    values.put("question_id", id);
				    values.put("answer", ((EditText)dialog.findViewById(R.id.answer)).getText().toString());
					values.put("token", ((EditText)dialog.findViewById(R.id.answer_token)).getText().toString());
				

					 database.update("answers", values, "_id = ?", new String[]{answer_id});
					
					 updateanswerlist(v,id);
	                
					 dialog.cancel();

						
			}
		});
		
		final Button cancel= (Button)  dialog.findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			
					 dialog.cancel();	
			}
		});
 

		final Button delete= (Button)  dialog.findViewById(R.id.delete);
		delete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v2) {
			
				SQLiteDatabase database = getSherlockActivity().openOrCreateDatabase("born", Context.MODE_PRIVATE, null);

				// The answer list is refreshed with the question id so the deleted row disappears.
				database.execSQL("DELETE FROM answers WHERE _id ="+answer_id);
			   				
				 updateanswerlist(v,id);

				 dialog.cancel();
					
			}

			
		});
		
		// Closes the outer handle right after setup; save and delete open their own handles.
		database.close();
		
		}
	
	
	/**
	 * Saves the form as a question. An empty id field inserts a new row; any other value updates
	 * the row with that _id. Either way the question list is refreshed and adding answers is
	 * enabled.
	 */
	protected void store_question(View v) {
		
		final SQLiteDatabase database = getSherlockActivity().openOrCreateDatabase(
				"born", Context.MODE_PRIVATE, null);
		String id =  ((EditText)v.findViewById(R.id.question_id)  ).getText().toString();
		ContentValues q = new ContentValues();
		q.put("question", ((EditText)v.findViewById(R.id.question)).getText().toString());
		// Position is stored as the typed text, with no check that it is a number.
		q.put("position", ((EditText)v.findViewById(R.id.position)).getText().toString());
		q.put("token",  ((EditText)v.findViewById(R.id.token)).getText().toString());
		if ( ((CheckBox)v.findViewById(R.id.state)).isChecked() == true )
		{Toast.makeText( getSherlockActivity() , "CHECKED", Toast.LENGTH_LONG).show(); q.put("state", "active");}
		else
		{Toast.makeText( getSherlockActivity() , "UNCHECKED", Toast.LENGTH_LONG).show(); q.put("state", "inactive");}
		
		
		// an empty id means a new question is inserted, otherwise the existing one is updated
		if ( id.equals( "" ))
		{
			 database.insert("questions", null, q);
			 // Reads back the row with the highest _id, taken to be the one just inserted, and
			 // shows its id so a second store updates it rather than inserting again.
			 final Cursor last_question = database.rawQuery("SELECT * FROM questions ORDER BY _id DESC LIMIT 1;", null);
		    last_question.moveToFirst();
			((EditText)v.findViewById(R.id.question_id)  ).setText( last_question.getString(last_question.getColumnIndex("_id")));
		}
		else
		{
			database.update("questions", q, "_id=?", new String[] { id });
		}
		
		 updatequestionlist(v);

		// The question now has an id, so answers can be attached to it.
		v.findViewById(R.id.add_answer).setVisibility(View.VISIBLE);
		
		database.close();

}
	
}
