/*
 * Value type for aspect ratios, used as SizeMap keys, so that sizes of one shape group together.
 */
package com.soltavo.you.ui.camera;

/**
 * A width:height ratio kept in lowest terms, so 1440x1080 and 4:3 are equal.
 */
class AspectRatio {
    private final int mX;
    private final int mY;

    private AspectRatio(int x, int y) {
        this.mX = x;
        this.mY = y;
    }

    static AspectRatio of(int x, int y) {
        // Euclid's algorithm finds the greatest common divisor. For 1440 and 1080 the pair goes
        // (1440,1080) to (1080,360) to (360,0), so a is 360 and the ratio is 4:3.
        int a = x;
        int b = y;
        while (b != 0) {
            int t = a % b;
            a = b;
            b = t;
        }
        return new AspectRatio(x / a, y / a);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AspectRatio && ((AspectRatio) o).mX == this.mX && ((AspectRatio) o).mY == this.mY;
    }

    @Override
    public int hashCode() {
        // This matches equals: equal reduced pairs give equal hashes.
        return this.mX * 31 + this.mY;
    }
}
