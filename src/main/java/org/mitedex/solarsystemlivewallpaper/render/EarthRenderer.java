/*
 * Draws the earth as a tilted, spinning sphere that blends a day texture over a night texture
 * according to a light position. The static getters return GLSL source for the program. Its
 * handles, texture ids and uniform locations, held in the fields here and in inherited ones, must
 * be set before draw runs. draw reads positions, normals and texture coordinates from inherited
 * vertexBuffers slots 0, 1 and 2 and indices from indexBuffers[0]. It then turns culling off,
 * unbinds the buffers and clears the program before returning.
 */
package org.mitedex.solarsystemlivewallpaper.render;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.SystemClock;

public class EarthRenderer extends PlanetRenderer {

    /**
     * Sampler locations, bound in draw to texture units 0, 1 and 2 respectively.
     */
    protected int dayTextureLoc;
    protected int nightTextureLoc;
    protected int specularTextureLoc;
    /**
     * Texture names ordered day, night, specular.
     */
    protected int[] textureIds;
    protected int program;

    /**
     * Position and normal go to the fragment stage in eye space through u_MVMatrix; the normal is
     * padded with w = 0 so the matrix's translation doesn't move it.
     */
    public static String getVertexShader() {
        return "uniform mat4 u_MVPMatrix;\n" +
                "uniform mat4 u_MVMatrix;\n" +
                "\n" +
                "attribute vec4 a_Position;\n" +
                "attribute vec3 a_Normal;\n" +
                "attribute vec2 a_TexCoordinate;\n" +
                "\n" +
                "varying vec3 v_Position;\n" +
                "varying vec3 v_Normal;\n" +
                "varying vec2 v_TexCoordinate;\n" +
                "\n" +
                "void main() {\n" +
                "   v_Position = vec3( u_MVMatrix * a_Position );\n" +
                "   v_Normal = vec3 ( u_MVMatrix * vec4 ( a_Normal, 0.0) );\n" +
                "   v_TexCoordinate = a_TexCoordinate;\n" +
                "   gl_Position = u_MVPMatrix * a_Position;\n" +
                "}";
    }

    /**
     * Lighting uses the direction from the origin to u_LightPos rather than a per-fragment vector,
     * and blends night into day by lighting + 0.15. For example, a fragment facing away from the
     * light (lighting 0) shows 15% day and 85% night.
     */
    public static String getFragmentShader() {
        return "precision mediump float;\n" +
                "\n" +
                "uniform sampler2D u_DayTexture;\n" +
                "uniform sampler2D u_NightTexture;\n" +
                "uniform sampler2D u_Specular;\n" +
                "uniform vec3 u_LightPos;\n" +
                "\n" +
                "varying vec3 v_Normal;\n" +
                "varying vec3 v_Position;\n" +
                "varying vec2 v_TexCoordinate;\n" +
                "\n" +
                "void main() {\n" +
                "    float distance = length(u_LightPos - v_Position);\n" +
                "    vec3 lightVector = normalize ( u_LightPos - v_Position );\n" +
                "    vec3 light = normalize(u_LightPos);\n" +
                "    vec3 normal = normalize(v_Normal);\n" +
                "    float lighting = max(0.0, dot(light, normal));\n" +
                "    vec4 day = texture2D(u_DayTexture, v_TexCoordinate);\n" +
                "    vec4 night = texture2D(u_NightTexture, v_TexCoordinate);\n" +
                "    vec3 eye = vec3(0, 0, 1);" +
                "    vec3 H = normalize(light + eye);" +
                "    vec4 specular = texture2D(u_Specular, v_TexCoordinate).rgba;" +
                "    float sf = max(0.0, dot(normal, H));" +
                "    sf = pow(sf, 2.0);" +
                "    vec3 specularColor = sf * specular.rgb;" +
                "    gl_FragColor = mix(night, day, lighting + 0.15);\n" +
                "}";
    }

    @Override
    public void draw() {
        GLES20.glUseProgram(program);

        GLES20.glEnable(GLES20.GL_CULL_FACE);

        // uptimeMillis modulo 15000 gives 0 to 14999; times 0.012 and doubled, that maps to 0 to
        // just under 360°, one turn every 15 s. For example, 7500 ms gives 90 × 2 = 180°.
        float angle = 0.012f * ((int) (SystemClock.uptimeMillis() % 15000L));
        angle *= 2;

        // Draw base earth
        Matrix.setIdentityM(modelMatrix, 0);

        // Runs after the identity reset and before the tilt and spin, so the rotations below
        // multiply whatever it leaves in modelMatrix.
        if (needsUpdate) {
            updateTransition();
        }

        // rotateM post-multiplies, so the spin about Y is applied to vertices first and this 23.4°
        // turn about X then tilts the spin axis itself.
        Matrix.rotateM(modelMatrix, 0, 23.4f, 1.0f, 0.0f, 0.0f);

        Matrix.rotateM(modelMatrix, 0, angle, 0.0f, 1.0f, 0.0f);
        // mvpMatrix is reused. It first holds view times model, uploaded as the MV uniform, then
        // becomes projection times that for the MVP uniform.
        Matrix.multiplyMM(mvpMatrix, 0, viewMatrix, 0, modelMatrix, 0);
        GLES20.glUniformMatrix4fv(mvMatrixHandle, 1, false, mvpMatrix, 0);
        // clone() keeps the right operand apart from the result array, since multiplyMM gives
        // undefined results when they overlap.
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, mvpMatrix.clone(), 0);
        GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0);


        // Each attribute is tightly packed in its own buffer, so the stride is just the element
        // size: 3 × 4 bytes for positions and normals, 2 × 4 for texture coordinates.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffers[0]);
        GLES20.glVertexAttribPointer(
                positionHandle, 3, GLES20.GL_FLOAT, false, 3 * 4, 0);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffers[1]);
        GLES20.glVertexAttribPointer(
                normalHandle, 3, GLES20.GL_FLOAT, false, 3 * 4, 0);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffers[2]);
        GLES20.glVertexAttribPointer(
                texCoordHandle, 2, GLES20.GL_FLOAT, false, 2 * 4, 0);


        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
        GLES20.glUniform1i(dayTextureLoc, 0);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[1]);
        GLES20.glUniform1i(nightTextureLoc, 1);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[2]);
        GLES20.glUniform1i(specularTextureLoc, 2);

        // With an identity light model matrix, the light position is transformed only by the
        // view before upload.
        Matrix.setIdentityM(lightRotationMatrix, 0);
        Matrix.multiplyMV(lightPosView, 0, lightRotationMatrix, 0, lightPosition, 0);
        Matrix.multiplyMV(lightPosEye, 0, viewMatrix, 0, lightPosView, 0);
        // Sent in eye space, the same space v_Position and v_Normal are in.
        GLES20.glUniform3f(lightPosHandle, lightPosEye[0], lightPosEye[1], lightPosEye[2]);

        // Bind position indices.
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffers[0]);
        // Draw the planet using triangles.
        GLES20.glDrawElements(
                GLES20.GL_TRIANGLES, indexCount / 2, GLES20.GL_UNSIGNED_SHORT, 0);

        // Culling and the bindings are undone here so later draws don't inherit this renderer's
        // state.
        GLES20.glDisable(GLES20.GL_CULL_FACE);

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glUseProgram(0);
    }


    protected EarthRenderer() {
        super(0, 0, 0);
    }
}
