/*
 * Tracks media-burn sessions that live as directories named with the session prefix under the TMP
 * directory, reading their state from marker files and logs written by an outside process. Static
 * methods read limits from a burn config and scan all session directories, either to decide
 * whether a new session may start or to list them as objects. Each instance points at one session
 * directory and loads that session's "sessionparams" properties on first use, then keeps them
 * cached, so later edits to that file are not seen. Progress is estimated by parsing session.log,
 * the result by reading cdimage.done, and deletion runs a cleanup script and then writes an
 * operator log entry.
 */
package mellevex.dicom;

import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.FilterCdImageNames;
import mellevex.types.date.IMTypeDA_TM;
import mellevex.util.DualPropsConfigReader;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.OperLogEntry;
import mellevex.util.Syslog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.StringTokenizer;
import java.util.Vector;

public class DicomMediaSession
{
    public static final String MEDIA_SESSION_PREFIX = "mediasession_";
    
    /**
     * Limits used by checkLimits; they hold these defaults until the config loads, and a MAX_SPACE
     * of -1 means no space limit.
     */
    static int MAX_IN_PROCESS = 100;
    static int MAX_BURN = 100;
    static int MAX_SPACE = -1;
    /**
     * Two candidate config paths, one under CONF and one under CASES_HOME/cfg; which one wins is
     * up to DualPropsConfigReader.
     */
    static DualPropsConfigReader BURN_CONFIG = new DualPropsConfigReader(IMEnvBase.getEnv("CONF") + "/"  + "cdburn.conf",IMEnvBase.getEnv("CASES_HOME") + "/cfg/"  + "cdburn.conf");
    static void checkAndReadConfigs()
    {
    	// Values are parsed again only when checkAndLoad returns 1; otherwise the limits from the
    	// last parse stay in place.
    	if(1 != BURN_CONFIG.checkAndLoad()) return;
        // Resetting to defaults first means a value that is absent or fails to parse falls back
        // instead of keeping an older setting.
        MAX_IN_PROCESS = 100;
        MAX_BURN = 100;
        MAX_SPACE= -1;
        String max_in_process = BURN_CONFIG.getProperty("maxinprocess","100");
        String max_burn = BURN_CONFIG.getProperty("maxburn", "100");
        // The empty default makes parseInt throw when maxspace is missing, which leaves MAX_SPACE
        // at -1, the unlimited marker.
        String max_space = BURN_CONFIG.getProperty("maxspace","");
        try
        {
            MAX_IN_PROCESS = Integer.parseInt(max_in_process);
        }
        catch(NumberFormatException e)
        {
            Helper.ERRORLOG("Can't parse maxinprocess value:" + max_in_process + " defaulting to 100");
        }
        try
        {
            MAX_BURN = Integer.parseInt(max_burn);
        }
        catch(NumberFormatException e)
        {
            Helper.ERRORLOG("Can't parse maxburn value:" + max_burn);
        }
        try
        {
            MAX_SPACE = Integer.parseInt(max_space);
        }
        catch(NumberFormatException e)
        {
            // do nothing
        }
    }
    
