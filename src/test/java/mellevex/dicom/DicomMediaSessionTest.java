/*
 * Tests DicomMediaSession against session directories built by hand under TMP. Each has a content
 * directory and a session.log, and optionally cdimage.done and sessionparams. The tests cover
 * listing and details, progress through the copy, ZIP and ISO phases, the limits read from the
 * site's cdburn.conf, and deletion with its syslog line. TMP, CASES_HOME and SYSLOG_PORT must be
 * set in the environment.
 */
package mellevex.dicom;

import mellevex.util.Helper;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

class DicomMediaSessionTest
{
    /**
     * new File throws NullPointerException on a null path, so the class fails to load when TMP is
     * unset.
     */
    static final File TMP = new File(System.getenv("TMP"));
    /**
     * The log has a header line, one study prepared and two files copied; the progress tests
     * append phase lines to it. The delete test expects the header's text after its date and time,
     * leading space included, as the syslog MESSAGE.
     */
    static final String COPIED = "2026-12-17 15:30 Session 7 for anna\nPreparing Study: 1.2.3\nCopying File: a\nCopying File: b\n";

    @BeforeEach
    void cleanTmp()
    {
        // The recursive removal deletes TMP itself too, so mkdirs recreates it empty before each
        // test.
        if(TMP.exists()) Helper.removeDirectoryRecursively(TMP.getPath());
        TMP.mkdirs();
    }

    /**
     * A null done or params leaves that file out, which is how the tests model running sessions
     * and sessions without parameters.
     */
    static File session(String id, String log, String done, String params)
    throws IOException
    {
        File dir = new File(TMP, DicomMediaSession.MEDIA_SESSION_PREFIX + id);
        new File(dir, "content").mkdirs();
        Files.writeString(new File(dir, "session.log").toPath(), log);
        if(done != null) Files.writeString(new File(dir, "cdimage.done").toPath(), done);
        if(params != null) Files.writeString(new File(dir, "sessionparams").toPath(), params);
        return dir;
    }

    @Test
    void listsSessionsWithDetailsAndResults()
    throws IOException
    {
        // Session 1 finished with DONE and has parameters, 2 failed, 3 has no done file and so
        // still runs, and "other" lacks the prefix and must not be listed.
        session("1", COPIED, "DONE\n", "Extension=iso\nUser=anna\nDate=20261217\nTime=153012.25\nStudies=1.2.3||1.2.4\n");
        session("2", COPIED, "ERROR: disk full\n", null);
        session("3", COPIED, null, null);
        new File(TMP, "other").mkdir();
        assertEquals(Set.of("1", "2", "3"), DicomMediaSession.getSessions().stream().map(DicomMediaSession::getId).collect(Collectors.toSet()));

        DicomMediaSession done = new DicomMediaSession("1");
        assertTrue(done.doesSessionExist() && done.isCompleted() && done.getResult().isSuccess());
        // The expected name is "cd", the id, then the Extension parameter; the date and time are
        // formatted with the fraction of seconds dropped, and "||" separates the studies.
        assertEquals("cd1.iso", done.getFileName());
        assertEquals("anna", done.getUser());
        assertEquals("2026-12-17 15:30:12", done.getDateTime());
        assertEquals(List.of("1.2.3", "1.2.4"), done.getStudyList());
        assertEquals(new File(TMP, "mediasession_1/content/cdimage.iso"), done.getISOFile());

        Result failed = new DicomMediaSession("2").getResult();
        assertFalse(failed.isSuccess());
        // The expected message is the done file's text after "ERROR: ", without the newline.
        assertEquals("disk full", failed.getMessage());
        DicomMediaSession running = new DicomMediaSession("3");
        assertFalse(running.isCompleted());
        // Without sessionparams the file name is null and the date/time is empty; id 4 has no
        // directory at all.
        assertNull(running.getFileName());
        assertEquals("", running.getDateTime());
        assertFalse(new DicomMediaSession("4").doesSessionExist());
    }

