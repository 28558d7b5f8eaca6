/*
 * Passes text through a BufferedReader unchanged, echoing every bulk read and every line to
 * standard output with a "tester:reader--" prefix; single-character reads are not echoed.
 */
package org.jivesoftware.smack.sm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

public class TestBufferedReader extends BufferedReader {

	public TestBufferedReader(Reader in, int sz) {
		super(in, sz);
	}


	public TestBufferedReader(Reader in) {
		super(in);
	}

	@Override
	public int read() throws IOException {
		int c= super.read();
		return c;
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		int ret = super.read(cbuf, off,len);
		// Nothing to print at end of stream
		if (ret > 0) {
			System.out.println("tester:reader--"+new String(cbuf, off, ret));
		}
		return ret;
	}

	public String readLine() throws IOException {
		String str= super.readLine();
		// At end of stream str is null, so the printed line ends in "null".
		System.out.println("tester:reader--"+str);
		return str;
	}

}
