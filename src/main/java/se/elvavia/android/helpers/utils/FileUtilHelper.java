/*
 * Copies a stream into a named file in the app's external cache directory and returns the path it
 * was written to, after checking that the name cannot point outside that directory.
 */
package se.elvavia.android.helpers.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

public class FileUtilHelper {
	public static String saveToCacheAndGetCompletePath(Context context, String filename, InputStream inputStream) throws IOException {
		File cacheDir = context.getExternalCacheDir();
		String fileNameWithPath = cacheDir.getAbsolutePath() + "/" + filename;
		File outputFile = new File(fileNameWithPath);
		String cachePath = cacheDir.getCanonicalPath();
		// Both paths are canonical, so a name like "../x" is caught. The trailing separator stops
		// a sibling such as "/cache2/x" from passing a "/cache" prefix test.
		if (!outputFile.getCanonicalPath().startsWith(cachePath + File.separator)) {
			throw new IOException("File name resolves outside the cache directory: " + filename);
		}
		OutputStream outputStream = new FileOutputStream(outputFile);
		try {
			IOUtils.copy(inputStream, outputStream);
			outputStream.flush();
		} finally {
			// Closing in finally releases the file even if the copy throws; the input stream is
			// left for the caller to close.
			outputStream.close();
		}
		
		return fileNameWithPath;
	}
}
