package mellevex.dicom;

/**
 * The progress of a media session in two phases: copying the objects, then making the image (ZIP
 * or ISO), each as units done of a total.
 */
public class ProgressInfo
{
    DicomMediaSession m_session;
    double m_total;
    double m_done;
    double m_imageTotal;
    double m_imageDone;

    /** Progress in the copy phase; the image phase has not begun. */
    public ProgressInfo(DicomMediaSession session, double total, double done)
    {
        this(session, total, done, 1, 0);
    }

    public ProgressInfo(DicomMediaSession session, double total, double done, double imageTotal, double imageDone)
    {
        m_session = session;
        m_total = total;
        m_done = done;
        m_imageTotal = imageTotal;
        m_imageDone = imageDone;
    }

    public DicomMediaSession getSession()
    {
        return m_session;
    }

    /** @return The percentage of the copy phase done. */
    public double getPercent()
    {
        return 100 * m_done / m_total;
    }

    /** @return The percentage of the image phase done. */
    public double getImagePercent()
    {
        return 100 * m_imageDone / m_imageTotal;
    }
}
