package com.google.android.gles_jni;

/**
 * Stand-in for the framework's GL binding, whose class initialiser needs a native library that is
 * not here. EGL10's constants create one with each context; the GL thread takes its GL10 from
 * ShadowEglHelper instead.
 */
public class GLImpl {
}
