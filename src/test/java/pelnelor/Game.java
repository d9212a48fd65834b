package pelnelor;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game once per JVM in MicroEmulator's Headless host and drives its canvas.
 * The host paints and delivers input on its event thread; {@link #play} runs a test's
 * steps there too, so the game's own 50 ms repaints never interleave with them.
 */
final class Game {

    static BallBalance midlet;
    static BallBalanceCanvas canvas;
    static int fire;
    private static Image frame;

    static void start() throws Exception {
        start(320, 480);
    }

    static void start(int width, int height) throws Exception {
        // Only the first call starts the host. Later calls return at once, even when they ask for
        // another screen size.
        if (midlet != null) {
            return;
        }
        // The system class loader keeps the game's classes the same as the tests' own, which the
        // casts below and the reads of Tuning rely on.
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "" + width, "" + height, "pelnelor.BallBalance"});
        midlet = (BallBalance) MIDletBridge.getCurrentMIDlet();
        // The host shows the canvas on its event thread
        waitFor(() -> Display.getDisplay(midlet).getCurrent() != null);
        canvas = (BallBalanceCanvas) Display.getDisplay(midlet).getCurrent();
        // The canvas gives the key code for FIRE, since devices map it differently.
        fire = canvas.getKeyCode(Canvas.FIRE);
        frame = Image.createImage(width, height);
    }

    interface Steps {
        void run() throws Exception;
    }

    /** Runs the steps on the host's event thread and waits for them; failures are rethrown here. */
    static void play(final Steps steps) throws Exception {
        // This is a one-slot array because the lambda can only capture effectively final locals.
        final Throwable[] failure = new Throwable[1];
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(() -> {
            try {
                steps.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
            // The latch is counted down after the catch, so the test thread wakes whether or not
            // the steps threw.
            done.countDown();
        });
        if (!done.await(60, TimeUnit.SECONDS)) {
            throw new AssertionError("the event thread did not run the steps");
        }
        if (failure[0] instanceof Exception) {
            throw (Exception) failure[0];
        }
        if (failure[0] != null) {
            throw (Error) failure[0];
        }
    }

    /** Starts the game if needed and brings it to the menu the way a player would. */
    static void toMenu() throws Exception {
        start();
        play(Game::menu);
    }

    /** On the event thread: back to the menu with keys, letting the logo and fall screens run. */
    static void menu() {
        // Screens 9 and 4 leave on their own as frames are painted, and any other screen is left
        // with soft key -7. A screen that does neither keeps this loop going without end.
        while (Tuning.gameLoop != 0) {
            if (Tuning.gameLoop == 9 || Tuning.gameLoop == 4) {
                frames(1);
            } else {
                key(-7);
            }
        }
    }

    /** On the event thread: from the menu into a game, with the ball high up so that it stays in play for a while. */
    static Ball newGame() throws Exception {
        menu();
        set("menuSelection", 1);
        key(fire);
        Ball ball = (Ball) get("ball");
        ball.y = 0;
        ball.direction = 0;
        return ball;
    }

    /** Paints n frames of the game and returns the colour at (x, y) of the last one. */
    static int frames(int n, int x, int y) {
        for (int i = 0; i < n; i++) {
            // Painting also steps the game, so n paints are n game frames.
            canvas.paint(frame.getGraphics());
        }
        int[] rgb = new int[1];
        frame.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops alpha, so 0xff336699 becomes 0x336699.
        return rgb[0] & 0xffffff;
    }

    static void frames(int n) {
        frames(n, 0, 0);
    }

    /** Paints frames while the game stays on the given screen, at most max of them. */
    static void framesWhile(int screen, int max) {
        for (int i = 0; i < max && Tuning.gameLoop == screen; i++) {
            frames(1);
        }
    }

    /** The colour at (x, y) of an image the game loads. */
    static int pixel(String resource, int x, int y) throws Exception {
        int[] rgb = new int[1];
        Image.createImage(resource).getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    static void key(int keyCode) {
        canvas.keyPressed(keyCode);
    }

    static void tap(int x, int y) {
        canvas.pointerPressed(x, y);
        canvas.pointerReleased(x, y);
    }

    static Object get(String name) {
        try {
            // Checked exceptions become AssertionError so get can be called inside a
            // BooleanSupplier. A renamed field fails only at run time.
            return field(name).get(canvas);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(canvas, value);
    }

    private static Field field(String name) throws ReflectiveOperationException {
        Field f = BallBalanceCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // This polls 200 times at 50 ms, about 10 s. On timeout it returns silently, so callers
        // must assert afterwards.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
    }
}
