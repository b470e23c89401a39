package mellevex.util;

import java.io.File;
import java.util.Properties;

/**
 * Reads the settings of two properties files, the installation's and the site's. A key that both
 * hold takes the site's value.
 */
public class DualPropsConfigReader {

	String m_installFile;
	String m_siteFile;
	// modification times at the last load; 0 stands for a missing file
	long m_installModified = 0;
	long m_siteModified = 0;
	Properties m_props = new Properties();

	public DualPropsConfigReader(String installFile, String siteFile) {
		m_installFile = installFile;
		m_siteFile = siteFile;
	}

	/**
	 * @return 1 when a file appeared, changed or went away since the last load and both were
	 * read again, 0 when nothing changed.
	 */
	public synchronized int checkAndLoad() {
		long installModified = new File(m_installFile).lastModified();
		long siteModified = new File(m_siteFile).lastModified();
		if(installModified == m_installModified && siteModified == m_siteModified) return 0;
		IMProperties props = new IMProperties();
		props.recRead(m_installFile);
		props.recRead(m_siteFile);
		m_props = props;
		m_installModified = installModified;
		m_siteModified = siteModified;
		return 1;
	}

	public String getProperty(String key, String defaultValue) {
		return m_props.getProperty(key, defaultValue);
	}

	/** Loads the files first when they changed. */
	public Properties getProperties() {
		checkAndLoad();
		return m_props;
	}
}
