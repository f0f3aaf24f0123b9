import java.lang.reflect.Field;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Starts CMIDlet on MicroEmulator's default device with no window, through its Headless launcher
 * (record stores in memory), and runs the test class in the MIDlet's own class loader, so that
 * the test sees the game's state as the running MIDlet has it. JUnit's own classes and this one
 * stay with the runner, so this class reaches the game only by reflection.
 */
public final class HostRunner extends BlockJUnit4ClassRunner
{
    public HostRunner(Class test) throws Exception
    {
        super(load(test));
    }

    private static Class load(Class test) throws Exception
    {
        // Starts CMIDlet with no window; its class loader is then taken from the running MIDlet's
        // class.
        Headless.main(new String[] {"--appclassloader", "delegating", "CMIDlet"});
        MIDletClassLoader loader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass()
                .getClassLoader();
        // These stay with the runner's loader, so JUnit finds the same annotation and Assert
        // classes it checks for, and calls into HostRunner reach this class.
        String[] shared = {"HostRunner", "org.junit.Test", "org.junit.Test$None",
                "org.junit.runner.RunWith", "org.junit.FixMethodOrder", "org.junit.runners.MethodSorters",
                "org.junit.Assert", "org.junit.BeforeClass"};
        for ( int i = 0; i < shared.length; ++i )
        {
            loader.disableClassPreporcessing(shared[i]);
        }
        // The test classes' location, so this loader finds the test class and the classes it uses.
        loader.addURL(test.getProtectionDomain().getCodeSource().getLocation());
        // Within this loader, the test's Game, GameView and the rest are the running MIDlet's own
        // classes.
        return loader.loadClass(test.getName());
    }

    // A field of an object, or a static one when owner is a class
    public static int field(Object owner, String name) throws Exception
    {
        Class type = owner instanceof Class ? (Class) owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // Number covers int, short and byte fields alike.
        return ( (Number) field.get(owner) ).intValue();
    }

    public static void waitFor(Object owner, String name, int value) throws Exception
    {
        // Gives up after 8 s without failing; callers assert after it.
        for ( long end = System.currentTimeMillis() + 8000; field(owner, name) != value
                && System.currentTimeMillis() < end; )
        {
            Thread.sleep(10);
        }
    }

    /**
     * Waits for the title screen, where loading is done, and pauses the game thread there, so a
     * test can drive the menus and the world itself.
     */
    public static void parkAtTitle(Object view) throws Exception
    {
        waitFor(view, "state", 3);
        // Called by reflection, as view's class comes from the MIDlet's loader.
        view.getClass().getMethod("pause").invoke(view);
        // Time for the game thread to stop before the test drives the game.
        Thread.sleep(200);
    }
}
