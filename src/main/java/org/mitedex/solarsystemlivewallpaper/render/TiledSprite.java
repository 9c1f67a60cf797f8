/*
 * Draws a textured quad that plays frames from a sprite sheet of equal tiles, with optional
 * rotation about the Y axis and animated scaling. The constructor compiles the program, looks up
 * locations, loads the texture and quad arrays and uploads them to VBOs, so it needs a current GL
 * context. setViewMatrix and setProjectionMatrix must be called, and a nonzero scale set, before
 * draw. Each draw advances the frame and scale animation, builds the MVP matrix and draws two
 * triangles. scaleTo spreads a scale change over the next 100 draws.
 */
package org.mitedex.solarsystemlivewallpaper.render;

import android.content.Context;
import android.opengl.Matrix;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import org.mitedex.gl.GlHelper;

import static android.opengl.GLES20.*;

/**
 * Provides a sprite that animates using a spritesheet (with equal sized tiles)
 * and can rotate.
 * Creates the necessary program with the needed uniforms upon instantiation.
 */
public class TiledSprite {
    /**
     * Milliseconds into the current rotation period, refreshed by each draw while rotating.
     */
    long elapsedTime;
    /**
     * Scale applied by the latest draw. It starts at 0 until setScale or a finished scaleTo sets
     * it, and draw divides by it.
     */
    float scale;
    protected static final float[] whiteColor = new float[]{1f,1f,1f,1f};
    /**
     * Tile size in texture coordinates, e.g. 8 columns give a width of 0.125.
     */
    protected final float tileWidth;
    protected final float tileHeight;
    /**
     * Base of a scaleTo animation; setScale replaces this 1.35 default.
     */
    protected float baseScale = 1.35f;
    protected final int tileRows, tileColumns;
    protected Context context;
    protected int resourceId;
    protected boolean rotating = false;
    protected int program;
//  Locations
    protected int positionLoc;
    protected int texCoordLoc;
    protected int mvpLoc;
    protected int textureLoc;
    protected int colorLoc;
    protected int tileWidthLoc;
    protected int tileHeightLoc;
    protected int frameLoc;

    protected int[] textureIds;
    protected float[] modelMatrix = new float[16];
    protected float[] mvpMatrix = new float[16];

    protected int[] vertexVbos  = new int[2];
    protected int[] indexVbo = new int[1];
    protected FloatBuffer vertexBuffer;
    protected FloatBuffer texCoordBuffer;
    protected ByteBuffer indexBuffer;

    /**
     * Held by reference, so changes the camera makes to these same arrays show up in the next
     * draw.
     */
    protected float[] viewMatrix;
    protected float[] projectionMatrix;
    protected int tileColumnsLoc;
    /**
     * Rotation period in milliseconds, matched against uptimeMillis. It must be positive while
     * rotating, because draw takes uptime modulo it.
     */
    protected long period;

    /**
     * Frame index and the tick counter that paces it, both advanced once per draw.
     */
    int currentFrame = 0;
    int frameTick = 0;
    float rotationAngle = 0;
    private float targetScale;
    private float scaleStep;
    private boolean animating = false;
    private int animationTick = 0;


    public TiledSprite(Context context, int resourceId, int tileColumns, int tileRows) {
        this.resourceId = resourceId;
        this.context = context;
        this.tileColumns = tileColumns;
        this.tileRows = tileRows;
        this.tileWidth = 1f / this.tileColumns;
        this.tileHeight = 1f / this.tileRows;
        // Order matters: the locations need the linked program, and uploadBuffers needs the arrays
        // built by loadData.
        createProgram();
        getLocations();
        loadData();
        uploadBuffers();
    }

    private void createProgram() {
        program = GlHelper.createProgram(getVertexShader(), getFragmentShader(), new String[]{"a_Position",
                "a_TexCoordinate", "a_TopVertices", "a_Height"});
    }


    private void getLocations() {
        positionLoc = glGetAttribLocation(program, "a_Position");
        texCoordLoc = glGetAttribLocation(program, "a_TexCoordinate");
        mvpLoc = glGetUniformLocation(program, "u_MVPMatrix");
        textureLoc = glGetUniformLocation(program, "u_Texture");
        colorLoc = glGetUniformLocation(program, "u_Color");
        tileWidthLoc = glGetUniformLocation(program, "u_HTileSize");
        tileHeightLoc = glGetUniformLocation(program, "u_VTileSize");
        tileColumnsLoc = glGetUniformLocation(program, "u_NumTileColumns");
        frameLoc = glGetUniformLocation(program, "u_CurrentFrame");
    }

