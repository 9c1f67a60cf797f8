/*
 * Draws a flat textured square, two triangles, in the shared scene, blended over what is already
 * drawn. The constructor compiles a textured program, looks up its locations, uploads the quad's
 * positions, texture coordinates and byte indices into GL buffers and fixes a local scale-and-tilt
 * matrix. draw() turns scene.modelMatrix about y, appends the local matrix, builds the MVP from
 * scene's view and projection and writes both back into scene, so it reads and changes state other
 * renderers share. release() frees the texture and buffers.
 */
package org.mitedex.solarsystemlivewallpaper.render;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.SystemClock;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import org.mitedex.gl.GlHelper;

class SpriteRenderer {

    final PlanetRenderer scene;

    protected int[] textures;

    protected int program;
    protected int positionLocation;
    protected int texCoordLocation;
    protected int mvpLocation;
    protected int textureLocation;

    protected FloatBuffer vertices;
    protected FloatBuffer texCoords;
    protected ByteBuffer indices;

    protected float[] modelMatrix;

    protected int[] vertexBuffers;
    protected int[] indexBuffer;

    /**
     * Milliseconds into the current sun period at the last draw; only updated while the sun moves.
     */
    long lastTime;
    float angle;

    public SpriteRenderer(PlanetRenderer planetRenderer, int[] texIds) {
        this.scene = planetRenderer;
        modelMatrix = new float[16];
        vertexBuffers = new int[2];
        indexBuffer = new int[1];

        createProgram();
        bindLocations();
        initQuad(texIds);
    }

    protected void createProgram() {
        program = GlHelper.createTexturedProgram();
    }

    protected void createBuffers(float[] points) {
        vertices = GlHelper.createFloatBuffer(points);
        texCoords = GlHelper.createFloatBuffer(new float[]{0, 0, 0, 1, 1, 1, 1, 0});
        // Two triangles, 0-1-2 and 0-2-3, share the diagonal from vertex 0 to 2 to cover the four
        // corners; the position reset below makes the upload start at the first index.
        indices = ByteBuffer.allocateDirect(2 * 3).order(ByteOrder.nativeOrder()).put(new byte[]{0, 1, 2, 0, 2, 3});
        ((Buffer) indices).position(0);

        GLES20.glGenBuffers(2, vertexBuffers, 0);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffers[0]);
        // Sizes are in bytes: the buffer capacity in floats times 4 bytes per float.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertices.capacity() * 4, vertices, GLES20.GL_STATIC_DRAW);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffers[1]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, texCoords.capacity() * 4, texCoords, GLES20.GL_STATIC_DRAW);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        // Create GL index buffer
        GLES20.glGenBuffers(1, indexBuffer, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer[0]);
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indices.capacity(), indices, GLES20.GL_STATIC_DRAW);

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    }

    protected void initQuad(int[] texIds) {
        textures = texIds;

        // Corners at plus or minus 0.75 in x and y, ordered to pair with the texture coordinates
        // (0,0), (0,1), (1,1), (1,0).
        createBuffers(new float[]{-0.75f, 0.75f, 0.0f, -0.75f, -0.75f, 0.0f, 0.75f, -0.75f, 0.0f, 0.75f, 0.75f, 0.0f});

        Matrix.setIdentityM(modelMatrix, 0);
        // Scaling by 1.15 widens the half-width from 0.75 to 0.8625; the 90 degree turn about x
        // then lays the quad flat in the x-z plane, e.g. corner (0.75, 0.75, 0) goes to (0.75, 0,
        // 0.75) before scaling.
        Matrix.scaleM(modelMatrix, 0, 1.15f, 1.15f, 1.15f);

        Matrix.rotateM(modelMatrix, 0, 90.0f, 1.0f, 0.0f, 0.0f);
    }

    protected void bindLocations() {
        positionLocation = GLES20.glGetAttribLocation(program, "a_Position");
        texCoordLocation = GLES20.glGetAttribLocation(program, "a_TexCoordinate");
        mvpLocation = GLES20.glGetUniformLocation(program, "u_MVPMatrix");
        textureLocation = GLES20.glGetUniformLocation(program, "u_Texture");
        // The arrays are enabled once here and never disabled in this class, so draw relies on
        // them staying enabled.
        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glEnableVertexAttribArray(texCoordLocation);
    }

    public void setTextures(int[] t) {
        this.textures = t;
    }

    public void draw() {
        GLES20.glUseProgram(program);

        GLES20.glEnable(GLES20.GL_BLEND);
        // Source at full weight, destination scaled by one minus source alpha, the blend for
        // colours already multiplied by alpha.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // Subtracting spinAngle cancels a spin already in scene.modelMatrix, such as the one
        // SphereRenderer applies, so the quad follows the sun instead of the surface: sunPeriod
        // 60000, time 30000 gives angle 180, and with spinAngle 45 the turn is 135 degrees.
        if (scene.movingSun) {
            lastTime = SystemClock.uptimeMillis() % scene.sunPeriod;
            angle = (360f / scene.sunPeriod) * ((int) lastTime);
            Matrix.rotateM(scene.modelMatrix, 0, angle - scene.spinAngle, 0, 1, 0);
        } else {
            Matrix.rotateM(scene.modelMatrix, 0, -scene.spinAngle, 0, 1, 0);
        }

        // modelmatrix = modelmatrix * local model matrix
        Matrix.multiplyMM(scene.modelMatrix, 0, scene.modelMatrix.clone(), 0, modelMatrix, 0);

        Matrix.multiplyMM(scene.mvpMatrix, 0, scene.viewMatrix, 0, scene.modelMatrix, 0);
        Matrix.multiplyMM(scene.mvpMatrix, 0, scene.projectionMatrix, 0, scene.mvpMatrix.clone(), 0);
        GLES20.glUniformMatrix4fv(mvpLocation, 1, false, scene.mvpMatrix, 0);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffers[0]);
        GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, 12, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffers[1]);
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 8, 0);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // Only the first id of textures is drawn, whether set here or by setTextures.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GLES20.glUniform1i(textureLocation, 0);

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer[0]);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, 2 * 3, GLES20.GL_UNSIGNED_BYTE, 0);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);

        GLES20.glDisable(GLES20.GL_BLEND);

        GLES20.glUseProgram(0);
    }

    public void release() {
        // Deletes only the first texture id, the one draw binds.
        GLES20.glDeleteTextures(1, textures, 0);
        GLES20.glDeleteBuffers(2, vertexBuffers, 0);
        GLES20.glDeleteBuffers(1, indexBuffer, 0);
    }
}
