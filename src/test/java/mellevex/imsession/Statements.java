/*
 * Swaps IMEnv's shared connection for a recording proxy while a job runs, and restores it
 * afterwards even if the job throws.
 */
package mellevex.imsession;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/** Test helper: runs a job on IMEnv's connection and tells whether it made statements and closed them all. */
public class Statements
{
    public interface Job
    {
        void run() throws Exception;
    }

    public static boolean allClosed(Job job)
    throws Exception
    {
        Connection db = IMEnv.getDB();
        List<Statement> made = new ArrayList<Statement>();
        // Every call is forwarded to the real connection, and any Statement it returns is
        // recorded.
        IMEnv.m_db = (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] { Connection.class }, (proxy, method, args) -> {
            Object result = method.invoke(db, args);
            if(result instanceof Statement) made.add((Statement) result);
            return result;
        });
        try
        {
            job.run();
        }
        finally
        {
            IMEnv.m_db = db;
        }
        for(Statement st : made)
            if(!st.isClosed()) return false;
        // With nothing recorded this returns false, so a job that made no statements fails the
        // check.
        return !made.isEmpty();
    }
}
