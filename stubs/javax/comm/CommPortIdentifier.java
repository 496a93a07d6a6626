// Stand-in for javax.comm (Java Communications API), which no package registry serves. Only the
// members that SerialPrinterPort and HDParallelPort call; a port writes to the device file that its
// name gives (such as /dev/ttyS0 or /dev/lp0, or a file a test names).
package javax.comm;

import java.io.File;

public class CommPortIdentifier {
	public static final int PORT_SERIAL = 1;
	public static final int PORT_PARALLEL = 2;

	private final String name;

	private CommPortIdentifier(String name) {
		this.name = name;
	}

	/**
	 * A port exists where its device file does. Names of files starting with "lp" or "parport"
	 * are parallel ports, all others serial.
	 */
	public static CommPortIdentifier getPortIdentifier(String name) throws NoSuchPortException {
		if (!new File(name).exists()) {
			throw new NoSuchPortException(name);
		}
		return new CommPortIdentifier(name);
	}

	public String getName() {
		return name;
	}

	public int getPortType() {
		String file = new File(name).getName();
		return file.startsWith("lp") || file.startsWith("parport") ? PORT_PARALLEL : PORT_SERIAL;
	}

	/**
	 * Ignores both arguments; javax.comm's open can throw PortInUseException.
	 */
	public CommPort open(String appName, int timeout) {
		return getPortType() == PORT_PARALLEL ? new ParallelPort(name) : new SerialPort(name);
	}
}
