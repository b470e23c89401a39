/*
 * Passes only directories whose name starts with the media session prefix, so plain files and
 * unrelated directories are skipped.
 */
package mellevex.jsputil;

import mellevex.dicom.DicomMediaSession;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the media session directories.
 */
public class FilterCdImageNames implements FileFilter
{
    public boolean accept(File f)
    {
        return f.isDirectory() && f.getName().startsWith(DicomMediaSession.MEDIA_SESSION_PREFIX);
    }
}
