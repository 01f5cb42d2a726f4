// Stand-in for the B4J runtime's anywheresoftware.b4a.keywords.Common: the keywords that the project calls.
package anywheresoftware.b4a.keywords;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import javafx.application.Platform;

public class Common {
    public static final Object Null = null;
    private static final Random random = new Random();
    private static final Timer timer = new Timer(true);

    public static class ResumableSubWrapper extends AbsObjectWrapper<BA.ResumableSub> {
    }

    // Nothing here scales by the screen's density.
    public static void setDensity(double dpi) {
    }

    // Resumes the sub on the FX thread after that many milliseconds.
    public static void Sleep(BA ba, BA.ResumableSub rs, int milliseconds) {
        Runnable resume = () -> BA.resume(rs, ba, null);
        if (milliseconds <= 0) {
            Platform.runLater(resume);
            return;
        }
        timer.schedule(new TimerTask() {
            public void run() {
                Platform.runLater(resume);
            }
        }, milliseconds);
    }

    public static void WaitFor(String event, BA ba, BA.ResumableSub rs, Object sender) {
        BA.waitFor(event, ba, rs, sender instanceof AbsObjectWrapper ? ((AbsObjectWrapper<?>) sender).getObject() : sender);
    }

    public static void ReturnFromResumableSub(BA.ResumableSub rs, Object value) {
        Platform.runLater(() -> BA.resumeWaiting(rs, "complete", new Object[] { value }));
    }

    public static Exception LastException(BA ba) {
        return ba.lastException;
    }

    public static void ExitApplication() {
        System.exit(0);
    }

    public static void LogDebug(String text) {
        System.out.println(text);
    }

    public static void LogImpl(String id, String text, int color) {
        System.out.println(text);
    }

    public static int Rnd(int min, int max) {
        return min + random.nextInt(max - min);
    }

    public static double Round2(double number, int decimalPlaces) {
        double shift = Math.pow(10, decimalPlaces);
        return Math.round(number * shift) / shift;
    }
}
