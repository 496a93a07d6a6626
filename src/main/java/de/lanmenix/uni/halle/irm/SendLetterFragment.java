/*
 * Lists patients whose letter plans (contact type 4) are due, prints each as a PDF postal letter,
 * and records the result in the local SQLite database. onCreateView opens the database and loads
 * the stored letter text, then updateLetterList fills the list and wires the print-all button,
 * while setonclick wires a per-row dialog that prints one letter. Both print paths call
 * print_letter and, only when a PDF was written, raise the patient's rank by one, add a history
 * row and delete the plan, then rebuild the list. The static helpers lay out the PDF content with
 * iText.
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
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

public class SendLetterFragment extends SherlockFragment {
	private ArrayAdapter<String> listAdapter;
	/**
	 * Opened in onCreateView and used by both list methods, so neither may run before the view is
	 * created.
	 */
	SQLiteDatabase database;
	/**
	 * Text of the settings row named mailtext, read once in onCreateView and used only to prefill
	 * the dialog's text field.
	 */
	String lettercontent;
	/**
	 * 16-point bold, used for the letter heading and for chapter titles.
	 */
	private static Font catFont = new Font(Font.FontFamily.TIMES_ROMAN, 16,
			Font.BOLD);
	/**
	 * 8-point italic, used for the sender line above the address and for section titles.
	 */
	private static Font subFont = new Font(Font.FontFamily.TIMES_ROMAN, 8,
			Font.ITALIC);
	String FILE = "/PositionPdf.pdf";
	InputStream textStream;
	Bundle bundle;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Opens or creates the private database named born, which holds the settings, patients,
		// plans and history tables queried below.
		database = getSherlockActivity().openOrCreateDatabase("born",
				Context.MODE_PRIVATE, null);

		LinearLayout rm = (LinearLayout) inflater.inflate(R.layout.send,
				container, false);
		((Button) rm.findViewById(R.id.send_button)).setText("Drucken");
		bundle = savedInstanceState;

		Cursor c = database.rawQuery(
				"SELECT * FROM settings WHERE setting='mailtext'", null);
		c.moveToFirst();

		// Column index 1 is the second column of the first matching row, taken as the letter text.
		lettercontent = c.getString(1);

		// Must come after the database is assigned, since the list is built from a query on it.
		updateLetterList(rm);

		return rm;

	}

	// Updates the letter contact list
	private void updateLetterList(final View v) {
		ListView lv = (ListView) v.findViewById(R.id.s_listview);

		int[] to = new int[] { R.id.ID_CELL, R.id.ADDRESS_CELL,
				R.id.LASTNAME_CELL, R.id.FIRSTNAME_CELL, R.id.DATE_CELL };

		String[] fields = new String[] { "sid", "email", "lastname",
				"firstname", "date" };

		// Only plans with contacttype 4 whose date is today or earlier count as due.
		// julianday('now') is UTC, and the oldest plans come first. The list's previous cursor is
		// closed first.
		if (lv.getAdapter() instanceof SimpleCursorAdapter) ((SimpleCursorAdapter) lv.getAdapter()).getCursor().close();
		// SimpleCursorAdapter needs a column named _id, which p._id supplies; pl._id is renamed
		// planid so the plan can be deleted from the same row.
		final Cursor c = database
				.rawQuery(
						"Select p._id, p.sid, p.email, p.phone, p.firstname, p.lastname, p.rank, p.city, p.zip, p.address, pl.date, pl._id as planid "
								+ "from patients p, plans pl "
								+ "where pl.contacttype=4 and p._id=pl.patient_id"
								+ " and julianday('now') >= julianday(pl.date) order by date;",
						null);

		// With no due rows, the else branch shows one placeholder line and hides the print button.
		if (c.getCount() > 0) {

			// fields map to the view ids by position, so sid goes to ID_CELL and email to
			// ADDRESS_CELL; the adapter now holds c, and the next refresh closes it.
			SimpleCursorAdapter data = new SimpleCursorAdapter(
					getSherlockActivity(), R.layout.mail_row, c, fields, to, 0);

			lv.setAdapter(data);
			((Button) v.findViewById(R.id.send_button))
					.setVisibility(View.VISIBLE);
			((Button) v.findViewById(R.id.send_button))
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View clicked) {
							// The cursor is shared with the list, so it is rewound before every
							// due row is walked; a continue below still runs c.moveToNext(), so a
							// failed letter just moves on to the next row.
							c.moveToFirst();

							// Prints a letter for every due contact
							do {

								// print_letter catches its own exceptions; when no PDF was written
								// the rank, history and plan stay as they are.
								if (!print_letter(
										v,
										c.getString(c
												.getColumnIndex("firstname")),
										c.getString(c
												.getColumnIndex("lastname")),
										c.getString(c.getColumnIndex("zip")),
										c.getString(c.getColumnIndex("city")),
										c.getString(c
												.getColumnIndex("address")))) continue;

								// Reads the stored rank again from patients so the increment
								// starts from the saved value.
								Cursor newC = database
										.rawQuery(
												"select * from patients where _id="
														+ c.getString(c
																.getColumnIndex("_id"))
														+ ";", null);
								newC.moveToFirst();

								ContentValues updateValues = new ContentValues(); // Values to update
								// rank is read as text and parsed, so a stored 2 becomes 3; a
								// non-numeric rank throws NumberFormatException.
								updateValues
										.put("rank", Integer.parseInt(newC
												.getString(newC
														.getColumnIndex("rank"))) + 1);
								database.update("patients", updateValues, // Table to update
										"_id="
												+ c.getString(c
														.getColumnIndex("_id")),
										null); // Where clause
								
								// The name saved under user in the preferences file goes into the
								// history comment, or an empty string when none is saved.
								SharedPreferences settings = getSherlockActivity()
										.getSharedPreferences("preferences",
												Context.MODE_PRIVATE);
								
								ContentValues print_letter = new ContentValues();

								print_letter.put("sid",
										c.getString(c.getColumnIndex("sid")));
								print_letter.put("historytype",
										"letter sent");
								print_letter.put("type", "letter");
								print_letter.put("content", "");
								print_letter.put("comment",
										settings.getString("user", ""));

								database.insert("history", null, print_letter); // insert values

								// Deleting the plan by planid drops the row from the due query, so
								// the next refresh no longer lists it.
								database.delete(
										"plans",
										"_id="
												+ c.getString(c
														.getColumnIndex("planid")),
										null);

							} while (c.moveToNext());

							// Runs after the loop because the refresh closes c, the adapter's
							// cursor, and replaces this listener with one bound to the new cursor.
							updateLetterList(v);

						}
					});
			((ListView) v.findViewById(R.id.s_listview))
					.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
			// Row taps open a dialog for printing just that contact.
			setonclick(lv, v);

		} else {

			String[] mails = { "Es sind keine Briefe zu verschicken" };

			listAdapter = new ArrayAdapter<String>(getActivity(),
					R.layout.list_item_overview, mails);
			lv.setAdapter(listAdapter);
			// Clearing the listener keeps taps on the placeholder from opening the print dialog.
			lv.setOnItemClickListener(null);
			((ListView) v.findViewById(R.id.s_listview))
					.setOverScrollMode(View.OVER_SCROLL_NEVER);
			((Button) v.findViewById(R.id.send_button))
					.setVisibility(View.INVISIBLE);
		}
	}

	// Sets the onClick Listener for the contacts in the contactlist
	private void setonclick(ListView lv, final View view) {
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View itemView,
					final int position, long id) {

				Context mContext = getSherlockActivity();
				// A new dialog is built on each tap, with the subject field hidden and the letter
				// text prefilled.
				final Dialog dialog = new Dialog(mContext);
				dialog.setContentView(R.layout.send_dialog);
				dialog.setTitle("Benutzerdefinierter Brief");
				dialog.setCanceledOnTouchOutside(true);

				((EditText) dialog.findViewById(R.id.send_dialog_subject))
						.setVisibility(View.GONE);
				((EditText) dialog.findViewById(R.id.send_dialog_text))
						.setText(lettercontent);

				dialog.show();

				Button send_button = (Button) dialog
						.findViewById(R.id.send_dialog_send);
				send_button.setText("Drucken");
				send_button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Runs the same due query as the list; position is a list row, so this
						// relies on both queries returning rows in the same order.
						Cursor c = database
								.rawQuery(
										"Select p._id, p.sid, p.email, p.phone, p.firstname, p.lastname, p.rank, p.city, p.zip, p.address, pl.date, pl._id as planid "
												+ "from patients p, plans pl "
												+ "where pl.contacttype=4 and p._id=pl.patient_id"
												+ " and julianday('now') >= julianday(pl.date) order by date;",
										null);

						// Shows the tapped row's ID cell, which holds the sid, followed by the
						// number of due letters.
						Toast.makeText(
								getSherlockActivity(),
								((TextView) itemView.findViewById(R.id.ID_CELL))
										.getText()
										+ " "
										+ c.getCount(), Toast.LENGTH_LONG)
								.show();
						// Failures in the database steps land in the catch below, and so does a
						// PDF that print_letter could not write.
						c.moveToPosition(position);
						try {

							if (!print_letter(
									itemView,
									c.getString(c.getColumnIndex("firstname")),
									c.getString(c.getColumnIndex("lastname")),
									c.getString(c.getColumnIndex("zip")),
									c.getString(c.getColumnIndex("city")),
									c.getString(c.getColumnIndex("address"))))
								throw new IOException("Brief nicht geschrieben");

							Cursor newC = database.rawQuery(
									"select * from patients where _id="
											+ c.getString(c.getColumnIndex("_id"))
											+ ";", null);
							newC.moveToFirst();

							ContentValues updateValues = new ContentValues(); // Values to update
			
							// Same increment as the bulk path: a stored rank of 4 becomes 5.
							updateValues.put("rank", Integer.parseInt(newC
									.getString(newC.getColumnIndex("rank"))) + 1);
							database.update(
									"patients",
									updateValues,
									"_id="
											+ c.getString(c
													.getColumnIndex("_id")),
									null);
							
							SharedPreferences settings = getSherlockActivity()
									.getSharedPreferences("preferences",
											Context.MODE_PRIVATE);

							ContentValues print_letter = new ContentValues();

							print_letter.put("sid",
									c.getString(c.getColumnIndex("sid")));
							print_letter.put("historytype",
									"letter sent");
							print_letter.put("type", "letter");
							print_letter.put("content", "");
							print_letter.put("comment",
									settings.getString("user", ""));

							database.insert("history", null, print_letter); // insert values

							database.delete(
									"plans",
									"_id="
											+ c.getString(c
													.getColumnIndex("planid")),
									null);

							// Reached only on success, so after a failure the list keeps its old
							// rows.
							updateLetterList(view);

						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(getSherlockActivity(),
									"Drucken fehlgeschlagen. Bitte Verbindung prüfen.", Toast.LENGTH_SHORT).show();
					}

						// The dialog closes whether printing succeeded or failed.
						dialog.dismiss();
					}

				});

				Button cancel_button = (Button) dialog
						.findViewById(R.id.send_dialog_cancel);
				cancel_button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Cancelling changes nothing in the database.
						dialog.dismiss();
					}
				});
			}
		});
	}

	/**
	 * Writes one PDF per call to the root of external storage, named after the last name. Two
	 * letters for the same last name overwrite each other. Returns whether the PDF was written.
	 */
	protected boolean print_letter(View v, String firstname, String lastname,
			String zip, String city, String adress) {
		try {
			File baseDir = Environment.getExternalStorageDirectory();
			// A last name of Meier gives Meier.pdf directly under the storage root.
			File outFile = new File(baseDir, lastname + ".pdf");
			// Canonical paths resolve .. and links, so a last name that would place the file
			// outside baseDir is rejected before anything is written; the added separator keeps a
			// sibling folder whose name merely starts with the base path from passing.
			if (!outFile.getCanonicalPath().startsWith(
					baseDir.getCanonicalPath() + File.separator)) {
				throw new IOException("Invalid file name: " + lastname);
			}
			Document document = new Document();
			// The writer streams the document into the file as content is added.
			PdfWriter
					.getInstance(
							document,
							new FileOutputStream(outFile));
			document.open();
			addMetaData(document);
			addTitlePage(document, firstname, lastname, zip, city, adress);
			// Closing finishes the PDF, and only then is true returned.
			document.close();
			return true;

		} catch (Exception e) {
			// Any failure, including a rejected name, is printed and reported as false.
			e.printStackTrace();
			return false;
		}
	}

	// iText allows to add metadata to the PDF which can be viewed in your
	// Adobe Reader
	// under File -> Properties
	static void addMetaData(Document document) {
		document.addTitle("NEO");
		document.addSubject("Nachsorgeimpuls");
		document.addKeywords("Nachsorge, Impuls, Reha");
		document.addAuthor("NEO-App");
		document.addCreator("NEO-App");
	}

	static void addTitlePage(Document document, String firstname,
			String lastname, String zip, String city, String adress)
			throws DocumentException {
		// All content goes into one outer paragraph, which is added to the document in one step at
		// the end.
		Paragraph preface = new Paragraph();
		// Leave room above the sender and address block
		addEmptyLine(preface, 6);

		// Fixed sender line in the small italic font, above the recipient block.
		preface.add(new Paragraph("Musterabsender, 01234 Musterstadt, Musterstr. 1", subFont));
		
		// Recipient block: name, then zip and city, then street address, one line each.
		preface.add(new Paragraph(firstname + " " + lastname));
		preface.add(new Paragraph(zip + " " + city));
		preface.add(new Paragraph(adress));

		addEmptyLine(preface, 5);

		// Heading in the large bold font, followed by a single blank line.
		preface.add(new Paragraph("Nachsorgeimpuls", catFont));

		addEmptyLine(preface, 1);
		// The \r\n breaks inside this one paragraph become line breaks in the PDF.
		preface.add(new Paragraph("Liebe(r) Teilnehmer(in) der boRN-Studie!\r\n" +
"Nach der erlebnisreichen Reha hat der Alltag Sie nun wieder.\r\n" +
"Wie ist es Ihnen in dieser Zeit bisher ergangen?\r\n" +
"\r\n" +
"Bitte beantworten Sie dazu die folgenden 2 Fragen mit den \r\n" +
"entsprechenden Kuerzeln, die am besten auf Sie zutreffen \r\n" +
"(z.B. 'A2 B4' oder 'A3 B0').\r\n" +
"\r\n" +
"Wie ging es Ihnen in den letzten 7 Tagen gesundheitlich?\r\n" +
"A1: sehr gut, A2: gut, A3: mittelmaessig, A4: schlecht, A5: sehr schlecht\r\n" +
"\r\n" +
"An wie vielen Tagen waren Sie in der letzten Woche \r\n" +
"sportlich aktiv (mind. 30 min)?\r\n" +
"B0 fuer 0 Tage, B1 fuer 1 Tag bis B7 fuer 7 Tage in der letzten Woche\r\n" +
"\r\n" +
"Bei Beratungsbedarf rufen Sie bitte Ihre Ansprechpartnerin in der Klinik an.\r\n" +
"Wir wuenschen weiterhin viel Erfolg bei Ihren Bewegungsaktivitaeten!\r\n" +
"\r\n" +
"\r\n" +
"Ihr Reha-Team"));

		// Add the preface and start a new page
		document.add(preface);
		document.newPage();

	}

	/**
	 * Builds sample content: a first chapter with two sections, the second holding three
	 * paragraphs, a numbered list, five blank lines and a table, then a second chapter with one
	 * section.
	 */
	static void addContent(Document document) throws DocumentException {
		Anchor anchor = new Anchor("First Chapter", catFont);
		// Naming the anchor makes it a named destination inside the PDF.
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

	static void createTable(Section subCatPart) throws BadElementException {
		// With three columns, cells fill rows left to right, so the three header cells make row
		// one and the six plain cells make two more rows.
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
		// Marks the first row as a header that iText repeats when the table breaks across pages.
		table.setHeaderRows(1);

		table.addCell("1.0");
		table.addCell("1.1");
		table.addCell("1.2");
		table.addCell("2.1");
		table.addCell("2.2");
		table.addCell("2.3");

		subCatPart.add(table);

	}

	static void createList(Section subCatPart) {
		// Numbered rather than lettered, with a symbol indent of 10.
		List list = new List(true, false, 10);
		list.add(new ListItem("First point"));
		list.add(new ListItem("Second point"));
		list.add(new ListItem("Third point"));
		subCatPart.add(list);

	}

	/**
	 * Adds number paragraphs, each holding a single space: 6 gives six blank lines, and 0 or less
	 * adds nothing.
	 */
	static void addEmptyLine(Paragraph paragraph, int number) {
		for (int i = 0; i < number; i++) {
			paragraph.add(new Paragraph(" "));
		}
	}

}
