/*
 * Sends every test action through the emulator's own paths. Keys and pointer events go through the
 * MIDlet's DisplayAccess, and changes to game fields go through Display.callSerially. Each action
 * then waits for a serial call, so its effects are in place before the next assertion. Frames are
 * counted from the screen's repaint listener. frames, set and waitFor fail with an AssertionError
 * instead of hanging when painting or the queue stops. start must come first; it switches off any
 * earlier phone, because MIDletBridge keeps its state in statics.
 */
package Forest;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: MicroEmulator's headless phone, 240x320, set up in-process as
 * org.microemu.app.Headless does, running the game's MIDlet. The running game paints its own
 * frames; the helper counts them, sends keys and touches through the phone's event queue as its
 * keypad and screen do, and reads the last painted frame.
 */
final class Phone implements DisplayRepaintListener {

    /**
     * The game's canvas, taken from the display once the MIDlet shows it. Tests read its fields
     * directly and change them inside set.
     */
    final GameCanvas canvas;
    private final Display display;
    private final DisplayAccess keypad;
    private final NoUiDisplayComponent screen;
    /**
     * Repaints counted since this helper was attached. It is guarded by this object's monitor,
     * raised by repaintInvoked and awaited by frames.
     */
    private int painted;

    private Phone(GameCanvas canvas, Display display, DisplayAccess keypad, NoUiDisplayComponent screen) {
        this.canvas = canvas;
        this.display = display;
        this.keypad = keypad;
        this.screen = screen;
    }

