package mellevex.util;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Logging to standard error, and small file and process helpers.
 */
public class Helper {

	static int m_counter = 0;

	public static void ERRORLOG(String msg) {
		System.err.println("ERROR: " + msg);
	}

	public static void ERRORLOG(String where, String msg) {
		ERRORLOG(where + ": " + msg);
	}

	public static void DEBUG(String msg) {
		System.err.println("DEBUG: " + msg);
	}

	/** @return The file's content, or null when it can't be read. */
	public static String readTextFile(String path) {
		try {
			return new String(Files.readAllBytes(Paths.get(path)));
		}
		catch(IOException e) {
			return null;
		}
	}

	/** Runs the program with exactly the given environment and waits for it; its output goes to the log. */
	public static void runCommand(String[] cmd, String[] env) throws IOException {
		Process p = Runtime.getRuntime().exec(cmd, env);
		new StreamRedirecter(p.getInputStream()).start();
		new StreamRedirecter(p.getErrorStream()).start();
		try {
			p.waitFor();
		}
		catch(InterruptedException e) {
			throw new IOException(e);
		}
	}

	public static String toString(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	public static String throwable2String(Throwable t) {
		return toString(t);
	}

	/** @return A process-wide number that grows on each call. */
	public static synchronized int getCounter() {
		return ++m_counter;
	}

	/** Removes the directory and all below it; links are removed, not followed. */
	public static void removeDirectoryRecursively(String path) {
		try(Stream<Path> paths = Files.walk(Paths.get(path))) {
			paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
		catch(IOException e) {
			ERRORLOG("Helper.removeDirectoryRecursively", toString(e));
		}
	}
}
