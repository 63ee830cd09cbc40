// Stand-in for the host platform: temporary files, written under java.io.tmpdir/openapi-temp/.
package kd.bos.cache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class TempFileCache {
	/** Writes the file and returns its file: URL (the timeout is not applied). */
	public static String saveAsUrl(String fileName, InputStream in, int timeoutSeconds) {
		try {
			File dir = new File(System.getProperty("java.io.tmpdir"), "openapi-temp");
			dir.mkdirs();
			File f = new File(dir, fileName);
			Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return f.toURI().toString();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
