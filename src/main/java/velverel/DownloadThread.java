/*
 * Fetches a URL on its own thread, by POST when post data is given and otherwise by GET, streaming
 * the body to the NetTransaction in chunks. It reports through the transaction's fields: state 2
 * while reading, result -24 for an error status, -29 for any exception, and state 4 once done
 * whatever happened, which getProgress reads as 100.
 */
package velverel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class DownloadThread extends Thread {
	private String url;
	private NetTransaction listener;
	private int totalLength = 0;
	private int bytesRead = 0;
	private static final int BUFFER_SIZE = 4096;
	private byte[] postData = null;
	private volatile boolean cancelled = false;

	DownloadThread(NetTransaction nt, String url, byte[] postData) {
		if (nt == null || url == null)
			throw new NullPointerException();

		listener = nt;
		this.url = url;
		totalLength = 0;
		this.postData = postData;
	}

	public void cancel() {
		cancelled = true;
	}

	public int getProgress() {
		// With an unknown length, 20480 bytes show 45 percent, and the count restarts at 0 every
		// 40960 bytes.
		if (listener.state == 4)
			return 100;
		// Unknown length: show a cycling progress of up to 90 percent
		if (totalLength < 0)
			return ((bytesRead % (BUFFER_SIZE * 10)) * 9) / BUFFER_SIZE;
		else
			return (bytesRead * 100) / (totalLength > 0 ? totalLength : 1);
	}

	public void run() {
		InputStream input = null;
		OutputStream output = null;
		HttpConnection conn = null;
		try {
			conn = (HttpConnection) Connector.open(url);
			if (postData != null) {
				conn.setRequestMethod(HttpConnection.POST);
				conn.setRequestProperty("User-Agent","Profile/MIDP-2.0 Configuration/CLDC-1.0");
				conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
				output = conn.openOutputStream();
				output.write(postData);
			}
			int responseCode = conn.getResponseCode();
			if (responseCode < 0 || (responseCode >= 400 && responseCode <= 600)) {
				listener.result = -24;
			} else {
				listener.state = 2;
				input = conn.openInputStream();
				int readSize = BUFFER_SIZE;
				// getLength gives -1 when the length is unknown, and a short known length shrinks
				// the buffer to fit it.
				totalLength = (int) conn.getLength();
				if (totalLength > 0 && totalLength < BUFFER_SIZE)
					readSize = totalLength;
				byte[] buffer = new byte[readSize];
				bytesRead = 0;
				int read = 0;
				do {
					read = input.read(buffer, 0, buffer.length);
					// Reading stops at end of stream, or once cancel is seen after a read returns.
					if (read > 0) {
						bytesRead += read;
						listener.appendData(buffer, read);
					}
				} while (!cancelled && read >= 0);
			}
		} catch (Exception e) {
			listener.result = -29;
			System.out.println("exception: " + e.getMessage());
			e.printStackTrace();
		} finally {
			try {
				if (input != null)
					input.close();
				if (output != null)
					output.close();
				if (conn != null)
					conn.close();
			} catch (IOException e) {
				System.out.println("exception: " + e.getMessage());
				e.printStackTrace();
			}
		}
		listener.state = 4;
	}
}