    private void loadData() {
        textureIds = GlHelper.loadTextures(context, resourceId);

        // Corners of a 2 × 2 square at z = −1, in the order top-left, bottom-left, bottom-right,
        // top-right. The texture coordinates below follow that order, with t = 0 at the top.
        float[] verticesData = new float[]{
                -1.0f, 1.0f, 	-1.0f,  -1.0f, 	-1.0f , -1.0f,
                1.0f, -1.0f, 	-1.0f,  1.0f, 	1.0f, -1.0f };
        vertexBuffer = GlHelper.createFloatBuffer(verticesData);

        float[] textureCoords = new float[]{
                0,0,
                0, 1,
                1, 1,
                1, 0};
        texCoordBuffer = GlHelper.createFloatBuffer(textureCoords);

        // Two triangles over the four corners, stored as bytes so draw uses GL_UNSIGNED_BYTE.
        byte[] indices = new byte[]{ 0, 1, 2, 0, 2, 3 };
        indexBuffer = GlHelper.createByteBuffer(indices);
    }

    private void uploadBuffers() {
        glGenBuffers(2, vertexVbos, 0);

        glBindBuffer(GL_ARRAY_BUFFER, vertexVbos[0]);
        // Sizes are in bytes: 12 floats × 4 = 48 here, and 8 × 4 = 32 for texture coordinates.
        glBufferData(GL_ARRAY_BUFFER, vertexBuffer.capacity() * 4, vertexBuffer, GL_STATIC_DRAW);

        glBindBuffer(GL_ARRAY_BUFFER, vertexVbos[1]);
        glBufferData(GL_ARRAY_BUFFER, texCoordBuffer.capacity() * 4, texCoordBuffer, GL_STATIC_DRAW);

        // buffers to be passed to gl*Draw*.
        // target = GL_ELEMENT_ARRAY_BUFFER, GL_ARRAY_BUFFER
        // usage = GL_STATIC_DRAW, GL_DYNAMIC_DRAW, GL_STREAM_DRAW
        glGenBuffers(1, indexVbo, 0);

        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, indexVbo[0]);
        // Byte indices need no multiplier; 6 entries fill 6 bytes.
        glBufferData(GL_ELEMENT_ARRAY_BUFFER, indexBuffer.capacity(), indexBuffer, GL_STATIC_DRAW);

