package org.zeroturnaround.jrebel.intellij.os;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;

/**
 * Some JVMs on Windows manage to give you the 8.3 notation path (e.g. Documents and Settings resolved as DOCUMEN~1).
 * This normalizer resolves such paths to their canonical form, caching the results.
 */
public class Windows83FileNameNormalizer implements FileNormalizer {

	private static final Logger log = LoggerFactory.getLogger(Windows83FileNameNormalizer.class.getName());

	// Matches "~N" followed by a dot, a path separator or the end of the path.
	private static final Pattern windows83FileNamePattern = Pattern.compile("~\\d+(\\.|\\\\|$)");

	private final ConcurrentHashMap<String, String> cache = new ConcurrentHashMap<String, String>();

	@Override
	public String getNormalizedPath(File file) {
		StopWatch sw = log.createStopWatch("Windows83FileNameNormalizer#getNormalizedPath");
		try {
			return get83FreePath(file);
		} finally {
			// Timing is stopped even when normalization throws.
			sw.stop();
		}
	}

	private String get83FreePath(File file) {
		String absolutePath = file.getAbsolutePath();
		// Paths without a "~N" segment skip canonicalization, avoiding a file system call.
		if (isPotentially83ShortenedFileName(absolutePath)) {
			if (file.isFile()) {
				// Only the parent directory is canonicalized; the file name is kept as given.
				return new File(getCanonicalPath(file.getAbsoluteFile().getParentFile()), file.getName()).getAbsolutePath();
			}
			else {
				return getCanonicalPath(file);
			}
		}
		else {
			return absolutePath;
		}
	}

	private String getCanonicalPath(File file) {
		String path = file.getAbsolutePath();
		// Cache keys are absolute paths, so relative inputs share entries with their absolute
		// forms.
		if (cache.containsKey(path)) {
			return cache.get(path);
		}
		else {
			try {
				String computedCanonicalPath = file.getCanonicalPath();
				// Two threads may canonicalize the same path at once; putIfAbsent keeps the first
				// stored value so every caller gets the same string.
				String cachedCanonicalPath = cache.putIfAbsent(path, computedCanonicalPath);
				String canonicalPath = cachedCanonicalPath == null ? computedCanonicalPath : cachedCanonicalPath;
				log.trace("Found canonical path {} for path {}", canonicalPath, path);
				return canonicalPath;
			}
			catch (IOException e) {
				// On failure the absolute path is returned and nothing is cached, so a later call
				// retries canonicalization.
				log.warn("Failed to calculate canonical path for " + path, e);
				return path;
			}
		}
	}

	private boolean isPotentially83ShortenedFileName(String path) {
		return windows83FileNamePattern.matcher(path).find();
	}
}
