package org.zeroturnaround.jrebel.intellij.os;

import java.io.File;

/**
 * Makes absolute file path from {@link File} instance.
 * It is useful on Windows, where absolute file paths might have 8.3 notation.
 */
public interface FileNormalizer {

	/**
	 * Implementations return an absolute path for the given file.
	 */
	String getNormalizedPath(File file);

	class DefaultNormalizer implements FileNormalizer {
		@Override
		public String getNormalizedPath(File file) {
			// No 8.3 expansion here; the path is only made absolute.
			return file.getAbsolutePath();
		}
	}
}
