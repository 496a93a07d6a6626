/*
 * Lists letters recorded as sent but not yet evaluated, prints them as PDF letters to external
 * storage, and stores the answers entered for them. onCreateView opens the "born" database, reads
 * the letter text from settings, and calls updateLetterList. updateLetterList runs the
 * pending-letters query into the shared cursor c and wires the print button and the row click
 * handler. The row dialog builds one spinner per active question, and its save handler writes
 * "questionId:answerId;" pairs into the history row's evaluation column, which drops that row from
 * the next list query. print_letter builds each PDF through addMetaData and addTitlePage, naming
 * the file after the last name at c's current position.
 */
package de.lanmenix.uni.halle.irm;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.itextpdf.text.Anchor;
import com.itextpdf.text.BadElementException;
import com.itextpdf.text.Chapter;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.List;
import com.itextpdf.text.ListItem;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Section;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class SentLetterFragment extends SherlockFragment {

	/**
	 * Chapter and section heading fonts, 18 and 16 point bold Times, read only by addContent.
	 */
	private static Font catFont = new Font(Font.FontFamily.TIMES_ROMAN, 18, Font.BOLD);
	private static Font subFont = new Font(Font.FontFamily.TIMES_ROMAN, 16, Font.BOLD);

	
	/**
	 * Holds the single placeholder row shown when no letters are pending.
	 */
	private ArrayAdapter<String> listAdapter;
	/**
	 * Opened in onCreateView and shared by every query and handler in this fragment.
	 */
	SQLiteDatabase database;
	/**
	 * Pending-letters cursor, reassigned by updateLetterList and by the save handler. The print
	 * handlers position it, and print_letter reads the file name from its current row.
	 */
	Cursor c;
	String FILE = "/PositionPdf.pdf";
	
	Bundle bundle;
	/**
	 * Text of the 'mailtext' settings row, shown in the row dialog's text field.
	 */
	String lettercontent;
	InputStream textStream;
	
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState) {
    	
        // MODE_PRIVATE keeps the database file readable only by this app.
        this.database = getSherlockActivity().openOrCreateDatabase("born", Context.MODE_PRIVATE, null);
        View rm = inflater.inflate(R.layout.send, container, false);
        
        Button send_button = (Button)rm.findViewById(R.id.send_button);
        send_button.setText("Drucken");
        
        bundle = savedInstanceState;
        
        
        
        // This local cursor shadows the field c. Column index 1 is the second column of the
        // settings row, read from the first matching row.
        Cursor c = database.rawQuery("SELECT * FROM settings WHERE setting='mailtext'",null);
    	c.moveToFirst();
    	
    	lettercontent = c.getString(1);
    
        
        // Fills the list before the view is returned, so the first screen already shows the
        // pending letters.
        updateLetterList(rm);
        return rm;
    }

    
    
    
/**
 * Rebuilds the list from the database each time it is called, so callers use it to refresh after a
 * print or a save.
 */
