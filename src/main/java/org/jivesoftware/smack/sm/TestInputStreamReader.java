/*
 * Decodes bytes into characters like InputStreamReader, and echoes what each read returns to
 * standard output with a "tester:readerstream--" prefix.
 */
package org.jivesoftware.smack.sm;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

public class TestInputStreamReader extends InputStreamReader {

	public TestInputStreamReader(InputStream in, Charset cs) {
		super(in, cs);
	}

	public TestInputStreamReader(InputStream in, CharsetDecoder dec) {
		super(in, dec);
	}

	public TestInputStreamReader(InputStream in, String charsetName) throws UnsupportedEncodingException {
		super(in, charsetName);
	}

	public TestInputStreamReader(InputStream in) {
		super(in);
	}

	public int read() throws IOException {
		int c = super.read();
		// Prints the numeric character code, not the character, so end of stream shows as -1.
		System.out.println("tester:readerstream--"+c);
		return c;
	}

	public int read(char cbuf[], int off, int len) throws IOException {
		// ret counts only the chars actually stored from off, so the echo covers those rather than
		// the whole requested len.
		int ret = super.read(cbuf, off, len);
		// Nothing to print at end of stream
		if (ret > 0) {
			System.out.println("tester:readerstream--"+new String(cbuf,off,ret));
		}
		return ret;
	}
}
