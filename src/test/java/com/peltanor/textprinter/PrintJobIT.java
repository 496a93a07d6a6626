/*
 * Runs whole jobs through printers from PrinterFactory into temporary files and checks the exact
 * bytes written. printJob gives one shared sequence: plain and bold text, a new line, text at
 * column 3, a new page. Further tests cover the factory's fallback to PlainPrinter, a file port
 * timing out on a blocked pipe, serial and parallel ports on ordinary files, placeholder filling
 * in Command and mapping through code page 437.
 */
package com.peltanor.textprinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.peltanor.textprinter.exceptions.CouldNotOpenPrinterException;
import com.peltanor.textprinter.ports.FilePort;
import com.peltanor.textprinter.ports.HDParallelPort;
import com.peltanor.textprinter.ports.SerialPrinterPort;
import com.peltanor.textprinter.printers.ESCP2Printer;
import com.peltanor.textprinter.printers.PlainPrinter;
import com.peltanor.textprinter.printers.TestPrinter;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Print jobs through the printers and ports; runs on the packaged jar, where the maps are. */
public class PrintJobIT {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void factoryGivesTheNamedPrinterTestPrinterOrPlainPrinter() {
		assertEquals(ESCP2Printer.class, PrinterFactory.getPrinter("epson-escp2").getClass());
		assertEquals(TestPrinter.class, PrinterFactory.getPrinter("TEST").getClass());
		assertEquals(PlainPrinter.class, PrinterFactory.getPrinter("unbekannt").getClass());
		// a name in the table whose class the library doesn't hold falls back too
		assertEquals(PlainPrinter.class, PrinterFactory.getPrinter("HP-PCL").getClass());
		// The factory's table holds 20 names, starting with IBM-PROPRINTER.
		assertEquals(20, PrinterFactory.getSupportedPrinters().length);
		assertEquals("IBM-PROPRINTER", PrinterFactory.getSupportedPrinters()[0]);
	}

	private void printJob(TextPrinter printer, PrinterPort port, JobProperties job) throws Exception {
		TextProperties plain = new TextProperties();
		TextProperties bold = plain.getClone();
		bold.bold = true;
		printer.startJob(port, job);
		printer.printString("Hallo ", plain);
		printer.printString("Welt", bold);
		printer.newLine();
		// After newLine the column is 0, so column 3 adds three spaces before the box character.
		printer.printString("\u2500x", 3, plain);
		printer.newPage();
		printer.endJob();
	}

