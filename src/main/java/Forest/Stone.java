/*
 * A mutable record. GameScreen.scrollStones shifts x every frame and, when it recycles the object,
 * rewrites x, y and imageIndex from its neighbour.
 */
package Forest;

/**
 * A stone, cloud or bush placed in screen fractions, drawn with the image at imageIndex.
 */
final class Stone {

    float x;
    float y;
    int imageIndex;

    /**
     * Places the object at x, y and sets the image it is drawn with.
     */
    final void init(float x, float y, int imageIndex) {
        this.x = x;
        this.y = y;
        this.imageIndex = imageIndex;
    }
}
