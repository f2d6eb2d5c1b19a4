/* Stand-in for the host game, not the game itself: its display, a real GLFW window with a
 * compatibility OpenGL context (fixed function), made current on the thread that creates it. */
package org.lwjglx.opengl;

import static org.lwjgl.glfw.GLFW.*;

import org.lwjgl.opengl.GL;

public final class Display {
    /** Swaps so far, so a run can tell that frames reached the screen. */
    public static long swaps;
    private static long window;
    private static int width;
    private static int height;

    public static void create(int width, int height, String title) {
        if (!glfwInit()) throw new IllegalStateException("GLFW could not start (no display?)");
        glfwDefaultWindowHints();
        glfwWindowHint(GLFW_RESIZABLE, GLFW_FALSE);
        window = glfwCreateWindow(width, height, title, 0L, 0L);
        if (window == 0L) throw new IllegalStateException("no OpenGL window");
        glfwMakeContextCurrent(window);
        GL.createCapabilities();
        glfwSwapInterval(0);
        Display.width = width;
        Display.height = height;
    }

    public static boolean isCreated() {
        return window != 0L;
    }

    public static int getWidth() {
        return width;
    }

    public static int getHeight() {
        return height;
    }

    public static boolean isCloseRequested() {
        return window != 0L && glfwWindowShouldClose(window);
    }

    public static void swapBuffers() {
        if (window == 0L) return;
        glfwSwapBuffers(window);
        swaps++;
        glfwPollEvents();
    }
}
