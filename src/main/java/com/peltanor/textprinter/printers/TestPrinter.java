package com.peltanor.textprinter.printers;

import com.peltanor.textprinter.TextPrinter;

//***************************************************************************************************************
//Class TestPrinter : a printer for checking jobs; each command comes out as readable text naming it
//***************************************************************************************************************
public class TestPrinter extends TextPrinter {
	public TestPrinter() {
		super();
	}

	/**
	 * This replaces the command lookup, so every command comes out as its name, registered or not:
	 * "[PAGE_LENGTH_LINES 60]". The bytes use the platform's default charset.
	 */
	protected void executeCommandInternal(String name, String param) {
		addToBuffer(("[" + name + (param == null ? "" : " " + param) + "]").getBytes());
	}
}
