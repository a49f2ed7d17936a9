/*
 * A mutable point; init sets both coordinates in one call.
 */
package Forest;

/**
 * A bullet's position in screen fractions.
 */
final class Bullet {

    float x;
    float y;

    /**
     * Places the bullet at x, y.
     */
    final void init(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