void updateLetterList(final View v){
	   
    ListView lv = (ListView) v.findViewById(R.id.s_listview); 
    
    // The two arrays pair up by index: sid goes to ID_CELL, email to ADDRESS_CELL, lastname to
    // LASTNAME_CELL, and so on.
    int[] to = new int[] { R.id.ID_CELL, R.id.ADDRESS_CELL, R.id.LASTNAME_CELL, R.id.FIRSTNAME_CELL, R.id.DATE_CELL };
    String[] fields = new String[] {"sid", "email", "lastname", "firstname", "date" };
    
    // The LEFT JOIN keeps history rows that have no matching patient, with null name and address
    // columns. Only rows with a null evaluation are listed.
    c = database.rawQuery("Select history._id,history.sid,content,date,lastname,firstname, mobile_phone, zip, city, address, email FROM history LEFT JOIN patients ON history.sid = patients.sid WHERE historytype = 'letter sent' AND evaluation is null order by date;",null);
   
    
    
    
    if(c.getCount() > 0){
    	     	
    	// CursorAdapter needs a column named _id, which the query supplies as history._id. Flag 0
    	// registers no content observer, so the list changes only when this method runs again.
    	CursorAdapter data = new SimpleCursorAdapter(getSherlockActivity(), R.layout.mail_row, c, fields, to,0);
	    lv.setAdapter(data);
	    ((Button)v.findViewById(R.id.send_button)).setVisibility(View.VISIBLE);
	    ((Button)v.findViewById(R.id.send_button)).setOnClickListener(new View.OnClickListener() {
	    	 @Override
	         public void onClick(View arg0) {
	             // The cursor is known to be non-empty when the listener is installed, so a
	             // do/while starts on the first row and prints one letter per row.
	             c.moveToFirst();
	                  
	             do {
	            	 
	            	 // print_letter catches its own exceptions, so one failed PDF does not stop
	            	 // the loop.
	            	 print_letter(v,c.getString(c.getColumnIndex("firstname")),c.getString(c.getColumnIndex("lastname"))
            			 ,c.getString(c.getColumnIndex("zip")),c.getString(c.getColumnIndex("city")),c.getString(c.getColumnIndex("address")));
	            	 
	             } while(c.moveToNext());
	        
	             
	             
	             // Printing changes no history rows, so the refreshed list shows the same letters.
	             updateLetterList(v);
	          
	         
	         }
   });
	   
		((ListView) v.findViewById(R.id.s_listview)).setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);

	   // Row clicks open the evaluation dialog only in the non-empty case. The empty branch clears
	   // the listener so the placeholder row does nothing.
	   setonclick(lv,v);
    }
    else{
    	// A one-item array, so the list shows a single message row instead of letters.
    	String[] mails = {"Es sind keine Briefe zu verschicken"};
    	listAdapter = new ArrayAdapter<String>(getActivity(), R.layout.list_item_overview, mails);
        lv.setAdapter(listAdapter);
        lv.setOnItemClickListener(null);
       
        ((ListView) v.findViewById(R.id.s_listview)).setOverScrollMode(View.OVER_SCROLL_NEVER);
        ((Button)v.findViewById(R.id.send_button)).setVisibility(View.INVISIBLE);
      
    }
 	
}





/**
 * Installs the row click handler. The handler builds a dialog showing the letter text and one
 * answer spinner per active question, and the dialog can reprint the letter or save the chosen
 * answers as that row's evaluation.
 */
