/*
 * Immutable pixel size kept in SizeMap's TreeSets, where compareTo decides both the order and
 * which sizes count as the same.
 */
package com.soltavo.you.ui.camera;

/**
 * A width and height in pixels. Sizes sort by area.
 */
class Size implements Comparable<Size> {
    private final int mWidth;
    private final int mHeight;

    Size(int width, int height) {
        this.mWidth = width;
        this.mHeight = height;
    }

    int getWidth() {
        return this.mWidth;
    }

    int getHeight() {
        return this.mHeight;
    }

    @Override
    public int compareTo(Size other) {
        // Areas are multiplied as longs so large sizes cannot overflow int. Equal areas compare
        // equal, so 1600x900 and 1200x1200 would be one entry in a TreeSet; within a SizeMap group
        // every size shares a ratio, so equal area there means equal size.
        return Long.compare((long) this.mWidth * this.mHeight, (long) other.mWidth * other.mHeight);
    }
}
