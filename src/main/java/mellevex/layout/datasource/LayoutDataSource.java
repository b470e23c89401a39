package mellevex.layout.datasource;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.RadarElement;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.datasource.pointer.SourcePointer;
import mellevex.util.DualPropsConfigReader;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * Supplies field values, repeat counts and form names to layout rendering. System values are
 * resolved here, and all other values come from the subclass.
 */
public abstract class LayoutDataSource {

	/** The protected final IMSession of this {@link LayoutDataSource}. */
	protected final IMSession m_is;
	
	/** @return The {@link IMSession} associated with this data source. */
	public final IMSession getSession() {
		return this.m_is;
	}
	
	/**
	 * Creates a new {@link LayoutDataSource} with the given {@link IMSession}
	 */
	public LayoutDataSource(IMSession is) {
		this.m_is = is;
	}
	
	/**
	 * Returns the system value of the given {@link FieldPointer}. A system value
	 * is one that is not inserted in a user defined field but retrieved from
	 * the system. As an example, the radar information like
	 * <code>RadarJSON</code>, <code>RadarPSK</code>, <code>RadarAccount</code>
	 * and <code>RadarUrlBase</code> is retrieved using this technique;
	 * <code>RadarPSK</code> and <code>RadarAccount</code> are read from
	 * the <code>radar.conf</code> file.
	 */
	public String getSystemValue(FieldPointer fp) {
		// A null pointer, or one without a source, is treated as a non-system field.
		if  (fp == null || fp.m_source == null) return null;
		// Only the "SystemUser" and "SystemMisc" source tables are system sources. Anything else
		// returns null, and getValue then asks getValue_ for the value.
		if ("SystemUser".equals(fp.m_source.m_stable))
			return this.m_is.getUserProp(fp.m_sfieldID);
		else if ("SystemMisc".equals(fp.m_source.m_stable)) {
			if ("RadarJSON".equals(fp.m_sfieldID))
				return RadarElement.getAuthJSON(this, fp.m_container, this.m_is);
			else if ("RadarPSK".equals(fp.m_sfieldID))
				return IMEnv.getConfigProperty(IMEnv.ENV_CONF + "/radar.conf", "preSharedKey");
			else if ("RadarAccount".equals(fp.m_sfieldID))
				return IMEnv.getConfigProperty(IMEnv.ENV_CONF + "/radar.conf", "account");
			else if ("RadarUrlBase".equals(fp.m_sfieldID))
				return RadarElement.getRadarUrlBase();
			else if ("RadarGUID".equals(fp.m_sfieldID)) {
				// RadarGUID is looked up in order: the user's URGI property if non-empty, then the
				// GRGI column of the user's group, then "radargroupid" from radarsettings.conf. It
				// never returns null, so getValue never falls back to getValue_ for it.
				String urg = this.m_is.getUserProp("URGI");
				if (null != urg && urg.length() > 0)
					return urg;
				
				// Get GUID of user's group
				String ugrpID = this.m_is.getUserProp("UGRP");
				if (null != ugrpID) {
					// The column name is resolved at runtime and reused for getString, so the
					// select and the read always name the same column.
					String grgiDbName = IMBaseFieldManager.staticGetDbName("GRGI");
					String sql = "select " + grgiDbName + " from Groups where ID=?";
					// Closing the statement also closes its result set.
					try (PreparedStatement groupStmt = IMEnv.getDB().prepareStatement(sql)) {
						groupStmt.setString(1, ugrpID);
						ResultSet groupRS = groupStmt.executeQuery();
						if (groupRS.next()) {
							String groupGUID = groupRS.getString(grgiDbName);
							// A null or empty group GUID falls through to the config file lookup,
							// the same as a missing group row.
							if (null != groupGUID && groupGUID.length() > 0) {
								groupRS.close();
								return groupGUID;
							}
						}
					} catch (SQLException e) {
						// SQL errors are logged and swallowed, so the lookup still ends at the
						// config file.
						Helper.ERRORLOG("Failed to query group data (" + sql + " ): " + Helper.toString(e));
					}

				}
				// If failed to determine group GUID from the system, get it from the radarsettings.conf
				Properties radarProps = new DualPropsConfigReader(
								IMEnvBase.getEnv("CONF") + "/radarsettings.conf",
								IMEnvBase.getEnv("CASES_HOME") + "/cfg/radarsettings.conf"
						).getProperties();
				
				// Returns an empty string, not null, when the key is absent, which keeps getValue
				// from falling back to getValue_.
				return radarProps.getProperty("radargroupid", "");
			}
		}
		return null;
	}
	
