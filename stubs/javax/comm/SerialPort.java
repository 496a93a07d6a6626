// Stand-in for javax.comm (Java Communications API), which no package registry serves. Only the
// members that SerialPrinterPort and HDParallelPort call; a port writes to the device file that its
// name gives (such as /dev/ttyS0 or /dev/lp0, or a file a test names).
package javax.comm;

public class SerialPort extends CommPort {
	public static final int DATABITS_8 = 8;
	public static final int STOPBITS_1 = 1;
	public static final int PARITY_NONE = 0;

	SerialPort(String name) {
		super(name);
	}

	public void enableReceiveTimeout(int ms) {
	}

	/**
	 * Ignored here; javax.comm configures the line.
	 */
	public void setSerialPortParams(int baud, int dataBits, int stopBits, int parity) {
	}
}
