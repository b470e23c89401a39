package mellevex.dicom;

/**
 * The outcome of a finished media session: success, or failure with a message or null.
 */
public class Result
{
    DicomMediaSession m_session;
    boolean m_success;
    String m_message;

    public Result(DicomMediaSession session, boolean success, String message)
    {
        m_session = session;
        m_success = success;
        m_message = message;
    }

    public DicomMediaSession getSession()
    {
        return m_session;
    }

    public boolean isSuccess()
    {
        return m_success;
    }

    public String getMessage()
    {
        return m_message;
    }
}
