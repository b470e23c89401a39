package mellevex.types.date;

/**
 * A DICOM date (DA) and time (TM) shown as text.
 */
public class IMTypeDA_TM
{
    /**
     * "20261217" and "153012.25" give "2026-12-17 15:30:12"; an absent part is left out, so two
     * absent parts give "". A date that is not YYYYMMDD is shown as it is.
     */
    public String displayTextFromTypes(String da, String tm)
    {
        String date = da == null ? "" : da.replaceFirst("^(\\d{4})(\\d\\d)(\\d\\d)$", "$1-$2-$3");
        String time = tm == null ? "" : tm.replaceFirst("\\..*", "").replaceAll("(\\d\\d)(?=\\d)", "$1:");
        return (date + " " + time).trim();
    }
}
