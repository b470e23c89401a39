package mellevex.imtables;

import mellevex.imsession.IMEnv;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The installation's field names: the Fields table maps a field id to its database column.
 */
public class IMBaseFieldManager
{
    /**
     * @return The column of the field, or null when the id is unknown or the lookup fails.
     */
    public static String staticGetDbName(String fieldId)
    {
        try(PreparedStatement st = IMEnv.getDB().prepareStatement("select DBNAME from Fields where ID=?"))
        {
            st.setString(1, fieldId);
            ResultSet rs = st.executeQuery();
            String dbName = rs.next() ? rs.getString(1) : null;
            rs.close();
            return dbName;
        }
        catch(SQLException e)
        {
            Helper.ERRORLOG("IMBaseFieldManager", Helper.toString(e));
            return null;
        }
    }
}
