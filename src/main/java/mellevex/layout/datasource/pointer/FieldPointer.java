package mellevex.layout.datasource.pointer;

/**
 * Points at a field: its source, its id there, and the layout element that holds it.
 */
public class FieldPointer {

	public SourcePointer m_source;
	public String m_sfieldID;
	public Object m_container;

	public FieldPointer(SourcePointer source, String sfieldID, Object container) {
		this.m_source = source;
		this.m_sfieldID = sfieldID;
		this.m_container = container;
	}
}
