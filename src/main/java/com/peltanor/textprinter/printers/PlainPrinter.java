package com.peltanor.textprinter.printers;

import com.peltanor.textprinter.TextPrinter;

//***************************************************************************************************************
//Class PlainPrinter : a printer without commands: plain text, line ends and form feed
//***************************************************************************************************************
public class PlainPrinter extends TextPrinter {
	/**
	 * It registers no commands, so every command adds nothing. Only text, CR LF, form feeds and
	 * positioning spaces reach the port.
	 */
	public PlainPrinter() {
		super();
	}
}