	/**
	 * Retrieves the value behind the given {@link FieldPointer}. It may
	 * be a system field or the value of a database field/form element.
	 * This function attempts to return the system value first and if not
	 * found, it uses {@link LayoutDataSource#getValue_(FieldPointer)}
	 * to retrieve the value. This function retrieves the data only. Use
	 * {@link LayoutDataSource#getFormInputName(FieldPointer)} to get
	 * form element names for editable fields and their repeaters.
	 */
	public final String getValue(FieldPointer fp){
		// A system value takes precedence. A null here means "not a system field", not "empty
		// value".
		String tmp = this.getSystemValue(fp);
		if(null != tmp) return tmp;
		else return this.getValue_(fp);
	}
	
	/**
	 * Retrieves the value behind the given {@link FieldPointer} when it
	 * is not a system value, i.e. the value of a database field/form element.
	 * @see {@link LayoutDataSource#getValue(FieldPointer, String)}
	 */
	public abstract String getValue_(FieldPointer fp);
	
	/**
	 * Retrieves the value behind the given {@link FieldPointer}. It may
	 * be a system field or the value of a database field/form element.
	 * If the retrieved value is <code>null</code>, a default value is
	 * returned which must be supplied by the caller.
	 * @see {@link LayoutDataSource#getValue_(FieldPointer)}
	 */
	public final String getValue(FieldPointer fp, String sDefaultValue){
		String tmp = this.getValue(fp);
		// Only null selects the default; an empty string is returned as is.
		if(null == tmp) return sDefaultValue;
		else return tmp;
	}
	
	/**
	 * Calculates the true repeat count of the given {@link SourcePointer}
	 * for repetitive source groups. This function always returns <code>1</code>
	 * for non-repetitive sources. For repetitive sources, the true count is
	 * calculated using two parameters:
	 * <ol>
	 * <li>
	 * <b>Base count</b>: This is the number of repeats associatedwith a repeater
	 * source. For example, a group repeater element with repeat count
	 * <code>5</code>, when associated with a report field repeater having
	 * <code>3</code> repeats, the resulting repeat count is <code>5*3 = 15</code>.
	 * </li>
	 * <li>
	 * <b>Repeat index</b>: -1 for all repeats or greater than 0 for
	 * specific repeats. This determines the number of repeats from the
	 * base count, to be actually used.
	 * </li>
	 * </ol>
	 * For example, a group element with 5 repeats and a repeat count of
	 * <code>3</code> will give a true repeat count of <code>5*3 = 15</code>
	 * and 3 if its repeat index is set gto <code>1</code>.
	 * 
	 * @param sp The {@link SourcePointer} to calculate the repeat count for.
	 * @return The true repeat count of the source pointer.
	 */
	public abstract int getRepeatCount(SourcePointer sp);
	
	/**
	 * Tries to retrieve the current repeat index of the given {@link SourcePointer}.
	 * This is used to resolve repeat dependencies through the layout rendering.
	 * @param sp The {@link SourcePointer} to query the repeat index for.
	 * @return The current repeat index or -1 if not found.
	 */
	public abstract int getRepeatPointer(SourcePointer sp);
	
	/**
	 * Sets the current repeat index of the {@link SourcePointer}.
	 * @param sp The source to set the repeat index for.
	 * @param pos the desired current repeat index.
	 */
	public abstract void setRepeatPointer(SourcePointer sp, int pos);
	
	/**
	 * Retrieves the html form element name of the given {@link FieldPointer}
	 * if editable. This is supposed to return <code>null</code> if the field
	 * is not editable. The {@link FieldPointer} may have a repeat dependency
	 * in this case, the repeat count must be taken into consideration when
	 * the input name is generated, i.e. it must be something like
	 * <code>inputname_[repeatposition]</code>.
	 */
	public abstract String getFormInputName(FieldPointer fp);
	
	/**
	 * @return <code>true</code> if the input can be edited
	 * within the assessment or <code>false</code> otherwise.
	 * Then the specified input is simply used to generate report
	 * pages.
	 */
	public abstract boolean isEditable(FieldPointer fp);
	
	/**
	 * Checks whether it is feasible to add a new instance of the given
	 * {@link SourcePointer}. Returns <code>true</code> if the total
	 * repeat count of the pointer is currently less than the specified
	 * maximum value of the pointer or if there is no maximum repeat number
	 * specified for the pointer.
	 */
	public abstract boolean isEditable(SourcePointer sp);
	
	/** @return A {@link List} of values with the {@link List} of field pointers requested, or <code>null</code> if any value is <code>null</code>. */
	public List<String> getValues(List<FieldPointer> l) {
		List<String> retVal = new Vector<String>();
		String value;
		for (FieldPointer fp : l) {
			value = this.getValue(fp);
			// Any null aborts the whole lookup. The result is either null or a list with one value
			// per pointer, in input order. An empty input gives an empty list.
			if (value==null) return null;
			retVal.add(value);
		}
		return retVal;
	}
}
