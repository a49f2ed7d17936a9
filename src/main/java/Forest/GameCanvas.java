/*
 * Runs a jump-and-scroll game on one full-screen MIDP canvas. The static gameState selects among a
 * splash screen, text menus, a scrolling intro and a map (each with a skip button), GameScreen
 * play, a pause menu and the life-lost and score screens. The constructor loads stored scores,
 * images, sprite pools and MIDI players once, and resetGame lays out stones, scenery, effects and
 * the player for each new run. paint draws the current state, then requests another repaint and
 * sleeps 50 ms, so it is also the frame loop. Key and pointer events are routed by gameState to
 * handlers that move the highlighted menuIndex and set gameState; the touch handlers read layout
 * sizes that paint caches, so a menu must be painted before its touches line up.
 */
package Forest;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Implements Runnable only so that run can wait 50 ms and request one repaint; the frames that
 * follow come from paint itself.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Event kinds passed as the type argument to GameScreen.handleTouch and to the menu handlers;
     * only POINTER_PRESSED is visible to other classes in the package.
     */
    static final int POINTER_PRESSED = 0;
    private static final int POINTER_DRAGGED = 1;
    private static final int POINTER_RELEASED = 2;

    private MIDlet midlet;
    private boolean soundEnabled;
    /**
     * Current screen, tested by every event and paint switch; being static, it is one value shared
     * by all instances and by other classes. Values used here: 0 splash, 1 and 19 GameScreen play,
     * 2 main menu, 4 options, 5 help, 12 pause, 13 life lost or game over, 14 about, 17 scrolling
     * intro, 18 map, 20 best scores. State 19 is painted like 1 but gets no key or pointer
     * handling in this class.
     */
    static int gameState;

    /**
     * Defaults that the constructor replaces with the canvas size. They are floats so that
     * fractional positions multiply straight into pixels, as in drawGame's player.x * screenWidth.
     */
    float screenWidth = 240f;
    float screenHeight = 297f;
    int groundLevel = 50;

    /**
     * Counts paints in state 0; nothing in this class resets it, so the splash sequence runs once
     * per canvas.
     */
    private int splashTimer = 0;

    /**
     * Highlighted row, 1-based in the order the rows are drawn, with 0 meaning none. Touch
     * handlers set it on press and act on it on release, and pointerPressed reads it to decide
     * whether to play the click.
     */
    int menuIndex = 1;
    int scrollY = 0;
    int jumpCount = 0;
    int score = 0;
    /**
     * scrollSpeed, gravity and jumpSpeed are overwritten by resetGame, which loadImages calls as
     * its last step, so these field defaults never reach a run.
     */
    float scrollSpeed = 0.07f;
    float gravity = 0.001f;
    float jumpSpeed = 0.01f;

    private GameScreen gameScreen;
    Image fontImage;
    private Image splashImage;
    private Image helpImage;
    private Image logoImage;
    
    Image skyImage;
    Image bird0Image;
    Image[][] boxImages;
    Image[] pauseImages;
    Image[] characterFrames;
    Image[] stoneImages;
    Image[] birdImages;
    Image[] brickImages;
    Image[] heliImages;
    Image[] coinImages;
    Image[] countImages;
    Image[] policeImages;
    private Image[] skyImages;
    Image[] police2Images;
    Image[] iconImages;
    Image[] newScoreImages;
    Image[] blastImages;

    /**
     * Ground stones; resetGame lays the eight out edge to edge, and each stone's imageIndex picks
     * its picture in stoneImages.
     */
    Stone[] stones;
    Stone[] cloudSprites;
    Stone[] bushSprites;

    private Image aboutUsImage;

    Image jumpButtonImage;
    private Image skipButtonImage;
    Image stoneBaseImage;

    Player2 player;
    Sprite[] particles;
    Sprite[] effects;
    Sprite[] debris;
    Sprite powerUp;
    Sprite splashEffect;
    Sprite coinEffect;
    Sprite smokeEffect;
    Bullet[] bullets = null;

    Random random = new Random();
    /**
     * Working copy of the five stored scores, read from record ids 1 to 5 and kept highest first
     * by saveHighScores.
     */
    private int[] highScores;
    /**
     * MIDI players by slot: 0 background.mid, 1 Button.mid, 2 Coin.mid, 3 gameover.mid, 4
     * helicoptor.mid, 6 Jump.mid, 7 blast.mid. Slot 5 is never filled in this class, so
     * playSound(5) ends in its catch without sound.
     */
    private Player[] midiPlayers;

    int bonusScore = 0;
    int elapsedTicks = 0;
    int spawnTimer = 0;
    boolean gameRunning = false;

    private Image mapImage;

    Image lifeXImage;
    Image lifeOnImage;

    /**
     * Starts at 3. resetGame refills it and clears score and bonusScore only once it is 0 or less;
     * the Home and Back paths refill it directly.
     */
    int lives = 3;
    int hitCount = 0;
   
    /**
     * Slot of highScores that a finished run is compared with; loadHighScores leaves it at 4.
     */
    private int highScoreIndex;
    private ScoreStore scoreStore;
    
    /**
     * Scratch string. paint first puts a 13-character sample in it to size the buttons, then each
     * caption in turn before drawing it.
     */
    private String label = null;
    /**
     * centerX, centerY, canvasWidth and canvasHeight are cached by the menu paints and read by
     * later paints and by the touch handlers, so they stay 0 until a menu has been drawn.
     */
    private int centerX;
    private int centerY;

    /**
     * Button width and system font height from the last menu paint; every menu hit test sizes its
     * target from these two values.
     */
    int buttonWidth;
    int fontHeight;
    private int canvasWidth;
    private int canvasHeight;
    int idleTicks = 0;

    /**
     * Loads a bundled image by resource name. On any failure it prints the error and returns null,
     * so a caller that then reads the image's width throws a NullPointerException.
     */
    private static Image loadImage(String filename) {
        Image img = null;
        try {
            img = Image.createImage("/" + filename);
        } catch (Exception e) {
            System.out.println("Image not load   " + e);
        }
        return img;
    }

    /**
     * Cuts coin1.png into ten equal frames, left to right.
     */
    private void loadCoinImages() {
        coinImages = new Image[10];
        Image sheet = loadImage("coin1.png");
        for (int i = 0; i < coinImages.length; i++) {
            // The offset multiplies before it divides by 10: a 305 px sheet gives frames starting
            // at 0, 30, 61, 91 and so on, each 30 px wide.
            coinImages[i] = Image.createImage(sheet, i * sheet.getWidth() / 10, 0, sheet.getWidth() / 10, sheet.getHeight(), 0);
        }
    }

    /**
     * Builds the canvas in a fixed order: screen size, stored scores, then GameScreen and images
     * inside one try, then sounds. Any exception during image loading, including a
     * NullPointerException from a missing file, is swallowed, and the fields that loadImages had
     * not yet reached keep their defaults.
     */
    public GameCanvas(MIDlet midlet) {
        this.midlet = midlet;
        this.setFullScreenMode(true);
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();

        loadHighScores();
        this.soundEnabled = true;

        try {
            // GameScreen must exist before loadImages, because loadImages ends with resetGame,
            // which writes the GameScreen's held-key flags.
            this.gameScreen = new GameScreen(this);
            loadImages();
        } catch (Exception e) {
        }
        // Called outside the image try, so the MIDI players are still created when image loading
        // fails.
        loadSounds();
        Display.getDisplay(midlet);
    }

    /**
     * Creates one MIDI player per resource. If any creation throws, the error is printed and every
     * slot not yet reached stays null.
     */
    private void loadSounds() {
        try {
            this.midiPlayers = new Player[8];
            midiPlayers[0] = Manager.createPlayer(getClass().getResourceAsStream("/background.mid"), "audio/midi");

            this.midiPlayers[2] = Manager.createPlayer(getClass().getResourceAsStream("/Coin.mid"), "audio/midi");
            this.midiPlayers[3] = Manager.createPlayer(getClass().getResourceAsStream("/gameover.mid"), "audio/midi");
            this.midiPlayers[4] = Manager.createPlayer(getClass().getResourceAsStream("/helicoptor.mid"), "audio/midi");
            this.midiPlayers[6] = Manager.createPlayer(getClass().getResourceAsStream("/Jump.mid"), "audio/midi");
            // Slots are filled in the order 0, 2, 3, 4, 6, 1, 7, so a failure on Coin.mid, for
            // example, leaves slots 3, 4, 6, 1 and 7 empty.
            this.midiPlayers[1] = Manager.createPlayer(getClass().getResourceAsStream("/Button.mid"), "audio/midi");
            this.midiPlayers[7] = Manager.createPlayer(getClass().getResourceAsStream("/blast.mid"), "audio/midi");
               
        } catch (Exception e) {
            System.out.println("error  =  " + e);
        }
    }

    /**
     * Opens the score store, seeds it if it has no records, then reads the five score slots into
     * highScores.
     */
    private void loadHighScores() {
        this.scoreStore = new ScoreStore();
        int recordCount = this.scoreStore.getRecordCount();
        // An empty store gets six records, each holding int 0, added in order so they take the
        // first six record ids. Any failure while writing them is ignored.
        if (recordCount == 0) {
            scoreStore.open("1");
            int[] initialScores = new int[6];
            // one record per score slot, each holding a single int
            try {
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                DataOutputStream dataStream = new DataOutputStream(byteStream);
                for (int i = 0; i < initialScores.length; i++) {
                    dataStream.writeInt(initialScores[i]);
                    dataStream.flush();
                    byte[] record = byteStream.toByteArray();
                    scoreStore.recordStore.addRecord(record, 0, record.length);
                    // Emptying the buffer makes each record hold only its own four-byte int, not
                    // the ints written before it.
                    byteStream.reset();
                }
                byteStream.close();
                dataStream.close();
            } catch (Exception e) {
            }
        }

        // Record ids 1 to 5 map to array slots 0 to 4.
        highScores = new int[5];
        for (int i = 0; i < highScores.length; i++) {
            highScores[i] = scoreStore.getScore(i + 1);
            if (highScores[i] != 0) {
                // On the last pass i is 4, so either branch sets 4; highScoreIndex therefore ends
                // as 4 whatever the earlier slots hold.
                highScoreIndex = 4;
            } else {
                highScoreIndex = i;
            }
        }
    }

    /**
     * Loads every picture and sprite pool, then calls resetGame. The pools must all exist before
     * that call, because resetGame initializes each of them.
     */
    private void loadImages() throws IOException {
        // Unlike the other images, the digit strip is created directly, so a failure here throws
        // IOException out of loadImages instead of giving null.
        this.fontImage = Image.createImage("/font_strip.png");

        this.splashImage = loadImage("splash.jpg");

        this.stoneBaseImage = loadImage("stonebase.png");

        pauseImages = new Image[2];
        this.pauseImages[0] = loadImage("pause0.png");
        this.pauseImages[1] = loadImage("pause1.png");

        this.newScoreImages = new Image[2];
        this.newScoreImages[0] = loadImage("newscore0.png");
        this.newScoreImages[1] = loadImage("newscore1.png");

        this.skyImages = new Image[3];
        
        this.skyImages[0] = loadImage("sky.jpg");
        // Entries 1 and 2 are made from entry 0 with Image.createImage(Image), so all three show
        // sky.jpg; resetGame reads only entry 0's width.
        this.skyImages[1] = Image.createImage(skyImages[0]);
        this.skyImages[2] = Image.createImage(skyImages[0]);

        this.brickImages = new Image[5];
        this.brickImages[0] = loadImage("brick1.png");
        this.brickImages[1] = loadImage("brick2.png");
        this.brickImages[2] = loadImage("brick3.png");
        this.brickImages[3] = loadImage("brick4.png");
        this.brickImages[4] = loadImage("brickwall.png");

        loadImage("map.jpg");

        this.jumpButtonImage = loadImage("ch_jump.png");
        this.skipButtonImage = loadImage("skip.png");

        this.heliImages = new Image[2];
        Image heliSheet = loadImage("heli.png");
        // heli.png holds two frames side by side, and each half becomes one image.
        this.heliImages[0] = Image.createImage(heliSheet, 0, 0, heliSheet.getWidth() / 2, heliSheet.getHeight(), 0);
        this.heliImages[1] = Image.createImage(heliSheet, heliSheet.getWidth() / 2, 0, heliSheet.getWidth() / 2, heliSheet.getHeight(), 0);

        this.policeImages = new Image[3];
        Image policeSheet = loadImage("police.png");
        // Three equal frames; with a 150 px sheet they start at 0, 50 and 100.
        this.policeImages[0] = Image.createImage(policeSheet, 0 * policeSheet.getWidth() / 3, 0, policeSheet.getWidth() / 3, policeSheet.getHeight(), 0);
        this.policeImages[1] = Image.createImage(policeSheet, 1 * policeSheet.getWidth() / 3, 0, policeSheet.getWidth() / 3, policeSheet.getHeight(), 0);
        this.policeImages[2] = Image.createImage(policeSheet, 2 * policeSheet.getWidth() / 3, 0, policeSheet.getWidth() / 3, policeSheet.getHeight(), 0);


        police2Images = new Image[3];
        Image police2Sheet = loadImage("police01.png");
        // All three entries cover the whole of police01.png, so cycling through them shows a
        // single picture.
        this.police2Images[0] = Image.createImage(police2Sheet, 0, 0, police2Sheet.getWidth(), police2Sheet.getHeight(), 0);
        this.police2Images[1] = Image.createImage(police2Sheet, 0, 0, police2Sheet.getWidth(), police2Sheet.getHeight(), 0);
        this.police2Images[2] = Image.createImage(police2Sheet, 0, 0, police2Sheet.getWidth(), police2Sheet.getHeight(), 0);

        // Four box types with two pictures each: types 0 to 2 use box00 and box01, and type 3 uses
        // box30 and box31.
        this.boxImages = new Image[4][2];
        this.boxImages[0][0] = loadImage("box00.png");
        this.boxImages[0][1] = loadImage("box01.png");
        this.boxImages[1][0] = loadImage("box00.png");
        this.boxImages[1][1] = loadImage("box01.png");
        this.boxImages[2][0] = loadImage("box00.png");
        this.boxImages[2][1] = loadImage("box01.png");
        this.boxImages[3][0] = loadImage("box30.png");
        this.boxImages[3][1] = loadImage("box31.png");

        iconImages = new Image[5];
        for (int i = 0; i < iconImages.length; i++) {
            // Loads g0.png to g4.png.
            iconImages[i] = loadImage("g" + i + ".png");
        }

        this.skyImage = loadImage("sky.jpg");

        this.logoImage = loadImage("logo.jpg");

        this.powerUp = new Sprite();
        this.splashEffect = new Sprite();
        this.smokeEffect = new Sprite();

        countImages = new Image[3];
        for (int i = 0; i < countImages.length; i++) {
            // Loads count0.png to count2.png.
            countImages[i] = loadImage("count" + i + ".png");
        }

        // Fixed pools of 20 particles, 100 effects and 30 debris sprites. Each is created once
        // here and reused through init in resetGame.
        this.particles = new Sprite[20];
        for (int i = 0; i < this.particles.length; i++) {
            this.particles[i] = new Sprite();
        }

        this.effects = new Sprite[100];
        for (int i = 0; i < this.effects.length; i++) {
            this.effects[i] = new Sprite();
        }

        this.coinEffect = new Sprite();

        this.debris = new Sprite[30];
        for (int i = 0; i < this.debris.length; i++) {
            this.debris[i] = new Sprite();
        }

        // Both arrays have length 6, which lets the one loop over bushSprites fill cloudSprites as
        // well; if the lengths ever differ, this loop must change.
        this.cloudSprites = new Stone[6];
        this.bushSprites = new Stone[6];
        for (int i = 0; i < this.bushSprites.length; i++) {
            this.cloudSprites[i] = new Stone();
            this.bushSprites[i] = new Stone();
        }

        // Twelve stone pictures: entries 5 to 8 use stone7.png and all the others stone1.png.
        this.stoneImages = new Image[12];
        this.stoneImages[0] = loadImage("stone1.png");
        this.stoneImages[1] = loadImage("stone1.png");
        this.stoneImages[2] = loadImage("stone1.png");
        this.stoneImages[3] = loadImage("stone1.png");
        this.stoneImages[4] = loadImage("stone1.png");
        this.stoneImages[5] = loadImage("stone7.png");
        this.stoneImages[6] = loadImage("stone7.png");
        this.stoneImages[7] = loadImage("stone7.png");
        this.stoneImages[8] = loadImage("stone7.png");
        this.stoneImages[9] = loadImage("stone1.png");
        this.stoneImages[10] = loadImage("stone1.png");
        this.stoneImages[11] = loadImage("stone1.png");

        this.player = new Player2();
        // Eight stones and, below, ten bullets, all positioned by resetGame.
        stones = new Stone[8];
        for (int i = 0; i < stones.length; i++) {
            stones[i] = new Stone();
        }

        this.bullets = new Bullet[10];
        for (int i = 0; i < this.bullets.length; i++) {
            this.bullets[i] = new Bullet();
        }

        this.skipButtonImage = loadImage("skip.png");
        loadImage("story.png");

        this.mapImage = loadImage("map.jpg");

        this.lifeOnImage = loadImage("lifeon.png");
        this.lifeXImage = loadImage("lifex.png");

        loadCharacterImages();
        loadBirdImages();
        loadCoinImages();
        blastImages = new Image[13];
        Image blastSheet = loadImage("blast.png");
        // blast.png is cut into 13 equal frames; with a 520 px sheet each frame is 40 px wide,
        // frame k starting at 40k.
        this.blastImages[0] = Image.createImage(blastSheet, 0 * blastSheet.getWidth() / 13, 0, blastSheet.getWidth() / 13, blastSheet.getHeight(), 0);
        this.blastImages[1] = Image.createImage(blastSheet, 1 * blastSheet.getWidth() / 13, 0, blastSheet.getWidth() / 13, blastSheet.getHeight(), 0);
        this.blastImages[2] = Image.createImage(blastSheet, 2 * blastSheet.getWidth() / 13, 0, blastSheet.getWidth() / 13, blastSheet.getHeight(), 0);
        this.blastImages[3] = Image.createImage(blastSheet, 3 * blastSheet.getWidth() / 13, 0, blastSheet.getWidth() / 13, blastSheet.getHeight(), 0);
        this.blastImages[4] = Image.createImage(blastSheet, 4 * blastSheet.getWidth() / 13, 0, blastSheet.getWidth() / 13, blastSheet.getHeight(), 0);
        this.blastImages[5] = Image.createImage(blastSheet, 5 * blastSheet.getWidth() / 13, 0, blastSheet.getWidth() / 13, blastSheet.getHeight(), 0);
        this.blastImages[6] = Image.createImage(blastSheet, 6 * blastSheet.getWidth() / 13, 0, blastSheet.getWidth() / 13, blastSheet.getHeight(), 0);
        this.blastImages[7] = Image.createImage(blastSheet, 7 * blastSheet.getWidth() / 13, 0, blastSheet.getWidth() / 13, blastSheet.getHeight(), 0);
        this.blastImages[8] = Image.createImage(blastSheet, 8 * blastSheet.getWidth() / 13, 0, blastSheet.getWidth() / 13, blastSheet.getHeight(), 0);
        this.blastImages[9] = Image.createImage(blastSheet, 9 * blastSheet.getWidth() / 13, 0, blastSheet.getWidth() / 13, blastSheet.getHeight(), 0);
        this.blastImages[10] = Image.createImage(blastSheet, 10 * blastSheet.getWidth() / 13, 0, blastSheet.getWidth() / 13, blastSheet.getHeight(), 0);
        this.blastImages[11] = Image.createImage(blastSheet, 11 * blastSheet.getWidth() / 13, 0, blastSheet.getWidth() / 13, blastSheet.getHeight(), 0);
        this.blastImages[12] = Image.createImage(blastSheet, 12 * blastSheet.getWidth() / 13, 0, blastSheet.getWidth() / 13, blastSheet.getHeight(), 0);

        // Places everything for the first run, now that every pool and image resetGame reads has
        // been loaded.
        this.resetGame();
    }

    /**
     * Returns a run to its starting layout. It clears the held keys and counters, lays out stones
     * and scenery, parks all effects and bullets, places the player, and sets scroll speed, jump
     * speed and gravity.
     */
    final void resetGame() {
        this.gameScreen.leftHeld = false;
        this.gameRunning = false;
        this.jumpCount = 0;
        this.elapsedTicks = 0;
        this.spawnTimer = 0;
        this.scrollY = 50;
        this.hitCount = 0;
        this.gameScreen.rightHeld = false;
        this.gameScreen.upHeld = false;
        this.gameScreen.downHeld = false;

        // Stones sit edge to edge in screen-width units. With 60 px stones on a 240 px screen, x
        // is 0, 0.25, 0.5 and so on; with 40 px tall stones on a 320 px screen, y is (320 - 20) /
        // 320 = 0.9375. The index i % 12 gives stones 5 to 7 the stone7 picture.
        for (int i = 0; i < this.stones.length; i++) {
            stones[i].imageIndex = i % stoneImages.length;
            float startX = i * (this.stoneImages[stones[i].imageIndex].getWidth() / screenWidth);
            stones[i].init(startX, (screenHeight - this.stoneImages[stones[i].imageIndex].getHeight() / 2) / screenHeight, stones[i].imageIndex);
        }

        for (int i = 0; i < this.bushSprites.length; i++) {
            // Clouds and bushes are spaced one sky width apart, starting 0.07 left of the edge. A
            // cloud's type is 0 or 1 at random (abs of nextInt() % 2), and a bush's type cycles 0,
            // 1, 2.
            this.cloudSprites[i].init(i * (this.skyImages[0].getWidth() / screenWidth) - 0.07f, 0.0f, Math.abs(this.random.nextInt() % 2));
            this.bushSprites[i].init(i * (this.skyImages[0].getWidth() / screenWidth) - 0.07f, 0.1f, i % 3);
        }

        // Each particle gets its own index i as the fifth init argument and is parked at -100,
        // -100.
        for (int i = 0; i < this.particles.length; i++) {
            this.particles[i].init(-100.0f, -100.0f, 0.0f, 0.0f, i, 0);
        }

        for (int i = 0; i < this.effects.length; i++) {
            this.effects[i].init(-100.0f, -100.0f, 0.0f, 0.0f, 0, 0);
        }

        // Each single effect sprite, and below every debris sprite and bullet, starts at x -2.
        this.powerUp.init(-2.0f, 0.1f, 0.1f, 0.0f, 0, 0);
        this.splashEffect.init(-2.0f, -2.0f, 0.0f, 0.01f, 0, 0);
        this.smokeEffect.init(-2.0f, -2.0f, 0.0f, 0.01f, 0, 0);
        this.coinEffect.init(-2.0f, 0.5f, 0.01f, 0.0f, 0, 50);

        for (int i = 0; i < this.debris.length; i++) {
            this.debris[i].init(-2.0f, -2.0f, 0.0f, 0.01f, 0, 0);
        }

        for (int i = 0; i < this.bullets.length; i++) {
            this.bullets[i].init(-2.0f, -2.0f);
        }

        // The player starts 13% across and 56% down in the screen fractions that drawGame
        // multiplies into pixels.
        this.player.setPosition(0.13f, 0.56f, 0.0f);
        this.scrollSpeed = 0.05f;

        // Only after the last life is gone do score, bonusScore and lives start over. A lost life
        // keeps the score and the bonus.
        if (this.lives <= 0) {
            this.score = 0;
            this.bonusScore = 0;
            this.lives = 3;
        }

        // jumpSpeed is the velocityY that the key handler gives a jump. It is negative, and y
        // grows downward in drawGame's pixel mapping.
        this.jumpSpeed = -0.06f;
        this.gravity = 0.01f;
    }

    /**
     * Routes a release by gameState. States 17 and 18 go to the skip and resume buttons; states 0,
     * 19 and any other value ignore it.
     */
    public final void pointerReleased(int x, int y) {
        switch (gameState) {
            case 1:
                this.gameScreen.handleTouch(POINTER_RELEASED, x, y);
                break;
            case 2:
                this.handleMainMenuClick(POINTER_RELEASED, x, y);
                break;
            case 4:
                this.handleOptionsClick(POINTER_RELEASED, x, y);
                break;
            case 5:
            case 20:
                this.handleHelpScreenClick(POINTER_RELEASED, x, y);
                break;
            case 12:
                this.handlePauseMenuClick(POINTER_RELEASED, x, y);
                break;
            case 13:
                this.handleGameOverClick(POINTER_RELEASED, x, y);
                break;
            case 14:
                this.handleAboutClick(POINTER_RELEASED, x, y);
                break;
            case 17:
                this.handleSkipButton(POINTER_RELEASED, x, y);
                break;
            case 18:
                this.handleResumeButton(POINTER_RELEASED, x, y);
                break;
        }
    }

    /**
     * Drags reach the same handlers, except in states 17 and 18. Only the main-menu and life-lost
     * handlers act on a drag, re-highlighting the button under the finger; the others ignore
     * drags.
     */
    protected final void pointerDragged(int x, int y) {
        switch (gameState) {
            case 1:
                this.gameScreen.handleTouch(POINTER_DRAGGED, x, y);
                break;
            case 2:
                this.handleMainMenuClick(POINTER_DRAGGED, x, y);
                break;
            case 4:
                this.handleOptionsClick(POINTER_DRAGGED, x, y);
                break;
            case 5:
            case 20:
                this.handleHelpScreenClick(POINTER_DRAGGED, x, y);
                break;
            case 12:
                this.handlePauseMenuClick(POINTER_DRAGGED, x, y);
                break;
            case 13:
                this.handleGameOverClick(POINTER_DRAGGED, x, y);
                break;
            case 14:
                this.handleAboutClick(POINTER_DRAGGED, x, y);
                break;
        }
    }

    /**
     * Same routing as pointerReleased, followed by the click sound.
     */
    public final void pointerPressed(int x, int y) {
        switch (gameState) {
            case 1:
                this.gameScreen.handleTouch(POINTER_PRESSED, x, y);
                break;
            case 2:
                this.handleMainMenuClick(POINTER_PRESSED, x, y);
                break;
            case 4:
                this.handleOptionsClick(POINTER_PRESSED, x, y);
                break;
            case 5:
            case 20:
                this.handleHelpScreenClick(POINTER_PRESSED, x, y);
                break;
            case 12:
                this.handlePauseMenuClick(POINTER_PRESSED, x, y);
                break;
            case 13:
                this.handleGameOverClick(POINTER_PRESSED, x, y);
                break;
            case 14:
                this.handleAboutClick(POINTER_PRESSED, x, y);
                break;
            case 17:
                this.handleSkipButton(POINTER_PRESSED, x, y);
                break;
            case 18:
                this.handleResumeButton(POINTER_PRESSED, x, y);
                break;
        }
        // menuIndex is non-zero here when the press landed on a button, or when no handler ran and
        // an earlier value remains, as in states 0 and 19; either way the click plays.
        if (this.menuIndex != 0) {
            this.playSound(1);
        }
    }

    /**
     * Skip button of the intro (state 17). A press inside it arms menuIndex 1, and a release while
     * armed moves on to the map in state 18, wherever the finger is.
     */
    private boolean handleSkipButton(int type, int x, int y) {
        int touchX;
        int touchY;
        
        if (type == POINTER_PRESSED) {
            this.menuIndex = 0;
            touchX = (int) this.screenWidth - this.skipButtonImage.getWidth();
            touchY = (int) this.screenHeight - this.skipButtonImage.getHeight();
            // The button's top-left corner is passed as the centre of the hit area. For a 60 by 40
            // px image on a 240 by 320 screen the centre is (180, 280), and x 115 to 245 with y
            // 255 to 305 counts as a hit.
            if (this.hitTest(touchX, touchY, this.skipButtonImage.getWidth(), this.skipButtonImage.getHeight() / 2, x, y, 5.0f)) {
                this.menuIndex = 1;
            }
        }
        if (type == POINTER_RELEASED) {
            switch (this.menuIndex) {
                case 1:
                    gameState = 18;
                    this.menuIndex = 0;
                    break;
            }
        }
        return true;
    }

    /**
     * Same button on the map (state 18). An armed release sets state 19 and resets the GameScreen.
     */
    private boolean handleResumeButton(int type, int x, int y) {
        int touchX;
        int touchY;
        
        if (type == POINTER_PRESSED) {
            this.menuIndex = 0;
            touchX = (int) this.screenWidth - this.skipButtonImage.getWidth();
            touchY = (int) this.screenHeight - this.skipButtonImage.getHeight();
            if (this.hitTest(touchX, touchY, this.skipButtonImage.getWidth(), this.skipButtonImage.getHeight() / 2, x, y, 5.0f)) {
                this.menuIndex = 1;
            }
        }
        if (type == POINTER_RELEASED) {
            switch (this.menuIndex) {
                case 1:
                    gameState = 19;
                    this.gameScreen.reset();
                    this.menuIndex = 0;
                    break;
            }
        }
        return true;
    }

    protected final void keyReleased(int keyCode) {
    }

    /**
     * Back on the about screen. A press arms menuIndex 1, a release returns to the main menu only
     * if it is also over the button, and every release clears menuIndex.
     */
    private boolean handleAboutClick(int type, int x, int y) {
        float touchX;
        float touchY;
        
        if (type == POINTER_PRESSED) {
            this.menuIndex = 0;
            // Back target: centred buttonWidth/2 in from the right edge and one font height above
            // the bottom. With buttonWidth 104, fontHeight 16 and a 240 by 320 screen, x 131 to
            // 245 and y 291 to 317 count.
            touchX = screenWidth - buttonWidth / 2;
            touchY = screenHeight - fontHeight;
            if (this.hitTest(touchX, touchY, buttonWidth / 2, this.fontHeight / 2, x, y, 5.0f)) {
                this.menuIndex = 1;
            }
        }
        if (type == POINTER_RELEASED) {
            switch (this.menuIndex) {
                case 1:
                    touchX = screenWidth - buttonWidth / 2;
                    touchY = screenHeight - fontHeight;
                    if (this.hitTest(touchX, touchY, buttonWidth / 2, this.fontHeight / 2, x, y, 5.0f)) {
                        gameState = 2;
                    }
                    break;
            }
            this.menuIndex = 0;
        }
        return true;
    }

    /**
     * Handles keys by gameState, using the game actions UP, DOWN and FIRE plus the raw key code
     * -7, and plays the click sound after any key in any state.
     */
    protected final void keyPressed(int keyCode) {
        int action = this.getGameAction(keyCode);
        switch (gameState) {
            // During play only the jump keys and -7 are handled; screen and canvas are aliases
            // used to reach GameScreen's jump fields.
            case 1: {
                GameScreen screen = this.gameScreen;
                int key = keyCode;
                GameCanvas canvas = screen.canvas;
                // letter keys of a QWERTY keyboard stand in for the keypad digits, '*' and '#'
                if (key == 'r') {
                    key = Canvas.KEY_NUM1;
                }
                if (key == 't') {
                    key = Canvas.KEY_NUM2;
                }
                if (key == 'y') {
                    key = Canvas.KEY_NUM3;
                }
                if (key == 'f') {
                    key = Canvas.KEY_NUM4;
                }
                if (key == 'g') {
                    key = Canvas.KEY_NUM5;
                }
                if (key == 'h') {
                    key = Canvas.KEY_NUM6;
                }
                if (key == 'v') {
                    key = Canvas.KEY_NUM7;
                }
                if (key == 'b') {
                    key = Canvas.KEY_NUM8;
                }
                if (key == 'n') {
                    key = Canvas.KEY_NUM9;
                }
                if (key == 'u') {
                    key = Canvas.KEY_STAR;
                }
                if (key == 'j') {
                    key = Canvas.KEY_POUND;
                }
                if (key == 'm') {
                    key = Canvas.KEY_NUM0;
                }
                // FIRE, UP or the 5 key (or g, mapped above) jumps.
                if (action == Canvas.FIRE || action == Canvas.UP || key == Canvas.KEY_NUM5) {
                    // A first jump needs the player on the ground and over a stone.
                    // player.stoneIndex is -1 when scrollStones found no stone under the player.
                    if (!canvas.player.jumping && canvas.player.stoneIndex >= 0) {
                        // Before a first jump every stone is put back on the bottom edge, its
                        // centre half its height above y 1.0; a 40 px stone on a 320 px screen
                        // gets 0.9375, the same value resetGame gives.
                        for (int j = 0; j < canvas.stones.length; j++) {
                            canvas.stones[j].y = 1.0f - canvas.stoneImages[canvas.stones[j].imageIndex].getHeight() / canvas.screenHeight / 2.0f;
                        }
                        // Each stone moves left one scrollSpeed step. When GameScreen.overlaps
                        // reports a stone touching the player (from half the stone's size and half
                        // the character height), the player is set at rest, and the lines after
                        // the loop then start the jump regardless.
                        for (int j = 0; j < canvas.stones.length; j++) {
                            canvas.stones[j].x = canvas.stones[j].x - canvas.scrollSpeed;
                            if (GameScreen.overlaps(canvas.stones[j].x, canvas.stones[j].y,
                                    canvas.stoneImages[canvas.stones[j].imageIndex].getWidth() / canvas.screenWidth / 2.0f,
                                    canvas.stoneImages[canvas.stones[j].imageIndex].getHeight() / canvas.screenHeight / 2.0f,
                                    canvas.player.x, canvas.player.y,
                                    canvas.characterFrames[0].getHeight() / canvas.screenHeight / 2.0f)) {
                                canvas.player.setPosition(canvas.player.x, canvas.player.y, 0.0f);
                                canvas.player.velocityY = 0.0f;
                                canvas.player.jumping = false;
                            }
                        }
                        // Starts the jump: velocityY takes jumpSpeed, y is lifted 0.08 at once,
                        // and GameScreen's jumpTimer and jumpPressed are set for its own update.
                        canvas.player.jumping = true;
                        canvas.player.velocityY = canvas.jumpSpeed;
                        canvas.player.y = canvas.player.y - 0.08f;
                        screen.jumpTimer = 0.0f;
                        screen.jumpPressed = true;
                        canvas.playSound(6);
                    } else if (canvas.player.jumping && !canvas.player.doubleJumping && canvas.player.stoneIndex > -1) {
                        canvas.player.doubleJumping = true;
                        canvas.player.velocityY = canvas.jumpSpeed;
                        canvas.player.y = canvas.player.y + 0.01f;
                        canvas.playSound(6);
                        canvas.playSound(6);
                    }
                    canvas.menuIndex = 0;
                }
                // Key code -7 pauses: all players stop and the pause menu opens with Continue
                // highlighted.
                if (key == -7) {
                    canvas.stopAllSounds();
                    gameState = 12;
                    canvas.menuIndex = 1;
                }
                break;
            }
            case 2: {
                GameCanvas gameCanvas = this;
                switch (action) {
                    // Up and down wrap through rows 1 to 4: UP from 1 gives 4, and DOWN from 4
                    // gives 1.
                    case Canvas.UP:
                        if (gameCanvas.menuIndex != 1) {
                            gameCanvas.menuIndex--;
                        } else {
                            gameCanvas.menuIndex = 4;
                        }
                        break;
                    case Canvas.DOWN:
                        if (gameCanvas.menuIndex != 4) {
                            gameCanvas.menuIndex++;
                        } else {
                            gameCanvas.menuIndex = 1;
                        }
                        break;
                    case Canvas.FIRE:
                        // Row 1 resets the GameScreen and opens the intro (17), row 2 the about
                        // screen, row 3 options with Help highlighted, and row 4 ends the MIDlet.
                        switch (gameCanvas.menuIndex) {
                            case 1:
                                gameCanvas.menuIndex = 0;
                                gameCanvas.gameScreen.reset();
                                gameState = 17;
                                break;
                            case 2:
                                gameState = 14;
                                gameCanvas.menuIndex = 0;
                                break;
                            case 3:
                                gameState = 4;
                                gameCanvas.menuIndex = 1;
                                break;
                            case 4:
                                gameCanvas.midlet.notifyDestroyed();
                                gameCanvas.menuIndex = 1;
                                break;
                        }
                        break;
                }
                break;
            }
            case 4: {
                GameCanvas gameCanvas = this;
                // Options has three rows (Help, Best Score, Sound), wrapping the same way between
                // 1 and 3.
                switch (action) {
                    case Canvas.UP:
                        if (gameCanvas.menuIndex != 1) {
                            gameCanvas.menuIndex--;
                        } else {
                            gameCanvas.menuIndex = 3;
                        }
                        break;
                    case Canvas.DOWN:
                        if (gameCanvas.menuIndex != 3) {
                            gameCanvas.menuIndex++;
                        } else {
                            gameCanvas.menuIndex = 1;
                        }
                        break;
                    case Canvas.FIRE:
                        switch (gameCanvas.menuIndex) {
                            case 1:
                                gameState = 5;
                                gameCanvas.menuIndex = 0;
                                break;
                            // Best Score keeps menuIndex at 2, so a FIRE back from state 20 shows
                            // the same row still highlighted.
                            case 2:
                                gameState = 20;
                                break;
                            case 3:
                                gameCanvas.soundEnabled = !gameCanvas.soundEnabled;
                                break;
                        }
                        break;
                }
                // -7 leaves options for the main menu with Run highlighted.
                if (keyCode == -7) {
                    gameState = 2;
                    gameCanvas.menuIndex = 1;
                }
                break;
            }
            case 5:
            case 20: {
                GameCanvas gameCanvas = this;
                // FIRE on help or best scores returns to options without touching menuIndex; -7
                // also highlights Help.
                if (action == Canvas.FIRE) {
                    gameState = 4;
                }
                if (keyCode == -7) {
                    gameState = 4;
                    gameCanvas.menuIndex = 1;
                }
                break;
            }
            case 12: {
                GameCanvas gameCanvas = this;
                switch (action) {
                    case Canvas.UP:
                        if (gameCanvas.menuIndex != 1) {
                            gameCanvas.menuIndex--;
                        } else {
                            gameCanvas.menuIndex = 3;
                        }
                        break;
                    case Canvas.DOWN:
                        if (gameCanvas.menuIndex != 3) {
                            gameCanvas.menuIndex++;
                        } else {
                            gameCanvas.menuIndex = 1;
                        }
                        break;
                    case Canvas.FIRE:
                        switch (gameCanvas.menuIndex) {
                            // 1 continues play, 2 goes home and restarts lives, score and
                            // bonusScore, 3 toggles sound.
                            default:
                                break;
                            case 1:
                                gameState = 1;
                                break;
                            case 2:
                                gameState = 2;
                                gameCanvas.menuIndex = 1;
                                gameCanvas.lives = 3;
                                gameCanvas.score = 0;
                                gameCanvas.bonusScore = 0;
                                break;
                            case 3:
                                gameCanvas.soundEnabled = !gameCanvas.soundEnabled;
                                break;
                        }
                        break;
                }
                if (keyCode == -7) {
                    gameState = 2;
                    gameCanvas.menuIndex = 1;
                    gameCanvas.lives = 3;
                    gameCanvas.score = 0;
                    gameCanvas.bonusScore = 0;
                }
                break;
            }
            case 13: {
                GameCanvas gameCanvas = this;
                // The life-lost screen has one keyboard row, Run, so UP and DOWN both select it.
                switch (action) {
                    case Canvas.UP:
                        gameCanvas.menuIndex = 1;
                        break;
                    case Canvas.DOWN:
                        gameCanvas.menuIndex = 1;
                        break;
                    case Canvas.FIRE:
                        switch (gameCanvas.menuIndex) {
                            case 1:
                                // Both branches restart play through state 19 with the background
                                // player started; when no lives are left, lives, score and
                                // bonusScore also start over.
                                if (gameCanvas.lives > 0) {
                                    gameCanvas.stopAllSounds();
                                    gameCanvas.gameScreen.reset();
                                    gameCanvas.playSound(0);
                                    gameState = 19;
                                    gameCanvas.menuIndex = 0;
                                } else {
                                    gameCanvas.stopAllSounds();
                                    gameCanvas.gameScreen.reset();
                                    gameCanvas.playSound(0);
                                    gameState = 19;
                                    gameCanvas.menuIndex = 0;
                                    gameCanvas.lives = 3;
                                    gameCanvas.score = 0;
                                    gameCanvas.bonusScore = 0;
                                }
                                break;
                            case 2:
                                gameState = 2;
                                gameCanvas.menuIndex = 1;
                                gameCanvas.lives = 3;
                                gameCanvas.score = 0;
                                gameCanvas.bonusScore = 0;
                                break;
                        }
                        break;
                }
                if (keyCode == -7) {
                    gameState = 2;
                    gameCanvas.menuIndex = 1;
                    gameCanvas.lives = 3;
                    gameCanvas.score = 0;
                    gameCanvas.bonusScore = 0;
                }
                break;
            }
            case 14: {
                GameCanvas gameCanvas = this;
                if (action == Canvas.FIRE) {
                    gameState = 2;
                    gameCanvas.menuIndex = 1;
                }
                if (keyCode == -7) {
                    gameState = 2;
                    gameCanvas.menuIndex = 1;
                }
                break;
            }
            case 17:
            case 18: {
                if (keyCode == -7) {
                    // State 18 is tested before 17, so one press moves the intro only as far as
                    // the map; testing 17 first would carry it straight through to state 19.
                    if (gameState == 18) {
                        gameState = 19;
                    }
                    if (gameState == 17) {
                        gameState = 18;
                    }
                }
                break;
            }
        }
        // Click sound for every key in every state, after any state change above.
        this.playSound(1);
    }

    /**
     * Draws a number with the bitmap digit strip. The strip is split into 11 equal columns, digit
     * d is copied from column d, and each glyph is placed one column width right of the last. For
     * 305 and a 220 px strip, the glyphs come from x 60, 0 and 100 and land at xPos, xPos + 20 and
     * xPos + 40.
     */
    final void drawNumber(Graphics graphics, int number, int xPos, int yPos) {
        String numberString = String.valueOf(number);
        for (int i = 0; i < numberString.length(); i++) {
            char digit = numberString.charAt(i);
            // Only the characters 0 to 9 map to columns, so number should be non-negative; a '-'
            // would give -3.
            int digitValue = digit - '0';
            int srcX = digitValue * this.fontImage.getWidth() / 11;
            int srcY = 0;
            graphics.drawRegion(this.fontImage, srcX, srcY,
                    fontImage.getWidth() / 11, fontImage.getHeight(),
                    0, xPos + i * fontImage.getWidth() / 11, yPos, 0);
        }
    }

    /**
     * Clears to white, draws the screen for gameState, then requests the next repaint and sleeps
     * 50 ms. This makes paint the frame loop, running no faster than about 20 frames a second.
     */
    public final void paint(Graphics graphics) {
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());

        switch (gameState) {
            case 0:
                // The counter advances once per paint: paints 1 to 39 show the logo, and paint 40
                // onward the splash image.
                this.splashTimer++;

                if (this.splashTimer < 40) {
                    graphics.drawImage(this.logoImage, (int) (screenWidth / 2f), (int) (screenHeight / 2f), Graphics.VCENTER | Graphics.HCENTER);
                } else {
                    graphics.drawImage(this.splashImage, (int) (screenWidth / 2f), (int) (screenHeight / 2f), Graphics.VCENTER | Graphics.HCENTER);
                }
                // On paint 81 the logo is released and the main menu takes over, after the splash
                // image has shown for 42 paints.
                if (this.splashTimer > 80) {
                    this.logoImage = null;
                    gameState = 2;
                }
                break;
            case 1:
            case 19:
                this.gameScreen.paint(graphics);
                break;
            case 2: {
                Graphics gfx = graphics;
                GameCanvas canvas = this;

                // Layout is recomputed on every menu paint, so the cached sizes follow any change
                // in canvas size. buttonWidth is the 13 characters of this sample times the width
                // of 'A': at 8 px per character a button is 104 px wide.
                canvas.label = "  Sound Off  ";
                canvas.canvasWidth = canvas.getWidth();
                canvas.canvasHeight = canvas.getHeight();
                canvas.centerX = canvas.canvasWidth / 2;
                canvas.centerY = canvas.canvasHeight / 2;
                canvas.fontHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight();
                canvas.buttonWidth = canvas.label.length() * Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).charWidth('A');
                canvas.label = null;
                gfx.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                gfx.setColor(0, 0, 0);
                gfx.fillRect(0, 0, canvas.canvasWidth, canvas.canvasHeight);
                gfx.setColor(0x006600);
                // Three nested fills: a black frame, a dark green panel inset 5 px with rounded
                // corners, and a lighter panel inset a tenth of each side.
                gfx.fillRoundRect(5, 5, canvas.canvasWidth - 2 * 5, canvas.canvasHeight - 2 * 5, 10, 10);
                gfx.setColor(0x009900);
                gfx.fillRoundRect(canvas.canvasWidth / 10, canvas.canvasHeight / 10, canvas.canvasWidth - 2 * (canvas.canvasWidth / 10), canvas.canvasHeight - 2 * (canvas.canvasHeight / 10), 7, 7);
                gfx.setColor(0x00FF00);
                // Four rows, each one font height tall. With h as half the font height rounded
                // down, their tops are centerY - 4h - 15, centerY - h - 15, centerY + 2h - 15 and
                // centerY + 5h - 15; for fontHeight 16 and centerY 160 these are 113, 137, 161 and
                // 185.
                gfx.fillRoundRect(canvas.centerX - canvas.buttonWidth / 2, canvas.centerY - 4 * (canvas.fontHeight / 2) - 15, canvas.buttonWidth, canvas.fontHeight, 0, 0);
                gfx.fillRoundRect(canvas.centerX - canvas.buttonWidth / 2, canvas.centerY - canvas.fontHeight / 2 - 15, canvas.buttonWidth, canvas.fontHeight, 0, 0);
                gfx.fillRoundRect(canvas.centerX - canvas.buttonWidth / 2, canvas.centerY + 2 * (canvas.fontHeight / 2) - 15, canvas.buttonWidth, canvas.fontHeight, 0, 0);
                gfx.fillRoundRect(canvas.centerX - canvas.buttonWidth / 2, canvas.centerY + canvas.fontHeight / 2 * 5 - 15, canvas.buttonWidth, canvas.fontHeight, 0, 0);
                gfx.setColor(0x006600);
                // The selected row is filled again in dark green, and below, its caption is drawn
                // in white while the others stay black.
                switch (canvas.menuIndex) {
                    case 1:
                        gfx.fillRoundRect(canvas.centerX - canvas.buttonWidth / 2, canvas.centerY - 4 * (canvas.fontHeight / 2) - 15, canvas.buttonWidth, canvas.fontHeight, 0, 0);
                        break;
                    case 2:
                        gfx.fillRoundRect(canvas.centerX - canvas.buttonWidth / 2, canvas.centerY - canvas.fontHeight / 2 - 15, canvas.buttonWidth, canvas.fontHeight, 0, 0);
                        break;
                    case 3:
                        gfx.fillRoundRect(canvas.centerX - canvas.buttonWidth / 2, canvas.centerY + 2 * (canvas.fontHeight / 2) - 15, canvas.buttonWidth, canvas.fontHeight, 0, 0);
                        break;
                    case 4:
                        gfx.fillRoundRect(canvas.centerX - canvas.buttonWidth / 2, canvas.centerY + canvas.fontHeight / 2 * 5 - 15, canvas.buttonWidth, canvas.fontHeight, 0, 0);
                        break;
                }

                if (canvas.menuIndex == 1) {
                    gfx.setColor(255, 255, 255);
                } else {
                    gfx.setColor(0, 0, 0);
                }
                canvas.label = "Run";
                // Captions start a sixth of the button width in from its left edge: with centerX
                // 120 and buttonWidth 104, at x 85.
                gfx.drawString(canvas.label, canvas.centerX - canvas.buttonWidth / 2 + canvas.buttonWidth / 6, canvas.centerY - 4 * (canvas.fontHeight / 2) - 15, Graphics.TOP | Graphics.LEFT);
                if (canvas.menuIndex == 2) {
                    gfx.setColor(255, 255, 255);
                } else {
                    gfx.setColor(0, 0, 0);
                }
                canvas.label = "About Us";
                gfx.drawString(canvas.label, canvas.centerX - canvas.buttonWidth / 2 + canvas.buttonWidth / 6, canvas.centerY - canvas.fontHeight / 2 - 15, Graphics.TOP | Graphics.LEFT);
                if (canvas.menuIndex == 3) {
                    gfx.setColor(255, 255, 255);
                } else {
                    gfx.setColor(0, 0, 0);
                }
                canvas.label = "Options";
                gfx.drawString(canvas.label, canvas.centerX - canvas.buttonWidth / 2 + canvas.buttonWidth / 6, canvas.centerY + 2 * (canvas.fontHeight / 2) - 15, Graphics.TOP | Graphics.LEFT);
                if (canvas.menuIndex == 4) {
                    gfx.setColor(255, 255, 255);
                } else {
                    gfx.setColor(0, 0, 0);
                }
                canvas.label = "Exit";
                gfx.drawString(canvas.label, canvas.centerX - canvas.buttonWidth / 2 + canvas.buttonWidth / 6, canvas.centerY + canvas.fontHeight / 2 * 5 - 15, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 4:
            case 20: {
                Graphics gfx = graphics;
                GameCanvas canvas = this;

                // These fills use canvasWidth and canvasHeight as cached by an earlier menu paint;
                // state 4 refreshes them only afterwards, and state 20 not at all.
                gfx.setColor(0, 0, 0);
                gfx.fillRect(0, 0, canvas.canvasWidth, canvas.canvasHeight);
                gfx.setColor(0x006600);
                gfx.fillRoundRect(5, 5, canvas.canvasWidth - 2 * 5, canvas.canvasHeight - 2 * 5, 10, 10);
                // Options uses the main menu's row spacing without the 15 px shift, with three
                // rows.
                if (gameState == 4) {
                    canvas.label = "  Sound Off  ";
                    canvas.canvasWidth = canvas.getWidth();
                    canvas.canvasHeight = canvas.getHeight();
                    canvas.centerX = canvas.canvasWidth / 2;
                    canvas.centerY = canvas.canvasHeight / 2;
                    canvas.fontHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight();
                    canvas.buttonWidth = canvas.label.length() * Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).charWidth('A');
                    canvas.label = null;
                    gfx.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                    gfx.setColor(0x009900);
                    gfx.fillRoundRect(canvas.canvasWidth / 10, canvas.canvasHeight / 10, canvas.canvasWidth - 2 * (canvas.canvasWidth / 10), canvas.canvasHeight - 2 * (canvas.canvasHeight / 10), 7, 7);
                    gfx.setColor(0x00FF00);
                    gfx.fillRoundRect(canvas.centerX - canvas.buttonWidth / 2, canvas.centerY - 4 * (canvas.fontHeight / 2), canvas.buttonWidth, canvas.fontHeight, 0, 0);
                    gfx.fillRoundRect(canvas.centerX - canvas.buttonWidth / 2, canvas.centerY - canvas.fontHeight / 2, canvas.buttonWidth, canvas.fontHeight, 0, 0);
                    gfx.fillRoundRect(canvas.centerX - canvas.buttonWidth / 2, canvas.centerY + 2 * (canvas.fontHeight / 2), canvas.buttonWidth, canvas.fontHeight, 0, 0);
                    gfx.setColor(0x006600);
                    switch (canvas.menuIndex) {
                        case 1:
                            gfx.fillRoundRect(canvas.centerX - canvas.buttonWidth / 2, canvas.centerY - 4 * (canvas.fontHeight / 2), canvas.buttonWidth, canvas.fontHeight, 0, 0);
                            break;
                        case 2:
                            gfx.fillRoundRect(canvas.centerX - canvas.buttonWidth / 2, canvas.centerY - canvas.fontHeight / 2, canvas.buttonWidth, canvas.fontHeight, 0, 0);
                            break;
                        case 3:
                            gfx.fillRoundRect(canvas.centerX - canvas.buttonWidth / 2, canvas.centerY + 2 * (canvas.fontHeight / 2), canvas.buttonWidth, canvas.fontHeight, 0, 0);
                            break;
                        default:
                            break;
                    }
                    if (canvas.menuIndex == 1) {
                        gfx.setColor(255, 255, 255);
                    } else {
                        gfx.setColor(0, 0, 0);
                    }
                    canvas.label = "Help";
                    gfx.drawString(canvas.label, canvas.centerX - canvas.buttonWidth / 2 + canvas.buttonWidth / 6, canvas.centerY - 4 * (canvas.fontHeight / 2), Graphics.TOP | Graphics.LEFT);
                    if (canvas.menuIndex == 2) {
                        gfx.setColor(255, 255, 255);
                    } else {
                        gfx.setColor(0, 0, 0);
                    }
                    canvas.label = "Best Score";
                    gfx.drawString(canvas.label, canvas.centerX - canvas.buttonWidth / 2 + canvas.buttonWidth / 6, canvas.centerY - canvas.fontHeight / 2, Graphics.TOP | Graphics.LEFT);
                    if (canvas.menuIndex == 3) {
                        gfx.setColor(255, 255, 255);
                    } else {
                        gfx.setColor(0, 0, 0);
                    }
                    // The sound row shows the current soundEnabled setting, so a toggle is visible
                    // on the next paint.
                    canvas.label = "Sound " + (canvas.soundEnabled ? " On" : " Off");
                    gfx.drawString(canvas.label, canvas.centerX - canvas.buttonWidth / 2 + canvas.buttonWidth / 6, canvas.centerY + 2 * (canvas.fontHeight / 2), Graphics.TOP | Graphics.LEFT);
                }

                if (gameState == 20) {
                    gfx.setColor(0x009900);
                    gfx.fillRoundRect(canvas.canvasWidth / 10, canvas.canvasHeight / 10, canvas.canvasWidth - 2 * (canvas.canvasWidth / 10), canvas.canvasHeight - 2 * (canvas.canvasHeight / 10), 7, 7);

                    // Both columns are shifted left by the digit count of getScore(0) times a
                    // twentieth of the strip width: with the text "0" and a 220 px strip, by 11
                    // px.
                    String scoreText = String.valueOf(canvas.scoreStore.getScore(0));
                    float textWidth = scoreText.length() * (canvas.fontImage.getWidth() / 20);

                    // Ranks 1 to 5 sit at x -0.3 and the scores from records 1 to 5 at x 0.1, with
                    // rows from y 0.75 down to -0.45 in steps of 0.3. On a 240 by 320 screen,
                    // before the shift, these are x 84 and 132 px and rows from 40 to 232 px.
                    canvas.drawNumber(gfx, 1, canvas.toScreenX(-0.3f) - (int) textWidth, canvas.toScreenY(0.75f));
                    canvas.drawNumber(gfx, 2, canvas.toScreenX(-0.3f) - (int) textWidth, canvas.toScreenY(0.45f));
                    canvas.drawNumber(gfx, 3, canvas.toScreenX(-0.3f) - (int) textWidth, canvas.toScreenY(0.15f));
                    canvas.drawNumber(gfx, 4, canvas.toScreenX(-0.3f) - (int) textWidth, canvas.toScreenY(-0.15f));
                    canvas.drawNumber(gfx, 5, canvas.toScreenX(-0.3f) - (int) textWidth, canvas.toScreenY(-0.45f));
                    canvas.drawNumber(gfx, canvas.scoreStore.getScore(1), canvas.toScreenX(0.1f) - (int) textWidth, canvas.toScreenY(0.75f));
                    canvas.drawNumber(gfx, canvas.scoreStore.getScore(2), canvas.toScreenX(0.1f) - (int) textWidth, canvas.toScreenY(0.45f));
                    canvas.drawNumber(gfx, canvas.scoreStore.getScore(3), canvas.toScreenX(0.1f) - (int) textWidth, canvas.toScreenY(0.15f));
                    canvas.drawNumber(gfx, canvas.scoreStore.getScore(4), canvas.toScreenX(0.1f) - (int) textWidth, canvas.toScreenY(-0.15f));
                    canvas.drawNumber(gfx, canvas.scoreStore.getScore(5), canvas.toScreenX(0.1f) - (int) textWidth, canvas.toScreenY(-0.45f));
                }
                canvas.drawBackButton(gfx);
                break;
            }
            case 5: {
                Graphics gfx = graphics;
                GameCanvas canvas = this;

                gfx.setColor(0, 0, 0);
                gfx.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
                // The help picture is loaded from its resource on each paint of this state, and
                // the about picture reference is dropped.
                canvas.aboutUsImage = null;
                canvas.helpImage = loadImage("helptext.jpg");
                gfx.drawImage(canvas.helpImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                canvas.drawBackButton(gfx);
                break;
            }
            case 12: {
                Graphics gfx = graphics;
                GameCanvas canvas = this;

                // The background again uses sizes from an earlier paint; the layout is refreshed
                // just below.
                gfx.setColor(0, 0, 0);
                gfx.fillRect(0, 0, canvas.canvasWidth, canvas.canvasHeight);
                gfx.setColor(0x006600);
                gfx.fillRoundRect(5, 5, canvas.canvasWidth - 2 * 5, canvas.canvasHeight - 2 * 5, 10, 10);
                gfx.setColor(0x009900);
                gfx.fillRoundRect(canvas.canvasWidth / 10, canvas.canvasHeight / 10, canvas.canvasWidth - 2 * (canvas.canvasWidth / 10), canvas.canvasHeight - 2 * (canvas.canvasHeight / 10), 7, 7);

                canvas.label = "  Sound Off  ";
                canvas.canvasWidth = canvas.getWidth();
                canvas.canvasHeight = canvas.getHeight();
                canvas.centerX = canvas.canvasWidth / 2;
                canvas.centerY = canvas.canvasHeight / 2;
                canvas.fontHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight();
                canvas.buttonWidth = canvas.label.length() * Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).charWidth('A');
                canvas.label = null;
                gfx.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
                gfx.setColor(255, 255, 255);
                // Large title with its bottom edge at centerY - 6h + 7 (119 px for fontHeight 16
                // and centerY 160), above the Continue row, whose top is at 128.
                gfx.drawString("Game Paused", (int) canvas.screenWidth / 2, canvas.centerY - (canvas.fontHeight / 2) * 6 + 7, Graphics.BOTTOM | Graphics.HCENTER);
                gfx.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                gfx.setColor(0x00FF00);
                // Continue, Home and Sound rows, with tops at centerY - 4h, centerY - h and
                // centerY + 2h, h being half the font height.
                gfx.fillRoundRect(canvas.centerX - canvas.buttonWidth / 2, canvas.centerY - 4 * (canvas.fontHeight / 2), canvas.buttonWidth, canvas.fontHeight, 0, 0);
                gfx.fillRoundRect(canvas.centerX - canvas.buttonWidth / 2, canvas.centerY - canvas.fontHeight / 2, canvas.buttonWidth, canvas.fontHeight, 0, 0);
                gfx.fillRoundRect(canvas.centerX - canvas.buttonWidth / 2, canvas.centerY + 2 * (canvas.fontHeight / 2), canvas.buttonWidth, canvas.fontHeight, 0, 0);
                gfx.setColor(0x006600);
                switch (canvas.menuIndex) {
                    case 1:
                        gfx.fillRoundRect(canvas.centerX - canvas.buttonWidth / 2, canvas.centerY - 4 * (canvas.fontHeight / 2), canvas.buttonWidth, canvas.fontHeight, 0, 0);
                        break;
                    case 2:
                        gfx.fillRoundRect(canvas.centerX - canvas.buttonWidth / 2, canvas.centerY - canvas.fontHeight / 2, canvas.buttonWidth, canvas.fontHeight, 0, 0);
                        break;
                    case 3:
                        gfx.fillRoundRect(canvas.centerX - canvas.buttonWidth / 2, canvas.centerY + 2 * (canvas.fontHeight / 2), canvas.buttonWidth, canvas.fontHeight, 0, 0);
                        break;
                    default:
                        break;
                }
                if (canvas.menuIndex == 1) {
                    gfx.setColor(255, 255, 255);
                } else {
                    gfx.setColor(0, 0, 0);
                }
                canvas.label = "Continue";
                gfx.drawString(canvas.label, canvas.centerX - canvas.buttonWidth / 2 + canvas.buttonWidth / 6, canvas.centerY - 4 * (canvas.fontHeight / 2), Graphics.TOP | Graphics.LEFT);

                if (canvas.menuIndex == 2) {
                    gfx.setColor(255, 255, 255);
                } else {
                    gfx.setColor(0, 0, 0);
                }
                canvas.label = "Home";
                gfx.drawString(canvas.label, canvas.centerX - canvas.buttonWidth / 2 + canvas.buttonWidth / 6, canvas.centerY - canvas.fontHeight / 2, Graphics.TOP | Graphics.LEFT);

                if (canvas.menuIndex == 3) {
                    gfx.setColor(255, 255, 255);
                } else {
                    gfx.setColor(0, 0, 0);
                }
                canvas.label = "Sound " + (canvas.soundEnabled ? " On" : " Off");
                gfx.drawString(canvas.label, canvas.centerX - canvas.buttonWidth / 2 + canvas.buttonWidth / 6, canvas.centerY + 2 * (canvas.fontHeight / 2), Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 13: {
                Graphics gfx = graphics;
                GameCanvas canvas = this;

                gfx.setColor(0, 0, 0);
                gfx.fillRect(0, 0, canvas.canvasWidth, canvas.canvasHeight);
                gfx.setColor(0x006600);
                gfx.fillRoundRect(5, 5, canvas.canvasWidth - 2 * 5, canvas.canvasHeight - 2 * 5, 10, 10);
                gfx.setColor(0x009900);
                gfx.fillRoundRect(canvas.canvasWidth / 10, canvas.canvasHeight / 10, canvas.canvasWidth - 2 * (canvas.canvasWidth / 10), canvas.canvasHeight - 2 * (canvas.canvasHeight / 10), 7, 7);

                canvas.label = "  Sound Off  ";
                canvas.canvasWidth = canvas.getWidth();
                canvas.canvasHeight = canvas.getHeight();
                canvas.centerX = canvas.canvasWidth / 2;
                canvas.centerY = canvas.canvasHeight / 2;
                canvas.fontHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight();
                canvas.buttonWidth = canvas.label.length() * Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).charWidth('A');
                canvas.label = null;
                gfx.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
                gfx.setColor(255, 255, 255);
                // "Game Over" shows only when lives is exactly 0, otherwise "Life Lost"; both
                // lines are placed by the digit strip's height, not the font's.
                if (canvas.lives == 0) {
                    gfx.drawString("Game Over", (int) canvas.screenWidth / 2, canvas.centerY - canvas.fontImage.getHeight() * 3, Graphics.BOTTOM | Graphics.HCENTER);
                } else {
                    gfx.drawString("Life Lost", (int) canvas.screenWidth / 2, canvas.centerY - canvas.fontImage.getHeight() * 3, Graphics.BOTTOM | Graphics.HCENTER);
                }
                gfx.drawString("Score", (int) canvas.screenWidth / 2, canvas.centerY - (2 * canvas.fontImage.getHeight() - 7), Graphics.BOTTOM | Graphics.HCENTER);

                // score and bonusScore are shown as one total, centred by its digit count: 1234
                // with 20 px glyphs is 80 px wide and starts 40 px left of centre.
                String scoreStr = String.valueOf(canvas.score + canvas.bonusScore);
                float scoreWidth = scoreStr.length() * (canvas.fontImage.getWidth() / 11);
                canvas.drawNumber(gfx, canvas.score + canvas.bonusScore, (int) (canvas.screenWidth / 2 - scoreWidth / 2), (int) canvas.screenHeight / 2 - canvas.fontImage.getHeight());
                gfx.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                gfx.setColor(0x00FF00);
                // A single button in the third-row position carries the Run caption, here centred
                // on centerX.
                gfx.fillRoundRect(canvas.centerX - canvas.buttonWidth / 2, canvas.centerY + 2 * (canvas.fontHeight / 2), canvas.buttonWidth, canvas.fontHeight, 0, 0);
                gfx.setColor(0x006600);
                switch (canvas.menuIndex) {
                    case 1:
                        gfx.fillRoundRect(canvas.centerX - canvas.buttonWidth / 2, canvas.centerY + 2 * (canvas.fontHeight / 2), canvas.buttonWidth, canvas.fontHeight, 0, 0);
                        break;
                    default:
                        break;
                }
                if (canvas.menuIndex == 1) {
                    gfx.setColor(255, 255, 255);
                } else {
                    gfx.setColor(0, 0, 0);
                }
                canvas.label = "Run";
                gfx.drawString(canvas.label, canvas.centerX, canvas.centerY + (canvas.fontHeight / 2) * 2, Graphics.TOP | Graphics.HCENTER);
                canvas.drawBackButton(gfx);
                break;
            }
            case 14: {
                Graphics gfx = graphics;
                GameCanvas canvas = this;

                canvas.helpImage = null;
                // The about picture is loaded again on every paint of this state, and the help
                // picture reference is dropped.
                canvas.aboutUsImage = loadImage("aboutus.png");
                gfx.setColor(0, 0, 0);
                gfx.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
                // Centred horizontally at screenWidth minus half its width minus 25, so a 200 px
                // picture on a 240 px screen is centred at 115; vertically it sits 30 px above the
                // middle.
                gfx.drawImage(canvas.aboutUsImage, (int) (canvas.screenWidth - canvas.aboutUsImage.getWidth() / 2) - 25, (int) canvas.screenHeight / 2 - 30, Graphics.VCENTER | Graphics.HCENTER);
                canvas.drawBackButton(gfx);
                break;
            }
            case 17:
            case 18: {
                this.drawGame(graphics);
                break;
            }
        }
        // Each paint requests the next one and then blocks 50 ms inside the paint call; this is
        // what repeats the drawing of every state and advances the splash timer and the intro.
        this.repaint();

        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Draws the intro (17) and the map (18), with the skip button on top in both.
     */
    private void drawGame(Graphics graphics) {
        if (gameState == 17) {
            // GameScreen advances the stones before they are drawn, so each paint moves the intro
            // one step.
            this.gameScreen.scrollStones();

            graphics.drawImage(this.skyImage, 0, 0, Graphics.TOP | Graphics.LEFT);

            for (int i = 0; i < this.stones.length; i++) {
                // Every stone is drawn with the first stone picture at one fixed height,
                // toScreenY(-0.87), which is 299 px on a 320 px screen; only x comes from the
                // stone.
                graphics.drawImage(this.stoneImages[0], (int) (this.stones[i].x * screenWidth), toScreenY(-0.87f), Graphics.VCENTER | Graphics.HCENTER);
            }

            // The run animation cycles through the eight character frames by GameScreen's
            // frameCount.
            Image characterImage = this.characterFrames[this.gameScreen.frameCount % this.characterFrames.length];
            int charScreenX = (int) (this.player.x * screenWidth);
            // Drawn 47 px lower than player.y alone would put it: with y 0.56 on a 320 px screen,
            // 179 + 47 = 226.
            int charScreenY = (int) (this.player.y * screenHeight) + 47;
            graphics.drawImage(characterImage, charScreenX, charScreenY, Graphics.VCENTER | Graphics.HCENTER);
        }
        
        if (gameState == 18) {
            graphics.drawImage(this.mapImage, (int) screenWidth / 2, (int) screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
        }
        // Drawn with its top-left at the bottom-right corner offset by its size, the same point
        // the skip and resume hit tests use as their centre.
        graphics.drawImage(this.skipButtonImage, (int) screenWidth - this.skipButtonImage.getWidth(), (int) screenHeight - this.skipButtonImage.getHeight(), Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Waits 50 ms once and requests a repaint; the frames after that come from paint.
     */
    public final void run() {
        try {
            Thread.sleep(50);
            this.repaint();
        } catch (InterruptedException e) {
        }
    }

    /**
     * Cuts ch.png into eight equal frames for the run animation.
     */
    private void loadCharacterImages() {
        characterFrames = new Image[8];
        Image animationSheet = loadImage("ch.png");
        for (int col = 0; col < 8; col++) {
            int srcX = col * animationSheet.getWidth() / 8;
            characterFrames[col] = Image.createImage(animationSheet, srcX, 0,
                    animationSheet.getWidth() / 8, animationSheet.getHeight(), 0);
        }
    }

    private void loadBirdImages() {
        birdImages = new Image[5];
        this.bird0Image = loadImage("b0.png");

        Image sheet = loadImage("bird.png");
        for (int i = 0; i < this.birdImages.length; i++) {
            // bird0Image is loaded separately, and bird.png gives five frames. Here the width is
            // divided before multiplying: a 203 px sheet gives 40 px frames at 0, 40, 80, 120 and
            // 160, leaving the last 3 px unused.
            int srcX = i * (sheet.getWidth() / this.birdImages.length);
            this.birdImages[i] = Image.createImage(sheet, srcX, 0,
                    sheet.getWidth() / this.birdImages.length, sheet.getHeight(), 0);
        }
    }

    /**
     * Life-lost screen by touch. Every event (press, drag or release) first re-highlights Back (2)
     * or Run (1), with Run winning if both hit; a release then acts only if it is still over that
     * button, and clears menuIndex.
     */
    private boolean handleGameOverClick(int type, int x, int y) {
        float touchX;
        float touchY;
        this.menuIndex = 0;

        // Back target, the same bottom-right area that drawBackButton labels.
        touchX = screenWidth - this.buttonWidth / 2;
        touchY = screenHeight - this.fontHeight;
        if (this.hitTest(touchX, touchY, buttonWidth / 2, this.fontHeight / 2, x, y, 5.0f)) {
            this.menuIndex = 2;
        }
        // Run target, centred at the screen's middle and at centerY + 2h, h being half the font
        // height.
        touchX = screenWidth / 2.0f;
        touchY = this.centerY + (fontHeight / 2) * 2;
        if (this.hitTest(touchX, touchY, buttonWidth / 2, this.fontHeight / 2, x, y, 5.0f)) {
            this.menuIndex = 1;
        }

        if (type == POINTER_RELEASED) {
            switch (this.menuIndex) {
                case 1:
                    touchX = screenWidth / 2.0f;
                    touchY = this.centerY + (fontHeight / 2) * 2;
                    if (this.hitTest(touchX, touchY, buttonWidth / 2, this.fontHeight / 2, x, y, 5.0f)) {
                        // Restarts play through state 19 with the background player started; on
                        // this path lives, score and bonusScore are left as they are.
                        this.stopAllSounds();
                        this.gameScreen.reset();
                        this.playSound(0);
                        gameState = 19;
                    }
                    break;
                case 2:
                    touchX = screenWidth - this.buttonWidth / 2;
                    touchY = screenHeight - this.fontHeight;
                    if (this.hitTest(touchX, touchY, buttonWidth / 2, this.fontHeight / 2, x, y, 5.0f)) {
                        // Back goes to the main menu, starts lives, score and bonusScore over, and
                        // silences every player.
                        gameState = 2;
                        this.lives = 3;
                        this.score = 0;
                        this.bonusScore = 0;
                        this.stopAllSounds();
                    }
                    break;
            }
            this.menuIndex = 0;
        }
        return true;
    }

    /**
     * Pause menu by touch. A press highlights Continue (1), Home (2) or Sound (3), playing the
     * click for the first two; a release acts only if it is still over the highlighted row, then
     * clears it.
     */
    private boolean handlePauseMenuClick(int type, int x, int y) {
        float touchX;
        float touchY;
        
        if (type == POINTER_PRESSED) {
            this.menuIndex = 0;
            // Row centres are centerY - 4h, centerY and centerY + 2h, h being half the font
            // height. With fontHeight 16 and centerY 160 that gives 128, 160 and 176, each
            // counting 13 px up or down.
            touchX = screenWidth / 2.0f;
            touchY = this.centerY - (fontHeight / 2) * 4;
            if (this.hitTest(touchX, touchY, buttonWidth / 2, this.fontHeight / 2, x, y, 5.0f)) {
                this.menuIndex = 1;
                this.playSound(1);
            }
            touchX = screenWidth / 2.0f;
            touchY = this.centerY;
            if (this.hitTest(touchX, touchY, buttonWidth / 2, this.fontHeight / 2, x, y, 5.0f)) {
                this.menuIndex = 2;
                this.playSound(1);
            }
            touchX = (int) (screenWidth / 2.0f);
            touchY = this.centerY + (fontHeight / 2) * 2;
            if (this.hitTest(touchX, touchY, buttonWidth / 2, this.fontHeight / 2, x, y, 5.0f)) {
                this.menuIndex = 3;
            }
            touchX = screenWidth - this.buttonWidth / 2;
            touchY = screenHeight - this.fontHeight;
            this.hitTest(touchX, touchY, buttonWidth / 2, this.fontHeight / 2, x, y, 5.0f);
        }

        if (type == POINTER_RELEASED) {
            switch (this.menuIndex) {
                case 1:
                    touchX = screenWidth / 2.0f;
                    touchY = this.centerY - (fontHeight / 2) * 4;
                    if (this.hitTest(touchX, touchY, buttonWidth / 2, this.fontHeight / 2, x, y, 5.0f)) {
                        gameState = 19;
                    }
                    break;
                case 2:
                    touchX = screenWidth / 2.0f;
                    touchY = this.centerY;
                    if (this.hitTest(touchX, touchY, buttonWidth / 2, this.fontHeight / 2, x, y, 5.0f)) {
                        gameState = 2;
                        this.lives = 3;
                        this.score = 0;
                        this.bonusScore = 0;
                    }
                    break;
                case 3:
                    touchX = (int) (screenWidth / 2.0f);
                    touchY = this.centerY + (fontHeight / 2) * 2;
                    if (this.hitTest(touchX, touchY, buttonWidth / 2, this.fontHeight / 2, x, y, 5.0f)) {
                        this.soundEnabled = !this.soundEnabled;
                    }
                    break;
                case 4:
                    touchX = screenWidth - this.buttonWidth / 2;
                    touchY = screenHeight - this.fontHeight;
                    this.hitTest(touchX, touchY, buttonWidth / 2, this.fontHeight / 2, x, y, 5.0f);
                    break;
            }
            this.menuIndex = 0;
        }
        return true;
    }

    /**
     * Draws "Back" right-aligned 5 px from the right edge, its top one font height above the
     * bottom, using the sizes cached by the last menu paint.
     */
    private void drawBackButton(Graphics graphics) {
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        this.label = "Back";
        graphics.setColor(255, 255, 255);
        graphics.drawString(this.label, this.canvasWidth - 5, this.canvasHeight - this.fontHeight, Graphics.TOP | Graphics.RIGHT);
        this.label = null;
    }

    /**
     * Main menu by touch. Every event re-highlights the row under the point, a later row winning
     * where targets overlap; a release acts on the highlighted row without a second position
     * check, then clears it.
     */
    private boolean handleMainMenuClick(int type, int x, int y) {
        this.menuIndex = 0;
        // Targets are centred at centerX and at centerY - 4h, centerY - h, centerY + 2h and
        // centerY + 5h, h being half the font height. Each reaches buttonWidth/2 + 5 px to either
        // side and h + 5 px up and down.
        if (this.hitTest(this.centerX, this.centerY - 4 * (this.fontHeight / 2), this.buttonWidth / 2, this.fontHeight / 2, x, y, 5.0f)) {
            this.menuIndex = 1;
        }
        if (this.hitTest(this.centerX, this.centerY - this.fontHeight / 2, this.buttonWidth / 2, this.fontHeight / 2, x, y, 5.0f)) {
            this.menuIndex = 2;
        }
        if (this.hitTest(this.centerX, this.centerY + 2 * (this.fontHeight / 2), this.buttonWidth / 2, this.fontHeight / 2, x, y, 5.0f)) {
            this.menuIndex = 3;
        }
        if (this.hitTest(this.centerX, this.centerY + this.fontHeight / 2 * 5, this.buttonWidth / 2, this.fontHeight / 2, x, y, 5.0f)) {
            this.menuIndex = 4;
        }
        if (type == POINTER_RELEASED) {
            switch (this.menuIndex) {
                case 1:
                    // Run resets the GameScreen and opens the intro, as the FIRE key does.
                    this.gameScreen.reset();
                    gameState = 17;
                    break;
                case 2:
                    gameState = 14;
                    break;
                case 3:
                    gameState = 4;
                    break;
                case 4:
                    this.midlet.notifyDestroyed();
                    break;
            }
            this.menuIndex = 0;
        }
        return true;
    }

    /**
     * Options by touch. A press highlights Back (4) or one of Help, Best Score and Sound (1 to 3);
     * a release repeats the hit test for that one target before acting, and clears menuIndex
     * either way.
     */
    private boolean handleOptionsClick(int type, int x, int y) {
        float touchX;
        float touchY;
        
        if (type == POINTER_PRESSED) {
            this.menuIndex = 0;
            touchX = screenWidth - this.buttonWidth / 2;
            touchY = screenHeight - this.fontHeight;
            if (this.hitTest(touchX, touchY, buttonWidth / 2, this.fontHeight / 2, x, y, 5.0f)) {
                this.menuIndex = 4;
            }
            touchX = screenWidth / 2.0f;
            touchY = this.centerY - (fontHeight / 2) * 4;
            if (this.hitTest(touchX, touchY, buttonWidth / 2, this.fontHeight / 2, x, y, 5.0f)) {
                this.menuIndex = 1;
            }
            touchX = screenWidth / 2.0f;
            touchY = this.centerY;
            if (this.hitTest(touchX, touchY, buttonWidth / 2, this.fontHeight / 2, x, y, 5.0f)) {
                this.menuIndex = 2;
            }
            touchX = screenWidth / 2.0f;
            touchY = this.centerY + (fontHeight / 2) * 2;
            if (this.hitTest(touchX, touchY, buttonWidth / 2, this.fontHeight / 2, x, y, 5.0f)) {
                this.menuIndex = 3;
            }
        }
        if (type == POINTER_RELEASED) {
            switch (this.menuIndex) {
                case 1:
                    touchX = screenWidth / 2.0f;
                    touchY = this.centerY - (fontHeight / 2) * 4;
                    if (this.hitTest(touchX, touchY, buttonWidth / 2, this.fontHeight / 2, x, y, 5.0f)) {
                        gameState = 5;
                    }
                    break;
                case 2:
                    touchX = screenWidth / 2.0f;
                    touchY = this.centerY;
                    if (this.hitTest(touchX, touchY, buttonWidth / 2, this.fontHeight / 2, x, y, 5.0f)) {
                        gameState = 20;
                    }
                    break;
                case 3:
                    touchX = screenWidth / 2.0f;
                    touchY = this.centerY + (fontHeight / 2) * 2;
                    if (this.hitTest(touchX, touchY, buttonWidth / 2, this.fontHeight / 2, x, y, 5.0f)) {
                        this.soundEnabled = !this.soundEnabled;
                    }
                    break;
                case 4:
                    touchX = screenWidth - this.buttonWidth / 2;
                    touchY = screenHeight - this.fontHeight;
                    if (this.hitTest(touchX, touchY, buttonWidth / 2, this.fontHeight / 2, x, y, 5.0f)) {
                        gameState = 2;
                    }
                    break;
            }
            this.menuIndex = 0;
        }
        return true;
    }

    /**
     * Help and best-score screens by touch. Only Back is active: a press arms it, and a release
     * returns to options if it is still over the button.
     */
    private boolean handleHelpScreenClick(int type, int x, int y) {
        float touchX;
        float touchY;
        
        if (type == POINTER_PRESSED) {
            this.menuIndex = 0;
            touchX = screenWidth - buttonWidth / 2;
            touchY = screenHeight - fontHeight;
            if (this.hitTest(touchX, touchY, buttonWidth / 2, this.fontHeight / 2, x, y, 5.0f)) {
                this.menuIndex = 1;
            }
        }

        if (type == POINTER_RELEASED) {
            switch (this.menuIndex) {
                case 1:
                    touchX = screenWidth - buttonWidth / 2;
                    touchY = screenHeight - fontHeight;
                    if (this.hitTest(touchX, touchY, buttonWidth / 2, this.fontHeight / 2, x, y, 5.0f)) {
                        gameState = 4;
                    }
                    break;
            }
            this.menuIndex = 0;
        }
        return true;
    }

    /**
     * True where px, py lies within margin px of the target given by its centre and half sizes. For
     * a centre of (120, 100), half sizes 40 by 10 and a margin of 5, x 75 to 165 and y 85 to 115
     * count as a hit.
     */
    private static boolean hitTest(float targetX, float targetY, float halfWidth, float halfHeight, float px, float py, float margin) {
        float deltaX = Math.abs(px - targetX);
        float deltaY = Math.abs(py - targetY);
        if (deltaX <= halfWidth + margin && deltaY <= halfHeight + margin) {
            return true;
        }
        return false;
    }

    /**
     * Plays effect slot index when soundEnabled. First every effect player sitting in PREFETCHED
     * is closed and replaced, then the chosen player starts unless it is already STARTED. Any
     * exception, from a null slot or from the media API, is swallowed, so the game carries on
     * without that sound.
     */
    public final void playSound(int index) {
        try {
            // Garbage collection is requested before every sound, including when sound is off.
            System.gc();
            if (soundEnabled) {
                // Each effect player left in PREFETCHED is closed and rebuilt from its resource,
                // so a later start opens a fresh stream. Slot 0 is left to playMusic.
                if (midiPlayers[2] != null && midiPlayers[2].getState() == Player.PREFETCHED) {
                    midiPlayers[2].close();
                    midiPlayers[2] = Manager.createPlayer(
                            getClass().getResourceAsStream("/Coin.mid"), "audio/midi");
                }
                if (midiPlayers[3] != null && midiPlayers[3].getState() == Player.PREFETCHED) {
                    midiPlayers[3].close();
                    midiPlayers[3] = Manager.createPlayer(
                            getClass().getResourceAsStream("/gameover.mid"), "audio/midi");
                }
                if (midiPlayers[4] != null && midiPlayers[4].getState() == Player.PREFETCHED) {
                    midiPlayers[4].close();
                    midiPlayers[4] = Manager.createPlayer(
                            getClass().getResourceAsStream("/helicoptor.mid"), "audio/midi");
                }
                if (midiPlayers[6] != null && midiPlayers[6].getState() == Player.PREFETCHED) {
                    midiPlayers[6].close();
                    midiPlayers[6] = Manager.createPlayer(
                            getClass().getResourceAsStream("/Jump.mid"), "audio/midi");
                }
                if (midiPlayers[1] != null && midiPlayers[1].getState() == Player.PREFETCHED) {
                    midiPlayers[1].close();
                    midiPlayers[1] = Manager.createPlayer(
                            getClass().getResourceAsStream("/Button.mid"), "audio/midi");
                }
                if (midiPlayers[7] != null && midiPlayers[7].getState() == Player.PREFETCHED) {
                    midiPlayers[7].close();
                    midiPlayers[7] = Manager.createPlayer(
                            getClass().getResourceAsStream("/blast.mid"), "audio/midi");
                }
                // A player that is already STARTED is left running, so a repeated request does not
                // restart it from the beginning.
                if (midiPlayers[index].getState() != Player.STARTED) {
                    midiPlayers[index].start();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Starts slot 0 looping when soundEnabled, replacing it first if it sits in PREFETCHED; any
     * failure is swallowed.
     */
    public final void playMusic(int index) {
        try {
            if (soundEnabled) {
                System.gc();
                if (this.midiPlayers[0] != null && this.midiPlayers[0].getState() == Player.PREFETCHED) {
                    this.midiPlayers[0].close();
                    this.midiPlayers[0] = Manager.createPlayer(
                            this.getClass().getResourceAsStream("/background.mid"), "audio/midi");
                }
                this.midiPlayers[0].realize();
                // A loop count of -1 makes the player repeat without end.
                this.midiPlayers[0].setLoopCount(-1);
                this.midiPlayers[0].start();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stops every non-null player. An exception from one player ends the loop there, and the later
     * slots are left as they were.
     */
    public final void stopAllSounds() {
        try {
            for (int i = 0; i < midiPlayers.length; i++) {
                if (midiPlayers[i] != null) {
                    midiPlayers[i].stop();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Maps -1..1 across to 0..screenWidth: -0.3 on a 240 px screen gives 84.
     */
    private int toScreenX(float x) {
        return (int) ((x + 1.0f) * this.screenWidth / 2.0f);
    }

    /**
     * Maps 1..-1 down to 0..screenHeight, with y pointing up: 0.75 on a 320 px screen gives 40.
     */
    private int toScreenY(float y) {
        return (int) ((1.0f - y) * this.screenHeight / 2.0f);
    }

    /**
     * Folds the finished run's total, score plus bonusScore, into highScores, sorts them highest
     * first, and writes all five back to records 1 to 5.
     */
    public final void saveHighScores() {
        int currentScore = this.score + this.bonusScore;
        // Compared against slot 4, the lowest. A beaten score is stored as it is: with [50, 30, 0,
        // 0, 0] and 40, slot 4 becomes 40 and the sort gives [50, 40, 30, 0, 0].
        if (currentScore > this.highScores[this.highScoreIndex]) {
            this.highScores[this.highScoreIndex] = currentScore;
            // highScoreIndex is 4 after loadHighScores, so this step leaves it unchanged.
            if (this.highScoreIndex < this.highScores.length - 1) {
                this.highScoreIndex++;
            }
        }
        // Five passes of adjacent swaps, each moving a larger value one step left; five passes are
        // enough to order five values.
        for (int i = 0; i < this.highScores.length; i++) {
            for (int j = 0; j < this.highScores.length - 1; j++) {
                if (this.highScores[j + 1] > this.highScores[j]) {
                    int temp = this.highScores[j + 1];
                    this.highScores[j + 1] = this.highScores[j];
                    this.highScores[j] = temp;
                }
            }
        }
        // record ids start at 1
        for (int i = 0; i < this.highScores.length; i++) {
            int recordId = i + 1;
            // Each record has its own try, so a failed write skips only that slot. Each record is
            // the four-byte big-endian int written by DataOutputStream.
            try {
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                DataOutputStream dataStream = new DataOutputStream(byteStream);
                dataStream.writeInt(this.highScores[i]);
                dataStream.flush();
                byte[] record = byteStream.toByteArray();
                this.scoreStore.recordStore.setRecord(recordId, record, 0, record.length);
                byteStream.reset();
                byteStream.close();
                dataStream.close();
            } catch (Exception e) {
            }
        }
    }
}
