// Stand-in for javax.comm (Java Communications API), which no package registry serves. Only the
// members that SerialPrinterPort and HDParallelPort call; a port writes to the device file that its
// name gives (such as /dev/ttyS0 or /dev/lp0, or a file a test names).
package javax.comm;

import java.util.EventObject;

public class ParallelPortEvent extends EventObject {
	private final int eventType;

	public ParallelPortEvent(ParallelPort source, int eventType) {
		super(source);
		this.eventType = eventType;
	}

	public int getEventType() {
		return eventType;
	}
}
