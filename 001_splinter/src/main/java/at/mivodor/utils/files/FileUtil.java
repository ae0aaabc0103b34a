package at.mivodor.utils.files;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class FileUtil {

	private FileUtil() {
	}

	/**
	 * Finds the deepest common ancestor, or self, of the given files. The absolute files are
	 * compared by path components, not by string prefix, so /a/src and /a/src2 give /a. A single
	 * file gives itself, whether file or directory.
	 * 
	 * @return the common directory (or the single file), or null when the list is empty or there is
	 *         no common root
	 */
	public static File findCommonDirectory(List<File> files) {
		if (files.isEmpty()) {
			return null;
		}
		File common = files.get(0).getAbsoluteFile();
		// Each pass narrows common to the deepest of its ancestors that is also an ancestor of
		// file.
		for (File file : files.subList(1, files.size())) {
			Set<File> ancestors = new HashSet<>();
			for (File f = common; f != null; f = f.getParentFile()) {
				ancestors.add(f);
			}
			File f = file.getAbsoluteFile();
			while (f != null && !ancestors.contains(f)) {
				f = f.getParentFile();
			}
			// No shared root, for example two Windows drives.
			if (f == null) {
				return null;
			}
			common = f;
		}
		return common;
	}
}
