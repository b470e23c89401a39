package mellevex.util;

import mellevex.imsession.IMEnvBase;

/**
 * The DICOM settings of one device, from dicom.conf ($CONF/dicom.conf and
 * $CASES_HOME/cfg/dicom.conf): the key "&lt;device&gt;.&lt;name&gt;" holds the device's own value;
 * without it the device takes the server's, the key "&lt;name&gt;".
 */
public class DeviceConfig {

	public enum DcBool { TRUE, FALSE }

	static DualPropsConfigReader DICOM_CONFIG = new DualPropsConfigReader(IMEnvBase.getEnv("CONF") + "/dicom.conf", IMEnvBase.getEnv("CASES_HOME") + "/cfg/dicom.conf");

	String m_prefix;

	/** @param deviceId The device, or null for the server's own settings. */
	public DeviceConfig(String deviceId) {
		m_prefix = deviceId == null ? "" : deviceId + ".";
		DICOM_CONFIG.checkAndLoad();
	}

	String get(String name) {
		return DICOM_CONFIG.getProperty(m_prefix + name, DICOM_CONFIG.getProperty(name, null));
	}

	int getInt(String name) {
		return Integer.parseInt(get(name));
	}

	DcBool getBool(String name) {
		return "true".equals(get(name)) ? DcBool.TRUE : DcBool.FALSE;
	}

	public int getReceiveTimeout() {
		return getInt("ReceiveTimeout");
	}

	public int getSendTimeout() {
		return getInt("SendTimeout");
	}

	public int getConnectionTimeout() {
		return getInt("ConnectionTimeout");
	}

	public DcBool getEmptyMatching() {
		return getBool("EmptyMatching");
	}

	public DcBool getCaseInsensitive() {
		return getBool("CaseInsensitive");
	}

	public String getPreferredTS() {
		return get("TransferSyntax");
	}

	/** @return The value trimmed; throws, naming the field, when it is null or blank. */
	public static String convert2ID(String value, String fieldName) {
		if(value == null || value.isBlank())
			throw new IllegalArgumentException(fieldName + ": not a valid id: " + value);
		return value.trim();
	}

	/**
	 * @return The value trimmed, when it is a DICOM AE title: at most 16 characters, no backslash or
	 * control characters, not all spaces; null or empty only when emptyAllowed. Throws, naming the
	 * field, otherwise.
	 */
	public static String convert2AE(String value, String fieldName, boolean emptyAllowed) {
		if(value == null || value.isEmpty()) {
			if(emptyAllowed) return value;
		}
		else if(value.length() <= 16 && !value.isBlank() && value.matches("[^\\\\\\p{Cntrl}]*"))
			return value.trim();
		throw new IllegalArgumentException(fieldName + ": not a valid AE title: " + value);
	}
}
