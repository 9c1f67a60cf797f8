/*
 * Holds the sphere mesh and the GL state shared by its drawables, cloud layer, moons and rings,
 * and runs the animated swap from one planet to another. initialize must run with a GL context
 * current, and the projection and view matrices must be set before the first frame; setType then
 * picks the Earth drawable or the simple one. switchPlanet only stages the new textures, type,
 * tilt, period, rings and clouds. updateTransition, called from a drawable's draw each frame,
 * moves the old planet out, releases its GL objects, installs the staged state on one frame and
 * animates the new planet in. Moons staged with addTransitionSatellite replace the current ones on
 * that frame.
 */
package org.mitedex.solarsystemlivewallpaper.render;

import android.opengl.GLES20;
import android.opengl.Matrix;

import org.mitedex.gl.GlHelper;

import java.util.ArrayList;
import java.util.Arrays;

public class PlanetRenderer extends AbstractSphere {
  protected int mvMatrixHandle, mvpMatrixHandle;
  protected int textureHandle, colorHandle, lightPosHandle, positionHandle, normalHandle, texCoordHandle;

  protected int programId;
  /**
   * Three texture ids; EarthRenderer2 binds all three, and the swap zeroes them before copying in
   * the new ones.
   */
  protected int[] textures = new int[3];
  protected int[] vertexBuffers = new int[3];
  protected int[] indexBuffers = new int[1];
  protected float[] modelMatrix = new float[16];
  /**
   * Scratch matrix: each drawable, the cloud layer and each moon overwrite it with the modelview
   * and then with the full projection product.
   */
  protected float[] mvpMatrix = new float[16];
  /**
   * A point ten units along +z, turned about y by the sun angle when the sun moves.
   */
  protected float[] lightPosition = new float[] { 0.0f, 0.0f, 10, 1f };
  protected float[] lightPosView = new float[4];
  protected float[] lightPosEye = new float[4];
  protected float[] lightRotationMatrix = new float[16];
  protected float tilt;
  protected float[] projectionMatrix;
  protected float[] viewMatrix;

  protected boolean hasSatellites = false;
  protected boolean hasRings = false;
  protected ArrayList<Moon> satellites = new ArrayList<>();
  protected SpriteRenderer rings;
  protected CloudLayer cloudLayer;

  protected Drawable currentDrawable;
  protected EarthRenderer2 earthDrawable;
  protected SphereRenderer simpleDrawable;

  /**
   * Read every frame by EarthRenderer2.draw. It stays true from switchPlanet until the
   * settle phase ends, so it covers shrink-out, swap and grow-in.
   */
  protected volatile boolean needsUpdate = false;
  protected int[] pendingTextures, oldTextures;
  long rotationPeriod, pendingPeriod;
  boolean movingSun;
  long sunPeriod;
  protected PlanetType planetType, pendingPlanetType;
  protected SunDirection transitionMode = SunDirection.NORMAL;
  int direction = 1;
  boolean hasClouds = false;

  int[] pendingCloudTextures;
  boolean releaseRequested = false;
  /**
   * Step targets, not frame counts: the step advances by 2 per frame, so the away-from-sun phase
   * lasts 60 frames and the towards-sun phase 80. Both must stay even, or the equality checks are
   * never met.
   */
  final int awayFrames = 120, towardsFrames = 160;
  int transitionStep = 0;
  /**
   * transitionScale runs between 1 and 0 and drives each frame's scale and shift.
   */
  float transitionScale = 1.0f, pendingTilt;
  int[] pendingRingTextures;
  ArrayList<Moon> pendingSatellites;

  /**
   * transitioning covers the first phase, swapPending the single swap frame, and settling the
   * second phase.
   */
  protected boolean transitioning = false, swapPending = false, settling = false;
  /**
   * Written each frame by EarthRenderer2 and read by the clouds and moons to cancel the planet's
   * spin.
   */
  float spinAngle = 0;

  public PlanetRenderer(float radius, int longitudes, int latitudes) {
    super(radius, longitudes, latitudes);
  }

  public void draw() {
    currentDrawable.draw();
  }

  public void setAxialTilt(float tilt) {
    this.tilt = tilt;
  }

  public void setRotationPeriod(long periodMillis) {
    this.rotationPeriod = periodMillis;
    // Zero counts as negative here, giving direction -1; the sign of direction flips the rotation
    // axis used by the clouds and moons.
    if (periodMillis > 0) {
      direction = 1;
    } else {
      direction = -1;
    }
    if (cloudLayer != null) {
      // Clouds take 96.5% of the planet's period per turn: 24000 ms gives 23160 ms.
      cloudLayer.setPeriod((long) (periodMillis * 0.965d));
    }
  }

