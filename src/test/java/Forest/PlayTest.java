/*
 * Drives the game's play screen through a simulated phone and checks what it holds and paints: the
 * count before a run, jumps and double jumps, the coin bonus and score digits, falls that cost
 * lives, the pause menu, and the circle-rectangle overlap check. Each test builds its own Phone,
 * mostly with gaps off, advances it frame by frame and reads GameCanvas fields and screen pixels
 * between steps. Helpers give the height where a standing player sits, follow one jump to its
 * landing, and count open media players by reflection. Game states are the game's own numbers as
 * asserted here: 19 counting, 1 running, 13 after a fall, 12 paused.
 */
package Forest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The play screen: the count, running, jumping, the coin, lost lives and the pause menu.
 */
public class PlayTest {

    /**
     * Exact pixel colours the tests compare against the screen: a remaining life, a lost life and
     * the count digits.
     */
    private static final int LIFE_ON = 0xE91E63;
    private static final int LIFE_X = 0x616161;
    private static final int COUNT = 0xE53935;

    /**
     * The top of the stones under a standing player, less his half height: where he stands.
     */
    private static float standingY(Phone phone) {
        GameCanvas canvas = phone.canvas;
        // Image heights are divided by screenHeight so both half-heights share the unit of stone
        // and player y.
        return canvas.stones[1].y - canvas.stoneImages[canvas.stones[1].imageIndex].getHeight() / canvas.screenHeight / 2
                - canvas.characterFrames[0].getHeight() / canvas.screenHeight / 2;
    }

    /**
     * Paints frames until the player stands again, and returns the highest point he reached.
     */
    private static float flight(Phone phone) throws InterruptedException {
        float top = phone.canvas.player.y;
        // The i > 0 guard lets the first frame run even if the player still counts as standing
        // just after the jump key; 40 frames bound the wait.
        for (int i = 0; i < 40 && !(i > 0 && phone.standing()); i++) {
            phone.frames(1);
            // Smaller y is higher on screen, so the running minimum is the peak of the jump.
            top = Math.min(top, phone.canvas.player.y);
        }
        // Fails the test if the player is still in the air after 40 frames.
        assertTrue(phone.standing());
        return top;
    }

    /**
     * The media players the phone holds open, which Manager.createPlayer adds to and close takes
     * from.
     */
    private static int mediaPlayers() throws Exception {
        // The field is static, so get(null) reads it; setAccessible allows the read whatever its
        // access.
        Field players = MIDletBridge.class.getDeclaredField("players");
        players.setAccessible(true);
        return ((List<?>) players.get(null)).size();
    }

    @Test
    public void runStartsWithCountThenPlayerDropsOntoStonesAndRuns() throws Exception {
        Phone phone = Phone.start(false);
        phone.gaps(false);
        phone.toMenu();
        phone.key(Canvas.FIRE);
        phone.softRight();
        phone.softRight();
        // Taken before the count so the next 20 frames can show nothing moves while it runs.
        float stoneX = phone.canvas.stones[1].x;
        float playerY = phone.canvas.player.y;
        phone.frames(20);
        assertEquals(19, GameCanvas.gameState);
        assertEquals(COUNT, phone.pixel(120, 160));
        assertEquals(stoneX, phone.canvas.stones[1].x, 0.0f);
        assertEquals(playerY, phone.canvas.player.y, 0.0f);

        phone.waitFor(1, 45);
        assertTrue(phone.canvas.gameRunning);
        phone.frames(10);
        assertTrue(phone.standing());
        // The small tolerance only absorbs float rounding in the landing height.
        assertEquals(standingY(phone), phone.canvas.player.y, 0.0001f);
        assertTrue(phone.canvas.stones[1].x < stoneX);
        assertEquals(1, GameCanvas.gameState);
    }

