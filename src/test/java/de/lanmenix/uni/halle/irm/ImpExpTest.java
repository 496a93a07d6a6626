/*
 * Tests the import/export screen, reached from the options menu after one patient is saved. Backup
 * and restore must carry the patients table across a wipe. A CSV file on external storage must
 * turn each line into a patient. Export appends history rows to a text file that grows on each
 * press.
 */
package de.lanmenix.uni.halle.irm;

import static de.lanmenix.uni.halle.irm.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImpExpTest {

	MainActivity activity;
	File sd;

	@Before
	public void loginWithAPatient() {
		activity = login();
		tab(activity, 1);
		PatientsTest.newPatient(screen(activity), "101", "Mustermann", "erika@example.org");
		sd = Environment.getExternalStorageDirectory();
		sd.mkdirs();
		menu(activity, R.id.impexp);
	}

	@Test
	public void backupThenRestoreRoundTripsTheDatabase() throws Exception {
		click(screen(activity), R.id.backupbutton);
		File backup = new File(sd, "bornbackup");
		// The last name must not show up in the backup when its bytes are read as Latin-1 text.
		assertFalse(new String(Files.readAllBytes(backup.toPath()), "ISO-8859-1").contains("Mustermann"));

		// Wiping the table directly means the query below can only see what restore brought back.
		db(activity).execSQL("DELETE FROM patients");
		click(screen(activity), R.id.restorebutton);
		assertEquals("Mustermann|", rows(activity, "SELECT lastname FROM patients"));
	}

	@Test
	public void importMakesAPatientOfEachLine() throws Exception {
		Files.write(new File(sd, "datei.csv").toPath(), "Abel,Anna,19600101\nZander,Zoe,19701231\n".getBytes());
		click(screen(activity), R.id.importbutton);
		// Imported rows have no sid and contact type 0, which the filter and expression check;
		// both CSV lines must become rows.
		assertEquals("Abel Anna 0|Zander Zoe 0|", rows(activity, "SELECT lastname || ' ' || firstname || ' ' || contacttype FROM patients WHERE sid IS NULL ORDER BY lastname"));
		tab(activity, 1);
		// Three rows: the patient from setup plus the two imports, with Abel in the first row.
		assertEquals(3, ((android.widget.ListView) screen(activity).findViewById(R.id.patient_list)).getAdapter().getCount());
		assertEquals("Abel", item(screen(activity), R.id.patient_list, 0, R.id.PATIENT_LASTNAME_CELL));
	}

	@Test
	public void exportAppendsHistoryWithPatients() throws Exception {
		click(screen(activity), R.id.exportbutton);
		List<String> lines = Files.readAllLines(new File(sd, "Export.txt").toPath());
		assertEquals(1, lines.size());
		assertTrue(lines.get(0), lines.get(0).startsWith("101 patient created patient ") && lines.get(0).contains("lastname=Mustermann"));
		click(screen(activity), R.id.exportbutton);
		assertEquals(2, Files.readAllLines(new File(sd, "Export.txt").toPath()).size());
	}
}
