/*
 * Maps printer model names to printer classes and creates the matching printer. getPrinter
 * compares the name, ignoring case, with the first column of printers. It loads the class named in
 * the second column by reflection and creates it through its no-argument constructor. "TEST" gives
 * a TestPrinter, and an unknown name or a failed load falls back to PlainPrinter. Each printer
 * returned has had init called.
 */
package com.peltanor.textprinter;

import com.peltanor.textprinter.printers.PlainPrinter;
import com.peltanor.textprinter.printers.TestPrinter;

public class PrinterFactory {

	/**
	 * Several names share one class, for example IBM-PROPRINTER and IBM-PROPRINTER-XL.
	 */
	protected static String[][] printers={ 
				{"IBM-PROPRINTER","com.peltanor.textprinter.printers.ProPrinterXL"},
				{"IBM-PROPRINTER-III","com.peltanor.textprinter.printers.ProPrinterIII"},
				{"IBM-PROPRINTER-XL","com.peltanor.textprinter.printers.ProPrinterXL"},
				{"IBM-PROPRINTER-XL24","com.peltanor.textprinter.printers.ProPrinterXL24"},
				{"IBM-PPDS","com.peltanor.textprinter.printers.PPDSPrinter"},
				{"EPSON-ESCP2","com.peltanor.textprinter.printers.ESCP2Printer"},
				{"EPSON-ESCP","com.peltanor.textprinter.printers.ESCPPrinter"},
				{"EPSON-9PIN-ESCP","com.peltanor.textprinter.printers.ESCP9PinPrinter"},
				{"EPSON-FX850","com.peltanor.textprinter.printers.EpsonFX850_1050Printer"},
				{"EPSON-FX1050","com.peltanor.textprinter.printers.EpsonFX850_1050Printer"},
				{"EPSON-LQ1070","com.peltanor.textprinter.printers.EpsonLQ1070"},
				{"HP-PCL","com.peltanor.textprinter.printers.PCL5Printer"},
				{"HP-PCL3","com.peltanor.textprinter.printers.PCL3Printer"},
				{"HP-PCL5","com.peltanor.textprinter.printers.PCL5Printer"},
				{"DIABLO","com.peltanor.textprinter.printers.DiabloPrinter"},
				{"PLAIN","com.peltanor.textprinter.printers.PlainPrinter"},
				{"OKI-MICROLINE","com.peltanor.textprinter.printers.OKIMicroline"},
				{"P-SERIES","com.peltanor.textprinter.printers.PrintronixPSeries"},	
				{"PanasonicKX_P3123","com.peltanor.textprinter.printers.PanasonicKX_P3123"},
				{"PanasonicKX_P1150","com.peltanor.textprinter.printers.PanasonicKX_P1150"}
								};	
	
	public static TextPrinter getPrinter(String name){
		
		TextPrinter p=null;
		
		for(int i=0;i<printers.length;i++){
			// The loop does not stop at a match, but each name occurs once in the table. A null
			// name makes the TEST check below throw.
			if (printers[i][0].equalsIgnoreCase(name)){
				try{
					Class printerClass=Class.forName(printers[i][1]);
					p=(TextPrinter)printerClass.newInstance();
				}
				catch(Exception e){
					// A class that cannot be loaded or created only prints its trace, which leaves
					// p null for the fallback.
					e.printStackTrace();
				}				
			}
		}
		
		if (name.equalsIgnoreCase("TEST")){
			p=new TestPrinter();
		}		
		
		if (p==null){
			p=new PlainPrinter();
		}
		
		p.init();
		
		return p;
	}
	
	/**
	 * Lists the table names in table order; TEST is not among them.
	 */
	public static String[] getSupportedPrinters(){
	  	String[] l=new String[printers.length];
		
		for(int i=0;i<printers.length;i++){
		
			l[i]=printers[i][0];
		}	
		return l;	
	}


}
