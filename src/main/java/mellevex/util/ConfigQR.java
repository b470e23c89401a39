/*
 * Builds a text configuration file from system settings and database rows. `generateQRConfig`
 * creates one instance, whose `writeContent` writes the common network and timeout lines from
 * `m_sysCfg` and then calls `writeHostTable`. `writeHostTable` writes one line per valid target
 * device, then a loopback line, then an optional allowed-device list and the AE table. The output
 * goes to a temporary file that is renamed onto the target only after everything has been written.
 */
package mellevex.util;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;

public class ConfigQR {

	/**
	 * Codes are summed, not OR-ed, into one service mask, and the three P codes add 0. For
	 * example, StrU plus QR_U gives 1 + 2 = 3.
	 */
	static private Properties m_serviceCodes = new Properties();
	static {
		m_serviceCodes.setProperty("StrP",	"0");
		m_serviceCodes.setProperty("StrU",	"1");
		m_serviceCodes.setProperty("QR_P",	"0");
		m_serviceCodes.setProperty("QR_U",	"2");
		m_serviceCodes.setProperty("MWLP",	"0");
		m_serviceCodes.setProperty("MWLU",	"4");
		m_serviceCodes.setProperty("RM_P",	"16");
		m_serviceCodes.setProperty("RM_U",	"32");
		m_serviceCodes.setProperty("ComU",	"64");
		m_serviceCodes.setProperty("ComP",	"128");
		m_serviceCodes.setProperty("MPPS",	"256");
		m_serviceCodes.setProperty("MPPP",	"512");
	}
	
	public static String LOOPBACK_DEVICE	= "_-_LOOPBACK_-_";
	static String ALLOWED_DEVICES			= "_-_ALLOWED_-_"; // name of the allowed device list; not written in promiscuous mode
	SystemConfig m_sysCfg = new	SystemConfig();
	
	private ConfigQR() { }
	
	/**
	 * Left-pads the hex form to eight digits. For example, 3 becomes "000000003".substring(1),
	 * which is "00000003". An int never has more than eight hex digits, so the substring index is
	 * never negative.
	 */
	static String serviceCodes2String(int codes) {
		String tmp = Integer.toHexString(codes);
		return ("00000000" + tmp ).substring(tmp.length());
	}
	
	/**
	 * Sums every code in the map, including the zeros: 1+2+4+16+32+64+128+256+512 = 1015, which
	 * `serviceCodes2String` writes as "000003f7". Only the loopback line uses this.
	 */
	static int calcAllServices() {
		int servicesToEnable = 0;
		for(Enumeration e = m_serviceCodes.elements(); e.hasMoreElements();) {
			servicesToEnable += Integer.parseInt( (String)e.nextElement() );
		}
		return servicesToEnable;
	}
	
