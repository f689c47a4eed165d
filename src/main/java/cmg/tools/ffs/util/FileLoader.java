package cmg.tools.ffs.util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads whole files, by paths relative to the working directory.
 */
public class FileLoader {

	/**
	 * Returns the text of the file; a missing file throws FileNotFoundException.
	 */
	public static String loadFile(String fileName) throws FileNotFoundException, IOException {
		try (FileInputStream in = new FileInputStream(fileName)) {
			return new String(in.readAllBytes());
		}
	}
}
