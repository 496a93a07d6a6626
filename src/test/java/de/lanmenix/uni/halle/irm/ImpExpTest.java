package de.lanmenix.uni.halle.irm;

import static de.lanmenix.uni.halle.irm.AppDriver.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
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
		// the device path that ImpExpFragment reads and writes, here pointed at the app's database
		File device = new File(Environment.getDataDirectory(), "data/de.lanmenix.uni.halle.irm/databases/born");
		device.getParentFile().mkdirs();
		Files.copy(activity.getDatabasePath("born").toPath(), device.toPath(), StandardCopyOption.REPLACE_EXISTING);
		byte[] original = Files.readAllBytes(device.toPath());

		click(screen(activity), R.id.backupbutton);
		File backup = new File(sd, "bornbackup");
		assertFalse(new String(Files.readAllBytes(backup.toPath()), "ISO-8859-1").contains("Mustermann"));

		Files.write(device.toPath(), new byte[] { 1, 2, 3 });
		click(screen(activity), R.id.restorebutton);
		assertArrayEquals(original, Files.readAllBytes(device.toPath()));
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