        glBindBuffer(GL_ARRAY_BUFFER, 0);
        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, 0);

        // Enabled only here; draw never re-enables them and relies on them staying on.
        glEnableVertexAttribArray(positionLoc);
        glEnableVertexAttribArray(texCoordLoc);
    }


    /**
     * The quad's 0–1 coordinates are shifted into one tile. With 8 columns and tile size 0.125
     * each way, frame 10 is column 10 mod 8 = 2 and row floor(10 / 8) = 1, so s spans 0.25–0.375
     * and t spans 0.125–0.25.
     */
    private static String getVertexShader() {
        // Picks the current tile of the sprite sheet.
        return "uniform mat4 u_MVPMatrix;\n" +
                "\n" +
                "attribute vec4 a_Position;\n" +
                "attribute vec2 a_TexCoordinate;\n" +
                "\n" +
                "uniform float u_HTileSize;\n" +
                "uniform float u_VTileSize;\n" +
                "uniform float u_CurrentFrame;\n" +
                "uniform float u_NumTileColumns;\n" +
                "\n" +
                "varying vec2 v_TexCoordinate;\n" +
                "\n" +
                "void main() {\n" +
                "    v_TexCoordinate.s = ( mod(u_CurrentFrame, u_NumTileColumns) + a_TexCoordinate.s ) * u_HTileSize;\n" +
                "    v_TexCoordinate.t = u_VTileSize * (floor(u_CurrentFrame  / u_NumTileColumns) + a_TexCoordinate.t);\n" +
                "\n" +
                "    gl_Position = u_MVPMatrix * a_Position;\n" +
                "}";
    }

    /**
     * The texel is multiplied by u_Color; draw passes white, leaving the texel unchanged.
     */
    private static String getFragmentShader() {
        return "precision mediump float;\n" +
                "\n" +
                "uniform sampler2D u_Texture;\n" +
                "uniform vec4 u_Color;\n" +
                "\n" +
                "varying vec2 v_TexCoordinate;\n" +
                "\n" +
                "void main() {\n" +
                "    gl_FragColor = ( u_Color * texture2D( u_Texture, v_TexCoordinate ) );\n" +
                "}";
    }

    /**
     * Sets the projection matrix computed by the camera.
     */
    public TiledSprite setProjectionMatrix(float[] projectionMatrix) {
        this.projectionMatrix = projectionMatrix;
        return this;
    }

    public void draw() {
        // The frame advances once every nine draws, while frameTick counts 0 to 8. The draw after
        // frame 64 is reached resets it to 0.
        if (currentFrame == 64) {
            currentFrame = 0;
        } else {
            if (frameTick==8) {
                currentFrame += 1;
                frameTick = 0;
            } else {
                frameTick++;
            }
        }
        glUseProgram(program);

        glEnable(GL_BLEND);
        glBlendFunc(GL_SRC_ALPHA,GL_ONE_MINUS_SRC_ALPHA);//normal transparency
        Matrix.setIdentityM(modelMatrix, 0);
        // During a scaleTo the scale moves linearly from baseScale. For example, 1.35 toward 2.35
        // steps 0.01, so tick 50 gives 1.85. On tick 100 the target becomes the new baseScale and
        // the animation stops.
        if (animating) {
            animationTick++;
            if (animationTick==100){
                animationTick = 0;
                baseScale = targetScale;
                this.animating = false;
                Matrix.scaleM(modelMatrix,0,baseScale,baseScale,baseScale);
                this.scale = baseScale;
            } else {
                float tmpscale = baseScale + scaleStep*animationTick;
                Matrix.scaleM(modelMatrix,0,tmpscale,tmpscale,tmpscale);
                this.scale = tmpscale;
            }

        } else {
            Matrix.scaleM(modelMatrix,0,scale,scale,scale);
        }
        if (rotating) {
            elapsedTime = SystemClock.uptimeMillis() % period;
            // Fraction of the period as degrees, e.g. 5000 ms into a 20000 ms period gives 360 /
            // 20000 × 5000 = 90°.
            rotationAngle = 360.0f / period * ((int) elapsedTime);
            Matrix.rotateM(modelMatrix,0,rotationAngle,0.0f,1.0f,0.0f);
        }
        // This translation is applied inside the earlier scale, which multiplies it back up. The
        // offset therefore comes out as 10 world units along the rotated z axis for any nonzero
        // scale; e.g. scale 2 moves 5 local units, which is 10 in the world.
        Matrix.translateM(modelMatrix, 0, 0.0f, 0.0f, 10.0f/scale );
        // The result is projectionMatrix * viewMatrix * model, as for the planet. Both matrix
        // setters must be called before the first draw.
        Matrix.multiplyMM(mvpMatrix, 0, viewMatrix, 0, modelMatrix, 0);
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, mvpMatrix.clone(), 0);
        glUniformMatrix4fv(mvpLoc, 1, false, mvpMatrix, 0);

        glBindBuffer(GL_ARRAY_BUFFER, vertexVbos[0]);
        glVertexAttribPointer(positionLoc, 3, GL_FLOAT, false, 3 * 4, 0);

        glUniform4fv(colorLoc,1,whiteColor,0);

        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D, textureIds[0]);
        glUniform1i(textureLoc, 0);

        glBindBuffer(GL_ARRAY_BUFFER, vertexVbos[1]);
        glVertexAttribPointer(texCoordLoc, 2, GL_FLOAT, false, 2 * 4, 0);

        // The shader's mod and floor work on these floats to pick the tile.
        glUniform1f(tileWidthLoc, tileWidth);
        glUniform1f(tileHeightLoc, tileHeight);
        glUniform1f(tileColumnsLoc, tileColumns);
        glUniform1f(frameLoc, currentFrame);

        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, indexVbo[0]);
        // Six byte indices, two triangles.
        glDrawElements(GL_TRIANGLES, indexBuffer.capacity(), GL_UNSIGNED_BYTE,0);

        glBindBuffer(GL_ARRAY_BUFFER, 0);
        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, 0);

        // Blending and the program are switched off so later draws don't inherit them.
        glDisable(GL_BLEND);
        glUseProgram(0);
    }

    /**
     * Scales the object.
     */
    public void setScale(float scale) {
        // Both are set so the next draw uses the value and a later scaleTo starts from it.
        this.baseScale = scale;
        this.scale = scale;
    }

    /**
     * Set the rotation for the object and the period in orbit which is equivalent to
     * 360 degrees
     */
    public void setSunMotion(boolean rotating, long period) {
        this.rotating = rotating;
        this.period = period;
    }

    /**
     * Used to pass in the camera's view matrix
     */
    public TiledSprite setViewMatrix(float[] viewMatrix) {
        this.viewMatrix = viewMatrix;
        return this;
    }

    public void scaleTo(float newscale) {
        this.animating = true;
        targetScale = newscale;
        // The step is fixed against baseScale when this is called. animationTick is not reset, so
        // a call during an animation keeps counting from the current tick with the new step.
        scaleStep = (targetScale - baseScale)/100;
    }
}