    @Test
    void progressFollowsTheCopyZipAndIsoPhases()
    throws IOException
    {
        session("1", COPIED, null, "StudyCount=1\nObjectCount=3\n");
        session("2", COPIED, null, "StudyCount=2\n");
        session("3", COPIED, null, null);
        session("4", COPIED + "Creating ZIP file\n  adding: a\n  adding: b\n  adding: c\n", null, "AddViewer=true\n");
        session("5", COPIED + "Creating ISO file\n 10.00% done, estimate finish x\n 42.50% done, estimate finish y\nTotal\n", null, null);
        session("6", COPIED + "Creating ISO file\nUsing a\nUsing b\n", null, null);
        // objects copied of ObjectCount + 1, else studies of StudyCount + 1, else half
        assertEquals(50.0, new DicomMediaSession("1").calcProgress().getPercent());
        assertEquals(100.0 / 3, new DicomMediaSession("2").calcProgress().getPercent(), 1e-9);
        assertEquals(50.0, new DicomMediaSession("3").calcProgress().getPercent());
        // ZIP: 3 files added of 1 study + 2 objects + 6 for the viewer
        ProgressInfo zip = new DicomMediaSession("4").calcProgress();
        // Once the ZIP phase has begun, the copy phase counts as fully done.
        assertEquals(100.0, zip.getPercent());
        assertEquals(100.0 / 3, zip.getImagePercent(), 1e-9);
        // Only the last "% done" line counts, and its 42.50 is expected as 42.
        assertEquals(42.0, new DicomMediaSession("5").calcProgress().getImagePercent());
        // no mkisofs report yet: lines after the marker of 200
        assertEquals(1.0, new DicomMediaSession("6").calcProgress().getImagePercent());
        // no phase leaves session.log open
        for(File fd : new File("/proc/self/fd").listFiles())
            assertFalse(fd.getCanonicalPath().endsWith("session.log"), fd.getCanonicalPath());
    }

    /**
     * setLength sizes the file without writing content, which is enough for the size-based limit.
     */
    static void size(File file, long length)
    throws IOException
    {
        try(RandomAccessFile f = new RandomAccessFile(file, "rw"))
        {
            f.setLength(length);
        }
    }

    /**
     * The modification time is set explicitly because the configuration reader reloads only when a
     * file's modification time changes.
     */
    static void siteConf(File conf, String text, long modified)
    throws IOException
    {
        Files.writeString(conf.toPath(), text);
        conf.setLastModified(modified);
    }

    static void assertLimit(MCSLimit limit, int value)
    {
        MCSResult result = DicomMediaSession.checkLimits();
        assertEquals(limit, result.getLimit());
        assertEquals(value, result.getValue());
    }

    @Test
    void limitsAreCheckedInOrderOnRoundedMegabytesAndReloaded()
    throws IOException
    {
        // This is the site file of the pair, whose keys override the installation's.
        File conf = new File(System.getenv("CASES_HOME"), "cfg/cdburn.conf");
        conf.getParentFile().mkdirs();
        // finished: 1,499,999 bytes of ISO count as 1 MB and its ZIP not at all; running: 1,500,000 bytes of ZIP as 2 MB
        File finished = session("1", COPIED, "DONE", null);
        size(new File(finished, "content/cdimage.iso"), 1499999);
        size(new File(finished, "content/media.zip"), 9000000);
        size(new File(session("2", COPIED, null, null), "content/media.zip"), 1500000);

        // There are two sessions, one of them running, with 1 + 2 = 3 MB in all. maxburn=2 is
        // reached first, so COUNT is reported with 2; a count equal to its maximum already counts
        // as hit.
        siteConf(conf, "maxburn=2\nmaxinprocess=1\nmaxspace=3\n", 1000000);
        assertLimit(MCSLimit.COUNT, 2);
        // With maxburn raised to 3, the single running session meets maxinprocess=1.
        siteConf(conf, "maxburn=3\nmaxinprocess=1\nmaxspace=3\n", 2000000);
        assertLimit(MCSLimit.RUNNING, 1);
        // an unparsable maxinprocess falls back to 100
        siteConf(conf, "maxburn=3\nmaxinprocess=x\nmaxspace=3\n", 3000000);
        // With maxinprocess at 100, the 3 MB reach maxspace=3.
        assertLimit(MCSLimit.SPACE, 3);
        siteConf(conf, "maxspace=4\n", 4000000);
        // maxspace=4 is not reached, and the other keys are absent, so none of them is hit.
        assertLimit(MCSLimit.NONE, 0);
        // unchanged modification time: the limits are kept
        siteConf(conf, "maxburn=1\n", 4000000);
        assertLimit(MCSLimit.NONE, 0);
    }

    @Test
    void deleteRemovesTheSessionAndLogsToSyslog()
    throws IOException
    {
        File dir = session("7", COPIED, "DONE", null);
        // The listener is bound before delete runs so the datagram is not lost, and the 5-second
        // timeout turns a missing datagram into a failure rather than a hang.
        try(DatagramSocket listener = new DatagramSocket(Integer.parseInt(System.getenv("SYSLOG_PORT")), InetAddress.getLoopbackAddress()))
        {
            listener.setSoTimeout(5000);
            new DicomMediaSession("7").delete("anna");
            assertFalse(dir.exists());
            DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
            listener.receive(packet);
            String line = new String(packet.getData(), 0, packet.getLength(), UTF_8);
            // local3 is 19: 19 * 8 + 6
            assertTrue(line.startsWith("<158>"), line);
            // The expected line carries the ident "cd", the level OTHER, the action endcdsession,
            // the user and the message.
            assertTrue(line.endsWith(" cd: OTHER endcdsession USER=\"anna\" MESSAGE=\" Session 7 for anna\""), line);
        }
    }
}
