// Stand-in for Minecraft's MinecraftClient (intermediary class_310): the one client. The host sets its player and world;
// it holds the open screen (setScreen inits the screen at the window's scaled size), the HUD, toasts, key clipboard,
// textures and the interaction manager. Tasks handed to execute run at once on the client thread (the thread that made
// it, which the server shares here); from another thread they wait for the next client tick. Drawing does nothing.
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class class_310 {
    private static final class_310 INSTANCE = new class_310();
    private final Thread thread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public class_746 field_1724;
    public class_638 field_1687;
    public class_437 field_1755;
    public final class_329 field_1705 = new class_329();
    public final class_327 field_1772 = new class_327();
    public final class_315 field_1690 = new class_315();
    public final class_309 field_1774 = new class_309();
    public final class_636 field_1761 = new class_636();
    private final class_1041 window = new class_1041();
    private final class_276 framebuffer = new class_276(1920, 1080);
    private final class_374 toastManager = new class_374();
    private final class_1060 textureManager = new class_1060();
    private final class_898 entityRenderDispatcher = new class_898();
    private final class_9779 renderTickCounter = ignoreFreeze -> 1.0F;

    public static class_310 method_1551() {
        return INSTANCE;
    }

    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    /** Stand-in link, called by the host at the start of each client tick: runs the tasks other threads handed in. */
    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
    }

    /** Opens a screen (null closes the open one); the new screen is initialised so its widgets exist. */
    public void method_1507(class_437 screen) {
        // The old screen is just dropped; the real client calls its removed() first.
        field_1755 = screen;
        if (screen != null) {
            screen.method_25423(window.method_4486(), window.method_4502());
        }
    }

    public class_1041 method_22683() {
        return window;
    }

    public class_276 method_1522() {
        return framebuffer;
    }

    public class_374 method_1566() {
        return toastManager;
    }

    public class_1060 method_1531() {
        return textureManager;
    }

    public class_898 method_1561() {
        return entityRenderDispatcher;
    }

    public class_9779 method_61966() {
        return renderTickCounter;
    }

    /** The world is the local (integrated) server's. */
    public boolean method_1542() {
        // Always true here; the real client answers false when connected to a remote server.
        return true;
    }
}
