package mellevex.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class IMProperties extends Properties {

	/** Adds the keys of a properties file; a file that is missing or can't be read adds none. */
	public void recRead(String path) {
		try(FileInputStream in = new FileInputStream(path)) {
			load(in);
		}
		catch(IOException e) {}
	}
}