    @Test
    public void everyJumpKeyAndTheJumpButtonJumpAndThePlayerLandsAgain() throws Exception {
        Phone phone = Phone.start(false);
        phone.gaps(false);
        phone.startRun();
        // The trailing 0 is not sent as a key: it marks the touch on the on-screen jump button
        // instead.
        int[] keys = {phone.canvas.getKeyCode(Canvas.FIRE), phone.canvas.getKeyCode(Canvas.UP), Canvas.KEY_NUM5, 'g', 0};
        for (int i = 0; i < keys.length; i++) {
            assertTrue(phone.standing());
            float standing = phone.canvas.player.y;
            if (keys[i] != 0) {
                phone.keyCode(keys[i]);
            } else {
                phone.touch(215, 295);
            }
            assertTrue("key " + keys[i], phone.canvas.player.jumping);
            // The peak must be at least 0.1 above the standing height to count as a jump.
            assertTrue(flight(phone) < standing - 0.1f);
            assertEquals(1, GameCanvas.gameState);
        }
    }

    @Test
    public void doubleJumpGoesHigherAndAJumpClearsAGap() throws Exception {
        Phone phone = Phone.start(false);
        phone.gaps(false);
        phone.startRun();
        phone.key(Canvas.FIRE);
        float single = flight(phone);
        phone.key(Canvas.FIRE);
        // The second press comes two frames in, while still airborne, which is what makes it a
        // double jump.
        phone.frames(2);
        phone.key(Canvas.FIRE);
        assertTrue(phone.canvas.player.doubleJumping);
        // A double jump must peak at least 0.05 higher than the single jump measured above.
        assertTrue(flight(phone) < single - 0.05f);

        // A gap just ahead: the stone under the player ends at 0.375, the next starts at 0.625.
        phone.layStones(2);
        phone.key(Canvas.FIRE);
        flight(phone);
        // Twenty more frames carry the player past the landing; state 1 with all 3 lives proves he
        // cleared the gap.
        phone.frames(20);
        assertEquals(1, GameCanvas.gameState);
        assertEquals(3, phone.canvas.lives);
    }

    @Test
    public void aCoinRaisesTheBonusAndPassingStonesTheScoreBothShownAtTheTop() throws Exception {
        Phone phone = Phone.start(false);
        phone.gaps(false);
        phone.startRun();
        final GameCanvas canvas = phone.canvas;
        int score = canvas.score;
        phone.frames(20);
        // Passing stones raises the score by at least 3 over 20 frames, with no bonus yet.
        assertTrue(canvas.score >= score + 3);
        assertEquals(0, canvas.bonusScore);

        phone.set(new Runnable() {
            public void run() {
                // Placing the coin 0.05 ahead at the player's height makes it touch him within two
                // frames.
                canvas.coinEffect.x = canvas.player.x + 0.05f;
                canvas.coinEffect.y = canvas.player.y;
            }
        });
        phone.frames(2);
        assertEquals(50, canvas.bonusScore);
        // A collected coin is moved past x = 1.0 rather than staying under the player.
        assertTrue(canvas.coinEffect.x > 1.0f);

        // font_strip.png cells are 10 px wide and white: one cell per digit of score + bonus.
        int[] row = phone.pixels(5, 10, 60);
        int digits = String.valueOf(canvas.score + canvas.bonusScore).length();
        for (int x = 0; x < row.length; x++) {
            // Each column must be white exactly inside the digit cells: a total of 53 has 2
            // digits, so columns 0 to 19 are white and 20 to 59 are not.
            assertEquals("x " + x, x < digits * 10, row[x] == 0xFFFFFF);
        }
    }

    @Test
    public void aFallIntoAGapCostsALifeAndRunStartsTheNextRunWithTheScore() throws Exception {
        Phone phone = Phone.start(false);
        phone.gaps(false);
        phone.startRun();
        phone.layStones(2);
        // With no jump the player drops into the laid gap and the game enters state 13.
        phone.waitFor(13, 30);
        assertEquals(2, phone.canvas.lives);
        assertEquals(1, phone.canvas.menuIndex);
        assertFalse(phone.canvas.gameRunning);
        int score = phone.canvas.score;
        assertTrue(score > 0);

        phone.key(Canvas.FIRE);
        assertEquals(19, GameCanvas.gameState);
        assertEquals(score, phone.canvas.score);
        phone.frames(2);
        // The three life icons sit at x 102, 120 and 138; after one fall two are lit and the third
        // is crossed.
        assertArrayEquals(new int[] {LIFE_ON, LIFE_ON, LIFE_X}, new int[] {phone.pixel(102, 13), phone.pixel(120, 13), phone.pixel(138, 13)});
    }

