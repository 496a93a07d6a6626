/*
 * Runs one sample job on each of two factory printers into a temp file, then prints the file's
 * length, a hex dump and a text view of it. The job sets a column width and prints a plain and a
 * bold word, a new line, and a second line starting at column 4.
 */
package com.peltanor.textprinter;

import com.peltanor.textprinter.ports.FilePort;

import java.io.File;
import java.nio.file.Files;

/**
 * Prints a two-line job with a bold word through the EPSON-ESCP2 printer and through the TEST
 * printer to files, and shows the bytes each file got.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		String[] printers={"EPSON-ESCP2","TEST"};
		for(int i=0;i<printers.length;i++){
			File file=File.createTempFile("textprinter",".prn");
			TextPrinter printer=PrinterFactory.getPrinter(printers[i]);
			JobProperties job=new JobProperties();
			job.columnWidth=25.6;
			TextProperties plain=new TextProperties();
			TextProperties bold=plain.getClone();
			bold.bold=true;

			printer.startJob(new FilePort(file.getPath()),job);
			printer.printString("Hallo ",plain);
			printer.printString("Welt",bold);
			printer.newLine();
			printer.printString("Zweite Zeile",4,plain);
			printer.newLine();
			printer.endJob();

			byte[] bytes=Files.readAllBytes(file.toPath());
			System.out.println(printers[i]+" ("+printer.getClass().getSimpleName()+"), "+bytes.length+" bytes:");
			StringBuffer hex=new StringBuffer();
			StringBuffer text=new StringBuffer();
			for(int j=0;j<bytes.length;j++){
				int b=bytes[j]&0xFF;
				// OR-ing with 0x100 always gives three hex digits, so dropping the first leaves
				// exactly two; 0x0A becomes "10a", then "0a".
				hex.append(Integer.toHexString(0x100|b).substring(1)).append(' ');
				text.append(b>=32 && b<127 ? (char)b : '.');
			}
			System.out.println(hex);
			System.out.println(text);
			file.delete();
		}
	}
}
