/*
 * Tests ConfigQR.generateQRConfig, which reads device rows and a site configuration file and
 * writes qr.cfg.gui under DICOM_VAR. The BeforeAll step loads the Targets and DeviceServices rows
 * once, so every test shares them. Most tests rewrite the site file with their own modification
 * time before generating. The last test checks that a failing query leaves the old output in
 * place.
 */
package mellevex.util;

import mellevex.imsession.IMEnv;
import mellevex.imsession.Statements;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;

import static org.junit.jupiter.api.Assertions.*;

class ConfigQRTest {

	/**
	 * Both paths come from environment variables; the class fails to load if either is unset,
	 * because Path.of rejects null.
	 */
	static final Path QR_CFG = Path.of(System.getenv("DICOM_VAR"), "qr.cfg.gui");
	static final Path SITE_CONF = Path.of(System.getenv("CASES_HOME"), "cfg/dicom.conf");

	/**
	 * Binds the values in order to parameters 1 upward and runs one update.
	 */
	static void sql(String sql, Object... values) throws Exception {
		PreparedStatement st = IMEnv.getDB().prepareStatement(sql);
		for(int i = 0; i < values.length; i++)
			st.setObject(i + 1, values[i]);
		st.executeUpdate();
	}

	/**
	 * setLastModified takes milliseconds, so each caller gives the file a distinct time.
	 */
	static void siteConf(String text, long modified) throws Exception {
		Files.createDirectories(SITE_CONF.getParent());
		Files.writeString(SITE_CONF, text);
		SITE_CONF.toFile().setLastModified(modified);
	}

	@BeforeAll
	static void fillDevices() throws Exception {
		// Only PACS1 and SECURE appear in the expected host table; LONGAE with its
		// seventeen-letter AE title, NOPROTO with a null protocol and WS1 with type H are absent
		// from it.
		String devices = "insert into Targets values (?, ?, ?, ?, ?, ?)";
		sql(devices, "PACS1", "PACS1", "pacs.local", 104, "TCP", "D");
		sql(devices, "SECURE", "SECURE_AE", "secure.local", 2762, "SSL", "D");
		sql(devices, "LONGAE", "SEVENTEEN_LETTERS", "long.local", 104, "TCP", "D");
		sql(devices, "NOPROTO", "NOPROTO", "noproto.local", 104, null, "D");
		sql(devices, "WS1", "WS1", "ws1.local", 104, "TCP", "H");
		for(String service : new String[] {"RM_U", "ComU", "StrP"})
			sql("insert into DeviceServices values (?, ?)", "PACS1", service);
		sql("insert into DeviceServices values (?, ?)", "SECURE", "QR_U");
	}

	@Test
	void writesTheWholeConfiguration() throws Exception {
		// ArchiveAETitle adds a second AETable line, and SECURE.ReceiveTimeout gives SECURE 60
		// instead of the default 30.
		siteConf("ArchiveAETitle=ARCHIVE_AE\nSECURE.ReceiveTimeout=60\n", 1000000);
		assertTrue(ConfigQR.generateQRConfig());
		// TMPDIR in the expected text is replaced by the TMP environment value, the loopback AE's
		// directory; SECURE's SSL row is expected as TLS.
		assertEquals("""
			NetworkTCPPort = 104
			NetworkTLSPort = 2762
			MaxPDUSize = 16384
			MaxAssociations = 10
			ReceiveTimeout = 30
			SendTimeout = 30
			ConnectionTimeout = 10
			EmptyMatching = false
			CaseInsensitive = false
			TransferSyntax = 1.2.840.10008.1.2.1

			HostTable BEGIN
			PACS1 = (PACS1, pacs.local, 104, TCP, 30, 30, 10, 00000060, false, false, 1.2.840.10008.1.2.1 )
			SECURE = (SECURE_AE, secure.local, 2762, TLS, 60, 30, 10, 00000002, false, false, 1.2.840.10008.1.2.1 )
			_-_LOOPBACK_-_ = (MELLEVEX, 127.0.0.1, 104, TCP, 30, 30, 10, 000003f7, false, false, 1.2.840.10008.1.2.1 )
			_-_ALLOWED_-_ = PACS1,SECURE,_-_LOOPBACK_-_
			HostTable END

			AETable BEGIN
			MELLEVEX TMPDIR RW (0,0mb) _-_ALLOWED_-_
			ARCHIVE_AE ARCHIVE RW (0,0mb) _-_ALLOWED_-_
			AETable END
			""".replace("TMPDIR", System.getenv("TMP")), Files.readString(QR_CFG));
	}

	@Test
	void closesItsStatements() throws Exception {
		// Passes only if generation made at least one statement and closed every one.
		assertTrue(Statements.allClosed(() -> assertTrue(ConfigQR.generateQRConfig())));
	}

	@Test
	void promiscuousModeAllowsAny() throws Exception {
		// Without ArchiveAETitle, the MELLEVEX line is the only AE, and with promiscuous mode it
		// accepts ANY instead of the allowed list.
		siteConf("PromiscuousMode=true\n", 2000000);
		assertTrue(ConfigQR.generateQRConfig());
		String cfg = Files.readString(QR_CFG);
		assertFalse(cfg.contains(ConfigQR.ALLOWED_DEVICES), cfg);
		assertTrue(cfg.contains("MELLEVEX " + System.getenv("TMP") + " RW (0,0mb) ANY\nAETable END\n"), cfg);
	}

	@Test
	void aFailureLeavesTheOldFile() throws Exception {
		Files.writeString(QR_CFG, "old\n");
		// Renaming Targets makes the device query fail; the finally block restores the name so
		// later tests still find their rows.
		sql("alter table Targets rename to TargetsAway");
		try {
			assertFalse(ConfigQR.generateQRConfig());
		}
		finally {
			sql("alter table TargetsAway rename to Targets");
		}
		// The old content must survive, and no qr.cfg.gui.tmp file may be left in DICOM_VAR.
		assertEquals("old\n", Files.readString(QR_CFG));
		assertEquals(0, new File(System.getenv("DICOM_VAR")).list((dir, name) -> name.startsWith("qr.cfg.gui.tmp")).length);
	}
}