  /**
   * Only stores the new state; updateTransition applies it at the swap frame. Null ring or
   * cloud textures switch those layers off. newTextures must hold one to three ids.
   */
  public void switchPlanet(long newPeriod, PlanetType newType, float newTilt, int[] newRingTextures, int[] newCloudTextures, SunDirection transitionMode,
      int... newTextures) {
    pendingPeriod = newPeriod;
    this.transitionMode = transitionMode;
    pendingTextures = newTextures;
    transitioning = true;
    pendingRingTextures = newRingTextures;
    pendingTilt = newTilt;
    pendingPlanetType = newType;
    pendingCloudTextures = newCloudTextures;
    needsUpdate = true;
  }

  public void setType(PlanetType planetType) {
    this.planetType = planetType;
    if (planetType == PlanetType.EARTH) {
      currentDrawable = earthDrawable;
    } else {
      currentDrawable = simpleDrawable;
    }
  }

  public void setSatellitesVisible(boolean enabled) {
    hasSatellites = enabled;
  }

  public void setSunMotion(boolean movingSun, long period) {
    this.movingSun = movingSun;
    this.sunPeriod = period;
  }

  public void setViewMatrix(float[] matrix) {
    this.viewMatrix = matrix;
  }

  public void setTexture(int... textures) {
    // Copies into the fixed three-slot array. Slots not supplied keep their old ids, and more than
    // three ids throw ArrayIndexOutOfBoundsException.
    for (int i = 0; i < textures.length; i++) {
      this.textures[i] = textures[i];
    }
  }

  public void addSatellite(int[] satTextures, float radius, float distance, long period, float startAngle) {
    addSatelliteWithTilt(satTextures, radius, distance, period, startAngle, 0);
  }

  public void addSatelliteWithTilt(int[] satTextures, float radius, float distance, long period, float startAngle, float tilt) {
    // moon.initialize uploads GL buffers, so this needs a current GL context.
    Moon moon = new Moon(this, radius, distance, period);
    moon.initialize();
    moon.setTextures(satTextures);
    moon.setPhaseOffset(startAngle);
    moon.setTilt(tilt);
    satellites.add(moon);
  }

  public void setCloudsVisible(boolean enabled) {
    hasClouds = enabled;
  }

  public void setProjectionMatrix(float[] matrix) {
    this.projectionMatrix = matrix;
  }

  public void setRings(int[] ringTextures) {
    // The first call builds the ring renderer; later calls only swap its textures.
    if (rings == null) {
      this.rings = new SpriteRenderer(this, ringTextures);
    } else {
      rings.setTextures(ringTextures);
    }
    hasRings = true;
  }

  public void addTransitionSatellite(int[] satTextures, float radius, float distance, long period, float startAngle, float tilt) {
    Moon moon = new Moon(this, radius, distance, period);
    moon.initialize();
    moon.setTextures(satTextures);
    moon.setPhaseOffset(startAngle);
    moon.setTilt(tilt);
    // Staged moons get their GL buffers now but are drawn only once the swap installs them.
    if (pendingSatellites == null) {
      pendingSatellites = new ArrayList<>();
    }
    pendingSatellites.add(moon);
  }

  public void setClouds(int[] cloudTextures) {
    if (cloudLayer == null) {
      // A scale of 1.015 puts the shell 1.5% outside the planet surface.
      this.cloudLayer = new CloudLayer(this, 1.015f, (long) (rotationPeriod * 0.965d));
      cloudLayer.initialize();
    }
    cloudLayer.setTextures(cloudTextures);
    // Reapplied on every call because rotationPeriod may have changed since the layer was built.
    cloudLayer.setPeriod((long) (rotationPeriod * 0.965d));
    hasClouds = true;
  }

  public void initialize() {
    earthDrawable = new EarthRenderer2(this);
    simpleDrawable = new SphereRenderer(this);
    currentDrawable = simpleDrawable;
  }

  public boolean isTransitioning() {
    return needsUpdate;
  }

