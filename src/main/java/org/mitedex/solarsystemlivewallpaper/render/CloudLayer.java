/*
 * Draws a translucent shell around the planet using the planet's sphere mesh, shader program,
 * attribute and uniform handles, camera matrices and light settings, but with its own GL buffers
 * and texture. initialize uploads the mesh into this layer's buffers and must run with a GL
 * context current. setTextures must supply the texture before the first draw. Each draw derives
 * the layer's spin from the uptime clock and builds on the planet's current model matrix, so the
 * planet must be positioned earlier in the same frame. Draw leaves blending off and no program
 * bound.
 */
package org.mitedex.solarsystemlivewallpaper.render;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.SystemClock;

class CloudLayer {
  final PlanetRenderer planet;

  protected int[] textureIds;
  protected int[] vertexBuffers;
  protected int[] indexBuffer;
  protected float[] modelMatrix;

  protected float scale;
  /**
   * Milliseconds per full turn; a zero value makes draw throw ArithmeticException from the
   * remainder.
   */
  private long period;
  long elapsedTime;
  float angle, sunAngle;

  public CloudLayer(PlanetRenderer planet, float scale, long period) {
    this.planet = planet;
    this.vertexBuffers = new int[3];
    this.indexBuffer = new int[1];
    this.modelMatrix = new float[16];
    angle = 0;
    sunAngle = 0;
    this.scale = scale;
    this.period = period;

  }

  public void initialize() {
    createBuffers();
  }

  public void setPeriod(long period) {
    this.period = period;
  }

  void setTextures(int[] textures) {
    this.textureIds = textures;
  }

  /**
   * Copies the planet's positions, normals and texture coordinates into three array buffers and
   * its indices into one element buffer; sizes are bytes at four per float, and indexCount is
   * passed as a byte count already.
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

  public void draw() {
    GLES20.glUseProgram(planet.programId);
    GLES20.glEnable(GLES20.GL_BLEND);
    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

    elapsedTime = SystemClock.uptimeMillis() % period;
    // Example: a period of 10000 at 2500 ms into the cycle gives 0.036 * 2500 = 90 degrees.
    angle = (360f / period) * (int) elapsedTime;

    Matrix.setIdentityM(modelMatrix, 0);
    Matrix.scaleM(modelMatrix, 0, scale, scale, scale);
    // The clone gives multiplyMM a separate input, since Android's Matrix leaves the result
    // undefined when output and input arrays overlap.
    Matrix.multiplyMM(modelMatrix, 0, planet.modelMatrix, 0, modelMatrix.clone(), 0);
    // For direction 1 the planet matrix already holds a spin of spinAngle about y, so subtracting
    // it here leaves the clouds turned by their own angle alone.
    Matrix.rotateM(modelMatrix, 0, angle - planet.spinAngle, 0, planet.direction, 0);
    Matrix.multiplyMM(planet.mvpMatrix, 0, planet.viewMatrix, 0, modelMatrix, 0);
    // Pass in the modelview matrix.
    GLES20.glUniformMatrix4fv(planet.mvMatrixHandle, 1, false, planet.mvpMatrix, 0);

    // mvpMatrix held the modelview until this line and now becomes projection times modelview; the
    // clone again avoids overlapping arrays.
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
    // The light at planet.lightPosition is turned about y by the sun angle when the sun moves,
    // then carried into eye space by the view matrix.
    if (planet.movingSun) {
      elapsedTime = SystemClock.uptimeMillis() % planet.sunPeriod;
      sunAngle = (360f / planet.sunPeriod) * (int) elapsedTime;
      Matrix.rotateM(planet.lightRotationMatrix, 0, sunAngle, 0.0f, 1.0f, 0.0f);
    }
    Matrix.multiplyMV(planet.lightPosView, 0, planet.lightRotationMatrix, 0, planet.lightPosition, 0);
    Matrix.multiplyMV(planet.lightPosEye, 0, planet.viewMatrix, 0, planet.lightPosView, 0);
    GLES20.glUniform3f(planet.lightPosHandle, planet.lightPosEye[0], planet.lightPosEye[1], planet.lightPosEye[2]);

    GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer[0]);
    // indexCount counts bytes of 16-bit indices, so halving gives the index count: 600 bytes draw
    // 300 indices, or 100 triangles.
    GLES20.glDrawElements(GLES20.GL_TRIANGLES, planet.indexCount / 2, GLES20.GL_UNSIGNED_SHORT, 0);

    GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

    GLES20.glDisable(GLES20.GL_BLEND);

    GLES20.glUseProgram(0);
  }

  public void release() {
    GLES20.glDeleteTextures(1, textureIds, 0);
    GLES20.glDeleteBuffers(3, vertexBuffers, 0);
    GLES20.glDeleteBuffers(1, indexBuffer, 0);
  }
}
