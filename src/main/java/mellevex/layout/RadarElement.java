package mellevex.layout;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.SourcePointer;
import mellevex.util.Helper;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The layout's link to Radar: its URL base and the JSON that authenticates the user.
 */
public class RadarElement {

	/** @return The urlBase key of radar.conf. */
	public static String getRadarUrlBase() {
		return IMEnv.getConfigProperty(IMEnv.ENV_CONF + "/radar.conf", "urlBase");
	}

	/**
	 * @return <code>{"account":..,"guid":..,"user":..,"timestamp":..,"signature":..}</code>, where
	 * the timestamp is in seconds since 1970 and the signature is the hex HMAC-SHA256, keyed with
	 * the pre-shared key, of "account|guid|user|timestamp"; null when it can't be signed.
	 */
	public static String getAuthJSON(LayoutDataSource ds, Object container, IMSession is) {
		String account = ds.getSystemValue(radarField("RadarAccount", container));
		String guid = ds.getSystemValue(radarField("RadarGUID", container));
		String user = is.getUserProp("USER");
		String timestamp = Long.toString(System.currentTimeMillis() / 1000);
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(ds.getSystemValue(radarField("RadarPSK", container)).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			byte[] signature = mac.doFinal((account + "|" + guid + "|" + user + "|" + timestamp).getBytes(StandardCharsets.UTF_8));
			return "{\"account\":" + quote(account) + ",\"guid\":" + quote(guid) + ",\"user\":" + quote(user)
				+ ",\"timestamp\":" + timestamp + ",\"signature\":\"" + HexFormat.of().formatHex(signature) + "\"}";
		}
		catch(Exception e) {
			Helper.ERRORLOG("RadarElement.getAuthJSON", Helper.toString(e));
			return null;
		}
	}

	static FieldPointer radarField(String fieldID, Object container) {
		return new FieldPointer(new SourcePointer("SystemMisc"), fieldID, container);
	}

	static String quote(String s) {
		return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