  // Animates the current planet out, swaps in the pending state, then animates the new planet in.
  protected void updateTransition() {
    // Only AWAY_FROM_SUN and TOWARDS_SUN advance the animation; with any other mode, no branch
    // here changes state.
    if (transitioning) {
      if (transitionMode == SunDirection.AWAY_FROM_SUN) {
        if (transitionStep == awayFrames) {
          // The step is reset to 0 so the settle phase counts up from the start; settling is set
          // here as well as in the swap block.
          transitionStep = 0;
          transitionScale = 0f;
          transitioning = false;
          swapPending = true;
          settling = true;
        } else {
          // Example: step 30 gives a scale of 0.75 and a +x shift of 0.25 local units, so the
          // planet shrinks to nothing while sliding along +x.
          transitionScale = (awayFrames - transitionStep) / (float) awayFrames;
          transitionStep += 2;
        }
        Matrix.scaleM(modelMatrix, 0, transitionScale, transitionScale, transitionScale);
        Matrix.translateM(modelMatrix, 0, 1 - transitionScale, 0, 0);
      } else if (transitionMode == SunDirection.TOWARDS_SUN) {
        if (transitionStep == towardsFrames) {
          // Set to awayFrames so the settle phase can count down from 120 to 0.
          transitionStep = awayFrames;
          transitionScale = 0f;
          transitioning = false;
          swapPending = true;
        } else {
          transitionScale = (towardsFrames - transitionStep) / (float) towardsFrames;
          transitionStep += 2;
        }
        // The planet grows from 1 toward 6.5 and slides toward -x: at a transitionScale of 0.5 the
        // scale is 3.75 and the shift is -1.
        float scale = 1 + 5.5f * (1 - transitionScale);
        Matrix.scaleM(modelMatrix, 0, scale, scale, scale);

        Matrix.translateM(modelMatrix, 0, -2 + 2 * transitionScale, 0, 0);
      }
    }
    if (swapPending) {
      // Copied so releaseTextures can delete the outgoing ids after the slots are cleared.
      oldTextures = Arrays.copyOf(textures, textures.length);
      textures[0] = textures[1] = textures[2] = 0;
      // Must come before the pending state is installed. It releases the moons and nulls
      // rings and cloudLayer, so the setters below build fresh ones.
      releaseTextures();
      // Slots past pendingTextures.length stay 0.
      for (int i = 0; i < pendingTextures.length; i++) {
        textures[i] = pendingTextures[i];
      }
      pendingTextures = null;
      if (pendingRingTextures != null) {
        setRings(pendingRingTextures);
        pendingRingTextures = null;
      } else {
        hasRings = false;
      }
      // clearSatellites inside releaseTextures has already released the old moons, so the list can
      // simply be replaced.
      if (pendingSatellites != null) {
        satellites = pendingSatellites;
        pendingSatellites = null;
        hasSatellites = true;
      } else {
        hasSatellites = false;
      }
      if (pendingPlanetType != planetType) {
        if (pendingPlanetType == PlanetType.EARTH) {
          currentDrawable = earthDrawable;
        } else {
          currentDrawable = simpleDrawable;
        }
        planetType = pendingPlanetType;
      }
      // Must come before setClouds, which derives the cloud period from rotationPeriod.
      this.rotationPeriod = pendingPeriod;
      if (pendingCloudTextures != null) {
        setClouds(pendingCloudTextures);
        pendingCloudTextures = null;
      } else {
        hasClouds = false;
      }
      this.tilt = pendingTilt;
      // Needed because the period is assigned directly here rather than through setRotationPeriod.
      this.direction = rotationPeriod > 0 ? 1 : -1;
      settling = true;
      // Discards the shrink-out transform applied earlier in this frame, so the settle phase
      // starts from a clean matrix.
      Matrix.setIdentityM(modelMatrix, 0);
    }
    if (settling) {
      if (transitionMode == SunDirection.AWAY_FROM_SUN) {
        if (transitionStep == awayFrames) {
          transitionStep = 0;
          transitionScale = 0f;
          settling = false;
          needsUpdate = false;
        } else {
          // Example: the first settle frame has step 0, giving a scale of 6.5 and a shift of -1.
          // The new planet then shrinks from large to normal while sliding back to the origin,
          // ending at scale 1 when the step reaches 120.
          transitionScale = (awayFrames - transitionStep) / (float) awayFrames;
          transitionStep += 2;
        }
        float scale = 1 + 5.5f * transitionScale;
        Matrix.scaleM(modelMatrix, 0, scale, scale, scale);

        Matrix.translateM(modelMatrix, 0, -1 * transitionScale, 0, 0);
      } else if (transitionMode == SunDirection.TOWARDS_SUN) {
        // Counts down from 120: the first frame scales by 0, and the planet grows until step 0
        // gives scale 1 and ends the transition.
        if (transitionStep == 0) {
          transitionScale = 1f;
          settling = false;
          needsUpdate = false;
        } else {
          transitionScale = (awayFrames - transitionStep) / (float) awayFrames;
          transitionStep -= 2;
        }
        Matrix.scaleM(modelMatrix, 0, transitionScale, transitionScale, transitionScale);
      }
    }
    // Clearing the flag makes the swap run on a single frame only.
    if (swapPending) {
      settling = true;
      swapPending = false;
    }
  }

  public void clearSatellites() {
    for (Moon moon : satellites) {
      moon.release();
    }
    satellites.clear();
  }

  public void releaseTextures() {
    // Only the ids saved by the swap are deleted here. The moons and cloud layer delete their own
    // textures and buffers, and the rings are released and nulled.
    if (oldTextures != null) {
      GLES20.glDeleteTextures(oldTextures.length, oldTextures, 0);
      GlHelper.checkGlError("Cleanup", "cleanup");
      oldTextures = null;
    }
    if (rings != null) {
      rings.release();
      rings = null;
    }
    if (cloudLayer != null) {
      cloudLayer.release();
      cloudLayer = null;
    }
    clearSatellites();
  }
}