	@Test
	public void testPrinterJobNamesEachCommand() throws Exception {
		File file = tmp.newFile("test.prn");
		printJob(PrinterFactory.getPrinter("TEST"), new FilePort(file.getPath()), new JobProperties());
		// Default JobProperties send 60 rows and zero margins, and neither HMI nor PITCH;
		// TestPrinter names each command even where a real printer would send nothing, and newPage
		// shows as the form feed \f.
		assertEquals("[RESET][PAGE_LENGTH_LINES 60][TOP_MARGIN 0][BOTTOM_MARGIN 0][LEFT_MARGIN 0][RIGHT_MARGIN 0]"
				+ "[QUALITY][PORTRAIT]Hallo [BOLD_ON]Welt[BOLD_OFF]\r\n   \u2500x\f[RESET]",
				new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void escp2JobSendsItsCommandsAndMapsTextThroughCodePage437() throws Exception {
		File file = tmp.newFile("escp2.prn");
		JobProperties job = new JobProperties();
		job.columnWidth = 25.6;
		job.bottomMargin = 2;
		job.userDefinedCommands = "Esc@";
		printJob(PrinterFactory.getPrinter("EPSON-ESCP2"), new FilePort(file.getPath()), job);
		// The user's "Esc@" arrives as 27 and '@' right after the page setup, and the box
		// character arrives as the single byte the 437 map gives it.
		byte[] expected = { 27, 'N', 2, 27, 'c', 36, 0, 27, '@', 'H', 'a', 'l', 'l', 'o', ' ', 'W', 'e', 'l', 't',
				13, 10, 18, 0, (byte) 0xC4, 'x', 12 };
		assertArrayEquals(expected, Files.readAllBytes(file.toPath()));

		// pitch 15 fills the general pitch command with its own "Escg"
		File condensed = tmp.newFile("pitch15.prn");
		TextPrinter printer = PrinterFactory.getPrinter("EPSON-ESCP2");
		TextProperties pitch15 = new TextProperties();
		pitch15.pitch = 15;
		printer.startJob(new FilePort(condensed.getPath()), new JobProperties());
		printer.printString("x", pitch15);
		printer.endJob();
		assertArrayEquals(new byte[] { 27, 'N', 0, 27, 'g', 'x' }, Files.readAllBytes(condensed.toPath()));
	}

	@Test
	public void filePortWriteTimesOut() throws Exception {
		File fifo = new File(tmp.getRoot(), "fifo");
		// Needs the mkfifo command, so the test only runs where it exists.
		assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
		// a reader that opens the pipe and never reads, so a large write blocks
		Thread reader = new Thread(() -> {
			try (FileInputStream in = new FileInputStream(fifo)) {
				Thread.sleep(5000);
			} catch (Exception e) {
			}
		});
		reader.start();
		FilePort port = new FilePort(fifo.getPath());
		port.setTimeout(300);
		port.open();
		try {
			// One mebibyte is more than the pipe holds while the reader sleeps, so the write
			// blocks until the port's timeout ends it.
			port.write(new byte[1 << 20]);
			fail();
		} catch (TextPrinterException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Timeout"));
		}
		// Ends the reader's sleep so the thread does not outlive the test.
		reader.interrupt();
	}

	@Test
	public void serialAndParallelPortsWriteToTheirDeviceFile() throws Exception {
		File serial = tmp.newFile("ttyS0");
		File parallel = tmp.newFile("lp0");
		// The plain printer adds no command bytes, so each file holds exactly the printed word.
		TextPrinter printer = PrinterFactory.getPrinter("PLAIN");
		printer.startJob(new SerialPrinterPort(serial.getPath()), new JobProperties());
		printer.printString("seriell", new TextProperties());
		printer.endJob();
		printer.startJob(new HDParallelPort(parallel.getPath()), new JobProperties());
		printer.printString("parallel", new TextProperties());
		printer.endJob();
		assertEquals("seriell", new String(Files.readAllBytes(serial.toPath())));
		assertEquals("parallel", new String(Files.readAllBytes(parallel.toPath())));

		try {
			// A regular file is refused as a serial port with a message starting "Not a serial
			// port".
			new SerialPrinterPort(parallel.getPath()).open();
			fail();
		} catch (CouldNotOpenPrinterException e) {
			assertTrue(e.getMessage().startsWith("Not a serial port"));
		}
		try {
			new HDParallelPort(new File(tmp.getRoot(), "lp9").getPath()).open();
			fail();
		} catch (CouldNotOpenPrinterException e) {
		}
	}

	@Test
	public void commandTextPlaceholdersAndLowHighBytes() {
		CommandParamValue[] p = { new CommandParamValue("#CHAR#", "65"), new CommandParamValue("#", "12") };
		// "#CHAR#" with "65" becomes the byte 65, "#" with "12" the characters '1' and '2', and
		// "Esc" the byte 27.
		assertArrayEquals(new byte[] { 27, 'x', 65, '1', '2' }, new Command("X", "Escx#CHAR##").getBytes(p));
		assertArrayEquals(new byte[0], new Command("X", "").getBytes(p));
		assertArrayEquals(new byte[] { 0x2C, 0x01 }, new PlainPrinter().getLowHeightBytes(300));
	}

	@Test
	public void unmappedCharacterBecomesQuestionMark() throws Exception {
		// ü is in the 437 map as 0x81; the euro sign is not, so it becomes '?'.
		assertArrayEquals(new byte[] { (byte) 0x81, '?' }, new ESCP2Printer().toBytes("\u00fc\u20ac", "437"));
	}

	@Test
	public void paperSizesInInches() {
		assertEquals(11, PaperSize.LETTER.getHeight(), 0);
		assertEquals(210 / 25.6, PaperSize.A4.getWidth(), 1e-9);
		assertEquals("A3", PaperSize.A3.getName());
	}
}
