// Stand-in for the game: LWJGL 2 OpenGL 1.1 (only what the mod uses). Nothing is drawn.
package org.lwjgl.opengl;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.HashSet;
import java.util.Set;

/**
 * OpenGL 1.1 with the real constant values. Only the switches (glEnable/glDisable) and the
 * scissor box are remembered; pixels read back are blank.
 */
public final class GL11 {

    public static final int GL_ZERO = 0;
    public static final int GL_ONE = 1;
    public static final int GL_LINES = 0x1;
    public static final int GL_LINE_LOOP = 0x2;
    public static final int GL_LINE_STRIP = 0x3;
    public static final int GL_TRIANGLES = 0x4;
    public static final int GL_TRIANGLE_STRIP = 0x5;
    public static final int GL_TRIANGLE_FAN = 0x6;
    public static final int GL_QUADS = 0x7;
    public static final int GL_GREATER = 0x204;
    public static final int GL_SRC_ALPHA = 0x302;
    public static final int GL_ONE_MINUS_SRC_ALPHA = 0x303;
    public static final int GL_UNSIGNED_BYTE = 0x1401;
    public static final int GL_RGBA = 0x1908;
    public static final int GL_FLAT = 0x1D00;
    public static final int GL_SMOOTH = 0x1D01;
    public static final int GL_LINE_SMOOTH = 0xB20;
    public static final int GL_CULL_FACE = 0xB44;
    public static final int GL_LIGHTING = 0xB50;
    public static final int GL_DEPTH_TEST = 0xB71;
    public static final int GL_ALPHA_TEST = 0xBC0;
    public static final int GL_BLEND = 0xBE2;
    public static final int GL_SCISSOR_BOX = 0xC10;
    public static final int GL_SCISSOR_TEST = 0xC11;
    public static final int GL_TEXTURE_2D = 0xDE1;
    public static final int GL_NEAREST = 0x2600;
    public static final int GL_LINEAR = 0x2601;
    public static final int GL_TEXTURE_MAG_FILTER = 0x2800;
    public static final int GL_TEXTURE_MIN_FILTER = 0x2801;

    private static final Set<Integer> ENABLED = new HashSet<Integer>();
    /**
     * Starts at zeros, while OpenGL starts the scissor box at the window size.
     */
    private static final int[] SCISSOR = new int[4];

    private GL11() {
    }

    public static synchronized void glEnable(int cap) {
        ENABLED.add(cap);
    }

    public static synchronized void glDisable(int cap) {
        ENABLED.remove(cap);
    }

    public static synchronized boolean glIsEnabled(int cap) {
        return ENABLED.contains(cap);
    }

    public static synchronized void glScissor(int x, int y, int width, int height) {
        SCISSOR[0] = x;
        SCISSOR[1] = y;
        SCISSOR[2] = width;
        SCISSOR[3] = height;
    }

    /** Like LWJGL, the buffer must have room for 16 values. */
    public static synchronized void glGetInteger(int pname, IntBuffer params) {
        if (params.remaining() < 16) {
            throw new IllegalArgumentException("Number of remaining buffer elements is "
                    + params.remaining() + ", must be at least 16");
        }
        int at = params.position();
        for (int i = 0; i < 16; i++) {
            // Other slots and other queries get zero, while OpenGL writes only the query's own
            // values.
            params.put(at + i, pname == GL_SCISSOR_BOX && i < 4 ? SCISSOR[i] : 0);
        }
    }

    public static void glNormal3f(float x, float y, float z) {
    }

    public static void glLineWidth(float width) {
    }

    public static void glTexParameteri(int target, int pname, int param) {
    }

    /** Fills the requested pixels with zeros (a blank picture). */
    public static void glReadPixels(int x, int y, int width, int height, int format, int type, ByteBuffer pixels) {
        // Formats other than GL_RGBA count 3 bytes a pixel and type and row alignment are ignored;
        // a short buffer is filled to its limit where LWJGL would throw.
        int bytes = width * height * (format == GL_RGBA ? 4 : 3);
        int at = pixels.position();
        for (int i = 0; i < bytes && at + i < pixels.limit(); i++) {
            pixels.put(at + i, (byte) 0);
        }
    }
}
