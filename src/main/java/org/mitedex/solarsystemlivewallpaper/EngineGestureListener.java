/*
 * Turns gestures into scene actions: a touch-down stores its position as the engine's drag origin,
 * and a double tap asks the renderer to advance to the next planet.
 */
package org.mitedex.solarsystemlivewallpaper;

import android.view.GestureDetector;
import android.view.MotionEvent;

class EngineGestureListener extends GestureDetector.SimpleOnGestureListener
    {

        final SolarEngine engine;
        final MyWallpaperService service;

        EngineGestureListener(SolarEngine engine, MyWallpaperService service) {
            this.engine = engine;
            this.service = service;
        }

        @Override
        public boolean onDown(MotionEvent evt)
        {
            // Without this, the first move of a new drag would be measured from where the previous
            // drag ended.
            engine.lastX = evt.getX();
            engine.lastY = evt.getY();
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            engine.renderer.switchToNextPlanet();
            return true;
        }
    }
