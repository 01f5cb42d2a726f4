// Stand-in for the B4J runtime's anywheresoftware.b4a.BA: finds a module's subs and raises its events.
package anywheresoftware.b4a;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

public class BA {
    // Resumable subs waiting for an event: {event, sender, sub, ba}
    private static final ArrayList<Object[]> waiting = new ArrayList<>();
    private final HashMap<String, Method> subs = new HashMap<>();
    public Class<?> module;
    public Exception lastException;

    public abstract static class ResumableSub {
        public int state;
        public int catchState;

        public abstract void resume(BA ba, Object[] result) throws Exception;
    }

    public interface IterableList {
        int getSize();

        Object Get(int index);
    }

    public void loadHtSubs(Class<?> module) {
        this.module = module;
        for (Method m : module.getDeclaredMethods()) {
            if (m.getName().startsWith("_")) {
                subs.put(m.getName(), m);
            }
        }
    }

    public Object raiseEvent(Object sender, String event, Object... params) {
        return raiseEvent2(sender, false, event, false, params);
    }

    /**
     * allowDuringPause and throwErrorIfMissingSub are ignored here, so a missing sub always gives
     * null, unlike B4J's BA, which throws when throwErrorIfMissingSub is true.
     */
    public Object raiseEvent2(Object sender, boolean allowDuringPause, String event, boolean throwErrorIfMissingSub, Object... params) {
        event = event.toLowerCase();
        if (resumeWaiting(sender, event, params)) {
            return null;
        }
        Method sub = subs.get("_" + event);
        try {
            return sub == null ? null : sub.invoke(null, params);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void waitFor(String event, BA ba, ResumableSub rs, Object sender) {
        waiting.add(new Object[] { event.toLowerCase(), sender, rs, ba });
    }

    // Resumes the sub that waits for this event from this sender, if there is one.
    public static boolean resumeWaiting(Object sender, String event, Object[] params) {
        for (Object[] w : waiting) {
            if (w[0].equals(event) && w[1] == sender) {
                waiting.remove(w);
                resume((ResumableSub) w[2], (BA) w[3], params);
                return true;
            }
        }
        return false;
    }

    public static void resume(ResumableSub rs, BA ba, Object[] result) {
        try {
            rs.resume(ba, result);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void setLastException(Exception e) {
        lastException = e;
    }

    public static void printException(Throwable e, boolean all) {
        e.printStackTrace();
    }

    public static double ObjectToNumber(Object o) {
        return ((Number) o).doubleValue();
    }

    public static String NumberToString(double d) {
        return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
    }

    public static String ObjectToString(Object o) {
        return String.valueOf(o);
    }
}
