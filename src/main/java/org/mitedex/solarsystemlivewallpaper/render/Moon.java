/*
 * Draws one moon as a scaled copy of the planet's sphere mesh that orbits the planet. It uses the
 * planet's program, handles, camera matrices and light settings, with its own buffers and texture.
 * PlanetRenderer builds each moon, calls initialize with a GL context current, and sets texture,
 * phase and tilt before the first draw. Each draw derives the orbit angle from the uptime clock
 * and chains its transform onto planet.modelMatrix, so the planet must have been positioned
 * earlier in the same frame.
 */
package org.mitedex.solarsystemlivewallpaper.render;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.SystemClock;

class Moon {
  final PlanetRenderer planet;

  protected int[] textureIds;
  protected int[] vertexBuffers;
  protected int[] indexBuffer;
  protected float[] modelMatrix;

  /**
   * Size relative to the planet model; scaling by it shrinks the shared mesh.
   */
  protected float radius;
  /**
   * Orbit radius in the planet's model units; draw converts it into the scaled local frame.
   */
  protected float distance;
  private long period;
  /**
   * Degrees added to the orbit angle so that moons with equal periods can start apart.
   */
  private float phaseOffset = 0;

  long elapsedTime;
  /**
   * tiltAngle inclines the orbit about x; a zero value skips that rotation.
   */
  float angle, sunAngle = 0, tiltAngle = 0;

  public Moon(PlanetRenderer planet, float radius, float distance, long period) {
    this.planet = planet;
    this.vertexBuffers = new int[3];
    this.indexBuffer = new int[1];
    this.modelMatrix = new float[16];

    this.radius = radius;
    this.distance = distance;
    this.period = period;

  }

  public void initialize() {
    createBuffers();
  }

  public void setPhaseOffset(float phaseOffset) {
    this.phaseOffset = phaseOffset;
  }

  void setTextures(int[] textures) {
    this.textureIds = textures;
  }

  /**
   * Same upload as CloudLayer: positions, normals and texture coordinates sized at four bytes per
   * float, plus indices whose count is already in bytes.
   */
  protected void createBuffers() {
    GLES20.glGenBuffers(3, vertexBuffers, 0);
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffers[0]);
    GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, planet.vertexCount * 4, planet.vertexBuffer, GLES20.GL_STATIC_DRAW);

    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffers[1]);
    GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, planet.positionCount * 4, planet.normalBuffer, GLES20.GL_STATIC_DRAW);

    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffers[2]);
    GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, planet.texCoordCount * 4, planet.texCoordBuffer, GLES20.GL_STATIC_DRAW);

    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

    GLES20.glGenBuffers(1, indexBuffer, 0);
    GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer[0]);
    GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, planet.indexCount, planet.indexBuffer, GLES20.GL_STATIC_DRAW);

    GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
  }

  public void setTilt(float tilt) {
    this.tiltAngle = tilt;
  }

  public void draw() {
    GLES20.glUseProgram(planet.programId);
    elapsedTime = SystemClock.uptimeMillis() % period;
    // Example: a 27000 ms period at 6750 ms into the cycle gives 90 degrees.
    angle = (360f / period) * (int) elapsedTime;

    Matrix.setIdentityM(modelMatrix, 0);
    Matrix.scaleM(modelMatrix, 0, radius, radius, radius);
    Matrix.multiplyMM(modelMatrix, 0, planet.modelMatrix, 0, modelMatrix.clone(), 0);
    // For direction 1 this cancels the planet's spin already in planet.modelMatrix, so the orbit
    // follows only angle + phaseOffset while the planet's axial tilt still applies.
    Matrix.rotateM(modelMatrix, 0, -planet.spinAngle, 0, planet.direction, 0);
    if (tiltAngle != 0) {
      Matrix.rotateM(modelMatrix, 0, tiltAngle, 1, 0, 0);
    }
    // Order matters: the spin is cancelled, the orbit plane tilted and the moon turned along its
    // orbit, and only then is it pushed outward, so it circles the planet instead of spinning in
    // place.
    Matrix.rotateM(modelMatrix, 0, angle + phaseOffset, 0, planet.direction, 0);
    // The translation happens in the already-scaled frame, so dividing by radius restores the
    // distance: radius 0.25 and distance 3 move 12 local units, which is 3 planet units.
    Matrix.translateM(modelMatrix, 0, 0, 0, distance / radius);
    Matrix.multiplyMM(planet.mvpMatrix, 0, planet.viewMatrix, 0, modelMatrix, 0);
    // Pass in the modelview matrix.
    GLES20.glUniformMatrix4fv(planet.mvMatrixHandle, 1, false, planet.mvpMatrix, 0);

    Matrix.multiplyMM(planet.mvpMatrix, 0, planet.projectionMatrix, 0, planet.mvpMatrix.clone(), 0);

    // Pass in the combined matrix.
    GLES20.glUniformMatrix4fv(planet.mvpMatrixHandle, 1, false, planet.mvpMatrix, 0);

    // Bind vertex positions
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffers[0]);
    GLES20.glVertexAttribPointer(planet.positionHandle, 3, GLES20.GL_FLOAT, false, 12, 0);

    // Bind vertex normals
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffers[1]);
    GLES20.glVertexAttribPointer(planet.normalHandle, 3, GLES20.GL_FLOAT, false, 12, 0);

    // Bind texture coordinates
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffers[2]);
    GLES20.glVertexAttribPointer(planet.texCoordHandle, 2, GLES20.GL_FLOAT, false, 8, 0);

    // Set the active texture unit to texture unit 0.
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    // Bind the texture to this unit.
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
    GLES20.glUniform1i(planet.textureHandle, 0);

    Matrix.setIdentityM(planet.lightRotationMatrix, 0);
    // Same light computation as for the planet and the cloud layer.
    if (planet.movingSun) {
      elapsedTime = SystemClock.uptimeMillis() % planet.sunPeriod;
      sunAngle = (360f / planet.sunPeriod) * (int) elapsedTime;
      Matrix.rotateM(planet.lightRotationMatrix, 0, sunAngle, 0.0f, 1.0f, 0.0f);
    }
    Matrix.multiplyMV(planet.lightPosView, 0, planet.lightRotationMatrix, 0, planet.lightPosition, 0);
    Matrix.multiplyMV(planet.lightPosEye, 0, planet.viewMatrix, 0, planet.lightPosView, 0);
    GLES20.glUniform3f(planet.lightPosHandle, planet.lightPosEye[0], planet.lightPosEye[1], planet.lightPosEye[2]);

    GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer[0]);
    // Halving turns the byte count of 16-bit indices into an index count.
    GLES20.glDrawElements(GLES20.GL_TRIANGLES, planet.indexCount / 2, GLES20.GL_UNSIGNED_SHORT, 0);
    GLES20.glDisable(GLES20.GL_CULL_FACE);

    GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

    GLES20.glUseProgram(0);
  }

  /**
   * Frees the GL objects this moon holds; PlanetRenderer.clearSatellites calls it when moons are
   * replaced.
   */
  public void release() {
    GLES20.glDeleteTextures(1, textureIds, 0);
    GLES20.glDeleteBuffers(3, vertexBuffers, 0);
    GLES20.glDeleteBuffers(1, indexBuffer, 0);
  }
}
