package galnelin.wallpapers.stubs;

import android.opengl.GLES20;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the GPU behind GLES20: it hands out handles, compiles and links every shader, and
 * keeps what frames drew (the clear colour, the number of clears, and the x offsets of u_frame, the
 * only vec4 uniform, of the last whole frame) for tests to read. Other calls are no-ops.
 */
@Implements(GLES20.class)
public class ShadowGLES20 {

    public static volatile float[] clearColor = new float[4];
    public static volatile int clears;
    public static volatile List<Float> frameOffsets = new ArrayList<>();
    private static List<Float> drawing = new ArrayList<>();
    private static int handles;

    @Implementation
    protected static String glGetString(int name) {
        return "OpenGL ES 2.0";
    }

    @Implementation
    protected static int glCreateShader(int type) {
        return ++handles;
    }

    @Implementation
    protected static int glCreateProgram() {
        return ++handles;
    }

    @Implementation
    protected static void glGenBuffers(int n, int[] buffers, int offset) {
        buffers[offset] = ++handles;
    }

    @Implementation
    protected static void glGenTextures(int n, int[] textures, int offset) {
        textures[offset] = ++handles;
    }

    @Implementation
    protected static void glGetShaderiv(int shader, int name, IntBuffer params) {
        // Reports every shader as compiled whatever its source, and 0 for every other query,
        // unlike real GLES20.
        params.put(0, name == GLES20.GL_COMPILE_STATUS ? 1 : 0);
    }

    @Implementation
    protected static void glGetProgramiv(int program, int name, IntBuffer params) {
        params.put(0, name == GLES20.GL_LINK_STATUS ? 1 : 0);
    }

    @Implementation
    protected static void glClearColor(float red, float green, float blue, float alpha) {
        clearColor = new float[]{red, green, blue, alpha};
    }

    @Implementation
    protected static void glClear(int mask) {
        // Clears nothing; it only closes the frame's record of u_frame offsets and counts the
        // call.
        frameOffsets = drawing;
        drawing = new ArrayList<>();
        clears++;
    }

    @Implementation
    protected static void glUniform4f(int location, float x, float y, float z, float w) {
        drawing.add(x);
    }
}
