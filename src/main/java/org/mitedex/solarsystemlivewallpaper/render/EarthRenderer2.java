/*
 * Draws the Earth sphere with its own program, which samples day, night and specular textures, and
 * then draws the cloud layer and moons on top. Construction compiles the program, looks up its
 * handles and uploads the planet mesh into the planet's buffers, so it needs a current GL context.
 * Each draw first advances planet.spinAngle and rebuilds planet.modelMatrix, running one frame of
 * the planet-switch animation while one is pending. The cloud layer and moons read both values
 * afterwards, which is why they are drawn last in the same call.
 */
package org.mitedex.solarsystemlivewallpaper.render;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.SystemClock;

import org.mitedex.gl.GlHelper;

class EarthRenderer2 implements Drawable {
  final PlanetRenderer planet;
  private int dayTextureHandle, nightTextureHandle, specularTextureHandle;
  private int mvMatrixHandle, mvpMatrixHandle;
  private int lightPosHandle, positionHandle, normalHandle, texCoordHandle;
  private int programId;
  long elapsedTime;
  float sunAngle;

  public EarthRenderer2(PlanetRenderer planet) {
    this.planet = planet;
    sunAngle = 0;

    initialize();
  }

  @Override
  public void draw() {
    // Set our lighting program.
    GLES20.glUseProgram(programId);
    // Back faces are culled only for this opaque sphere; culling is switched off again before the
    // clouds and moons draw.
    GLES20.glEnable(GLES20.GL_CULL_FACE);

    elapsedTime = SystemClock.uptimeMillis() % planet.rotationPeriod;
    // Example: a 24000 ms period at 6000 ms into the cycle gives 90 degrees. A negative period
    // yields a negative angle, turning the planet the other way.
    planet.spinAngle = (360f / planet.rotationPeriod) * (int) elapsedTime;

    Matrix.setIdentityM(planet.modelMatrix, 0);
    if (planet.needsUpdate) {
      // The transition's scale and shift are multiplied in before tilt and spin, so they act on
      // the whole tilted, spinning planet.
      planet.updateTransition();
    }
    // Tilt is about x and spin about the local y axis, so the planet turns about its own tilted
    // axis.
    Matrix.rotateM(planet.modelMatrix, 0, planet.tilt, 1f, 0, 0);
    Matrix.rotateM(planet.modelMatrix, 0, planet.spinAngle, 0, 1, 0);
    // mvpMatrix first carries view times model for the modelview uniform, then is overwritten with
    // projection times that product; the clone avoids overlapping input and output in multiplyMM.
    Matrix.multiplyMM(planet.mvpMatrix, 0, planet.viewMatrix, 0, planet.modelMatrix, 0);
    // Pass in the modelview matrix.
    GLES20.glUniformMatrix4fv(mvMatrixHandle, 1, false, planet.mvpMatrix, 0);

    Matrix.multiplyMM(planet.mvpMatrix, 0, planet.projectionMatrix, 0, planet.mvpMatrix.clone(), 0);

    // Pass in the combined matrix.
    GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, planet.mvpMatrix, 0);

