package com.rensato.player.common;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads text lines from a byte stream. Bytes left in the buffer are handed out by read before the
 * stream is read directly.
 */
public class HybridBufferedStreamReader {
	private static final int BUFFER_SIZE = 4096;
	private byte [] buffer = new byte[BUFFER_SIZE];
	private int bufferStart = 0;
	/**
	 * -1 marks an empty buffer, so the first readLine refills it.
	 */
	private int bufferEnd = -1;
	
	private InputStream is;
	
	public HybridBufferedStreamReader(InputStream is_) {
		is = is_;
	}
	
	public String readLine() throws IOException {
		// First, the case where there is data in the buffer.
		if (bufferEnd > bufferStart){
			StringBuffer sb = new StringBuffer();

			while (true) {
				if (bufferStart < bufferEnd) {
					// '\r' is dropped, and each byte becomes one char, so only single-byte text
					// comes out intact.
					if (buffer[bufferStart] == '\r') {
						bufferStart++;
						continue;
					}

					if (buffer[bufferStart] != '\n') {
						sb.append((char)buffer[bufferStart]);
						bufferStart++;
						continue;
					}

					bufferStart++;
				} else if (getMore()) {
					// The line goes on in the next chunk
					continue;
				}
				// The last line is returned even if \n is missing
				return sb.toString();
			}
		}
		
		// No, in this case we need to refill.
		if (getMore())
			return readLine();

		return null; // End of buffer.
		
	}
	
	private boolean getMore() throws IOException {
		int rc = is.read(buffer);
		if (rc != -1){
			bufferStart = 0;
			bufferEnd = rc;
			return true;
		}
		return false;
	}
	/**
	 * Buffered bytes come first, up to buffer.length of them. count only limits reads taken
	 * straight from the stream.
	 */
	public int read(byte[] buffer, int count) throws IOException {
		int rc;
		if (bufferEnd > bufferStart){
			// Read from current buffer content
			int howMuch = bufferEnd - bufferStart;
			if (howMuch > buffer.length)
				howMuch = buffer.length;
			System.arraycopy(this.buffer, bufferStart, buffer, 0, howMuch);
			bufferStart += howMuch;
			rc = howMuch;
		} else {
			// Read from the inner stream, do not cache.
			rc = is.read(buffer, 0, count);
		}
		return rc;
	}

	public void close() throws IOException {
		is.close();
	}

	public int available() throws IOException {
		return is.available();
	}

}
