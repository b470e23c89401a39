package mellevex.util;

/**
 * The DICOM server's own settings: the keys of dicom.conf without a device in front.
 */
public class SystemConfig extends DeviceConfig {

	public SystemConfig() {
		super(null);
	}

	public String getAETitle() {
		return get("AETitle");
	}

	public int getPortTCP() {
		return getInt("NetworkTCPPort");
	}

	public int getPortTLS() {
		return getInt("NetworkTLSPort");
	}

	public int getMaxPDU() {
		return getInt("MaxPDUSize");
	}

	public int getMaxAssociations() {
		return getInt("MaxAssociations");
	}

	public DcBool getPromiscuousMode() {
		return getBool("PromiscuousMode");
	}

	/** @return The archive's AE title, or null when none is set. */
	public String getArchiveAETitle() {
		return get("ArchiveAETitle");
	}
}
