/*
 * Tests three file helpers. BufferedFileReader must yield line numbers and character start offsets
 * across "\r\n", "\n" and "\r" terminators. FileStringSeeker must report word positions inside a
 * range and outside ignored ranges. findCommonDirectory must compare whole path components.
 */
package at.mivodor.utils.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FilesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void lineStartsAreCharacterOffsetsCountingEachTerminator() throws IOException {
		// JDT counts characters of the UTF-8 decoded text: "\u00e4" is one, the emoji two
		String text = "a\r\n\u00e4\u00e4\nb\ud83d\ude00\rc\r\n";
		File f = tmp.newFile("A.java");
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		try (BufferedFileReader in = new BufferedFileReader(f)) {
			String[] expected = { "a", "\u00e4\u00e4", "b\ud83d\ude00", "c" };
			for (int i = 0; i < expected.length; i++) {
				Line line = in.readLine();
				assertEquals(expected[i], line.getLine());
				assertEquals(i + 1, line.getLineNumber());
				// Each start is a character offset into the decoded text: a\r\n takes 3, so "ää"
				// starts at 3, "b" at 6 and "c" at 10, since the emoji is two chars.
				assertEquals(text.indexOf(expected[i]), line.getStartPosition());
			}
			// The final "\r\n" ends the text with no empty fifth line, so readLine returns null.
			assertNull(in.readLine());
		}
	}

	@Test
	public void seekerFindsOccurrencesInRangeOutsideIgnoredRanges() throws IOException {
		String code = "x /* else */ else y else";
		FileStringSeeker seeker = new FileStringSeeker(new StringReader(code));
		int[] comment = { 2, 12 };
		// 5 lies in the ignored comment and 20 is not reported for an end of 20, so only 13 is
		// returned.
		assertEquals(Arrays.asList(13), seeker.getPositions("else", 1, 20, Arrays.asList(comment)));
		assertEquals(Arrays.asList(5, 13), seeker.getPositions("else", 0, 17, Collections.emptyList()));
		// 13 starts before 14, and the "else" at 20 reaches index 23, which is not reported for an
		// end of 23.
		assertEquals(Collections.emptyList(), seeker.getPositions("else", 14, 23, Collections.emptyList()));
	}

	@Test
	public void commonDirectoryComparesPathComponents() {
		File a = new File("/a");
		File src = new File("/a/src");
		// "/a/src" and "/a/src2/X.java" share the string "/a/src" but only the directory /a.
		assertEquals(a, FileUtil.findCommonDirectory(Arrays.asList(src, new File("/a/src2/X.java"))));
		assertEquals(src, FileUtil.findCommonDirectory(Arrays.asList(new File("/a/src/X.java"), src)));
		File single = new File("/a/src/X.java");
		// A single file is its own common directory; an empty list gives null.
		assertEquals(single, FileUtil.findCommonDirectory(Arrays.asList(single)));
		assertNull(FileUtil.findCommonDirectory(Collections.emptyList()));
	}
}
