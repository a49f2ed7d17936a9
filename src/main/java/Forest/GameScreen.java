/*
 * Advances and draws one frame per paint call. paint first moves the game through scrollStones,
 * movePlayer and moveCoin in that order, then draws the sky, stones, coin, player, score, lives
 * and buttons back to front. Every position is a fraction of the screen, multiplied by screenWidth
 * or screenHeight only when drawn or compared with pixels. All game objects live on the
 * GameCanvas, which this class changes in place. Taps reach the game through handleTouch, and a
 * fall leaves play by setting gameState to 13.
 */
package Forest;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The play screen, states 19 and 1: the 3-2-1 count, then the run over the scrolling stones with
 * the jumping player and the coin. It works on the objects GameCanvas prepares and resetGame lays
 * out.
 */
final class GameScreen {

    /**
     * Frames each count image shows, about a second at 50 ms a frame.
     */
    private static final int COUNT_FRAMES = 20;

    GameCanvas canvas;

    boolean leftHeld;
    boolean rightHeld;
    boolean upHeld;
    boolean downHeld;
    /**
     * Set by a jump and cleared by the landing.
     */
    boolean jumpPressed;
    /**
     * Frames since the last jump.
     */
    float jumpTimer;
    /**
     * scrollStones advances it once per scrolled frame, and paint does not scroll during the
     * count, so the character's animation holds still there.
     */
    int frameCount;
    /**
     * Counts stones recycled by scrollStones, in the intro as well as in play; reset clears it.
     */
    int stonesCycled;
    /**
     * Frames shown of the 3-2-1 count. It starts over once play begins, so every entry to state 19
     * counts down again.
     */
    private int countdown;

