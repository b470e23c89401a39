/*
 * Tests how LayoutDataSource resolves field values. SystemUser fields come from the session's
 * properties, SystemMisc Radar fields come from Radar settings, a Groups row and a site file, and
 * fields of any other source come from the subclass's getValue_. Each test builds a fresh data
 * source over an IMSession made from key/value pairs. The GUID test also writes to the shared
 * database and CASES_HOME, then uses Statements to check that the group lookup closes what it
 * opens.
 */
package mellevex.layout.datasource;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imsession.Statements;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.SourcePointer;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

class LayoutDataSourceTest {

	/** A caller's data source: its own fields from a map. */
	static class MapDataSource extends LayoutDataSource {
		MapDataSource(IMSession is) {
			super(is);
		}
		/**
		 * Only the ID Report maps to normal; Map.get gives null for any other ID, which the tests
		 * below treat as a missing value.
		 */
		public String getValue_(FieldPointer fp) {
			return Map.of("Report", "normal").get(fp.m_sfieldID);
		}
		/**
		 * Fixed stubs: one repeat, no repeat pointer, no form input name and nothing editable.
		 */
		public int getRepeatCount(SourcePointer sp) { return 1; }
		public int getRepeatPointer(SourcePointer sp) { return -1; }
		public void setRepeatPointer(SourcePointer sp, int pos) {}
		public String getFormInputName(FieldPointer fp) { return null; }
		public boolean isEditable(FieldPointer fp) { return false; }
		public boolean isEditable(SourcePointer sp) { return false; }
	}

	/**
	 * Reads userProps as alternating key/value pairs, so source("USER", "anna") sets USER=anna; an
	 * odd count throws ArrayIndexOutOfBoundsException on the last key.
	 */
	static LayoutDataSource source(String... userProps) {
		Properties props = new Properties();
		for(int i = 0; i < userProps.length; i += 2)
			props.setProperty(userProps[i], userProps[i + 1]);
		return new MapDataSource(new IMSession(props));
	}

	static FieldPointer field(String source, String id) {
		return new FieldPointer(new SourcePointer(source), id, null);
	}

	@Test
	void userFieldsComeFromTheSession() {
		assertEquals("anna", source("USER", "anna").getValue(field("SystemUser", "USER")));
	}

	@Test
	void radarFieldsComeFromRadarConfAndTheJsonIsSigned() throws Exception {
		LayoutDataSource ds = source("USER", "anna", "URGI", "guid-u");
		assertEquals("example", ds.getValue(field("SystemMisc", "RadarAccount")));
		assertEquals("change-this-key", ds.getValue(field("SystemMisc", "RadarPSK")));
		assertEquals("https://radar.invalid/api", ds.getValue(field("SystemMisc", "RadarUrlBase")));
		String json = ds.getValue(field("SystemMisc", "RadarJSON"));
		// The JSON must list account, guid, user, timestamp and signature in that order with no
		// spaces; group 1 captures the timestamp digits and group 2 the 64 hex digits of the
		// signature.
		Matcher m = Pattern.compile("\\{\"account\":\"example\",\"guid\":\"guid-u\",\"user\":\"anna\",\"timestamp\":(\\d+),\"signature\":\"(\\p{XDigit}{64})\"\\}").matcher(json);
		assertTrue(m.matches(), json);
		// Recomputes the signature as HMAC-SHA256 over account, guid, user and timestamp joined by
		// bars, keyed with the PSK value, and compares its lowercase hex to the captured one.
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec("change-this-key".getBytes(UTF_8), "HmacSHA256"));
		assertEquals(HexFormat.of().formatHex(mac.doFinal(("example|guid-u|anna|" + m.group(1)).getBytes(UTF_8))), m.group(2));
	}

	@Test
	void radarGuidFallsFromUserToGroupToSettings() throws Exception {
		// Stores group g1 with GUID guid-g for the fallback cases below.
		PreparedStatement st = IMEnv.getDB().prepareStatement("merge into Groups values (?, ?)");
		st.setString(1, "g1");
		st.setString(2, "guid-g");
		st.executeUpdate();
		// The site settings file supplies guid-s when neither the user nor the group gives one.
		Path site = Path.of(System.getenv("CASES_HOME"), "cfg/radarsettings.conf");
		Files.createDirectories(site.getParent());
		Files.writeString(site, "radargroupid=guid-s\n");
		FieldPointer guid = field("SystemMisc", "RadarGUID");
		// A nonempty URGI wins; an empty URGI falls back to group g1's row; group g2 has no row,
		// so the site file's value is used.
		assertEquals("guid-u", source("URGI", "guid-u", "UGRP", "g1").getValue(guid));
		assertEquals("guid-g", source("URGI", "", "UGRP", "g1").getValue(guid));
		assertEquals("guid-s", source("UGRP", "g2").getValue(guid));
		// the group lookup closes its statement, found or not
		assertTrue(Statements.allClosed(() -> assertEquals("guid-g", source("UGRP", "g1").getValue(guid))));
		assertTrue(Statements.allClosed(() -> assertEquals("guid-s", source("UGRP", "g2").getValue(guid))));
	}

	@Test
	void otherFieldsComeFromTheSubclass() {
		LayoutDataSource ds = source();
		assertEquals("normal", ds.getValue(field("Reports", "Report")));
		// The default is returned for an ID the subclass maps to null; getValues returns values in
		// order, but null as a whole when one of them is missing.
		assertEquals("none", ds.getValue(field("Reports", "Missing"), "none"));
		assertEquals(List.of("normal"), ds.getValues(List.of(field("Reports", "Report"))));
		assertNull(ds.getValues(List.of(field("Reports", "Report"), field("Reports", "Missing"))));
	}
}
