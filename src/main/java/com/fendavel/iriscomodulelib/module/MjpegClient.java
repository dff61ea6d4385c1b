package com.fendavel.iriscomodulelib.module;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Plays an MJPEG stream (multipart/x-mixed-replace, each part a JPEG with its Content-Length) over
 * HTTP with Basic auth on its own thread, started by the constructor. The listener gets every
 * decoded frame, or one onConnectionFailed; both come from that thread. stopPlayback closes the
 * stream, which ends the thread without a listener call.
 */
public class MjpegClient {
	public interface MjpegClientListener {
		void onFrameRecived(Bitmap bitmap);

		void onConnectionFailed(String error);
	}

	private volatile MjpegClientListener listener;
	private volatile boolean running = true;
	private volatile HttpURLConnection connection;

	public MjpegClient(final String url, final String username, final String password, MjpegClientListener listener) {
		this.listener = listener;
		new Thread(new Runnable() {
			@Override
			public void run() {
				play(url, username, password);
			}
		}, "MjpegClient").start();
	}

	public void setListener(MjpegClientListener listener) {
		this.listener = listener;
	}

	public void stopPlayback() {
		running = false;
		HttpURLConnection c = connection;
		if (c != null) {
			c.disconnect();
		}
	}

	private void play(String url, String username, String password) {
		try {
			connection = VideoEventManager.openConnection(url, username, password);
			if (!running) {
				return;
			}
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				fail("HTTP " + status);
				return;
			}
			DataInputStream in = new DataInputStream(new BufferedInputStream(connection.getInputStream()));
			while (running) {
				int length = readPartHeaders(in);
				if (length < 0) {
					fail("End of stream");
					return;
				}
				byte[] jpeg = new byte[length];
				in.readFully(jpeg);
				Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, length);
				MjpegClientListener l = listener;
				if (running && bitmap != null && l != null) {
					l.onFrameRecived(bitmap);
				}
			}
		} catch (Exception e) {
			fail(e.getMessage() != null ? e.getMessage() : e.toString());
		} finally {
			HttpURLConnection c = connection;
			if (c != null) {
				c.disconnect();
			}
		}
	}

	/**
	 * Reads lines up to the blank line that ends a part's headers; returns its Content-Length, or
	 * -1 at the end of the stream.
	 */
	private static int readPartHeaders(InputStream in) throws IOException {
		int length = -1;
		boolean inHeaders = false;
		while (true) {
			String line = readLine(in);
			if (line == null) {
				return -1;
			}
			if (line.isEmpty()) {
				if (inHeaders && length >= 0) {
					return length;
				}
				continue;
			}
			int colon = line.indexOf(':');
			if (colon > 0) {
				inHeaders = true;
				if (line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
					length = Integer.parseInt(line.substring(colon + 1).trim());
				}
			}
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != '\n') {
			if (b < 0) {
				return line.size() == 0 ? null : line.toString("ISO-8859-1");
			}
			if (b != '\r') {
				line.write(b);
			}
		}
		return line.toString("ISO-8859-1");
	}

	private void fail(String error) {
		MjpegClientListener l = listener;
		if (running && l != null) {
			running = false;
			l.onConnectionFailed(error);
		}
	}
}
