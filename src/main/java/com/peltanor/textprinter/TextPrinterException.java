/*
 * A checked exception that carries only a message, declared by the PrinterPort operations.
 */
package com.peltanor.textprinter;

public class TextPrinterException extends Exception{

	public TextPrinterException(String msg){
		super(msg);
	}

}
