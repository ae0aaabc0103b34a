package at.mivodor.utils.files;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the character offsets of a string in a text, which is read whole into memory. A file is
 * read as UTF-8, so the offsets are those Eclipse JDT gives.
 */
public class FileStringSeeker {

	private final String content;

	public FileStringSeeker(File file) throws IOException {
		// The whole file is held in memory.
		content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	public FileStringSeeker(Reader reader) throws IOException {
		StringBuilder sb = new StringBuilder();
		char[] buffer = new char[8192];
		int n;
		while ((n = reader.read(buffer)) != -1) {
			sb.append(buffer, 0, n);
		}
		content = sb.toString();
	}

	/**
	 * Returns, ascending, the offsets p of every occurrence of s with from <= p and
	 * p + s.length() <= to. An occurrence that overlaps any range [start, end) in toIgnore (for
	 * example a comment) is left out.
	 * 
	 * @return the offsets; empty when there is none
	 */
	public List<Integer> getPositions(String s, int from, int to, List<int[]> toIgnore) throws IOException {
		List<Integer> positions = new ArrayList<>();
		// to beyond the content and from below 0 are clamped.
		int end = Math.min(to, content.length());
		// Overlapping occurrences are all found: "aa" in "aaa" gives 0 and 1. An empty s matches
		// at every p from from to end.
		for (int p = Math.max(from, 0); p + s.length() <= end; p++) {
			if (content.startsWith(s, p) && !isIgnored(p, p + s.length(), toIgnore)) {
				positions.add(p);
			}
		}
		return positions;
	}

	private static boolean isIgnored(int start, int end, List<int[]> toIgnore) {
		for (int[] range : toIgnore) {
			// Ranges are half open: an occurrence [5, 8) and an ignored range [8, 10) do not
			// overlap.
			if (start < range[1] && end > range[0]) {
				return true;
			}
		}
		return false;
	}
}