    // Bind vertex positions
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, planet.vertexBuffers[0]);
    GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 12, 0);

    // Bind vertex normals
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, planet.vertexBuffers[1]);
    GLES20.glVertexAttribPointer(normalHandle, 3, GLES20.GL_FLOAT, false, 12, 0);

    // Bind texture coordinates
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, planet.vertexBuffers[2]);
    GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 8, 0);

    // Set the active texture unit to texture unit 0.
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    // Bind the texture to this unit.
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, planet.textures[0]);
    // Sampler uniforms take the texture unit number, not the texture id: units 0, 1 and 2 hold
    // planet.textures 0, 1 and 2.
    GLES20.glUniform1i(dayTextureHandle, 0);

    GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
    // Bind the texture to this unit.
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, planet.textures[1]);
    GLES20.glUniform1i(nightTextureHandle, 1);

    GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
    // Bind the texture to this unit.
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, planet.textures[2]);
    GLES20.glUniform1i(specularTextureHandle, 2);

    // Computed with the same formula as in CloudLayer and Moon, so the planet and its overlays are
    // lit from matching directions.
    Matrix.setIdentityM(planet.lightRotationMatrix, 0);
    if (planet.movingSun) {
      elapsedTime = SystemClock.uptimeMillis() % planet.sunPeriod;
      sunAngle = (360f / planet.sunPeriod) * (int) elapsedTime;
      Matrix.rotateM(planet.lightRotationMatrix, 0, sunAngle, 0, 1, 0);
    }
    // Calculate position of the light. Rotate and then transform it.
    Matrix.multiplyMV(planet.lightPosView, 0, planet.lightRotationMatrix, 0, planet.lightPosition, 0);

    Matrix.multiplyMV(planet.lightPosEye, 0, planet.viewMatrix, 0, planet.lightPosView, 0);
    GLES20.glUniform3f(lightPosHandle, planet.lightPosEye[0], planet.lightPosEye[1], planet.lightPosEye[2]);

    GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, planet.indexBuffers[0]);
    // indexCount is a byte count of 16-bit indices, hence the halving.
    GLES20.glDrawElements(GLES20.GL_TRIANGLES, planet.indexCount / 2, GLES20.GL_UNSIGNED_SHORT, 0);

    GLES20.glDisable(GLES20.GL_CULL_FACE);

    GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    // The program and buffers are unbound before the overlays, which bind their own.
    GLES20.glUseProgram(0);

    // Clouds go before moons, and both build on planet.modelMatrix as it was just set above.
    if (planet.hasClouds) {
      planet.cloudLayer.draw();
    }
    if (planet.hasSatellites) {
      for (Moon moon : planet.satellites) {
        moon.draw();
      }
    }
  }

  protected void initialize() {
    compileProgram();
    // bindHandles must follow compileProgram and precede createBuffers, which enables the
    // attribute arrays at the looked-up locations.
    bindHandles();
    createBuffers();
  }

  protected void compileProgram() {
    // Takes the shader sources from EarthRenderer together with the three attribute names this
    // class queries.
    programId = GlHelper.createProgram(EarthRenderer.getVertexShader(), EarthRenderer.getFragmentShader(),
        new String[] { "a_Position", "a_TexCoordinate", "a_Normal" });
  }

  protected void bindHandles() {
    positionHandle = GLES20.glGetAttribLocation(programId, "a_Position");
    normalHandle = GLES20.glGetAttribLocation(programId, "a_Normal");
    texCoordHandle = GLES20.glGetAttribLocation(programId, "a_TexCoordinate");
    mvMatrixHandle = GLES20.glGetUniformLocation(programId, "u_MVMatrix");
    mvpMatrixHandle = GLES20.glGetUniformLocation(programId, "u_MVPMatrix");
    lightPosHandle = GLES20.glGetUniformLocation(programId, "u_LightPos");
    dayTextureHandle = GLES20.glGetUniformLocation(programId, "u_DayTexture");
    nightTextureHandle = GLES20.glGetUniformLocation(programId, "u_NightTexture");
    specularTextureHandle = GLES20.glGetUniformLocation(programId, "u_Specular");
  }

  /**
   * Fills the planet's own vertexBuffers and indexBuffers, which draw binds. Sizes are in bytes,
   * four per float.
   */
  protected void createBuffers() {
    GLES20.glGenBuffers(3, planet.vertexBuffers, 0);
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, planet.vertexBuffers[0]);
    GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, planet.vertexCount * 4, planet.vertexBuffer, GLES20.GL_STATIC_DRAW);

    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, planet.vertexBuffers[1]);
    GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, planet.positionCount * 4, planet.normalBuffer, GLES20.GL_STATIC_DRAW);

    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, planet.vertexBuffers[2]);
    GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, planet.texCoordCount * 4, planet.texCoordBuffer, GLES20.GL_STATIC_DRAW);

    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

    // Create GL index buffer
    GLES20.glGenBuffers(1, planet.indexBuffers, 0);
    GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, planet.indexBuffers[0]);
    GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, planet.indexCount, planet.indexBuffer, GLES20.GL_STATIC_DRAW);
    GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);

    // Enable all our arrays
    GLES20.glEnableVertexAttribArray(positionHandle);
    GLES20.glEnableVertexAttribArray(normalHandle);
    GLES20.glEnableVertexAttribArray(texCoordHandle);
  }
}
