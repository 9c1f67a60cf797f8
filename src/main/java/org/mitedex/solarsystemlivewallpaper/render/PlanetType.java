/*
 * Enumerates two planet kinds, EARTH and PLANET, with no further state.
 */
package org.mitedex.solarsystemlivewallpaper.render;

public enum PlanetType {
    EARTH, PLANET
}
