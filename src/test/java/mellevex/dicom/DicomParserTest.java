/*
 * Tests DicomParser on a study placed in the data repository. Before all tests, the object file
 * and a non-DICOM text file are copied into the study's directory, and the processed and cache
 * repositories are created. Parsing is checked with and without saving working files, by study and
 * file name or by path, and for missing or unreadable input.
 */
package mellevex.dicom;

import mellevex.util.RepositoryHandler;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import static org.junit.jupiter.api.Assertions.*;

class DicomParserTest
{
    // the object's StudyInstanceUID; object.dcm was made with dcmtk's dump2dcm
    static final String STUDY = "1.2.826.0.1.3680043.2.1125.7.2";
    /**
     * The relative path is resolved against the working directory, so the tests run from the
     * project root.
     */
    static final File OBJECT = new File("src/test/resources/object.dcm").getAbsoluteFile();

    @BeforeAll
    static void fillRepository()
    throws IOException
    {
        // The study directory is DATA_REPOSITORY joined with the study UID; REPLACE_EXISTING lets
        // setup run again over a repository left from an earlier run.
        Path study = Path.of(RepositoryHandler.getLocation(RepositoryHandler.DATA, STUDY));
        Files.createDirectories(study);
        Files.copy(OBJECT.toPath(), study.resolve("object.dcm"), StandardCopyOption.REPLACE_EXISTING);
        Files.writeString(study.resolve("notdicom.txt"), "not DICOM\n");
        Files.createDirectories(Path.of(System.getenv(RepositoryHandler.PROCESSED)));
        Files.createDirectories(Path.of(System.getenv(RepositoryHandler.CACHE)));
    }

    @Test
    void parsesAStudyObjectAndSavesItsWorkingFiles()
    throws Exception
    {
        DicomParser parser = new DicomParser(STUDY, "object.dcm");
        // parse(true, …) leaves copies in both the cache and processed directories, and cleanup is
        // expected to remove both directories.
        assertTrue(parser.parse(true, "p"));
        assertEquals("Doe^Jane", parser.getDataset().getValue("0010,0010"));
        File cache = new File(parser.getCacheDirectory(), "object.dcm");
        File processed = new File(parser.getProcessedDirectory(), "object.dcm");
        assertTrue(cache.isFile() && processed.isFile());
        parser.cleanup();
        assertFalse(cache.getParentFile().exists() || processed.getParentFile().exists());
    }

    @Test
    void parsesWithoutSavingAndByPath()
    throws Exception
    {
        DicomParser parser = new DicomParser(STUDY, "object.dcm");
        assertTrue(parser.parse(false, "p"));
        // Parsing without saving leaves no cache directory, so getCacheDirectory returns null.
        assertNull(parser.getCacheDirectory());
        assertEquals("Doe^Jane", parser.getDataset().getValue("0010,0010"));
        DicomParser byPath = new DicomParser(OBJECT.getPath());
        assertTrue(byPath.parse());
        assertEquals(STUDY, byPath.getDataset().getValue("0020,000D"));
        // the file meta information is not part of the data set
        assertNull(byPath.getDataset().getValue("0002,0010"));
    }

    @Test
    void missingOrUnreadableObjectsGiveFalse()
    throws Exception
    {
        // An unknown study, a missing file and a text file that is not DICOM each make parse
        // return false rather than throw.
        assertFalse(new DicomParser("1.2.3.4", "object.dcm").parse(false, "p"));
        assertFalse(new DicomParser(STUDY, "missing.dcm").parse(false, "p"));
        assertFalse(new DicomParser(STUDY, "notdicom.txt").parse(true, "p"));
    }
}
