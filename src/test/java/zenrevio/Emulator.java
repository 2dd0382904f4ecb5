// Test helper: runs a MIDlet in MicroEmulator's headless device (in-memory RMS), sends it MIDP key codes and reads
// or sets the game's fields by path.
package zenrevio;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public final class Emulator {
    public static final long FRAME_MS = 50;
    private static MIDlet midlet;

    private Emulator() {}

    /** Starts the MIDlet (a running one is reused) and waits until it shows a screen. */
    public static synchronized MIDlet start(String midletClass) {
        if (running()) return midlet;
        System.setProperty("java.awt.headless", "true");
        // Headless adds "--rms memory". The game runs in MicroEmulator's own class loader, as on the host, so that its
        // resource calls are rewritten; its classes are therefore reached through get/set, not as test classes.
        Headless.main(new String[] {midletClass});
        midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet == null || !midlet.getClass().getName().equals(midletClass))
            throw new IllegalStateException("MIDlet did not start: " + midletClass + " (see log above)");
        if (!waitFor(() -> current() != null, 5000)) throw new IllegalStateException("MIDlet shows no screen");
        return midlet;
    }

    /** Ends the MIDlet like the phone does (its destroyApp(true) runs). Static fields keep their values. */
    public static synchronized void stop() {
        try {
            if (running()) MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        } catch (MIDletStateChangeException e) {
            throw new IllegalStateException(e);
        }
        midlet = null;
    }

    public static MIDlet midlet() { return midlet; }

    /** False before start() and after the MIDlet exited (e.g. the game called notifyDestroyed). */
    public static boolean running() {
        return midlet != null && MIDletBridge.getMIDletContext(midlet) != null;
    }

    private static DisplayAccess display() {
        if (!running()) throw new IllegalStateException("MIDlet is not running");
        return MIDletBridge.getMIDletContext(midlet).getMIDletAccess().getDisplayAccess();
    }

    /** The Displayable the MIDlet currently shows, or null if it is not running. */
    public static Displayable current() { return running() ? display().getCurrent() : null; }

    /** Press, keep down for two game frames so the game loop sees it, release. */
    public static void press(int keyCode) { hold(keyCode, 2 * FRAME_MS); }

    public static void hold(int keyCode, long ms) {
        display().keyPressed(keyCode);
        flush();
        sleep(ms);
        if (!running()) return; // the key made the MIDlet exit
        display().keyReleased(keyCode);
        flush();
        sleep(FRAME_MS);
    }

    /** Presses a key, then waits up to 10 s for the int at path to become value. */
    public static void step(int key, String path, int value) {
        press(key);
        if (!waitFor(() -> num(path) == value, 10000)) throw new AssertionError(path + " != " + value);
    }

    /** Waits until the emulator's event thread has handled every event queued so far (keys, setCurrent, paints). */
    public static void flush() {
        CountDownLatch done = new CountDownLatch(1);
        display().getDisplay().callSerially(done::countDown);
        if (!waitFor(() -> done.getCount() == 0 || !running(), 5000))
            throw new IllegalStateException("emulator event thread is stuck (game code blocking in a key/paint handler?)");
    }

    /** Polls cond every 10 ms; true as soon as it holds, false after timeoutMs. */
    public static boolean waitFor(BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            sleep(10);
        }
        return true;
    }

    public static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }

    /** The value at a path such as "GameCanvas.instance.battleScreen.hp" or "GameCanvas.npcs[0].posX". */
    public static Object get(String path) {
        Object[] at = resolve(path);
        try {
            return at[2] == null ? ((Field) at[1]).get(at[0]) : Array.get(((Field) at[1]).get(at[0]), (Integer) at[2]);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public static int num(String path) { return ((Number) get(path)).intValue(); }

    /** Sets a field (or array element) at a path; numbers are converted to the field's type. */
    public static void set(String path, Object value) {
        Object[] at = resolve(path);
        Field f = (Field) at[1];
        try {
            Class<?> t = at[2] == null ? f.getType() : f.getType().getComponentType();
            if (value instanceof Number) {
                Number n = (Number) value;
                value = t == byte.class ? (Object) n.byteValue() : t == short.class ? (Object) n.shortValue() : (Object) n.intValue();
            }
            if (at[2] == null) f.set(at[0], value); else Array.set(f.get(at[0]), (Integer) at[2], value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** {owner object (null for static), field, array index or null} for the last part of the path. */
    private static Object[] resolve(String path) {
        String[] parts = path.split("\\.");
        Object owner = null;
        try {
            Class<?> c = midlet.getClass().getClassLoader().loadClass("zenrevio." + parts[0]);
            for (int i = 1; ; i++) {
                String name = parts[i];
                Integer index = null;
                if (name.endsWith("]")) {
                    index = Integer.valueOf(name.substring(name.indexOf('[') + 1, name.length() - 1));
                    name = name.substring(0, name.indexOf('['));
                }
                Field f = null;
                for (Class<?> k = c; f == null && k != null; k = k.getSuperclass())
                    for (Field d : k.getDeclaredFields()) if (d.getName().equals(name)) f = d;
                if (f == null) throw new IllegalArgumentException("no field " + name + " in " + c);
                f.setAccessible(true);
                if (i == parts.length - 1) return new Object[] {owner, f, index};
                owner = index == null ? f.get(owner) : Array.get(f.get(owner), index);
                c = owner.getClass();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
