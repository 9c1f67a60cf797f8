/*
 * Three sun-relative directions, each carrying the integer 1, 0 or −1.
 */
package org.mitedex.solarsystemlivewallpaper.render;

public enum SunDirection {
    TOWARDS_SUN(1), NORMAL(0), AWAY_FROM_SUN(-1);

    private int value;

    SunDirection(int value) {
        this.value = value;
    }
}
