/*
 * Checks the file, URL, console and clock primitives. File cases write into a JUnit temporary
 * directory. Console cases swap Context's static input, output and error streams for in-memory
 * ones and restore them in finally blocks, so later tests print to the real console again.
 */
package de.obderex.STP;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IoAndTimeTest extends StpTest {
	@TempDir
	Path dir;

	@Test
	void readsFilesAndUrls() throws IOException {
		Path file = Files.writeString(dir.resolve("in.txt"), "hi\r\nyou");
		// Backslash separators are doubled so the path survives as an STP string literal, where a
		// backslash starts an escape.
		String path = file.toString().replace("\\", "\\\\");
		assertValue("(true false)", "(list (io-exists \"" + path + "\") (io-exists \"" + path + ".missing\"))");
		assertValue("hi\r\nyou", "(io-read-string \"" + path + "\")");
		assertValue("(104 105)", "(sublist (io-read-bytes \"" + path + "\") 0 2)");
		String url = file.toUri().toString();
		// Read through a URL, the same file comes back with \n in place of \r\n and its bytes are
		// 104 105 10, while the plain file read keeps \r\n.
		assertValue("hi\nyou", "(io-read-string (url \"" + url + "\"))");
		assertValue("(104 105 10)", "(sublist (io-read-bytes (url \"" + url + "\")) 0 3)");
	}

	@Test
	void ioErrors() {
		assertError("IO-Exception", "(io-read-string \"" + dir.resolve("missing") + "\")");
		assertError("IO-Exception", "(io-read-bytes (url \"" + dir.resolve("missing").toUri() + "\"))");
		assertError("Invalid-Type", "(io-read-string 5)");
		assertError("Unsupported-Operation", "(out shout 1)");
		assertError("Invalid-Type", "(out 5 1)");
	}

	@Test
	void outWritesToTheOutputStreams() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream oldOut = Context.outStream;
		PrintStream oldErr = Context.errorStream;
		Context.outStream = new PrintStream(out, true);
		Context.errorStream = new PrintStream(err, true);
		try {
			assertValue("hi", "(out println \"hi\")");
			run("{(out print \"a\") (out printc \"b\") (out printcln \"c\") (out printv \"d\") (out printvln \"e\")}");
			run("{(out error 1) (out errorln 2)}");
		} finally {
			Context.outStream = oldOut;
			Context.errorStream = oldErr;
		}
		String nl = System.lineSeparator();
		// print writes the bare text and printc wraps it in quotes, so the output reads a"b""c".
		// println, printcln and printvln also end with the line separator; print, printc and
		// printv do not.
		assertEquals("hi" + nl + "a\"b\"\"c\"" + nl + "de" + nl, out.toString());
		assertEquals("12" + nl, err.toString());
	}

	@Test
	void inReadsOneLineAtATime() {
		InputStream oldIn = Context.inputStream;
		Context.inputStream = new ByteArrayInputStream("hello there\nsecond\n".getBytes());
		try {
			// Each readln consumes one line without its newline. Once both lines are used up, it
			// gives null.
			assertValue("(hello there second null)", "(list (in readln) (in readln) (in readln))");
		} finally {
			Context.inputStream = oldIn;
		}
		assertError("Unsupported-Operation", "(in shout)");
	}

	@Test
	void time() {
		long before = System.currentTimeMillis();
		long now = run("(current-time-millis)").asNumber().longValue();
		assertTrue(now >= before && now <= System.currentTimeMillis());
		STPList date = run("(date-and-time)").asList();
		assertEquals("Date-And-Time", date.get(0).getValueString());
		assertEquals(7, date.size());
		for (int i = 1; i < 7; i++) {
			assertTrue(date.get(i).isNumber(), date.toString());
		}
		// date-and-time yields a tag followed by six numbers, and element 2 must lie within 1 to
		// 12.
		assertTrue(date.get(2).asNumber().intValue() >= 1 && date.get(2).asNumber().intValue() <= 12);
	}
}
