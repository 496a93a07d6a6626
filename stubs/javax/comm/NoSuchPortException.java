// Stand-in for javax.comm (Java Communications API), which no package registry serves. Only the
// members that SerialPrinterPort and HDParallelPort call; a port writes to the device file that its
// name gives (such as /dev/ttyS0 or /dev/lp0, or a file a test names).
package javax.comm;

public class NoSuchPortException extends Exception {
	public NoSuchPortException(String port) {
		super(port);
	}
}
