package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.File;

/**
 * The study directories of the repositories. Each repository is named by the setting that says
 * where it lives.
 */
public class RepositoryHandler {

	public static final String DATA = "DATA_REPOSITORY";
	public static final String PROCESSED = "PROCESSED_REPOSITORY";
	public static final String CACHE = "CACHE_REPOSITORY";

	public static String getLocation(String repository, String study) {
		return IMEnvBase.getEnv(repository) + "/" + study;
	}

	/**
	 * @param createParents true to make the repository's own directory too when it is missing
	 * @return The study's directory, made when missing, or null when it can't be made.
	 */
	public static String createDirectory(String repository, String study, boolean createParents) {
		String location = getLocation(repository, study);
		File dir = new File(location);
		if(dir.isDirectory() || (createParents ? dir.mkdirs() : dir.mkdir())) return location;
		return null;
	}
}