    /**
     * Switches the phone on and starts the MIDlet, with gameState 0 as in a new VM. The record
     * stores are in memory or, for fileRms, in files under user.home that outlive a restart.
     */
    static Phone start(boolean fileRms) throws Exception {
        // The earlier phone's MIDlet is kept so that the loop below cannot mistake it for the new
        // one.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        if (before != null) {
            // The phone is switched off first: its MIDlet is destroyed and its event thread ends.
            MIDletBridge.getMIDletAccess(before).destroyApp(true);
            MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext(before));
        }
        // gameState is static and would otherwise carry over from the test before.
        GameCanvas.gameState = 0;
        // The same screen serves the emulator as its display and the Phone as the source of
        // repaints and pixels.
        final NoUiDisplayComponent screen = new NoUiDisplayComponent();
        Common emulator = new Common(new EmulatorContext() {
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return screen;
            }

            public InputMethod getDeviceInputMethod() {
                return this.inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return this.deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return this.fontManager;
            }

            // Resources such as the game's images are looked up through the running MIDlet's
            // class.
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        });
        // Arguments as on the emulator's command line: a resizable 240x320 device, record stores
        // in files or in memory, classes from the system class loader, and the MIDlet class to
        // run.
        emulator.initParams(new ArrayList(Arrays.asList("--resizableDevice", "240", "320", "--rms", fileRms ? "file" : "memory",
                "--appclassloader", "system", "Forest.GameMIDlet")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
        // The MIDlet starts on its own thread, so this polls up to 200 times 50 ms, about 10 s,
        // until a new GameMIDlet shows a GameCanvas.
        for (int i = 0; i < 200; i++) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != before && midlet instanceof GameMIDlet && Display.getDisplay(midlet).getCurrent() instanceof GameCanvas) {
                Phone phone = new Phone((GameCanvas) Display.getDisplay(midlet).getCurrent(), Display.getDisplay(midlet),
                        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess(), screen);
                screen.addDisplayRepaintListener(phone);
                // Waiting for two frames proves the game loop paints before a test acts.
                phone.frames(2);
                return phone;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the MIDlet showed no GameCanvas");
    }

    public synchronized void repaintInvoked(MutableImage image) {
        this.painted++;
        this.notifyAll();
    }

    /**
     * Waits while the running game paints count more frames, 50 ms each.
     */
    synchronized void frames(int count) throws InterruptedException {
        // Counting starts from the current total, so frames already painted don't count. The
        // deadline allows 10 s plus 200 ms a frame: 60 frames get 22 s.
        int until = this.painted + count;
        long deadline = System.currentTimeMillis() + 10000 + 200L * count;
        while (this.painted < until) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the game stopped painting");
            }
            // wait releases the monitor so repaintInvoked can enter, and the one-second timeout
            // rechecks the deadline when no repaint comes.
            this.wait(1000);
        }
    }

    /**
     * Runs the change in the phone's event thread between two frames, as a key press is, and
     * waits until it has run.
     */
    void set(final Runnable change) throws InterruptedException {
        // A one-element array lets the queued Runnable report back, and it is also the lock both
        // sides use.
        final boolean[] done = new boolean[1];
        this.display.callSerially(new Runnable() {
            public void run() {
                change.run();
                synchronized (done) {
                    done[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            long deadline = System.currentTimeMillis() + 10000;
            // Waiting also stops once the MIDlet has exited, since its queue may then never run
            // the call.
            while (!done[0] && !this.exited() && System.currentTimeMillis() < deadline) {
                done.wait(100);
            }
        }
        // An exit counts as done, because some tests end the MIDlet on purpose.
        if (!done[0] && !this.exited()) {
            throw new AssertionError("the phone ran no serial call");
        }
    }

    /**
     * True once the game's MIDlet has ended and the phone shows its launcher.
     */
    boolean exited() {
        return !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
    }

    /**
     * Waits until the phone has handled the events sent so far: they run in the same queue as a
     * serial call.
     */
    private void handled() throws InterruptedException {
        this.set(new Runnable() {
            public void run() {
            }
        });
    }

    /**
     * Presses the key with that code, such as -7 for the right soft key.
     */
    void keyCode(int keyCode) throws InterruptedException {
        // Press and release both go in before waiting, so the canvas gets a complete key stroke.
        this.keypad.keyPressed(keyCode);
        this.keypad.keyReleased(keyCode);
        this.handled();
    }

    /**
     * Presses the key of a game action such as Canvas.FIRE.
     */
    void key(int gameAction) throws InterruptedException {
        // getKeyCode maps the game action to this device's key code for it.
        this.keyCode(this.canvas.getKeyCode(gameAction));
    }

    /**
     * Presses the right soft key.
     */
    void softRight() throws InterruptedException {
        this.keyCode(-7);
    }

    /**
     * Puts a finger down at x, y.
     */
    void press(int x, int y) throws InterruptedException {
        this.keypad.pointerPressed(x, y);
        this.handled();
    }

    /**
     * Moves the finger to x, y.
     */
    void drag(int x, int y) throws InterruptedException {
        this.keypad.pointerDragged(x, y);
        this.handled();
        this.frames(2);
    }

    /**
     * Lifts the finger at x, y.
     */
    void release(int x, int y) throws InterruptedException {
        this.keypad.pointerReleased(x, y);
        this.handled();
    }

    /**
     * Taps x, y: a press and a release there.
     */
    void touch(int x, int y) throws InterruptedException {
        // The press goes straight to the keypad; release then waits until both events are handled.
        this.keypad.pointerPressed(x, y);
        this.release(x, y);
    }

    /**
     * Taps the "Back" text at the lower right.
     */
    void touchBack() throws InterruptedException {
        // x is the Back button's centre measured from the right edge, and y one font height above
        // the bottom. buttonWidth 60 and fontHeight 16 give 210, 304.
        this.touch(240 - this.canvas.buttonWidth / 2, 320 - this.canvas.fontHeight);
    }

    /**
     * The colours of width pixels from x, y rightwards in the last frame painted, as 0xRRGGBB.
     */
    int[] pixels(final int x, final int y, final int width) throws InterruptedException {
        final int[] rgb = new int[width];
        this.set(new Runnable() {
            public void run() {
                // One row of width pixels starting at x, y, with width also as the scan length.
                Phone.this.screen.getDisplayImage().getRGB(rgb, 0, width, x, y, width, 1);
            }
        });
        for (int i = 0; i < width; i++) {
            // Masking off the alpha byte lets results compare with 0xRRGGBB constants such as
            // MenuTest's.
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }

    /**
     * The colour at x, y of the last frame painted, as 0xRRGGBB.
     */
    int pixel(int x, int y) throws InterruptedException {
        return this.pixels(x, y, 1)[0];
    }

    /**
     * Switches to that screen between two frames.
     */
    void show(final int gameState) throws InterruptedException {
        this.set(new Runnable() {
            public void run() {
                // Nothing else changes, so the screen shows with whatever menuIndex and game
                // objects it finds.
                GameCanvas.gameState = gameState;
            }
        });
    }

    /**
     * Goes to the main menu with Run highlighted, as the splash leaves it, and waits for its paint
     * to lay the menu out.
     */
    void toMenu() throws InterruptedException {
        this.set(new Runnable() {
            public void run() {
                GameCanvas.gameState = 2;
                Phone.this.canvas.menuIndex = 1;
            }
        });
        this.frames(2);
    }

    /**
     * Runs from the main menu to the intro, skips to the map and on to play with the right soft
     * key, and waits through the 3-2-1 count and the player's drop onto the stones.
     */
    void startRun() throws InterruptedException {
        this.toMenu();
        // FIRE on Run opens the intro (17). The first soft key skips to the map (18) and the
        // second starts the count (19).
        this.key(javax.microedition.lcdui.Canvas.FIRE);
        this.softRight();
        this.softRight();
        // 60 frames cover the 3-2-1 count, three images of 20 frames each; 8 more let the player
        // drop onto the stones.
        this.frames(60 + 8);
    }

    /**
     * Makes canvas.random place no gaps, or a gap behind every placed stone.
     */
    void gaps(final boolean always) {
        // scrollStones places a gap when nextInt() % 4 is 0, so 0 always gives one and 1 never
        // does. The same value also sets the stone's first image index, 0 or 1 modulo the image
        // count.
        this.canvas.random = new java.util.Random() {
            public int nextInt() {
                return always ? 0 : 1;
            }
        };
    }

    /**
     * Lays the stones side by side from x 0, with a gap of one stone width before stone gapBefore,
     * between two frames.
     */
    void layStones(final int gapBefore) throws InterruptedException {
        this.set(new Runnable() {
            public void run() {
                for (int i = 0; i < Phone.this.canvas.stones.length; i++) {
                    // Stones sit 0.25 apart, and from stone gapBefore on every x moves one slot
                    // right. With gapBefore 2 they lie at 0, 0.25, 0.75, 1.0 and on; a gapBefore
                    // past the last index lays no gap.
                    Phone.this.canvas.stones[i].x = (i + (i >= gapBefore ? 1 : 0)) * 0.25f;
                }
            }
        });
    }

    /**
     * Paints frames until the game shows that screen, at most limit frames.
     */
    void waitFor(int gameState, int limit) throws InterruptedException {
        // The state is checked before each frame, so this returns at once when already there; the
        // assert fails if limit frames pass without it.
        for (int i = 0; i < limit && GameCanvas.gameState != gameState; i++) {
            this.frames(1);
        }
        org.junit.Assert.assertEquals(gameState, GameCanvas.gameState);
    }

    /**
     * The row of the Sound item's label, as the options and pause menus draw it.
     */
    int[] soundLabel() throws InterruptedException {
        // A row starting at the left edge of a button centred at x 120, half a font height below y
        // 160 + 2 * (fontHeight / 2). fontHeight 16 gives y 184.
        return this.pixels(120 - this.canvas.buttonWidth / 2, 160 + 2 * (this.canvas.fontHeight / 2) + this.canvas.fontHeight / 2, this.canvas.buttonWidth);
    }

    /**
     * True while the player stands on a stone.
     */
    boolean standing() {
        // A landing sets velocityY to 0 and clears jumping, so both hold right after a frame in
        // which he stood.
        return this.canvas.player.velocityY == 0.0f && !this.canvas.player.jumping;
    }
}
