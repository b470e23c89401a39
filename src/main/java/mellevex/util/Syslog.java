package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Sends lines to a syslog daemon as RFC 3164 datagrams over UDP: to the host SYSLOG_HOST
 * (localhost when not set) on the port SYSLOG_PORT (514 when not set).
 */
public class Syslog {

	// a facility's code is its index
	static final List<String> FACILITIES = Arrays.asList("kern", "user", "mail", "daemon", "auth", "syslog",
		"lpr", "news", "uucp", "cron", "authpriv", "ftp", "ntp", "security", "console", "solaris-cron",
		"local0", "local1", "local2", "local3", "local4", "local5", "local6", "local7");

	String m_ident;
	int m_facility;

	/**
	 * Takes the arguments of syslog's openlog; no option is supported. A facility that is not set or
	 * not known is "user".
	 */
	public Syslog(String ident, int option, String facility) {
		m_ident = ident;
		m_facility = FACILITIES.indexOf(facility);
		if(m_facility == -1) m_facility = 1;
	}

	public void log(int severity, String msg) throws IOException {
		String host = IMEnvBase.getEnv("SYSLOG_HOST");
		String port = IMEnvBase.getEnv("SYSLOG_PORT");
		String line = "<" + (m_facility * 8 + severity) + ">"
			+ DateTimeFormatter.ofPattern("MMM ppd HH:mm:ss", Locale.ENGLISH).format(LocalDateTime.now())
			+ " " + InetAddress.getLocalHost().getHostName() + " " + m_ident + ": " + msg;
		byte[] data = line.getBytes(StandardCharsets.UTF_8);
		try(DatagramSocket socket = new DatagramSocket()) {
			socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host == null ? "localhost" : host),
				port == null ? 514 : Integer.parseInt(port)));
		}
	}
}
