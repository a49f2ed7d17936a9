/*
 * Drives the screens around play on the emulated phone. Each test starts a fresh Phone, mostly
 * jumps to the main menu with toMenu, and then uses keys, soft keys or taps. It asserts the static
 * GameCanvas.gameState, the highlighted menuIndex or painted pixels. The states expected are 0
 * while the splash shows, 2 for the main menu, 4 options, 5 help, 14 about, 20 best scores, 17 the
 * intro, 18 the map and 19 the count. Touch rows are worked out from half font heights around y
 * 160.
 */
package Forest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The screens around play: start, main menu, about, options, help, best scores and the intro.
 */
public class MenuTest {

    /**
     * The colours of logo.jpg and splash.jpg as the phone decodes them.
     */
    private static final int LOGO = 0x1C5E20;
    private static final int SPLASH = 0x2F7D32;

    @Test
    public void startShowsLogoThenSplashThenMenuWithRun() throws Exception {
        // Standard output is captured while the phone starts and loads its images, and is restored
        // even if the start fails.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        Phone phone;
        try {
            phone = Phone.start(false);
        } finally {
            System.setOut(out);
        }
        assertFalse(printed.toString(), printed.toString().contains("Image not load"));

        // In frames: the logo shows by frame 20 and the splash by frame 60. By frame 85 the menu
        // is up with Run, item 1, highlighted.
        phone.frames(20);
        assertEquals(LOGO, phone.pixel(120, 160));
        phone.frames(40);
        assertEquals(SPLASH, phone.pixel(120, 160));
        assertEquals(0, GameCanvas.gameState);
        phone.frames(25);
        assertEquals(2, GameCanvas.gameState);
        assertEquals(1, phone.canvas.menuIndex);
    }

    @Test
    public void mainMenuByKeysWrapsAndOpensEachItem() throws Exception {
        Phone phone = Phone.start(false);
        phone.toMenu();
        // UP from the first item wraps to the last, 4, and DOWN wraps back to 1.
        phone.key(Canvas.UP);
        assertEquals(4, phone.canvas.menuIndex);
        phone.key(Canvas.DOWN);
        assertEquals(1, phone.canvas.menuIndex);

        // Item 2 opens about (14). After the soft key back, two DOWN and FIRE reach options (4).
        // After the soft key back again, FIRE starts the intro (17).
        phone.key(Canvas.DOWN);
        phone.key(Canvas.FIRE);
        assertEquals(14, GameCanvas.gameState);
        phone.softRight();
        phone.key(Canvas.DOWN);
        phone.key(Canvas.DOWN);
        phone.key(Canvas.FIRE);
        assertEquals(4, GameCanvas.gameState);
        phone.softRight();
        phone.key(Canvas.FIRE);
        assertEquals(17, GameCanvas.gameState);

        phone.toMenu();
        // UP from Run wraps to the last item, whose FIRE ends the MIDlet.
        phone.key(Canvas.UP);
        phone.key(Canvas.FIRE);
        assertTrue(phone.exited());
    }

    @Test
    public void mainMenuByTouchHighlightsOnPressAndDragAndActsOnRelease() throws Exception {
        Phone phone = Phone.start(false);
        phone.toMenu();
        int x = phone.canvas.getWidth() / 2;
        int fontHeight = phone.canvas.fontHeight;
        // With fontHeight 16 the rows are 128, 152, 176 and 200. They open the intro, about and
        // options, and the last one exits.
        int[] rows = {160 - 4 * (fontHeight / 2), 160 - fontHeight / 2, 160 + 2 * (fontHeight / 2), 160 + fontHeight / 2 * 5};

        // A press only moves the highlight; the state stays 2 until the release.
        phone.press(x, rows[1]);
        assertEquals(2, phone.canvas.menuIndex);
        phone.drag(x, rows[2]);
        assertEquals(3, phone.canvas.menuIndex);
        assertEquals(2, GameCanvas.gameState);
        // The release acts on the item under the finger, here options.
        phone.release(x, rows[2]);
        assertEquals(4, GameCanvas.gameState);

        phone.toMenu();
        phone.touch(x, rows[1]);
        assertEquals(14, GameCanvas.gameState);
        phone.toMenu();
        phone.touch(x, rows[0]);
        assertEquals(17, GameCanvas.gameState);
        phone.toMenu();
        phone.touch(x, rows[3]);
        assertTrue(phone.exited());
    }

    @Test
    public void aboutHelpAndBestScoreGoBackByTouchFireAndSoftKey() throws Exception {
        Phone phone = Phone.start(false);
        phone.toMenu();
        // Back from each screen: about returns to the main menu, while help and best scores return
        // to options.
        int[] screens = {14, 5, 20};
        int[] back = {2, 4, 4};
        for (int i = 0; i < screens.length; i++) {
            // show sets the state directly, so each of the three ways starts from the same screen.
            phone.show(screens[i]);
            phone.touchBack();
            assertEquals(back[i], GameCanvas.gameState);
            phone.show(screens[i]);
            phone.key(Canvas.FIRE);
            assertEquals(back[i], GameCanvas.gameState);
            phone.show(screens[i]);
            phone.softRight();
            assertEquals(back[i], GameCanvas.gameState);
        }
    }

    @Test
    public void optionsOpenHelpAndBestScoreAndFlipSound() throws Exception {
        Phone phone = Phone.start(false);
        phone.toMenu();
        phone.key(Canvas.DOWN);
        phone.key(Canvas.DOWN);
        phone.key(Canvas.FIRE);
        phone.key(Canvas.FIRE);
        assertEquals(5, GameCanvas.gameState);
        phone.softRight();
        phone.key(Canvas.DOWN);
        phone.key(Canvas.FIRE);
        assertEquals(20, GameCanvas.gameState);
        phone.softRight();

        // The Sound item's label before and after each touch on it.
        int soundRow = 160 + 2 * (phone.canvas.fontHeight / 2);
        // A tap at the top left, away from the items.
        phone.touch(5, 5);
        int[][] labels = new int[3][];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = phone.soundLabel();
            // Tapping Sound flips it and leaves the game in options, state 4.
            phone.touch(120, soundRow);
            assertEquals(4, GameCanvas.gameState);
        }
        // One tap changes the label's pixels, and a second tap restores them.
        assertFalse(java.util.Arrays.equals(labels[0], labels[1]));
        assertTrue(java.util.Arrays.equals(labels[0], labels[2]));
    }

    @Test
    public void introScrollsThenSkipGoesToMapAndMapStartsPlay() throws Exception {
        Phone phone = Phone.start(false);
        phone.toMenu();
        phone.key(Canvas.FIRE);
        // FIRE on Run starts the intro; stone 1's x is kept to show that the stones scroll.
        float stoneX = phone.canvas.stones[1].x;
        phone.frames(3);
        assertEquals(17, GameCanvas.gameState);
        assertTrue(phone.canvas.stones[1].x < stoneX);
        // A stone already lies under the player during the intro.
        assertNotEquals(-1, phone.canvas.player.stoneIndex);

        // The skip button's upper half, at the lower right.
        phone.touch(210, 320 - 30 + 5);
        assertEquals(18, GameCanvas.gameState);
        phone.touch(210, 320 - 30 + 5);
        assertEquals(19, GameCanvas.gameState);

        // The right soft key skips the same way as the button.
        phone.show(17);
        phone.softRight();
        assertEquals(18, GameCanvas.gameState);
        phone.softRight();
        assertEquals(19, GameCanvas.gameState);
    }
}
