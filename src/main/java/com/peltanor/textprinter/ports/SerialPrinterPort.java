/*
 * Drives a serial printer port through the javax.comm API. open finds the named port, rejects it
 * if it is missing or not a serial port, opens it, then takes its output stream and sets 19200
 * baud, 8 data bits, 1 stop bit and no parity. write sends raw bytes with no status checks, and
 * close shuts the stream and then the port. Failures are rethrown as TextPrinterException or its
 * subclass.
 */
package com.peltanor.textprinter.ports;

import com.peltanor.textprinter.PrinterPort;
import com.peltanor.textprinter.TextPrinterException;
import com.peltanor.textprinter.exceptions.CouldNotOpenPrinterException;

import java.io.OutputStream;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;

//***************************************************************************************************************
//Class SerialPrinterPort : Implements a serial port using the commapi library
//***************************************************************************************************************
public class SerialPrinterPort extends PrinterPort {
	OutputStream outputStream;
	SerialPort port;
	CommPortIdentifier portId;
	protected String portName = "";

	public SerialPrinterPort(String port) {
		portName = port;
	}

	public void open() throws TextPrinterException {
		try {
			CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(portName);

			if (portId == null) {
				throw new CouldNotOpenPrinterException("Could not find port " + portName);
			} else {
				if (portId.getPortType() != CommPortIdentifier.PORT_SERIAL) {
					throw new CouldNotOpenPrinterException("Not a serial port " + portName);
				}
			}

			// The string is the owner name given to the comm API, and 2000 is the number of
			// milliseconds to wait for the port.
			port = (SerialPort) portId.open("RTextPrinter", 2000);

			if (port == null) {
				throw new CouldNotOpenPrinterException("Error opening port " + portId.getName());
			}

			try {
				// A port that cannot set a receive timeout is still used, so that failure is
				// swallowed.
				port.enableReceiveTimeout(1000);
			} catch (Exception e) {

			}

			outputStream = port.getOutputStream();

			// If these parameters cannot be set, the catch below closes the already opened port.
			port.setSerialPortParams(19200, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);

		} catch (Exception e) {
			e.printStackTrace();
			if (port != null) port.close();
			throw new CouldNotOpenPrinterException(e.getMessage());
		}
	}

	public void close() throws TextPrinterException {
		try {
			// The stream is closed before the port that owns it.
			outputStream.close();

			port.close();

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
			outputStream.write(s, 0, len);
		} catch (Exception e) {
			TextPrinterException t = new TextPrinterException(e.getMessage());
			throw t;
		}
	}
}
