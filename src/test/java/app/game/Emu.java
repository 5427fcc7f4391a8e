package app.game;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMIDlet in MicroEmulator's Headless host inside the test JVM (its record stores in
 * memory) and reaches the running game by reflection: MicroEmulator loads the game's classes
 * through its own class loader, so the test's copies of them are other classes.
 */
final class Emu {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static ClassLoader loader;
    static Object screen;

    /** Starts the MIDlet with the JAD properties platform and build, on a device of that screen. */
    static void start(String platform, int build, int width, int height) throws Exception {
        System.setProperty("java.awt.headless", "true");
        File jad = new File("target/test-" + platform + build + ".jad");
        FileOutputStream out = new FileOutputStream(jad);
        out.write(("MIDlet-1: Slime,,app.game.GameMIDlet\nMIDlet-Name: Slime\nMIDlet-Vendor: app.game\n"
            + "MIDlet-Version: 1.0.0\nplatform: " + platform + "\nbuild: " + build + "\n").getBytes("UTF-8"));
        out.close();
        Headless.main(new String[] {"--resizableDevice", "" + width, "" + height, "--appclasspath", "target/classes",
            "--propertiesjad", jad.getPath(), "app.game.GameMIDlet"});
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        screen = get("GameMIDlet", "canvas");
    }

    /** Starts with MicroEmulator's default device and answers the sound prompt with "no". */
    static void startToMenu() throws Exception {
        start("emu", 8, 176, 220);
        awaitScreen(GameScreen.SCREEN_SOUND_PROMPT, 30000);
        key(SOFT_RIGHT);
        awaitScreen(GameScreen.SCREEN_MAIN_MENU, 10000);
    }

    private static Field field(Object owner, String name) throws Exception {
        Class<?> c = owner instanceof String ? loader.loadClass("app.game." + owner) : owner.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A field of an object of the game, or a static one when owner is a class name. */
    static Object get(Object owner, String name) throws Exception {
        return field(owner, name).get(owner instanceof String ? null : owner);
    }

    static int num(Object owner, String name) throws Exception {
        return ((Number) get(owner, name)).intValue();
    }

    static void set(Object owner, String name, Object value) throws Exception {
        field(owner, name).set(owner instanceof String ? null : owner, value);
    }

    static Object call(Object owner, String name, Object... args) throws Exception {
        Class<?> c = owner instanceof String ? loader.loadClass("app.game." + owner) : owner.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(owner instanceof String ? null : owner, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Stops the paint loop's work by leaving it a screen state that draws nothing. */
    static void freeze() throws Exception {
        set(screen, "screenState", 99);
        Thread.sleep(300);
    }

    static void key(int code) throws Exception {
        call(screen, "keyPressed", code);
    }

    interface Check {
        boolean holds() throws Exception;
    }

    static void await(String what, long ms, Check check) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    static void awaitScreen(final int state, long ms) throws Exception {
        await("screen state " + state, ms, () -> num(screen, "screenState") == state);
    }
}
