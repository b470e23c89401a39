/*
 * Prints one line for each media session that DicomMediaSession.getSessions returns. Each line
 * holds the session's id, file name, user and date/time, the copy and image percentages, and
 * whether it is running, done or failed with the result's message. A null list prints a notice
 * naming the TMP directory instead.
 */
import mellevex.dicom.DicomMediaSession;
import mellevex.dicom.ProgressInfo;
import mellevex.dicom.Result;

import java.util.Vector;

/**
 * Lists the CD/DVD media sessions under TMP: id, file name, user, date/time, progress and result.
 */
public class MediaSessions
{
    public static void main(String[] args)
    throws Exception
    {
        Vector<DicomMediaSession> sessions = DicomMediaSession.getSessions();
        if(sessions == null)
        {
            System.out.println("No media sessions under " + System.getenv("TMP"));
            return;
        }
        for(DicomMediaSession session : sessions)
        {
            ProgressInfo progress = session.calcProgress();
            Result result = session.getResult();
            // isCompleted is tested first, so the result's success and message are only consulted
            // once the session has finished.
            System.out.printf("%s  %s  %s  %s  copied %.0f%%, image %.0f%%  %s%n", session.getId(), session.getFileName(),
                session.getUser(), session.getDateTime(), progress.getPercent(), progress.getImagePercent(),
                !session.isCompleted() ? "running" : result.isSuccess() ? "done" : "failed: " + result.getMessage());
        }
    }
}
