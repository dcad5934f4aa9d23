/*
 * Holds the OpenGL ES 2.0 state for drawing a textured full-screen quad: a direct float buffer of
 * quad vertices, handles for a shader program and its attributes, and model and view-projection
 * matrices. The constructor fills the buffer and sets the view-projection matrix to identity.
 * loadShader compiles one shader, and checkGlError turns a pending GL error into an exception.
 */
package render.gl;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class GlRenderer {
    // Full-screen quad, per vertex: x, y, z, u, v
    public static final float[] QUAD_VERTICES = {
            -1.0f, -1.0f, 0.0f, 0.0f, 0.0f,
            1.0f, -1.0f, 0.0f, 1.0f, 0.0f,
            -1.0f, 1.0f, 0.0f, 0.0f, 1.0f,
            1.0f, 1.0f, 0.0f, 1.0f, 1.0f
    };

    public FloatBuffer vertexBuffer;
    public int programId;
    public int positionHandle;
    public int textureHandle;
    public int textureUnit;
    public int texCoordHandle;

    public float[] modelMatrix = new float[16];
    public float[] viewProjectionMatrix = new float[16];

    public int textureId = -12345;
    public int surfaceType = 0;

    public GlRenderer(int surfaceType) {
        this.surfaceType = surfaceType;
        // 20 floats times 4 bytes gives an 80-byte direct buffer; native byte order lets GL read
        // the floats as written, and each vertex spans 5 floats, or 20 bytes.
        vertexBuffer = ByteBuffer.allocateDirect(QUAD_VERTICES.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .put(QUAD_VERTICES);
        // put leaves the position at 20, so it is rewound here and reads start at the first
        // vertex.
        vertexBuffer.position(0);
        Matrix.setIdentityM(viewProjectionMatrix, 0);
    }

    public void checkGlError(String prefix) {
        int err = GLES20.glGetError();
        if (err != GLES20.GL_NO_ERROR) {
            // glGetError reports one pending error per call, so any others stay queued for later
            // checks.
            throw new RuntimeException(prefix + ": glError " + err);
        }
    }

    // Returns 0 when the shader fails to compile
    public final int loadShader(int type, String code) {
        int shader = GLES20.glCreateShader(type);
        checkGlError("glCreateShader type=" + type);
        GLES20.glShaderSource(shader, code);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // A zero status means compilation failed; the shader is deleted and 0 is returned, so
        // callers must test for 0 before attaching it.
        if (compiled[0] == 0) {
            GLES20.glDeleteShader(shader);
            shader = 0;
        }
        return shader;
    }
}