	/**
	 * The device's mask is the sum of its SERVICE rows. A service name missing from the map counts
	 * as 0, and a duplicate row is counted twice. Callers see any SQLException.
	 */
	static int calcEnabledServices(String deviceId) throws SQLException {
		int servicesToEnable = 0;
		try (PreparedStatement st = IMEnv.getDB().prepareStatement("select SERVICE from " + 
				IMEnvBase.getEnv("DEVSERVTBL") + " where DEVICE=?")) {
			st.setString(1, deviceId);
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				servicesToEnable += Integer.parseInt( m_serviceCodes.getProperty(rs.getString("SERVICE"),"0") );
			}
			rs.close();
		}
		return servicesToEnable;
	}

	void writeIntLine(Writer fOut, String name, int value) throws IOException {
		fOut.write(name);
		fOut.write(" = ");
		fOut.write(Integer.toString(value));
		fOut.write("\n");
	}

	/**
	 * Writes "id = (ae, host, port, protocol, receive, send, connection, services, emptyMatching,
	 * caseInsensitive, ts )". Each flag is "true" only for DcBool.TRUE; every other value writes
	 * "false".
	 */
	public static void writeHostTableLine(Writer fOut, String id, String ae, String hostName, int port, String protocol,
		int enabledServices, DeviceConfig cfg) throws IOException {

		fOut.write (id);
		fOut.write (" = (");
		fOut.write (ae);
		fOut.write (", ");
		fOut.write (hostName);
		fOut.write (", ");
		fOut.write (Integer.toString(port));
		fOut.write (", ");
		fOut.write (protocol);
		fOut.write (", ");
		fOut.write (Integer.toString(cfg.getReceiveTimeout()));
		fOut.write (", ");
		fOut.write (Integer.toString(cfg.getSendTimeout()));
		fOut.write (", ");
		fOut.write (Integer.toString(cfg.getConnectionTimeout()));
		fOut.write (", ");
		fOut.write (ConfigQR.serviceCodes2String( enabledServices ));
		fOut.write (", ");
		fOut.write (cfg.getEmptyMatching() == DeviceConfig.DcBool.TRUE ? "true" : "false");
		fOut.write (", ");
		fOut.write (cfg.getCaseInsensitive() == DeviceConfig.DcBool.TRUE ? "true" : "false");
		fOut.write (", ");
		fOut.write (cfg.getPreferredTS());
		fOut.write (" )\n"); 
	}

	void writeHostTable(Writer fOut) throws IOException, SQLException {
		StringBuffer allowedDevices = new StringBuffer();
		
		fOut.write("\nHostTable BEGIN\n");
		
		PreparedStatement st = IMEnv.getDB().prepareStatement("SELECT * FROM " + IMEnvBase.getEnv("TARGETTBL") + " WHERE TYPE != 'H'");
		ResultSet rs = st.executeQuery();
		while(rs.next()){
			String id = rs.getString("ID");
			String ae = rs.getString("AE");
			// These calls only validate; their results are unused. Any exception in this block
			// skips the device, leaving it out of both the host table and the allowed list, and is
			// logged.
			try {
				DeviceConfig.convert2ID(id, "ID");
				DeviceConfig.convert2AE(ae, "AE", false);
				// A protocol value starting with 'S' maps to TLS and anything else to TCP. A null
				// or empty value throws, and the catch below then skips the device.
				String protocol = rs.getString("PROTOCOL").charAt(0) == 'S' ? "TLS" : "TCP";  
				writeHostTableLine(fOut, id, ae, rs.getString("HOSTNAME"), rs.getInt("PORT"), protocol, calcEnabledServices(id), new DeviceConfig(id) );		
				// A device is added to the allowed list only after its host line has been written.
				// Each entry carries a leading comma, which `substring(1)` strips later.
				allowedDevices.append("," + id); 
			}
			catch(Throwable t){ Helper.ERRORLOG("ConfigQR", "device " + id + " left out: " + Helper.toString(t)); }
		}
		rs.close();
		st.close();
		
		// loopback device for ARCHIVE fake
		writeHostTableLine(fOut, LOOPBACK_DEVICE, m_sysCfg.getAETitle(), IMEnvBase.getEnv("SERVERIP"), m_sysCfg.getPortTCP(), "TCP", calcAllServices(), m_sysCfg);
		// The loopback entry is always appended, so the allowed list is never empty when its
		// leading comma is removed.
		allowedDevices.append("," + LOOPBACK_DEVICE); 
		
		String allowedDevicesName = "ANY";
		// In promiscuous mode no allowed list is written, and the AE entries name "ANY" instead.
		if(m_sysCfg.getPromiscuousMode() != DeviceConfig.DcBool.TRUE) {
			allowedDevicesName = ALLOWED_DEVICES;
			fOut.write(allowedDevicesName);
			fOut.write(" = ");
			fOut.write(allowedDevices.substring(1));
			fOut.write("\n");
		}
			
		fOut.write ("HostTable END\n\n");
		
		fOut.write ("AETable BEGIN\n");
		
		// server		
		fOut.write (m_sysCfg.getAETitle());   fOut.write (" ");
		fOut.write (IMEnvBase.getEnv("TMP")); fOut.write (" RW (0,0mb) ");
		fOut.write (allowedDevicesName);      fOut.write ("\n");
		
		// archive AE title
		if(null != m_sysCfg.getArchiveAETitle()){
			fOut.write (m_sysCfg.getArchiveAETitle()); fOut.write (" ");
			fOut.write ("ARCHIVE"); fOut.write (" RW (0,0mb) ");
			fOut.write (allowedDevicesName);      fOut.write ("\n");
		}
		
		fOut.write ("AETable END\n");
	}
	
	void writeContent(Writer fOut) throws IOException, SQLException{
		// common
		writeIntLine(fOut, "NetworkTCPPort",     m_sysCfg.getPortTCP());
		writeIntLine(fOut, "NetworkTLSPort",     m_sysCfg.getPortTLS());
		writeIntLine(fOut, "MaxPDUSize",         m_sysCfg.getMaxPDU());
		writeIntLine(fOut, "MaxAssociations",    m_sysCfg.getMaxAssociations());
		writeIntLine(fOut, "ReceiveTimeout",     m_sysCfg.getReceiveTimeout());
		writeIntLine(fOut, "SendTimeout",        m_sysCfg.getSendTimeout());
		writeIntLine(fOut, "ConnectionTimeout",  m_sysCfg.getConnectionTimeout());
		
		fOut.write("EmptyMatching = ");   fOut.write(m_sysCfg.getEmptyMatching() == DeviceConfig.DcBool.TRUE ? "true" : "false");    fOut.write("\n");
		fOut.write("CaseInsensitive = "); fOut.write(m_sysCfg.getCaseInsensitive() == DeviceConfig.DcBool.TRUE ? "true" : "false"); fOut.write("\n");
		fOut.write("TransferSyntax = ");  fOut.write(m_sysCfg.getPreferredTS());  fOut.write("\n");
		
		writeHostTable(fOut);
	}

	// @return: true on success & false on failure; 
	public static boolean generateQRConfig() {
		String fileName = IMEnvBase.getEnv("DICOM_VAR") + "/qr.cfg.gui";
		// The counter keeps temporary names distinct between calls, so the target file is replaced
		// only by a complete write.
		String tmpFileName = fileName + ".tmp" + Helper.getCounter();
		try (FileWriter fOut = new FileWriter(tmpFileName)) {
			ConfigQR cfgQR = new ConfigQR();
			cfgQR.writeContent(fOut);
			// Closing explicitly flushes all content to disk before the rename. The later close by
			// try-with-resources then does nothing further.
			fOut.close();
			// A failed rename is turned into a Throwable, so it takes the same cleanup path as a
			// write or SQL failure.
			if(!new File(tmpFileName).renameTo(new File(fileName))) throw new Throwable(); 
			return true;
		}
		catch(Throwable e){
			// On any failure the partial temporary file is deleted, the target file is left
			// untouched and the method returns false.
			File tempFile = new File(tmpFileName);
			if (tempFile.exists()) tempFile.delete();
			return false;
		}
	}
}