    @Test
    public void theThirdFallEndsTheGameAndRunStartsAFreshOne() throws Exception {
        Phone phone = Phone.start(false);
        phone.gaps(true);
        phone.startRun();
        int players = -1;
        for (int life = 2; life > 0; life--) {
            phone.waitFor(13, 200);
            assertEquals(life, phone.canvas.lives);
            if (players < 0) {
                // The baseline is taken after the first fall, once the sounds have created their
                // players.
                players = mediaPlayers();
            }
            phone.key(Canvas.FIRE);
            // FIRE restarts the count, then the run resumes in state 1 before the next fall.
            phone.waitFor(1, 70);
        }
        phone.waitFor(13, 200);
        assertEquals(0, phone.canvas.lives);
        assertTrue(phone.canvas.score > 0);
        // Each fall stops the sounds and the next sound rebuilds the stopped players: the old
        // ones are closed, so the phone holds no more players than after the first fall.
        assertEquals(players, mediaPlayers());

        // With no lives left, FIRE starts a fresh game: 3 lives and a score of 0.
        phone.key(Canvas.FIRE);
        assertEquals(19, GameCanvas.gameState);
        assertEquals(3, phone.canvas.lives);
        assertEquals(0, phone.canvas.score);
    }

    @Test
    public void pauseByKeyOrButtonThenContinueSoundAndHome() throws Exception {
        Phone phone = Phone.start(false);
        phone.gaps(false);
        phone.startRun();
        phone.softRight();
        assertEquals(12, GameCanvas.gameState);
        phone.key(Canvas.FIRE);
        assertEquals(1, GameCanvas.gameState);

        phone.touch(224, 16);
        assertEquals(12, GameCanvas.gameState);
        // Three DOWN presses move the pause menu to the sound item, whose label is read after two
        // painted frames.
        phone.key(Canvas.DOWN);
        phone.key(Canvas.DOWN);
        phone.key(Canvas.DOWN);
        phone.frames(2);
        int[] soundOn = phone.soundLabel();
        phone.key(Canvas.FIRE);
        assertFalse(java.util.Arrays.equals(soundOn, phone.soundLabel()));
        phone.key(Canvas.FIRE);
        assertArrayEquals(soundOn, phone.soundLabel());

        // One UP selects the item above sound; FIRE there leaves to state 2 and resets lives and
        // score.
        phone.key(Canvas.UP);
        phone.key(Canvas.FIRE);
        assertEquals(2, GameCanvas.gameState);
        assertEquals(3, phone.canvas.lives);
        assertEquals(0, phone.canvas.score);
    }

    @Test
    public void overlapsMeetsTheRectangleAtItsEdgesButNotBeyondItsCorners() {
        // A rectangle centred at (0, 0), 2 wide and 2 high, and circles of radius 1.
        assertTrue(GameScreen.overlaps(0, 0, 1, 1, 0, 0, 1));
        // A circle centred 2 from the centre touches the edge at exactly its radius, and touching
        // counts.
        assertTrue(GameScreen.overlaps(0, 0, 1, 1, 2, 0, 1));
        assertTrue(GameScreen.overlaps(0, 0, 1, 1, 0, -2, 1));
        assertFalse(GameScreen.overlaps(0, 0, 1, 1, 2.1f, 0, 1));
        // Near a corner the distance is to the corner (1, 1): at (1.8, 1.8) it is about 1.13, more
        // than the radius.
        assertFalse(GameScreen.overlaps(0, 0, 1, 1, 1.8f, 1.8f, 1));
        // At (1.7, 1.7) the corner distance is about 0.99, within the radius, so they overlap.
        assertTrue(GameScreen.overlaps(0, 0, 1, 1, 1.7f, 1.7f, 1));
    }
}
