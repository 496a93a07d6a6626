/*
 * Base class for printer output ports. open, close and both writes do nothing here, and the status
 * queries return null, so a subclass overrides what its port supports. timeout starts at 2000.
 */
package com.peltanor.textprinter;

public abstract class PrinterPort {

	protected int timeout =2000;

	public void setTimeout(int i) {
		timeout=i;
	}
	
	public int getTimeout() {
		return timeout;
	}	

	public void open() throws TextPrinterException {		
	}

	public void close() throws TextPrinterException {		
	}
	
	public void write(byte[] s,int len) throws TextPrinterException{
		
	}

	public void write(byte[] s) throws TextPrinterException{
		// Delegates to the two-argument write, so a subclass that overrides that one also handles
		// whole arrays.
		write(s,s.length);
	}
	
	public void write(String s) throws TextPrinterException{
		
	}
	
	public Boolean isOnline() {
		return null;
	}	
	
	public Boolean isInError() {
		return null;
	}

	public Boolean isPaperOut() {
		return null;
	}		
	
	public Boolean isBusy() {
		return null;
	}	
}
