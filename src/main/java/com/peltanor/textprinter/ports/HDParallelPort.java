/*
 * Drives a local parallel printer port through the javax.comm API. open looks the port up by name,
 * opens it, optionally checks that the printer is selected, applies portMode and registers this
 * object for buffer and error events; it must precede write and close. write checks the printer's
 * error and time-out lines before each send. close unregisters the listener and releases the port,
 * and every failure is rethrown as TextPrinterException or its subclass.
 */
package com.peltanor.textprinter.ports;

import com.peltanor.textprinter.PrinterPort;
import com.peltanor.textprinter.TextPrinterException;
import com.peltanor.textprinter.exceptions.CouldNotOpenPrinterException;

import java.io.OutputStream;

import javax.comm.CommPortIdentifier;
import javax.comm.ParallelPort;
import javax.comm.ParallelPortEvent;
import javax.comm.ParallelPortEventListener;

//***************************************************************************************************************
// Class HDParallelPort : Implements a local parallel port using the commapi library
//***************************************************************************************************************
public class HDParallelPort extends PrinterPort implements ParallelPortEventListener {
	protected OutputStream out;
	protected CommPortIdentifier portID;
	protected String portName = "";
	protected ParallelPort port = null;
	/**
	 * The value -1 leaves the port in whatever mode it opens with; any other value is passed to
	 * setMode during open.
	 */
	public int portMode = -1;
	/**
	 * When true, open fails unless the port reports the printer as selected.
	 */
	public boolean checkPrinterOnline = false;

	public HDParallelPort(String port) {
		portName = port;

	}

	public void open() throws TextPrinterException {
		try {
			CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(portName);
			// The string is the owner name given to the comm API, and 2000 is the number of
			// milliseconds to wait for the port.
			port = (ParallelPort) portId.open("RTextPrinter", 2000);

			if (port == null) {
				throw new CouldNotOpenPrinterException("Error opening port " + portId.getName());
			}

			if (checkPrinterOnline && !port.isPrinterSelected()) {
				throw new CouldNotOpenPrinterException("Printer not on-line " + portId.getName());
			}

			if (portMode != -1) {
				port.setMode(portMode);
			}

			out = port.getOutputStream();

			port.addEventListener(this);
			port.notifyOnBuffer(true);
			port.notifyOnError(true);
		} catch (Exception e) {
			e.printStackTrace();
			// Releases a port that was opened before a later step failed, so the failed open does
			// not keep it held.
			if (port != null) port.close();
			throw new CouldNotOpenPrinterException(e.getMessage());
		}
	}

	public void close() throws TextPrinterException {
		try {
			// The listener is removed before the port is closed.
			port.removeEventListener();

			port.close();

			// Clearing port makes parallelEvent ignore any event that still arrives.
			port = null;
		} catch (Exception e) {
			TextPrinterException t = new TextPrinterException(e.getMessage());
			throw t;
		}
	}

	public void write(String s) throws TextPrinterException {
		write(s.getBytes());
	}

	public void write(byte[] s, int len) throws TextPrinterException {
		try {
			// A reported error or time-out stops the write before any bytes are sent; the catch
			// below rethrows these with their message.
			if (port.isPrinterError()) {
				TextPrinterException t = new TextPrinterException("Printer reports error.");
				throw t;
			}

			if (port.isPrinterTimedOut()) {
				TextPrinterException t = new TextPrinterException("Printer reports time out.");
				throw t;
			}

			out.write(s, 0, len);
		} catch (Exception e) {
			TextPrinterException t = new TextPrinterException(e.getMessage());
			throw t;
		}
	}

	public void parallelEvent(ParallelPortEvent ev) {
		if (port != null) {
			// No event type is handled, so every event is ignored.
			switch (ev.getEventType()) {
			default:
				break;
			}
		}
	}

}