    GameScreen(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Lays out a new run through canvas.resetGame and clears this screen's counters.
     */
    final void reset() {
        this.canvas.resetGame();
        this.frameCount = 0;
        this.stonesCycled = 0;
        this.jumpTimer = 0.0f;
        this.jumpPressed = false;
        this.countdown = 0;
    }

    /**
     * True where the rectangle given by its centre and half sizes meets the circle. The point of
     * the rectangle nearest the circle's centre is compared with the radius.
     */
    static boolean overlaps(float x, float y, float halfWidth, float halfHeight, float circleX, float circleY, float radius) {
        // Clamping the circle's centre into the rectangle gives its nearest point. A circle at
        // (0.5, 0.2) against a rectangle centred at (0.5, 0.5) with half height 0.1 clamps to
        // (0.5, 0.4), so the distance is 0.2 and they overlap only for a radius of 0.2 or more.
        float nearestX = Math.max(x - halfWidth, Math.min(circleX, x + halfWidth));
        float nearestY = Math.max(y - halfHeight, Math.min(circleY, y + halfHeight));
        float deltaX = circleX - nearestX;
        float deltaY = circleY - nearestY;
        // Squared distances avoid a square root. With radius 0 this becomes a point-in-rectangle
        // test, edges included, which handleTouch uses for its buttons.
        return deltaX * deltaX + deltaY * deltaY <= radius * radius;
    }

    /**
     * Scrolls the stones left by scrollSpeed, moves a stone that has left the screen behind the
     * last one and finds the stone under the player. The intro (17) and play (1) both use it.
     */
    final void scrollStones() {
        GameCanvas canvas = this.canvas;
        this.frameCount++;
        // stones that left the screen are moved behind the last one
        for (int j = 0; j < canvas.stones.length; j++) {
            // -0.5 is half a screen past the left edge. This loop runs before this frame's scroll,
            // so spacing is measured against unscrolled neighbours and stays right once all stones
            // shift alike.
            if (canvas.stones[j].x < -0.5f) {
                // This random index only decides the spacing below. It is then replaced by the
                // neighbour's index.
                canvas.stones[j].imageIndex = Math.abs(canvas.random.nextInt() % canvas.stoneImages.length);
                this.stonesCycled++;
                // Stone 0 follows the last stone, so the array works as a ring and stones follow
                // each other on screen in index order.
                if (j > 0) {
                    // Centres are set half the sum of the two widths apart, so the edges meet.
                    // Two 60 px stones on a 240 px screen are 0.25 apart.
                    canvas.stones[j].x = canvas.stones[j - 1].x + (canvas.stoneImages[canvas.stones[j - 1].imageIndex].getWidth() / canvas.screenWidth +
                            canvas.stoneImages[canvas.stones[j].imageIndex].getWidth() / canvas.screenWidth) / 2f;
                } else {
                    canvas.stones[j].x = canvas.stones[canvas.stones.length - 1].x + (canvas.stoneImages[canvas.stones[canvas.stones.length - 1].imageIndex].getWidth() /
                            canvas.screenWidth + canvas.stoneImages[canvas.stones[j].imageIndex].getWidth() / canvas.screenWidth) / 2f;
                }
                canvas.stones[j].imageIndex = canvas.stones[j > 0 ? j - 1 : canvas.stones.length - 1].imageIndex;
                // Copying the neighbour's y keeps every placed stone at the height of the one
                // before it.
                canvas.stones[j].y = (j > 0 ? canvas.stones[j - 1].y : canvas.stones[canvas.stones.length - 1].y);
                // In play each stone that passes scores one, and now and then a placed stone
                // goes one stone width further on, leaving a gap to jump.
                if (GameCanvas.gameState == 1) {
                    canvas.score++;
                    // The remainder is 0 for about one call in four, negative values included.
                    // Phone.gaps in the tests fixes it to always or never.
                    if (canvas.random.nextInt() % 4 == 0) {
                        canvas.stones[j].x += canvas.stoneImages[canvas.stones[j].imageIndex].getWidth() / canvas.screenWidth;
                    }
                }
            }
        }
        // Recomputed every frame. It stays -1 when no stone lies under the player, which
        // blocks the first jump in keyPressed.
        canvas.player.stoneIndex = -1;
        for (int j = 0; j < canvas.stones.length; j++) {
            // The scroll comes before the under-player test, so the index found matches the
            // positions drawn this frame.
            canvas.stones[j].x -= canvas.scrollSpeed;
            // The spans are compared horizontally using character frame 0's width. When
            // several stones overlap the player, the highest index wins.
            if (canvas.stones[j].x - canvas.stoneImages[canvas.stones[j].imageIndex].getWidth() / canvas.screenWidth / 2f <
                    canvas.player.x + canvas.characterFrames[0].getWidth() / canvas.screenWidth / 2f && canvas.stones[j].x +
                    canvas.stoneImages[canvas.stones[j].imageIndex].getWidth() / canvas.screenWidth / 2f >
                    canvas.player.x - canvas.characterFrames[0].getWidth() / canvas.screenWidth / 2f) {
                canvas.player.stoneIndex = j;
            }
        }
    }

    /**
     * Advances and draws one frame. State 19 holds the scene still under the count, then starts
     * play. State 1 scrolls the stones, moves the player and the coin, and takes a life for a fall.
     */
    final void paint(Graphics graphics) {
        GameCanvas canvas = this.canvas;
        if (GameCanvas.gameState == 19) {
            this.countdown++;
            // The count lasts 3 * 20 = 60 frames. On the 60th call play starts, and this same
            // paint already draws without a count image.
            if (this.countdown >= 3 * COUNT_FRAMES) {
                this.countdown = 0;
                GameCanvas.gameState = 1;
                canvas.gameRunning = true;
                canvas.playMusic(0);
            }
        } else {
            // jumpTimer advances only in play, not during the count.
            this.jumpTimer++;
            // The order matters: stones move first, so movePlayer lands the player on this frame's
            // stone positions, and moveCoin tests the position he lands at.
            this.scrollStones();
            this.movePlayer();
            this.moveCoin();
        }

        graphics.drawImage(canvas.skyImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < canvas.stones.length; i++) {
            Stone stone = canvas.stones[i];
            // Images are anchored at their centre, so x and y are centres: x 0.5 on a 240 px
            // screen draws at 120.
            graphics.drawImage(canvas.stoneImages[stone.imageIndex], (int) (stone.x * canvas.screenWidth), (int) (stone.y * canvas.screenHeight), Graphics.VCENTER | Graphics.HCENTER);
        }
        graphics.drawImage(canvas.coinImages[canvas.coinEffect.frame], (int) (canvas.coinEffect.x * canvas.screenWidth), (int) (canvas.coinEffect.y * canvas.screenHeight), Graphics.VCENTER | Graphics.HCENTER);
        // Frame index wraps: with 4 frames, frameCount 9 shows frame 1.
        Image characterImage = canvas.characterFrames[this.frameCount % canvas.characterFrames.length];
        graphics.drawImage(characterImage, (int) (canvas.player.x * canvas.screenWidth), (int) (canvas.player.y * canvas.screenHeight), Graphics.VCENTER | Graphics.HCENTER);

        // Score and bonus at the top left, then a life icon each: on for a life left, crossed for
        // one lost.
        canvas.drawNumber(graphics, canvas.score + canvas.bonusScore, 5, 5);
        for (int i = 0; i < 3; i++) {
            Image lifeImage = i < canvas.lives ? canvas.lifeOnImage : canvas.lifeXImage;
            // Icons sit in three slots one icon width plus 2 px apart. A 16 px icon on a 240 px
            // screen lands at 102, 120 and 138. More than three lives still shows three icons.
            graphics.drawImage(lifeImage, (int) canvas.screenWidth / 2 + (i - 1) * (lifeImage.getWidth() + 2), 5, Graphics.TOP | Graphics.HCENTER);
        }
        // Pause is drawn at the top right and jump at the bottom right, the same rectangles
        // handleTouch tests.
        graphics.drawImage(canvas.pauseImages[0], (int) canvas.screenWidth - canvas.pauseImages[0].getWidth(), 0, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(canvas.jumpButtonImage, (int) canvas.screenWidth - canvas.jumpButtonImage.getWidth(), (int) canvas.screenHeight - canvas.jumpButtonImage.getHeight(), Graphics.TOP | Graphics.LEFT);

        if (GameCanvas.gameState == 19) {
            // countdown runs 1 to 19 in the first second, giving image 2, then 20 to 39 for image
            // 1 and 40 to 59 for image 0. At 60 play has already started, so the index never
            // reaches -1.
            Image countImage = canvas.countImages[2 - this.countdown / COUNT_FRAMES];
            graphics.drawImage(countImage, (int) canvas.screenWidth / 2, (int) canvas.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    /**
     * Lets the player fall by gravity and sets him on the top of a stone he comes down onto. A fall
     * below the bottom of the screen costs a life, and the last life ends the game.
     */
    private void movePlayer() {
        GameCanvas canvas = this.canvas;
        Player2 player = canvas.player;
        // Half the character frame's height as a screen fraction, used as the collision radius and
        // to set his feet on a stone; a 40 px frame on 320 px gives 0.0625.
        float radius = canvas.characterFrames[0].getHeight() / canvas.screenHeight / 2.0f;
        // Where his feet were before this frame. A player who stood on a stone last frame has
        // velocityY 0 and may land again wherever he is.
        float lastBottom = player.velocityY == 0.0f ? -1.0f : player.y + radius;
        // Speed changes before position, so even from rest he moves by one gravity step at once,
        // and the landing test below sees that move.
        player.velocityY += canvas.gravity;
        player.y += player.velocityY;
        // Every stone is tested. If two catch him in one frame, the later index sets his final
        // height.
        for (int j = 0; j < canvas.stones.length; j++) {
            Stone stone = canvas.stones[j];
            float halfHeight = canvas.stoneImages[stone.imageIndex].getHeight() / canvas.screenHeight / 2.0f;
            // Only a stone whose top was still below his feet catches him, so a player who has
            // dropped into a gap falls past the next stone's side.
            if (lastBottom <= stone.y - halfHeight && overlaps(stone.x, stone.y, canvas.stoneImages[stone.imageIndex].getWidth() / canvas.screenWidth / 2.0f, halfHeight, player.x, player.y, radius)) {
                // His centre goes one radius above the stone's top and his speed to 0, so next
                // frame lastBottom is -1 and he can land again. Standing is thus one gravity step
                // of falling, undone by each frame's landing.
                player.setPosition(player.x, stone.y - halfHeight - radius, 0.0f);
                player.jumping = false;
                player.doubleJumping = false;
                this.jumpPressed = false;
            }
        }
        // 1.0 is the bottom edge, tested against his centre, so he is already half out of sight
        // when the life is lost.
        if (player.y > 1.0f) {
            canvas.lives--;
            canvas.stopAllSounds();
            canvas.playSound(3);
            canvas.gameRunning = false;
            GameCanvas.gameState = 13;
            canvas.menuIndex = 1;
            // Saving happens only when this decrement reaches 0; lives 1 becomes 0 here.
            if (canvas.lives == 0) {
                canvas.saveHighScores();
            }
        }
    }

    /**
     * Moves the coin with the stones and turns it. Touching the player adds its value to the bonus
     * and sends it off screen, and from far left it comes round again from the right.
     */
    private void moveCoin() {
        GameCanvas canvas = this.canvas;
        Sprite coin = canvas.coinEffect;
        // The coin scrolls at the stones' speed, so it keeps its place among them.
        coin.x -= canvas.scrollSpeed;
        // One image per frame, wrapping: with 6 images the frame goes 5 and then 0.
        coin.frame = (coin.frame + 1) % canvas.coinImages.length;
        // The player is tested as a rectangle with character frame 0's half sizes, and the coin as
        // a circle whose radius is half the coin image's height.
        if (overlaps(canvas.player.x, canvas.player.y, canvas.characterFrames[0].getWidth() / canvas.screenWidth / 2.0f, canvas.characterFrames[0].getHeight() / canvas.screenHeight / 2.0f,
                coin.x, coin.y, canvas.coinImages[0].getHeight() / canvas.screenHeight / 2.0f)) {
            canvas.bonusScore += coin.value;
            canvas.playSound(2);
            // -2 is past the wrap line below, so a taken coin moves to 2.0 in this same call and
            // cannot be taken twice.
            coin.x = -2.0f;
        }
        if (coin.x < -1.0f) {
            // 2.0 is one screen width beyond the right edge, so the coin comes back into view
            // after 1.0 / scrollSpeed frames: 100 frames, or 5 s, at 0.01 a frame.
            coin.x = 2.0f;
        }
    }

    /**
     * A press on the jump button jumps and one on the pause button pauses, by handing the jump key
     * or the right soft key to canvas.keyPressed.
     */
    final void handleTouch(int type, int x, int y) {
        GameCanvas canvas = this.canvas;
        // Only presses act; drags and releases during play are ignored.
        if (type != GameCanvas.POINTER_PRESSED) {
            return;
        }
        Image jumpButton = canvas.jumpButtonImage;
        // Touch coordinates are pixels, so the button's centre and half sizes are given in pixels
        // here, not fractions.
        if (overlaps(canvas.screenWidth - jumpButton.getWidth() / 2, canvas.screenHeight - jumpButton.getHeight() / 2, jumpButton.getWidth() / 2, jumpButton.getHeight() / 2, x, y, 0.0f)) {
            canvas.keyPressed(Canvas.KEY_NUM5);
        }
        Image pauseButton = canvas.pauseImages[0];
        if (overlaps(canvas.screenWidth - pauseButton.getWidth() / 2, pauseButton.getHeight() / 2, pauseButton.getWidth() / 2, pauseButton.getHeight() / 2, x, y, 0.0f)) {
            canvas.keyPressed(-7);
        }
    }
}
