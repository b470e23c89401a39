package mellevex.dicom;

/**
 * The media session limit that is hit: none, too many sessions, too many still running, or too
 * many megabytes of images.
 */
public enum MCSLimit
{
    NONE, COUNT, RUNNING, SPACE
}
