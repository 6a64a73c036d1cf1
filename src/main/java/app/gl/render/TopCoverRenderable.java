/*
 * Draws a blended width-by-height rectangle with a shader program that gets the model-view matrix,
 * a color and the cover's screen position and height. doInit loads the shader and builds the fixed
 * index buffer, setSize rebuilds the four corner vertices, and doRender binds both buffers and
 * draws two triangles. Nothing is drawn until setSize has been called with a size different from
 * the current one, because only that path creates the vertex buffer.
 */
package app.gl.render;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Collections;

import rs.lib.mp.pixi.GlDisplayObject;

public class TopCoverRenderable extends GlDisplayObject {

    public int width = 200;
    public int height = 200;

    private FloatBuffer vertexBuffer;
    private float[] vertices = new float[8];
    private short[] indices = new short[6];
    private ShortBuffer indexBuffer;

    /**
     * Corners run (0,0), (w,0), (w,h), (0,h); the direct buffer is allocated once at 8 floats of 4
     * bytes and refilled in place, then rewound so drawing reads from the start.
     */
    private void updateVertices() {
        vertices[0] = 0;
        vertices[1] = 0;
        vertices[2] = width;
        vertices[3] = 0;
        vertices[4] = width;
        vertices[5] = height;
        vertices[6] = 0;
        vertices[7] = height;
        ByteOrder byteOrder = ByteOrder.nativeOrder();
        if (vertexBuffer == null) {
            vertexBuffer = ByteBuffer.allocateDirect(vertices.length * 4).order(byteOrder).asFloatBuffer();
        }
        vertexBuffer.put(vertices);
        vertexBuffer.position(0);
    }

    private void createProgramAndUpload() {
        shader = renderer.getShaders().loadShader(renderer, "shaders/top_cover_renderable.glsl", Collections.emptySet());
    }

    @Override
    public void doInit() {
        createProgramAndUpload();

        // Two triangles, 0-1-2 and 0-2-3, cover the rectangle from its four corners.
        indices[0] = 0;
        indices[1] = 1;
        indices[2] = 2;
        indices[3] = 0;
        indices[4] = 2;
        indices[5] = 3;
        ByteOrder byteOrder = ByteOrder.nativeOrder();
        indexBuffer = ByteBuffer.allocateDirect(indices.length * 2).order(byteOrder).asShortBuffer();
        indexBuffer.position(0);
        indexBuffer.put(indices);
    }

    @Override
    public void doRender(float[] matrix) {
        if (vertexBuffer == null) return;
        shader.bind();

        shader.setUniformMatrix4("uMVMatrix", matrix, 1);

        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        GLES20.glEnableVertexAttribArray(0);
        // Stride 8 is two floats of 4 bytes per vertex, fed to attribute 0.
        GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 8, vertexBuffer.position(0));

        float[] colorTransform = requestColorTransform();
        shader.setUniformVector4("uColor", new float[]{colorTransform[4], colorTransform[5], colorTransform[6], getAlpha()}, 1);

        // screen position of the cover (y measured from the bottom of the stage) and its height
        float[] worldTransform = getWorldTransform();
        float x0 = worldTransform[2];
        float y0 = worldTransform[5];
        // Flips y to measure from the stage bottom, e.g. stage height 800 and y 100 give 700.
        y0 = getStage().getHeight() - y0;
        shader.setUniformVector4("uData", new float[]{x0, y0, (float)height, 0}, 1);

        // The rewind is needed because filling the buffer in doInit left its position at 6.
        indexBuffer.position(0);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexBuffer.capacity(), GLES20.GL_UNSIGNED_SHORT, indexBuffer);
        GLES20.glDisableVertexAttribArray(0);
    }

    public void setSize(int w, int h) {
        if (width == w && height == h) return;
        width = w;
        height = h;
        updateVertices();
    }
}
