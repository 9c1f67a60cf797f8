package org.mitedex.solarsystemlivewallpaper.render;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.SystemClock;

import org.mitedex.gl.GlHelper;

/**
 * Draws the lit, textured sphere in scene, then its clouds, satellites and rings; all state
 * lives on scene.
 */
class SphereRenderer implements Drawable {

    final PlanetRenderer scene;

    float angle;

    public SphereRenderer(PlanetRenderer planetRenderer) {
        scene = planetRenderer;
        angle = 0;
        // Runs the overridable init steps from the constructor, so a subclass override runs before
        // that subclass's own field initializers.
        init();
    }

    @Override
    public void draw() {
        // Add program to OpenGL environment
        GLES20.glUseProgram(scene.programId);

        // Enable face culling for the sphere
        GLES20.glEnable(GLES20.GL_CULL_FACE);

        // .=. Set up the model matrix .=.

        long time = SystemClock.uptimeMillis() % scene.rotationPeriod;
        // The cast applies to time only, giving whole milliseconds; the result lies in [0, 360).
        // With rotationPeriod 24000 and time 6000, spinAngle is 90 degrees.
        scene.spinAngle = (int) time * (360f / scene.rotationPeriod);
        // Reset every frame because rotateM accumulates into the matrix.
        Matrix.setIdentityM(scene.modelMatrix, 0);

        // Update the buffer if needed
        if (scene.needsUpdate) {
            scene.updateTransition();
        }

        // Rotate around x (tilt)
        Matrix.rotateM(scene.modelMatrix, 0, scene.tilt, 1f, 0f, 0f);

        // Rotate around y (spin based on rotation period)
        Matrix.rotateM(scene.modelMatrix, 0, scene.spinAngle, 0f, scene.direction, 0f);


        // .=. Pass in matrices, and do some other necessary data forwarding .=.

        // This multiplies the view matrix by the model matrix, and stores the result in the MVP matrix
        // (which currently contains model * view).
        Matrix.multiplyMM(scene.mvpMatrix, 0, scene.viewMatrix, 0, scene.modelMatrix, 0);

        // Pass in the MV matrix.
        GLES20.glUniformMatrix4fv(scene.mvMatrixHandle, 1, false, scene.mvpMatrix, 0);

        // This multiplies the modelview matrix by the projection matrix, and stores the result in the MVP matrix
        // (which now contains model * view * projection).
        Matrix.multiplyMM(scene.mvpMatrix, 0, scene.projectionMatrix, 0, scene.mvpMatrix.clone(), 0);

        // Pass in the combined matrix.
        GLES20.glUniformMatrix4fv(scene.mvpMatrixHandle, 1, false, scene.mvpMatrix, 0);


        // .=. Set up vertex buffers and shader inputs .=.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, scene.vertexBuffers[0]);
        // Stride 12 bytes is three tightly packed floats per position.
        GLES20.glVertexAttribPointer(scene.positionHandle, 3, GLES20.GL_FLOAT, false,
                12, 0);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, scene.vertexBuffers[1]);
        GLES20.glVertexAttribPointer(scene.normalHandle, 3, GLES20.GL_FLOAT, false,
                12, 0);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, scene.vertexBuffers[2]);
        GLES20.glVertexAttribPointer(scene.texCoordHandle, 2, GLES20.GL_FLOAT, false,
                8, 0);


        // Pass in the texture
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, scene.textures[0]);
        GLES20.glUniform1i(scene.textureHandle, 0);


        // .=. Set up light parameters .=.

        // Matrix to rotate the light.
        Matrix.setIdentityM(scene.lightRotationMatrix, 0);

        // Rotate the light around the y axis if the sun moves
        if (scene.movingSun) {
            time = SystemClock.uptimeMillis() % scene.sunPeriod;
            // Same mapping as the spin: with sunPeriod 60000 and time 15000, the light
            // turns 90 degrees.
            angle = (360f / scene.sunPeriod) * ((int) time);
            Matrix.rotateM(scene.lightRotationMatrix, 0, angle, 0, 1, 0);
        }

        // Rotate the light and transform into eye space
        Matrix.multiplyMV(scene.lightPosView, 0, scene.lightRotationMatrix, 0, scene.lightPosition, 0);
        Matrix.multiplyMV(scene.lightPosEye, 0, scene.viewMatrix, 0, scene.lightPosView, 0);

        // Pass in light position in eye space.
        GLES20.glUniform3f(scene.lightPosHandle, scene.lightPosEye[0], scene.lightPosEye[1], scene.lightPosEye[2]);


        // .=. Draw using index buffer and glDrawElements .=.

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, scene.indexBuffers[0]);

        // indexCount counts bytes (see createBuffers); 600 bytes of two-byte indices give 300
        // indices, or 100 triangles.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, scene.indexCount / 2, GLES20.GL_UNSIGNED_SHORT, 0);

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        // .=. Draw clouds if we have them .=.
        if (scene.hasClouds) {
            scene.cloudLayer.draw();
        }

        // .=. Draw children if we have them .=.
        if (scene.hasSatellites) {
            for (Moon m : scene.satellites) {
                m.draw();
            }
        }

        // .=. Rings if we need .=.
        if (scene.hasRings) {
            scene.rings.draw();
        }

        // Released only after every layer of this frame has drawn; clearing the flag makes it
        // happen once per request.
        if (scene.releaseRequested) {
            scene.releaseTextures();
            scene.releaseRequested = false;
        }

        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glUseProgram(0);
    }

    /**
     * Order matters: the program must exist before locations are queried, and createBuffers
     * enables the attribute handles found by bindLocations.
     */
    protected void init() {
        initHook();
        createProgram();
        bindLocations();
        createBuffers();
    }

    protected void initHook() {

    }

    protected void createProgram() {
        scene.programId = GlHelper.createLitTexturedProgram();
    }

    protected void bindLocations() {
        scene.positionHandle = GLES20.glGetAttribLocation(scene.programId, "a_Position");
        scene.normalHandle = GLES20.glGetAttribLocation(scene.programId, "a_Normal");
        scene.texCoordHandle = GLES20.glGetAttribLocation(scene.programId, "a_TexCoordinate");

        // Set program handles for various uniform parameters.
        scene.mvMatrixHandle = GLES20.glGetUniformLocation(scene.programId, "u_MVMatrix");
        scene.mvpMatrixHandle = GLES20.glGetUniformLocation(scene.programId, "u_MVPMatrix");
        scene.textureHandle = GLES20.glGetUniformLocation(scene.programId, "u_Texture");
        scene.colorHandle = GLES20.glGetUniformLocation(scene.programId, "u_Color");

        scene.lightPosHandle = GLES20.glGetUniformLocation(scene.programId, "u_LightPos");
    }

    protected void createBuffers() {
        // Create buffers on the device for the sphere data and index data
        GLES20.glGenBuffers(3, scene.vertexBuffers, 0);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, scene.vertexBuffers[0]);
        // Sizes are in bytes with four bytes per float, so vertexCount is a float count: 100
        // vertices of three floats give 1200 bytes.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, scene.vertexCount * 4, scene.vertexBuffer, GLES20.GL_STATIC_DRAW);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, scene.vertexBuffers[1]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, scene.positionCount * 4, scene.normalBuffer, GLES20.GL_STATIC_DRAW);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, scene.vertexBuffers[2]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, scene.texCoordCount * 4, scene.texCoordBuffer, GLES20.GL_STATIC_DRAW);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        // Create GL index buffer
        GLES20.glGenBuffers(1, scene.indexBuffers, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, scene.indexBuffers[0]);
        // Passed as a byte count; draw halves it to count unsigned short indices.
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, scene.indexCount, scene.indexBuffer, GLES20.GL_STATIC_DRAW);

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);

        // Attribute arrays are enabled only here, not in draw, so draw relies on them staying
        // enabled.
        GLES20.glEnableVertexAttribArray(scene.positionHandle);
        GLES20.glEnableVertexAttribArray(scene.normalHandle);
        GLES20.glEnableVertexAttribArray(scene.texCoordHandle);
    }

}
