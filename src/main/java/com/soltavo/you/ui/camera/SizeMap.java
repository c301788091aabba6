/*
 * Index from AspectRatio to the sizes of that ratio. Camera2 fills it from the camera's output
 * list and asks for the largest size of a ratio through sizes(ratio).last().
 */
package com.soltavo.you.ui.camera;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Sizes grouped by aspect ratio, each group sorted by area (largest last).
 */
class SizeMap {
    private final Map<AspectRatio, SortedSet<Size>> mRatios = new HashMap<>();

    boolean add(Size size) {
        // Reducing the ratio here puts 1920x1080 and 1280x720 into the same 16:9 group.
        AspectRatio ratio = AspectRatio.of(size.getWidth(), size.getHeight());
        SortedSet<Size> sizes = this.mRatios.get(ratio);
        if (sizes == null) {
            sizes = new TreeSet<>();
            this.mRatios.put(ratio, sizes);
        }
        // False when this size is already in its group.
        return sizes.add(size);
    }

    boolean isEmpty() {
        return this.mRatios.isEmpty();
    }

    Set<AspectRatio> ratios() {
        // The live key view: a later add of a new ratio shows up in a set returned earlier.
        return this.mRatios.keySet();
    }

    /**
     * Null when no size has this ratio.
     */
    SortedSet<Size> sizes(AspectRatio ratio) {
        return this.mRatios.get(ratio);
    }
}
