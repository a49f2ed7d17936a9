/*
 * Plays whole games on the headless phone to check best scores and the coin bonus. Each test
 * starts a Phone, reaches play with startRun, and ends runs by dropping the player below the
 * screen. A fresh ScoreStore then reads the saved scores, which are score plus bonus, best first.
 */
package Forest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Best scores in the phone's record store, kept in files that outlive a restart, and the coin
 * bonus that each new game starts without.
 */
public class BestScoreTest {

    /**
     * Runs once for the class. A new temporary user.home makes the file record stores start empty
     * for these tests.
     */
    @BeforeClass
    public static void newPhoneHome() throws Exception {
        File home = Files.createTempDirectory("forest-home").toFile();
        home.deleteOnExit();
        System.setProperty("user.home", home.getPath());
    }

    private static int[] bestScores() {
        int[] scores = new int[5];
        ScoreStore store = new ScoreStore();
        for (int i = 0; i < scores.length; i++) {
            // Record ids start at 1, so ids 1 to 5 are read as the five best scores.
            scores[i] = store.getScore(i + 1);
        }
        assertEquals(6, store.getRecordCount());
        return scores;
    }

    /**
     * Ends the game in play with that score and bonus: on its last life the player drops below
     * the screen on the next frame.
     */
    private static void endGame(final Phone phone, final int score, final int bonus) throws Exception {
        // Lays no gap before stone 8, so only the fall set up below ends the run.
        phone.layStones(8);
        phone.set(new Runnable() {
            public void run() {
                phone.canvas.lives = 1;
                phone.canvas.score = score;
                phone.canvas.bonusScore = bonus;
                // y 1.0 with speed 0.01 puts him past the bottom on the next move. His lastBottom
                // is below every stone top, so no stone catches him.
                phone.canvas.player.setPosition(phone.canvas.player.x, 1.0f, 0.01f);
            }
        });
        // Lives go from 1 to 0 within five frames, which also saves the scores.
        phone.waitFor(13, 5);
        assertEquals(0, phone.canvas.lives);
    }

    @Test
    public void bestScoresStartAtZeroKeepEachEndedGameSortedAndSurviveARestart() throws Exception {
        Phone phone = Phone.start(true);
        assertArrayEquals(new int[5], bestScores());

        phone.startRun();
        endGame(phone, 100, 0);
        // FIRE on the game-over screen starts a new run, which reaches play after the 60-frame
        // count.
        phone.key(Canvas.FIRE);
        phone.waitFor(1, 70);
        // Score 30 plus a 50 bonus is stored as 80, below the first game's 100.
        endGame(phone, 30, 50);
        assertArrayEquals(new int[] {100, 80, 0, 0, 0}, bestScores());

        // A new phone with file stores reads the same files, as after a restart.
        phone = Phone.start(true);
        assertArrayEquals(new int[] {100, 80, 0, 0, 0}, bestScores());
    }

    @Test
    public void everyNewGameStartsWithoutTheLastGamesBonus() throws Exception {
        Phone phone = Phone.start(false);
        phone.gaps(false);
        final GameCanvas canvas = phone.canvas;
        // Home in the pause menu, Back on the Life Lost screen and Run on Game Over by touch.
        for (int way = 0; way < 3; way++) {
            phone.startRun();
            phone.set(new Runnable() {
                public void run() {
                    canvas.bonusScore = 50;
                }
            });
            if (way == 0) {
                phone.softRight();
                phone.key(Canvas.DOWN);
                phone.key(Canvas.FIRE);
            } else if (way == 1) {
                phone.layStones(2);
                phone.waitFor(13, 30);
                phone.touchBack();
            } else {
                endGame(phone, 0, 50);
                phone.touch(120, 160 + canvas.fontHeight);
                phone.waitFor(1, 70);
            }
            if (way < 2) {
                // Home and Back both lead to the main menu, state 2, while Run on Game Over starts
                // play itself.
                assertEquals(2, GameCanvas.gameState);
                phone.startRun();
            }
            phone.layStones(2);
            phone.waitFor(13, 30);
            // Lives 2 after this single fall shows a new game, not the old one continued; bonus 0
            // shows the 50 did not carry over.
            assertEquals(2, canvas.lives);
            assertEquals("way " + way, 0, canvas.bonusScore);
        }
    }
}
