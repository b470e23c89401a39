/*
 * Runs the external herelo program on a DICOM file and reads its standard output into a DicomItem
 * dataset. There are two modes: a study plus file name in the DATA repository, used with
 * parse(boolean, String), or a plain path, used with parse(); each mode rejects the other's parse
 * method. When saving, parse first creates uniquely named hidden working directories in the
 * study's processed and cache repositories and passes them to herelo as output paths, and cleanup
 * removes them again.
 */
package mellevex.dicom;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;
import mellevex.util.StreamRedirecter;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

public class DicomParser
{
    String m_study;
    String m_file;
    String m_fileName;
    String m_processedDir;
    String m_cacheDir;
    DicomItem m_dataset;

    
    public DicomParser(String study, String file)
    throws NullPointerException
    {
        if(study == null)
            throw new NullPointerException("DicomParser: study cannot be null");
        if(file == null)
            throw new NullPointerException("DicomParser: file cannot be null");
        m_study = study;
        m_file = file;
        m_fileName = null;
        m_dataset = new DicomItem(true);
        m_processedDir = null;
        m_cacheDir = null;
    }

    public DicomParser(String fileName)
    throws NullPointerException
    {
        if(fileName == null)
            throw new NullPointerException("DicomParser: fileName cannot be null");
        m_study = null;
        m_file = null;
        m_fileName = fileName;
        m_dataset = new DicomItem(true);
        m_processedDir = null;
        m_cacheDir = null;
    }
    
    
    /**
     * Names the working directories "." + prefix inside the study's processed and cache
     * directories and creates both; returns false with an error log on any failure.
     */
    boolean calcOutputDirNames(String outdirprefix)
    {
        String processedPath = RepositoryHandler.createDirectory(RepositoryHandler.PROCESSED, m_study, false);
        String cachePath = RepositoryHandler.createDirectory(RepositoryHandler.CACHE, m_study, false);
        if(processedPath == null) {
            Helper.ERRORLOG("DicomParser.parse", "Study processed directory does not exist and could not be created: " + m_study);
            return false;
        } else if(cachePath == null) {
            Helper.ERRORLOG("DicomParser.parse", "Study cache directory does not exist and could not be created: " + m_study);
            return false;
        }
        m_processedDir = processedPath + "/." + outdirprefix;
        m_cacheDir = cachePath + "/." + outdirprefix;
        File processedDirFile = new File(m_processedDir);
        File cacheDirFile = new File(m_cacheDir);
        if(!processedDirFile.exists() && !processedDirFile.mkdir()) {
            Helper.ERRORLOG("DicomParser.parse", "Working directory for study in processed repository could not be created: " + m_study);
            return false;
        } else if(!cacheDirFile.exists() && !cacheDirFile.mkdir()) {
            // The processed directory is removed again so a failed cache directory doesn't leave
            // only one of the pair behind.
            processedDirFile.delete();
            Helper.ERRORLOG("DicomParser.parse", "Working directory for study in cache repository could not be created: " + m_study);
            return false;
        }
        return true;
    }
    
    /**
     * Arguments are -e, then -d with no processed directory or -v with one, then -c with the cache
     * output path when set, the input file, and the processed output path; a saved parse thus runs
     * herelo -e -v -c cache/.x/f data/f processed/.x/f.
     */
    boolean parseObject()
    throws IOException, InterruptedException
    {
        Vector<String> args = new Vector<String>();
        String[] env = new String[1];
        args.add(IMEnvBase.getEnv("DCVIEWER_HOME") + "/herelo");
        args.add("-e");
        if(m_processedDir == null) args.add("-d"); else args.add("-v");
        if(m_cacheDir != null) {
            args.add("-c");
            args.add(m_cacheDir + "/" + m_file);
        }
        args.add(m_fileName);
        if(m_processedDir != null) args.add(m_processedDir + "/" + m_file);
        // The child's environment holds only CONF.
        env[0] = "CONF=" + IMEnvBase.getEnv("CONF");
        IMEnv.debugLog("DICOMPARSER: calling herelo " + args);
        BufferedReader is = null;
        Process p = Runtime.getRuntime().exec(args.toArray(new String[0]), env);
        // Stderr is drained on its own thread so the child can't stall on a full error pipe while
        // stdout is read here.
        new StreamRedirecter(p.getErrorStream()).start();
        boolean success = false;
        try {               
            is = new BufferedReader(new InputStreamReader(p.getInputStream()));
            success = m_dataset.read(is);
        } catch(Throwable t) {
            if(is != null) is.close();
            p.destroy();
            throw new IOException("Dicomparser.java, error at herelo: " + Helper.throwable2String(t));
        }
        if(is != null) is.close();
        // Waits only after stdout is fully read; success needs both a good dataset read and exit
        // status 0.
        int exitvalue = p.waitFor();
        p.destroy();
        return (success && exitvalue == 0);
    }
    
    public boolean parse(boolean save, String cachePrefix)
    throws UnsupportedOperationException, IOException, InterruptedException
    {
        if(m_study == null) throw new UnsupportedOperationException("parse(boolean) can only be used when parsing objects in the DATA repository");
        String dataDir = RepositoryHandler.getLocation(RepositoryHandler.DATA, m_study);
        String fileName = dataDir + "/" + m_file;
        if(!(new File(dataDir)).exists()) {
            Helper.ERRORLOG("DicomParser.parse", "Study directory does not exist: " + m_study);
            return false;
        }
        if( !(new File(fileName)).exists() ) {
            Helper.ERRORLOG("DicomParser.parse", "DICOM object does not exist: " + m_file);
            return false;
        }
        // The directory name combines cachePrefix, the current millis and Helper.getCounter(), as
        // "pfx_<millis>.<counter>"; without save both directories stay null and herelo runs in -d
        // mode with no output paths.
        if(save && !calcOutputDirNames(cachePrefix + "_" + System.currentTimeMillis() + "." + Helper.getCounter())) return false;
        // Replaces any earlier value with the full path inside the DATA repository.
        m_fileName = fileName;
        return parseObject();
    }
    
    public boolean parse()
    throws IOException, InterruptedException
    {
        if(m_study != null) throw new UnsupportedOperationException("parse(String) can only be used when parsing objects not residing in the DATA repository");
        return parseObject();
    }

    
    
    public DicomItem getDataset()
    {
        return m_dataset;
    }
    
    public String getFileName()
    {
        return m_fileName;
    }
    
    public String getStudy()
    {
        return m_study;
    }
    
    public String getFile()
    {
        return m_file;
    }
    
    public String getProcessedDirectory()
    {
        return m_processedDir;
    }
    
    public String getCacheDirectory()
    {
        return m_cacheDir;
    }
    
    
    /**
     * Deletes the working directories and nulls the fields, so a second call does nothing, as does
     * a call after an unsaved parse.
     */
    public void cleanup()
    {
        if(m_processedDir != null) {
            Helper.removeDirectoryRecursively(m_processedDir);
            m_processedDir = null;
        }
        if(m_cacheDir != null) {
            Helper.removeDirectoryRecursively(m_cacheDir);
            m_cacheDir = null;
        }
    }
    
}
