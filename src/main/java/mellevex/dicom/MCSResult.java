package mellevex.dicom;

/**
 * The limit that checkLimits found hit and its figure: sessions, running sessions or megabytes
 * (0 with NONE).
 */
public class MCSResult
{
    MCSLimit m_limit;
    int m_value;

    public MCSResult(MCSLimit limit, int value)
    {
        m_limit = limit;
        m_value = value;
    }

    public MCSLimit getLimit()
    {
        return m_limit;
    }

    public int getValue()
    {
        return m_value;
    }
}
