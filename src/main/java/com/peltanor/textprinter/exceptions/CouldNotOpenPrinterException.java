/*
 * Signals that a printer port could not be opened, carrying the underlying message.
 */
package com.peltanor.textprinter.exceptions;

import com.peltanor.textprinter.TextPrinterException;

public class CouldNotOpenPrinterException extends TextPrinterException {
	public CouldNotOpenPrinterException(String msg) {
		super(msg);
	}
}
