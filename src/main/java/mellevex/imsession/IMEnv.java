package mellevex.imsession;

import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class IMEnv extends IMEnvBase
{
    /** The CONF directory. */
    public static final String ENV_CONF = getEnv("CONF");

    static Connection m_db;

    /**
     * Opens the database named by the DB_URL setting on first use and keeps the connection for
     * reuse.
     */
    public static synchronized Connection getDB()
    throws SQLException
    {
        if(m_db == null)
            m_db = DriverManager.getConnection(getEnv("DB_URL"));
        return m_db;
    }

    public static void debugLog(String s)
    {
        Helper.DEBUG(s);
    }

    /**
     * Returns one key of a properties file, or null when the file or the key is absent.
     */
    public static String getConfigProperty(String file, String key)
    {
        IMProperties props = new IMProperties();
        props.recRead(file);
        return props.getProperty(key);
    }
}