    /**
     * Checks three limits in order: all session directories against MAX_BURN, unfinished sessions
     * against MAX_IN_PROCESS, then megabytes of built images against MAX_SPACE; the first limit
     * hit is returned with its count.
     */
    public static MCSResult checkLimits()
    {
        checkAndReadConfigs();
        FilterCdImageNames filter = new FilterCdImageNames();
        File[] dirs = (new File(IMEnvBase.getEnv("TMP"))).listFiles(filter);
        int n_dirs = 0;
        int n_burn_mb = 0;
        // This count includes every matching directory, finished ones and those without a
        // session.log alike.
        if(dirs.length >= MAX_BURN)
            return new MCSResult(MCSLimit.COUNT, dirs.length);
        if(dirs.length == 0) 
            return new MCSResult(MCSLimit.NONE, 0);
        for(int i = 0; i < dirs.length; i++) 
        {
            // Directories without session.log are skipped for both the running count and the space
            // sum.
            if(new File(dirs[i], "session.log").exists())
            {
                // A session counts as running until its cdimage.done marker appears.
                if(!new File(dirs[i], "/cdimage.done").exists())
                    n_dirs++;
                if(MAX_SPACE != -1) 
                {
                    // At most one image per session is counted: the ISO if it exists, otherwise
                    // the ZIP.
                    File isofile = new File(dirs[i].getAbsolutePath() + "/content/cdimage.iso");
                    if(isofile.exists())
                    {
                        // Rounds bytes to the nearest decimal megabyte: 1,499,999 bytes gives
                        // 1,999,999 / 1,000,000 = 1, while 1,500,000 gives 2.
                        n_burn_mb += (isofile.length() + 500000) / 1000000;
                    }
                    else
                    {
                        File zipfile = new File(dirs[i].getAbsolutePath() + "/content/media.zip");
                        if(zipfile.exists())
                            n_burn_mb += (zipfile.length() + 500000) / 1000000;
                    }
                }
            }
        }
        // Example: with MAX_IN_PROCESS 100 and MAX_SPACE 4000, three running sessions whose images
        // total 4500 MB give SPACE with 4500.
        if(n_dirs >= MAX_IN_PROCESS)
            return new MCSResult(MCSLimit.RUNNING, n_dirs);
        else if(MAX_SPACE == -1 || n_burn_mb < MAX_SPACE)
            return new MCSResult(MCSLimit.NONE, 0);
        else
            return new MCSResult(MCSLimit.SPACE, n_burn_mb);
    }
    
   
    /**
     * Returns null rather than an empty vector when there are no session directories; each id is
     * the directory name with the prefix cut off.
     */
    public static Vector<DicomMediaSession> getSessions()
    {
        FilterCdImageNames filter = new FilterCdImageNames();
        File[] dirs = (new File(IMEnvBase.getEnv("TMP"))).listFiles(filter);
        if(dirs == null || dirs.length == 0) 
            return null;
        Vector<DicomMediaSession> ret = new Vector<DicomMediaSession>(dirs.length);
        for(File dir : dirs)
        {
            String s = dir.getName();
            String id = s.substring(MEDIA_SESSION_PREFIX.length());
            ret.add(new DicomMediaSession(id));
        }
        return ret;
    }


    String m_id;
    File m_sessionDir;
    File m_doneFile;
    IMProperties m_sessionProperties;
    /**
     * Only builds paths, so the directory need not exist; doesSessionExist tells whether it does.
     */
    public DicomMediaSession(String s)
    {
        m_id = s;
        m_sessionDir = new File(IMEnvBase.getEnv("TMP") + "/" + MEDIA_SESSION_PREFIX + m_id);
        m_doneFile = new File(m_sessionDir, "cdimage.done");
        m_sessionProperties = null;
    }
    
    /**
     * Loads once; the non-null field marks the properties as read from then on.
     */
    void checkAndReadSessionProperties()
    {
        if(m_sessionProperties != null) return;
        m_sessionProperties = new IMProperties();
        m_sessionProperties.recRead(m_sessionDir.getAbsolutePath() + "/" + "sessionparams");
        
    }
      
    public String getId()
    {
        return m_id;
    }
    
    public boolean doesSessionExist()
    {
        return m_sessionDir.exists();
    }
    
    public boolean isCompleted()
    {
        return m_doneFile.exists();
    }

    /**
     * A cdimage.done holding exactly DONE after trimming means success; text starting with "ERROR:
     * " gives a failure carrying the message after those 7 characters; a missing file or any other
     * text gives a failure with no message.
     */
    public Result getResult()
    {
        String doneFileContents = Helper.readTextFile(m_doneFile.getAbsolutePath());
        if(doneFileContents != null)
        {
            if("DONE".equals(doneFileContents.trim())) 
                return new Result(this, true, null);
            if(doneFileContents.startsWith("ERROR: ")) 
                return new Result(this, false, doneFileContents.substring(7).trim());
        }
        return new Result(this, false, null);
    }
        
