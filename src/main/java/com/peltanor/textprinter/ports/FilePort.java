/*
 * Sends printer output to a file path through a FileOutputStream, with each write bounded by a
 * timeout. open creates the stream and must come before any write, and close closes it. write
 * hands the bytes to a fresh thread that executes run, then waits up to the inherited timeout. The
 * caller and that thread share dataToWrite, dataToWriteLen and writeError, which carry the bytes
 * in and any error message back.
 */
package com.peltanor.textprinter.ports;

import com.peltanor.textprinter.PrinterPort;
import com.peltanor.textprinter.TextPrinterException;
import com.peltanor.textprinter.exceptions.CouldNotOpenPrinterException;

import java.io.FileOutputStream;

public class FilePort extends PrinterPort implements Runnable {
	String sFilename = "";
	FileOutputStream os = null;
	boolean closed = true;
	/**
	 * Message from the last background write, or null when it succeeded; write reads it only after
	 * joining the thread.
	 */
	String writeError = null;
	byte[] dataToWrite = null;
	int dataToWriteLen = 0;

	public FilePort(String filename) {
		sFilename = filename;
	}

	public void open() throws TextPrinterException {
		try {
			// Without an append flag, FileOutputStream truncates an existing file, so each open
			// starts the output afresh.
			os = new FileOutputStream(sFilename);
			closed = false;
		} catch (Exception e) {
			CouldNotOpenPrinterException t = new CouldNotOpenPrinterException(e.getMessage());
			throw t;
		}

	}

	public void close() throws TextPrinterException {
		try {
			closed = true;
			// If open was never called, os is null here and the resulting exception is rethrown as
			// TextPrinterException.
			os.close();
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
			dataToWrite = s;
			dataToWriteLen = len;
			// Cleared so that a failure from an earlier write is not reported for this one.
			writeError = null;

			// Write in a separated thread and wait for timeout ms. If not finished,
			// throw exception
			Thread writerThread = new Thread(this);

			writerThread.start();

			// join waits at most timeout milliseconds, and a timeout of 0 makes it wait without
			// limit.
			writerThread.join(timeout);

			if (writerThread.isAlive()) {
				// The thread is only asked to stop, and the timeout exception is thrown whether or
				// not it does.
				writerThread.interrupt();
				TextPrinterException t = new TextPrinterException("Could not write to printer file. Timeout.");
				throw t;
			}

			if (writeError != null) {
				TextPrinterException t = new TextPrinterException("Could not write to printer file. " + writeError);
				throw t;
			}
		} catch (Exception e) {
			// Also catches the two exceptions thrown above and an interrupted join, keeping only
			// their message.
			TextPrinterException t = new TextPrinterException(e.getMessage());
			throw t;
		}
	}

	// synchronized: a write whose thread outlived its timeout finishes before the next one starts
	public synchronized void run() {
		try {
			writeError = null;
			os.write(dataToWrite, 0, dataToWriteLen);
		} catch (Exception e) {
			writeError = e.getMessage();
		}
	}
}
