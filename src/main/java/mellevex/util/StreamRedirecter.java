package mellevex.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Drains a stream, such as a child's standard error, to the log.
 */
public class StreamRedirecter extends Thread {

	InputStream m_in;

	public StreamRedirecter(InputStream in) {
		m_in = in;
	}

	public void run() {
		try(BufferedReader in = new BufferedReader(new InputStreamReader(m_in))) {
			String s;
			while(null != (s = in.readLine()))
				Helper.DEBUG(s);
		}
		catch(IOException e) {
			Helper.ERRORLOG("StreamRedirecter", Helper.toString(e));
		}
	}
}
