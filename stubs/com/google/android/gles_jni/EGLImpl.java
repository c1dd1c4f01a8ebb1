package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Stand-in for the device's EGL, which has no native library here: a display with one RGB888
 * config (16-bit depth, OpenGL ES 2.0) whose window surfaces swap at 60 Hz. EGLContext loads it in
 * place of the framework's class of this name.
 */
public class EGLImpl implements EGL10 {

    private static final EGLDisplay DISPLAY = new EGLDisplayImpl(1);
    private static final EGLConfig CONFIG = new EGLConfigImpl(1);

    private volatile EGLContext current = EGL_NO_CONTEXT;

    public boolean eglChooseConfig(EGLDisplay display, int[] attribs, EGLConfig[] configs, int size, int[] count) {
        // Offers the one config whatever attributes are asked for, and reports one match even when
        // no array is given, where Android's EGL filters configs by the attributes.
        if (configs != null && size > 0) configs[0] = CONFIG;
        count[0] = 1;
        return true;
    }

    public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int size, int[] count) {
        return eglChooseConfig(display, null, configs, size, count);
    }

    public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
        switch (attribute) {
            case EGL_RED_SIZE: case EGL_GREEN_SIZE: case EGL_BLUE_SIZE: value[0] = 8; break;
            case EGL_DEPTH_SIZE: value[0] = 16; break;
            case EGL_RENDERABLE_TYPE: value[0] = 4; break; // EGL_OPENGL_ES2_BIT
            default: value[0] = 0;
        }
        return true;
    }

    public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share, int[] attribs) {
        return new EGLContextImpl(1);
    }

    public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attribs) {
        return new EGLSurfaceImpl(1);
    }

    public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribs) {
        return new EGLSurfaceImpl(1);
    }

    public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object pixmap, int[] attribs) {
        return new EGLSurfaceImpl(1);
    }

    public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
        current = context;
        return true;
    }

    public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        try {
            // Only sleeps 16 ms and shows nothing, where Android's EGL posts the drawn buffer to
            // the window.
            Thread.sleep(16); // One frame at 60 Hz.
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return true;
    }

    public EGLContext eglGetCurrentContext() { return current; }
    public EGLDisplay eglGetCurrentDisplay() { return DISPLAY; }
    public EGLSurface eglGetCurrentSurface(int readDraw) { return EGL_NO_SURFACE; }
    public EGLDisplay eglGetDisplay(Object nativeDisplay) { return DISPLAY; }
    /**
     * Never reports an error.
     */
    public int eglGetError() { return EGL_SUCCESS; }
    public boolean eglInitialize(EGLDisplay display, int[] majorMinor) { return true; }
    public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) { return true; }
    public String eglQueryString(EGLDisplay display, int name) { return ""; }
    public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) { return true; }
    public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object pixmap) { return true; }
    public boolean eglDestroyContext(EGLDisplay display, EGLContext context) { return true; }
    public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) { return true; }
    public boolean eglReleaseThread() { return true; }
    public boolean eglTerminate(EGLDisplay display) { return true; }
    public boolean eglWaitGL() { return true; }
    public boolean eglWaitNative(int engine, Object bindTarget) { return true; }
}