private void setonclick(ListView lv, final View view) {
	
	lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
		   @Override
		   public void onItemClick(AdapterView<?> arg0, final View v, final int position,
		     long id) {
		    
			   Context mContext = getSherlockActivity();

			   final Dialog dialog = new Dialog(mContext);
			   dialog.setContentView(R.layout.sent_letter_dialog);
			   dialog.setTitle("Benutzerdefinierter Brief");
			   dialog.setCanceledOnTouchOutside(true);
			   
			   
			   // hide subject
			   EditText et = (EditText) dialog.findViewById(R.id.send_dialog_subject);
			   // Only the letter body is shown, so the subject field is removed from the layout.
			   et.setVisibility(View.GONE);
			   
			  
			   
			   EditText et2 = (EditText) dialog.findViewById(R.id.send_dialog_text);
			   et2.setText(lettercontent);
			   
			   dialog.show();
		
			   // one row per active question with an answer spinner
			   
			   
			   final LinearLayout layout = (LinearLayout) dialog.findViewById(R.id.layout_root);
			   
			 
			   // Kept open and final because the save handler reads it again to find each
			   // question's spinner in the same order.
			   final Cursor c2 = database.rawQuery("SELECT * FROM questions WHERE state = 'active' ORDER BY position",null);
			   c2.moveToFirst();
			
			   LinearLayout line = new LinearLayout(dialog.getContext());
			   line.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));
	   
			   // Stacks one row per question.
			   line.setOrientation(LinearLayout.VERTICAL);
			   // Index 3 places the question block at that child position inside layout_root,
			   // among the dialog's own views.
			   layout.addView(line,3);
 			   
			   for(int i = 0; i<c2.getCount();i++){
				   
				   
				   LinearLayout l = new LinearLayout(dialog.getContext());
				   l.setLayoutParams(new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.WRAP_CONTENT,
									LinearLayout.LayoutParams.WRAP_CONTENT));
				   // Places the question text and its spinner side by side.
				   l.setOrientation(LinearLayout.HORIZONTAL);
				   
   
				   TextView question = new TextView(dialog.getContext());
				   question.setText(c2.getString(c2.getColumnIndex("question")));
				   // The label gets the question id and the spinner gets that id followed by "00".
				   // For question 7 the label is 7 and the spinner is 700.
				   question.setId(c2.getInt(c2.getColumnIndex("_id")));
				  
				   Spinner answer_spinner = new Spinner(dialog.getContext());
				  
				  
				   // Answers belonging to this question only, bound to the spinner's text1 cell by
				   // the adapter below.
				   Cursor c3 = database.rawQuery("SELECT * FROM answers WHERE question_id = ?;",new String[] {c2.getString(c2.getColumnIndex("_id"))});
				  
				   String[] from = new String[] {"answer"};
				   int[] to = new int[] {
							android.R.id.text1};
				   
				   SimpleCursorAdapter adapter = new SimpleCursorAdapter(
							getSherlockActivity(), android.R.layout.simple_spinner_item, c3, from,
							to, 0);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					answer_spinner.setAdapter(adapter);
					// The save handler rebuilds this same id from the question _id to find the
					// spinner again.
					answer_spinner.setId(Integer.parseInt(c2.getString(c2.getColumnIndex("_id"))+"00"));
				  
				   line.addView(l);
				   l.addView(question);
				   l.addView(answer_spinner);
				   
				
				   // Advances the question cursor in step with the loop counter, since the loop
				   // reads the current row directly.
				   c2.moveToNext();
			   }
			   
			   Button send_button = (Button) dialog.findViewById(R.id.send_dialog_send);
				 
			   send_button.setText("Drucken");
			   
			   send_button.setOnClickListener(new View.OnClickListener(){
					
					@Override
					public void onClick(final View vi) {
						// Prints the clicked row's letter again; rank, plans and history stay as they are.
						c.moveToPosition(position);
		             	 // The toast appears only for an exception thrown here, such as a failed
		             	 // column read. PDF errors are caught and logged inside print_letter.
		             	 try {
		            	 print_letter(v,c.getString(c.getColumnIndex("firstname")),c.getString(c.getColumnIndex("lastname"))
		            			 ,c.getString(c.getColumnIndex("zip")),c.getString(c.getColumnIndex("city")),c.getString(c.getColumnIndex("address")));
		            	 
			        	updateLetterList(view);
			             
			        	} catch (Exception e) {
							
		
							Toast.makeText(getSherlockActivity(), "Drucken fehlgeschlagen. Bitte Verbindung prüfen.", Toast.LENGTH_SHORT).show();
						}
		             	
		             	// Runs whether or not printing threw, so the dialog always closes.
		             	dialog.dismiss();
		             
		             	
					}
				});

			   final Button cancel_button = (Button) dialog.findViewById(R.id.send_dialog_cancel);
				cancel_button.setOnClickListener(new View.OnClickListener(){
					
					@Override
					public void onClick(View v) {
						
						dialog.dismiss();
					}
				});
				
			   
			   
			final Button save_button = (Button) dialog.findViewById(R.id.sent_dialog_save);
			   
			   save_button.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						
						// Re-runs the list's query, with its evaluation filter, and moves to the
						// clicked list position, counted in date order.
						c = database.rawQuery("Select history._id,history.sid,content,date,lastname,firstname, mobile_phone, zip, city, address, email FROM history LEFT JOIN patients ON history.sid = patients.sid WHERE historytype = 'letter sent' AND evaluation is null order by date;",null);
						
						   // Uses the position captured at click time, matching the new cursor
						   // only while the list order has not changed.
						   c.moveToPosition(position);
							// Rewinds the question cursor, which the dialog-building loop left
							// past its last row.
							c2.moveToFirst();
							
							String ev = "";
							for(int i = 0;i<c2.getCount();i++){

								
								String qid = c2.getString(c2.getColumnIndex("_id"));
								
								Spinner sp = ((Spinner)dialog.findViewById(Integer.parseInt(qid+"00")));

								// With a SimpleCursorAdapter the selected item is the answers
								// Cursor, moved to the chosen row. Its _id is the answer id; a
								// question with no answers has none and is left out.
								Cursor cc = (Cursor) sp.getSelectedItem();

								if (cc != null)
									ev+=qid+":"+cc.getString(cc.getColumnIndex("_id"))+";";
								
							
								c2.moveToNext();
								
								
								
								
							}
							
							
							// Shows the raw evaluation string, for example "3:12;5:20;" for two
							// answered questions.
							Toast.makeText(getSherlockActivity(), ev, Toast.LENGTH_SHORT).show();
							ContentValues evaluation = new ContentValues();
							evaluation.put("evaluation", ev);
							
							// This separate local handle shadows the field and is closed after the
							// update, so the field's handle stays open.
							SQLiteDatabase database = getSherlockActivity().openOrCreateDatabase("born", Context.MODE_PRIVATE, null);
							// Once evaluation holds a string, the row no longer matches
							// "evaluation is null" and leaves the list. An empty string also
							// counts as not null.
							database.update("history", evaluation, "_id ="+c.getString(c.getColumnIndex("_id")), null);
							database.close();
							dialog.dismiss();
						
				           // Refreshes the list so the evaluated letter disappears.
				           updateLetterList(view);
				           dialog.dismiss();	
					 
				      
					}
				});
			   
			   
		   }
		  });
	
}


	
   
    
    

