package mellevex.util;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

/**
 * An entry of the operator log: a level, an action and named fields, sent to syslog as one line,
 * e.g. <code>OTHER endcdsession USER="anna" MESSAGE="..."</code>.
 */
public class OperLogEntry {

	public enum LEVEL { OTHER }
	public enum FIELD { USER, MESSAGE }

	LEVEL m_level;
	String m_action;
	Map<FIELD, String> m_fields = new EnumMap<FIELD, String>(FIELD.class);

	public OperLogEntry(LEVEL level, String action) {
		m_level = level;
		m_action = action;
	}

	public void setField(FIELD field, String value) {
		m_fields.put(field, value);
	}

	public void log(Syslog syslog, int severity) throws IOException {
		StringBuffer line = new StringBuffer(m_level + " " + m_action);
		for(Map.Entry<FIELD, String> field : m_fields.entrySet())
			line.append(" " + field.getKey() + "=\"" + field.getValue() + "\"");
		syslog.log(severity, line.toString());
	}
}