    /**
     * Reads session.log in two phases: up to a "Creating ISO file" or "Creating ZIP file" line it
     * counts prepared studies and copied files, and after that line it measures the packaging step
     * instead, reusing the same reader position.
     */
    public ProgressInfo calcProgress()
     throws IOException
    {
        long num_studies = -1;
        long num_objects = -1;
        long study_count = 0; 
        long object_count = 0;
        boolean addviewer = false;
        checkAndReadSessionProperties();
        // A missing or non-numeric StudyCount or ObjectCount leaves that total at -1, which the
        // fallback at the end checks for.
        try
        {
            addviewer = "true".equals(m_sessionProperties.getProperty("AddViewer"));
            num_studies = Integer.parseInt(m_sessionProperties.getProperty("StudyCount"));
        }
        catch(Throwable t) {}
        try
        {
            num_objects = Integer.parseInt(m_sessionProperties.getProperty("ObjectCount"));
        }
        catch(Throwable t) {}
        BufferedReader sessionLog = new BufferedReader(new FileReader(new File(m_sessionDir, "session.log")));
        String s = null;
        boolean iso_created = false;
        boolean zip_created = false;
        while((null != (s = sessionLog.readLine())) && !iso_created && !zip_created)
        {
            if(s.equals("Creating ISO file"))
            {
                iso_created = true;
                break;
            }
            else if(s.equals("Creating ZIP file"))
            {
                zip_created = true;
                break;
            }
            else if(s.startsWith("Preparing Study:"))
                study_count++;
            else if(s.startsWith("Copying File:"))
                object_count++;
        }
        if(zip_created)
        {
            // ZIP units are one per study and per object, plus 6 with the viewer or 2 without;
            // current units are the "  adding: " lines after the marker, so 2 studies and 10
            // objects with the viewer give 18 units.
            long num_units = study_count + object_count;
            if(addviewer) num_units += 6; else num_units += 2;
            long cur_units = 0;
            while((null != (s = sessionLog.readLine())))
            {
                if(s.startsWith("  adding: ")) 
                    cur_units++;
            }
            sessionLog.close();
            return new ProgressInfo(this, 100.0, 100.0, num_units, cur_units);
        }
        if(iso_created)
        {
            long progress = 0;
            // lines read since the last progress report
            long line_count = 0;
            while((null != (s = sessionLog.readLine())))
            {
                // NumberFormat parses the leading number of the trimmed line in the default locale
                // and stops at the first character it can't use, so a line starting "42.5% done,
                // estimate finish" gives 42 after longValue; a line without a leading number
                // throws and is ignored.
                if(s.contains("done, estimate finish"))
                {
                    NumberFormat format = NumberFormat.getNumberInstance();
                    try
                    {
                        Number percNum = format.parse(s.trim());
                        progress = percNum.longValue();
                        // Resetting here makes line_count hold the lines after the latest report;
                        // the increment below then counts the report line itself as well.
                        line_count = 0;
                    }
                    catch(ParseException e) {}
                }
                line_count++;
            }
            sessionLog.close();
            // When no percentage was parsed, the number of log lines read so far is reported
            // against 200 instead.
            if(progress > 0) 
                return new ProgressInfo(this, 100.0, 100.0, 100.0, progress);
            else
                return new ProgressInfo(this, 100.0, 100.0, 200.0, line_count);
        }
        sessionLog.close();
        Helper.DEBUG("NumberOfStudies: " + num_studies + "; Study Count: " + study_count + "; NumberOfObjects: " + num_objects + "; Object Count: " + object_count);
        // Before packaging, progress uses the object count if known, else the study count, else a
        // fixed half; the +1 keeps the total one above the expected amount, so 10 of 10 objects
        // copied reads as 10 of 11.
        if(num_objects == -1) 
        {
            if(num_studies == -1)
                return new ProgressInfo(this, 100.0, 50.0);
            else
                return new ProgressInfo(this, num_studies + 1, study_count);
        }
        else
        {
            return new ProgressInfo(this, num_objects + 1, object_count);
        }
    }
    
