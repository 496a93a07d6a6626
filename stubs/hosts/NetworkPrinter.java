// Stand-in for a network printer that takes raw print jobs on a TCP port (9100 in the app). It
// listens on this machine's loopback address and appends the bytes of each connection to a file.
package hosts;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class NetworkPrinter implements Runnable {
	private final ServerSocket server;
	private final File out;
	private int jobs = 0;

	public NetworkPrinter(int port, File out) throws IOException {
		this.server = new ServerSocket();
		this.server.setReuseAddress(true);
		this.server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		this.out = out;
		Thread thread = new Thread(this, "network-printer");
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public void run() {
		while (!server.isClosed()) {
			try (Socket socket = server.accept(); InputStream in = socket.getInputStream();
					OutputStream file = new FileOutputStream(out, true)) {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					file.write(buffer, 0, n);
				}
				synchronized (this) {
					jobs++;
					notifyAll();
				}
			} catch (IOException e) {
				// closed, or a connection that broke off
			}
		}
	}

	/** Waits until this many jobs have come in, at most the given time; returns the count. */
	public synchronized int awaitJobs(int count, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (jobs < count && System.currentTimeMillis() < end) {
			wait(Math.max(1, end - System.currentTimeMillis()));
		}
		return jobs;
	}

	public void close() throws IOException {
		server.close();
	}
}