/**
 * Writes a one-page PDF letter for one recipient. Any exception is caught and printed here, so
 * callers never see a failure. The vi parameter is not read.
 */
protected void print_letter(View vi, String firstname, String lastname, String zip,
		String city, String adress) {
	try{
	 Document document = new Document();
     // The file name comes from the last name at c's current row, not from the lastname parameter.
     // Callers position c on the row they print, and printing the same last name again rewrites
     // that file.
     PdfWriter.getInstance(document, new FileOutputStream(letterFile(Environment.getExternalStorageDirectory(), c.getString(c.getColumnIndex("lastname")))));
     // A Document must be opened before content is added and closed afterwards to finish and flush
     // the PDF.
     document.open();
     addMetaData(document);
     addTitlePage(document,firstname, lastname,  zip,
     		 city, adress);
     document.close();
	}
	catch(Exception e){
		e.printStackTrace();
	}
	
}

// Resolves the letter file inside the given folder
private static File letterFile(File base, String name) throws IOException {
	// The file name is the last name plus ".pdf", for example "abc" becomes abc.pdf in the given
	// folder.
	File file = new File(base, name + ".pdf");
	// Canonical paths resolve "." and "..". A name such as "a/b" puts the file in folder a, so its
	// parent differs from base and the method throws.
	if (!base.getCanonicalFile().equals(file.getCanonicalFile().getParentFile())) {
		throw new IOException("Invalid letter file name: " + name);
	}
	return file;
}

// Sets the PDF document metadata
static void addMetaData(Document document) {
	// These strings go into the PDF's document information: title, subject, keywords, author and
	// creator.
	document.addTitle("NEO");
	document.addSubject("Nachsorgeimpuls");
	document.addKeywords("Nachsorge, Impuls, Reha");
	document.addAuthor("NEO-App");
	document.addCreator("NEO-App");
}

/**
 * Lays out the whole letter as one paragraph: the recipient block, a fixed sender block, the
 * current date, a heading, and a fixed questionnaire body. It then ends the page. The body is this
 * fixed text, not the dialog's lettercontent.
 */
static void addTitlePage(Document document,String firstname, String lastname, String zip,
		String city, String adress)
		throws DocumentException {
	Paragraph preface = new Paragraph();
	// We add two empty lines
	addEmptyLine(preface, 2);

	
	
	
	// Null fields from the LEFT JOIN are printed as the text "null" by string concatenation.
	preface.add(new Paragraph(firstname+ " " + lastname));
	preface.add(new Paragraph(zip+ " " + city));
	preface.add(new Paragraph(adress));
	
	addEmptyLine(preface, 2);
	
	preface.add(new Paragraph("Musterabsender"));
	preface.add(new Paragraph("01234 Musterstadt"));
	preface.add(new Paragraph("Musterstr. 1"));
	// Date.toString uses the device's default time zone and a fixed English format.
	preface.add(new Paragraph(new Date().toString()));
	addEmptyLine(preface, 3);
	
	preface.add(new Paragraph("Nachsorgeimpuls "));

	addEmptyLine(preface, 1);

	// The letter asks for answers as codes A1 to A5 for health and B0 to B7 for days of sport.
	preface.add(new Paragraph("Liebe(r) Teilnehmer(in) der boRN-Studie!\r\n" +
			"Nach der erlebnisreichen Reha hat der Alltag Sie nun wieder.\r\n" +
			"Wie ist es Ihnen in dieser Zeit bisher ergangen?\r\n\r\n" +
			"Bitte beantworten Sie dazu die folgenden 2 Fragen mit den \r\n" +
			"entsprechenden Kuerzeln, die am besten auf Sie zutreffen \r\n" +
			"(z.B. 'A2 B4' oder 'A3 B0').\r\n\r\n" +
			"Wie ging es Ihnen in den letzten 7 Tagen gesundheitlich?\r\n" +
			"A1: sehr gut, A2: gut, A3: mittelmaessig, A4: schlecht, A5: sehr schlecht\r\n\r\n" +
			"An wie vielen Tagen waren Sie in der letzten Woche \r\n" +
			"sportlich aktiv (mind. 30 min)?\r\n" +
			"B0 fuer 0 Tage, B1 fuer 1 Tag bis B7 fuer 7 Tage in der letzten Woche\r\n\r\n" +
			"Bei Beratungsbedarf rufen Sie bitte Ihre Ansprechpartnerin in der Klinik an.\r\n" +
			"Wir wuenschen weiterhin viel Erfolg bei Ihren Bewegungsaktivitaeten!\r\n\r\n\r\n" +
			"Ihr Reha-Team"));
	// Start a new page
	document.add(preface);
	// Ends the page after the letter, so any later content starts on a fresh page.
	document.newPage();
}

