package com.bravivo.Jafarcompletetafsiroffline;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's server status from the status page at the stream's base URL (7.html).
 * A server that can't be reached or gives no status line leaves the metadata empty, so the
 * dialog still opens, without figures.
 */
public class StreamInfoTask extends TrackInfoTask<String> {
	private static final int TIMEOUT_MILLIS = 10000;
	private static final int MAX_PAGE_CHARS = 8192;

	public StreamInfoTask(InfoTaskCallback callback, AudioItem item) {
		super(callback, item);
	}

	@Override
	protected AudioItem doInBackground(String... params) {
		String url = params[0];
		try {
			metadata = StreamMetadata.parse(readStatusPage(url));
		} catch (IOException | RuntimeException ex) {
			ex.printStackTrace();
		}
		return item;
	}

	private String readStatusPage(String streamUrl) throws IOException {
		URL stream = new URL(streamUrl);
		URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
		HttpURLConnection connection = (HttpURLConnection) page.openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// The server sends the stream itself, not the status page, to a client that is not a
			// browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("Status page " + page + ": HTTP " + connection.getResponseCode());
			}
			StringBuilder sb = new StringBuilder();
			Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
			try {
				char[] buffer = new char[1024];
				int count;
				while (sb.length() < MAX_PAGE_CHARS && !isCancelled() && (count = reader.read(buffer)) != -1) {
					sb.append(buffer, 0, count);
				}
			} finally {
				reader.close();
			}
			return sb.toString();
		} finally {
			connection.disconnect();
		}
	}
}
