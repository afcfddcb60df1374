/*
 * Stores a width and height as an Android Size and also keeps its larger and smaller side.
 */
package DorroVia.util;

import android.util.Size;

import org.jetbrains.annotations.NotNull;

/**
 * Wrapper around Android [Size] that provides convenient access to the [longSide] and [shortSide].
 */
public final class SmartSize {

    @NotNull
    public final Size size;
    public final int longSide;
    public final int shortSide;

    public SmartSize(int width, int height) {
        this.size = new Size(width, height);
        // Portrait and landscape give the same sides: 1280x720 and 720x1280 both yield longSide
        // 1280 and shortSide 720.
        this.longSide = Math.max(this.size.getWidth(), this.size.getHeight());
        this.shortSide = Math.min(this.size.getWidth(), this.size.getHeight());
    }

    @Override
    @NotNull
    public final String toString() {
        // Prints long side by short side, not width by height, so a 720x1280 size prints
        // SmartSize(1280x720).
        return "SmartSize(" + longSide + 'x' + shortSide + ')';
    }
}