/**
 * Builds two sample chapters and adds them to the document. The first holds a text section and a
 * section with three paragraphs, a numbered list, five blank lines and a table. The second holds
 * one message section. Both chapters are given the number 1.
 */
static void addContent(Document document) throws DocumentException {
	Anchor anchor = new Anchor("First Chapter", catFont);
	anchor.setName("First Chapter");

	// Second parameter is the number of the chapter
	Chapter catPart = new Chapter(new Paragraph(anchor), 1);


	
	Paragraph subPara = new Paragraph("Subcategory 1", subFont);
	Section subCatPart = catPart.addSection(subPara);
	subCatPart.add(new Paragraph("Hello"));

	subPara = new Paragraph("Subcategory 2", subFont);
	subCatPart = catPart.addSection(subPara);
	subCatPart.add(new Paragraph("Paragraph 1"));
	subCatPart.add(new Paragraph("Paragraph 2"));
	subCatPart.add(new Paragraph("Paragraph 3"));

	// add a list
	createList(subCatPart);
	Paragraph paragraph = new Paragraph();
	addEmptyLine(paragraph, 5);
	subCatPart.add(paragraph);

	// add a table
	createTable(subCatPart);

	// now add all this to the document
	document.add(catPart);
	
	
	// Next section
	anchor = new Anchor("Second Chapter", catFont);
	anchor.setName("Second Chapter");

	// Second parameter is the number of the chapter
	catPart = new Chapter(new Paragraph(anchor), 1);

	subPara = new Paragraph("Subcategory", subFont);
	subCatPart = catPart.addSection(subPara);
	subCatPart.add(new Paragraph("This is a very important message"));

	// now add all this to the document
	document.add(catPart);

}

/**
 * Builds a three-column table with one centered header row and two data rows, then adds it to the
 * section.
 */
static void createTable(Section subCatPart)
		throws BadElementException {
	PdfPTable table = new PdfPTable(3);

	PdfPCell c1 = new PdfPCell(new Phrase("Table Header 1"));
	c1.setHorizontalAlignment(Element.ALIGN_CENTER);
	table.addCell(c1);

	c1 = new PdfPCell(new Phrase("Table Header 2"));
	c1.setHorizontalAlignment(Element.ALIGN_CENTER);
	table.addCell(c1);

	c1 = new PdfPCell(new Phrase("Table Header 3"));
	c1.setHorizontalAlignment(Element.ALIGN_CENTER);
	table.addCell(c1);
	// A header row is repeated at the top of each page when the table breaks across pages.
	table.setHeaderRows(1);

	// With three columns, these six cells fill two rows in order: 1.0, 1.1, 1.2 and then 2.1, 2.2,
	// 2.3.
	table.addCell("1.0");
	table.addCell("1.1");
	table.addCell("1.2");
	table.addCell("2.1");
	table.addCell("2.2");
	table.addCell("2.3");

	subCatPart.add(table);

}

static void createList(Section subCatPart) {
	// true makes the list numbered, false keeps numbers rather than letters, and 10 is the symbol
	// indent.
	List list = new List(true, false, 10);
	list.add(new ListItem("First point"));
	list.add(new ListItem("Second point"));
	list.add(new ListItem("Third point"));
	subCatPart.add(list);
}

/**
 * Adds the given number of one-space paragraphs as vertical spacing. A number of zero or less adds
 * nothing.
 */
static void addEmptyLine(Paragraph paragraph, int number) {
	for (int i = 0; i < number; i++) {
		paragraph.add(new Paragraph(" "));
	}

	
	
}

}
