/*
 * Runs one HTTP request for native code over the HttpURLConnection opened in the constructor.
 * Callers set the method and headers, then call StartTask. StartTask connects on a background
 * thread, sends an optional body, reads the response into _data and reports through the native
 * callbacks. GetState, GetData and GetDataString let the native side poll. _data is written before
 * _state becomes Completed and both are volatile, so a reader that sees Completed also sees the
 * final data.
 */
package com.torverel.ivorysdk.core;

import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class NativeHTTPTaskInstance {
	/**
	 * GetState returns the ordinal, so the native side reads Running as 0, Suspended 1, Canceling
	 * 2 and Completed 3. Reordering these constants changes those values.
	 */
	private enum State {
		Running,
		Suspended,
		Canceling,
		Completed
	}

	private volatile State _state = State.Suspended;
	private final HttpURLConnection _httpURLConnection;
	private volatile byte[] _data = null;

	NativeHTTPTaskInstance(URL url) throws IOException {
		_httpURLConnection = (HttpURLConnection) url.openConnection();
	}

	/**
	 * Sets HttpURLConnection's "method" field directly via reflection, on the given connection
	 * and on any HttpURLConnection it wraps in its fields.
	 */
	void RecursiveSetRequestMethod(String method, HttpURLConnection connection
	) throws NoSuchFieldException, IllegalAccessException {
		// Writes the private method field directly, bypassing HttpURLConnection's own method
		// check. Only fields declared on each connection's concrete class are searched for wrapped
		// connections. Each wrapped connection is set and then searched in turn, and the outer
		// connection is set last.
		final Field methodField = HttpURLConnection.class.getDeclaredField("method");
		methodField.setAccessible(true);

		for (Field field : connection.getClass().getDeclaredFields()) {
			if (HttpURLConnection.class.isAssignableFrom(field.getType())) {
				field.setAccessible(true);
				HttpURLConnection branchConnection = (HttpURLConnection) field.get(connection);
				if (branchConnection != null) {
					methodField.set(branchConnection, method);
					RecursiveSetRequestMethod(method, branchConnection);
				}
			}
		}

		methodField.set(connection, method);
	}

	/**
	 * PATCH is set through reflection; any other method goes through setRequestMethod.
	 */
	void SetRequestMethod(String method)
			throws NoSuchFieldException, IllegalAccessException, ProtocolException {

		// The standard setter rejects PATCH, so PATCH goes through reflection. The connected check
		// first copies the setter's rule that the method can't change after connecting.
		if (method.equals("PATCH")) {
			Field f = URLConnection.class.getDeclaredField("connected");
			f.setAccessible(true);
			if (f.getBoolean(_httpURLConnection)) {
				throw new ProtocolException("Can't reset method: already connected");
			}

			RecursiveSetRequestMethod(method, _httpURLConnection);
		} else {
			_httpURLConnection.setRequestMethod(method);
		}
	}

	void AddHeaderFields(final HashMap<String, String> headersData) {
		for (Map.Entry<String, String> header : headersData.entrySet()) {
			_httpURLConnection.addRequestProperty(header.getKey(), header.getValue());
		}
	}

	void StartTask(final byte[] postHTTPBody) throws IllegalStateException, RejectedExecutionException, NullPointerException, ProtocolException, NoSuchFieldException, IllegalAccessException {
		if (postHTTPBody != null) {
			// The method is read before setDoOutput and written back afterwards, so a body is sent
			// with the chosen method, including a PATCH set by reflection.
			String method = _httpURLConnection.getRequestMethod();
			_httpURLConnection.setDoOutput(true);

			// re-apply the current request method
			SetRequestMethod(method);
		}

		// A new single-thread executor serves each task. Calling shutdown right after execute
		// still lets the queued request run, and the thread ends once it finishes.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(() -> {
			try {
				_httpURLConnection.connect();

				// A task has been created
				_state = State.Running;

				// Now send http body if we have one:
				if (postHTTPBody != null) {
					OutputStream out = _httpURLConnection.getOutputStream();
					out.write(postHTTPBody);
					out.flush();
				}

				// getResponseCode waits for the response headers, so OnResponse fires before the
				// body is read. For an error status getInputStream then throws, so OnError fires
				// as well.
				OnResponse("",
						_httpURLConnection.getURL().toString(),
						_httpURLConnection.getResponseCode());

				InputStream in = _httpURLConnection.getInputStream();

				long expectedLength;
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
					expectedLength = _httpURLConnection.getContentLength();
				} else {
					expectedLength = _httpURLConnection.getContentLengthLong();
				}

				// expectedLength is -1 when the server sends no length. With 10000 bytes expected
				// and a 4096-byte buffer, progress goes 0, 4096, 8192, 10000, though a read may
				// return fewer bytes.
				OnProgress(0, expectedLength);

				long amountDownloaded = 0;
				ByteArrayOutputStream output = new ByteArrayOutputStream();

				byte[] buffer = new byte[4096];
				int bytesRead;
				while ((bytesRead = in.read(buffer)) > 0) {
					output.write(buffer, 0, bytesRead);
					amountDownloaded += bytesRead;

					OnProgress(amountDownloaded, expectedLength);
				}

				_data = output.toByteArray();
			} catch (Exception e) {
				// set the data to the error message that was returned
				try {
					ByteArrayOutputStream output = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					int bytesRead;
					InputStream in = _httpURLConnection.getErrorStream();

					// An error response body is kept in _data, so GetData returns the server's
					// message. If the error stream or response code can't be read, OnError gets -1
					// and the original exception text.
					while (in != null && (bytesRead = in.read(buffer)) > 0) {
						output.write(buffer, 0, bytesRead);
					}

					_data = output.toByteArray();
					OnError(_httpURLConnection.getResponseCode(), _httpURLConnection.getResponseMessage());
				} catch (Exception e2) {
					e.printStackTrace();
					e2.printStackTrace();
					// no response at all, e.g. no network: -1 as HttpURLConnection has it for no valid response
					OnError(-1, e.getMessage());
				}
			} finally {
				// This block runs on success and on every failure path, so the connection is
				// released and OnCompleted follows any OnError.
				_httpURLConnection.disconnect();
				// mark task as completed:
				_state = State.Completed;
				OnCompleted();
			}
		});
		executor.shutdown();
	}

	///////////////
	// Callbacks //
	///////////////

	private native void OnResponse(String nsErrorMessage, String URLString, long statusCode);
	private native void OnProgress(long receivedOfExpectedBytes, long expectedBytes);
	private native void OnError(long statusCode, String errorHeader);
	private native void OnCompleted();

	byte GetState() {
		return (byte) _state.ordinal();
	}

	byte[] GetData() {
		return _data;
	}

	String GetDataString() {
		String dataString = "";

		if (_data != null) {
			dataString = new String(_data, StandardCharsets.UTF_8);
		}

		return dataString;
	}
}
