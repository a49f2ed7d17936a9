/*
 * The runner's state that GameScreen reads and writes each frame: movePlayer adds gravity to
 * velocityY and moves y, and a landing zeroes velocityY and clears both jump flags.
 */
package Forest;

/**
 * The running character. x and y are the centre in screen fractions, and velocityY is added to y
 * each frame while he is in the air.
 */
final class Player2 {

    float x;
    float y;
    float velocityY;
    boolean jumping;
    boolean doubleJumping;
    /**
     * The stone under the player, or -1 when there is none.
     */
    int stoneIndex = -1;

    /**
     * Moves the player to x, y with the given vertical speed.
     */
    final void setPosition(float x, float y, float velocityY) {
        this.x = x;
        this.y = y;
        this.velocityY = velocityY;
    }
}
