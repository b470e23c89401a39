package mellevex.dicom;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The elements of a DICOM object as herelo prints them, in dcmdump's form: a line an element, such
 * as "(0010,0010) PN [Doe^Jane]   #   8, 1 PatientName", after the header "# Dicom-Data-Set" (and,
 * for a file, the file meta information after "# Dicom-Meta-Information-Header"). Only top-level
 * elements are kept: the indented lines of sequence items are passed over.
 */
public class DicomItem
{
    static final Pattern ELEMENT = Pattern.compile("\\((\\p{XDigit}{4},\\p{XDigit}{4})\\) \\S\\S (?:\\[(.*)\\]|\\(no value available\\)|(\\S*)).*");

    boolean m_datasetOnly;
    HashMap<String, String> m_elements = new HashMap<String, String>();

    /**
     * @param datasetOnly true to keep the data set alone, false to keep the file meta information
     * too
     */
    public DicomItem(boolean datasetOnly)
    {
        m_datasetOnly = datasetOnly;
    }

    /**
     * @return true when a data set was read
     */
    public boolean read(BufferedReader in)
    throws IOException
    {
        boolean dataset = false;
        String s;
        while(null != (s = in.readLine()))
        {
            if(s.startsWith("# Dicom-Data-Set"))
                dataset = true;
            Matcher m = ELEMENT.matcher(s);
            if((dataset || !m_datasetOnly) && m.matches())
                m_elements.put(m.group(1).toLowerCase(), m.group(2) != null ? m.group(2) : Objects.toString(m.group(3), ""));
        }
        return dataset;
    }

    /**
     * @return The value of the element with the tag "gggg,eeee", or null when there is none.
     */
    public String getValue(String tag)
    {
        return m_elements.get(tag.toLowerCase());
    }
}
