package org.mitedex.solarsystemlivewallpaper.render;

/**
 * Anything that can be drawn in World space, like objects,
 */
public interface Drawable {
    /**
     * Takes no arguments, so each implementation draws from state it already holds.
     */
    void draw();
}
