/*
 * A plain mutable record whose init overwrites all six fields at once. GameScreen.moveCoin shifts
 * x by the scroll speed, steps frame through the coin images and adds value to the bonus on a
 * catch.
 */
package Forest;

/**
 * A moving effect such as the coin: a position and a speed in screen fractions, an animation
 * frame and a value.
 */
final class Sprite {

    float x;
    float y;
    float velocityX;
    float velocityY;
    int frame;
    /**
     * What the sprite is worth when taken: the coin's bonus.
     */
    int value;

    /**
     * Places the sprite and sets its speed, frame and value.
     */
    final void init(float x, float y, float velocityX, float velocityY, int frame, int value) {
        this.x = x;
        this.y = y;
        this.velocityX = velocityX;
        this.velocityY = velocityY;
        this.frame = frame;
        this.value = value;
    }
}
