package com.meldatia.app.iplay;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws the player's frames from an external OES texture with OpenGL ES 2.0. normalToSbs draws the
 * whole frame in each half of the view, with the left copy's texture x shifted by leftMargin and the
 * right one's by rightMargin (the crop margins of computeVideoSize); swapLeftRight swaps the frame's
 * left and right halves; otherwise the frame is drawn once across the view.
 */
class VideoScene
{
    private static final String VERTEX_SHADER =
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTexCoord = (uTexMatrix * aTexCoord).xy;\n" +
            "}\n";
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTexCoord);\n" +
            "}\n";
    // x, y, u, v for each vertex; four vertices (a triangle strip) for each quad
    private static final int FLOATS_PER_VERTEX = 4;
    private static final int FLOATS_PER_QUAD = 4 * FLOATS_PER_VERTEX;

    private final boolean normalToSbs;
    private final boolean swapLeftRight;
    private final float leftMargin;
    private final float rightMargin;
    private final float[] texMatrix = new float[16];
    private final FloatBuffer vertices = ByteBuffer.allocateDirect(2 * FLOATS_PER_QUAD * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer();
    private int program;
    private int textureId;
    private int positionHandle;
    private int texCoordHandle;
    private int texMatrixHandle;

    VideoScene (boolean normalToSbs, boolean swapLeftRight, float leftMargin, float rightMargin)
    {
        this.normalToSbs = normalToSbs;
        this.swapLeftRight = swapLeftRight;
        this.leftMargin = leftMargin;
        this.rightMargin = rightMargin;
    }

    /**
     * Runs on the GL thread once the surface exists.
     */
    void setup()
    {
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
        texCoordHandle = GLES20.glGetAttribLocation(program, "aTexCoord");
        texMatrixHandle = GLES20.glGetUniformLocation(program, "uTexMatrix");

        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    int getTextureId()
    {
        return textureId;
    }

    void draw (SurfaceTexture surfaceTexture)
    {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        surfaceTexture.getTransformMatrix(texMatrix);

        vertices.clear();
        if (normalToSbs)
        {
            // the whole frame in each half, each eye's copy shifted by its own crop margin
            putQuad(-1f, 0f, -leftMargin, 1f - leftMargin);
            putQuad(0f, 1f, -rightMargin, 1f - rightMargin);
        }
        else if (swapLeftRight)
        {
            // the frame's right half on the left and its left half on the right
            putQuad(-1f, 0f, 0.5f, 1f);
            putQuad(0f, 1f, 0f, 0.5f);
        }
        else
            putQuad(-1f, 1f, 0f, 1f);
        vertices.flip();
        int quads = vertices.limit() / FLOATS_PER_QUAD;

        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glUniformMatrix4fv(texMatrixHandle, 1, false, texMatrix, 0);
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, FLOATS_PER_VERTEX * 4, vertices);
        GLES20.glEnableVertexAttribArray(positionHandle);
        vertices.position(2);
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, FLOATS_PER_VERTEX * 4, vertices);
        GLES20.glEnableVertexAttribArray(texCoordHandle);
        for (int i = 0; i < quads; i++)
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, i * 4, 4);
    }

    /**
     * A full-height quad from x0 to x1 in view space showing texture x from u0 to u1.
     */
    private void putQuad (float x0, float x1, float u0, float u1)
    {
        vertices.put(new float[] {
                x0, -1f, u0, 0f,
                x1, -1f, u1, 0f,
                x0, 1f, u0, 1f,
                x1, 1f, u1, 1f });
    }

    private static int loadShader (int type, String source)
    {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}
