// Stand-in for javax.comm (Java Communications API), which no package registry serves. Only the
// members that SerialPrinterPort and HDParallelPort call; a port writes to the device file that its
// name gives (such as /dev/ttyS0 or /dev/lp0, or a file a test names).
package javax.comm;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public abstract class CommPort {
	private final String name;
	private OutputStream out = null;

	protected CommPort(String name) {
		this.name = name;
	}

	public synchronized OutputStream getOutputStream() throws IOException {
		if (out == null) {
			out = new FileOutputStream(name, true);
		}
		return out;
	}

	public synchronized void close() {
		try {
			if (out != null) {
				out.close();
			}
		} catch (IOException e) {
			// the port is closed either way
		}
	}
}
