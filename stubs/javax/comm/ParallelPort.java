// Stand-in for javax.comm (Java Communications API), which no package registry serves. Only the
// members that SerialPrinterPort and HDParallelPort call; a port writes to the device file that its
// name gives (such as /dev/ttyS0 or /dev/lp0, or a file a test names).
package javax.comm;

public class ParallelPort extends CommPort {
	ParallelPort(String name) {
		super(name);
	}

	/**
	 * Fixed values; javax.comm reads these from the printer's status lines.
	 */
	public boolean isPrinterSelected() {
		return true;
	}

	public boolean isPrinterError() {
		return false;
	}

	public boolean isPrinterTimedOut() {
		return false;
	}

	public void setMode(int mode) {
	}

	public void addEventListener(ParallelPortEventListener l) {
	}

	public void removeEventListener() {
	}

	public void notifyOnBuffer(boolean enable) {
	}

	public void notifyOnError(boolean enable) {
	}
}