    /**
     * Reads 1024-byte chunks until a chunk holds a newline, then returns the first line from
     * character 16 on; null when the log is missing or no newline was read.
     */
    String getLogInfo()
    throws IOException
    {
        File file = new File(m_sessionDir, "session.log");
        if(!file.exists()) return null;
        FileInputStream fis = new FileInputStream(file);
        byte buffer[] = new byte[1024];
        int len;
        int index = -1;
        StringBuffer buff = new StringBuffer();
        while(-1 != (len = fis.read(buffer)))
        {
            String line = new String(buffer, 0, len);
            buff.append(line);
            if(line.indexOf('\n') > -1) break;
        }
        String smallString = buff.toString();
        fis.close();
        if(smallString != null)
        {
            // skip the fixed-length prefix of the first log line
            if(-1 != (index = smallString.indexOf("\n")))
                return smallString.substring(16, index);
        }
        return null;
    }
              
    /**
     * The first log line is read before cleanup.sh runs with the session id, and the endcdsession
     * operator entry is written only if that line was found.
     */
    public void delete(String user)
    throws IOException
    {
        String logInfo = getLogInfo();
        String command[] = {
            IMEnvBase.getEnv("HOME") + "/component/cd/cleanup.sh", 
            m_id
        };
        // The script's environment holds only HOME.
        String env[] = {
            "HOME=" + IMEnvBase.getEnv("HOME")
        };
        Helper.runCommand(command, env);
        if(logInfo != null)
        {
            Syslog syslog_oper = new Syslog("cd", 0, IMEnvBase.getEnv("LOG_OPER_FACILITY"));
            OperLogEntry oplog = new OperLogEntry(OperLogEntry.LEVEL.OTHER, "endcdsession");
            oplog.setField(OperLogEntry.FIELD.USER, user);
            oplog.setField(OperLogEntry.FIELD.MESSAGE, logInfo);
            oplog.log(syslog_oper, 6);
        }
    }
 
    /**
     * The name is "cd" + id + "." + Extension, so id 42 with Extension iso gives cd42.iso; null
     * when Extension is not set.
     */
    public String getFileName()
    {
        checkAndReadSessionProperties();
        String ext = m_sessionProperties.getProperty("Extension");
        if(ext == null) return null;
        return "cd" + m_id + "." + ext;
    }


    public String getUser()
    {
        checkAndReadSessionProperties();
        return m_sessionProperties.getProperty("User");
    }
    
    /**
     * The raw Date and Time properties are passed to IMTypeDA_TM, which builds the display text.
     */
    public String getDateTime()
    {
        checkAndReadSessionProperties();
        String datestr = m_sessionProperties.getProperty("Date");
        String timestr = m_sessionProperties.getProperty("Time");
        IMTypeDA_TM typedatetime = new IMTypeDA_TM();
        return typedatetime.displayTextFromTypes(datestr, timestr);
    }
    
    /**
     * Studies is a pipe-separated list; StringTokenizer drops empty tokens, so "a||b" gives two
     * entries, and a missing property gives an empty vector.
     */
    public Vector<String> getStudyList()
    {
        checkAndReadSessionProperties();
        Vector<String> retval = new Vector<String>();
        String study_list = m_sessionProperties.getProperty("Studies");
        if(study_list != null)
        {
            StringTokenizer studies = new StringTokenizer(study_list, "|");
            while(studies.hasMoreTokens()) 
                retval.add(studies.nextToken());
        }
        return retval;
    }
    
    public File getBurnLogFile()
    {
        return new File(m_sessionDir, "burn.log");
    }
    
    public File getISOFile()
    {
        // The leading slash still resolves under the session directory, because File joins the
        // child string onto its parent.
        return new File(m_sessionDir, "/content/cdimage.iso");
    }
    
    public File getZIPFile()
    {
        return new File(m_sessionDir, "/content/media.zip");
    }

}
