package mellevex.layout.datasource.pointer;

/**
 * Points at a source of fields: a table of the caller's, or the system sources "SystemUser" and
 * "SystemMisc".
 */
public class SourcePointer {

	public String m_stable;

	public SourcePointer(String stable) {
		this.m_stable = stable;
	}
}
