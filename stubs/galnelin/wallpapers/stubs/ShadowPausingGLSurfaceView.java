package galnelin.wallpapers.stubs;

import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Takes the place of Robolectric's GLSurfaceView shadow, which skips onPause and onResume, so that
 * the GL thread of a hidden wallpaper pauses as it does on a device.
 */
@Implements(GLSurfaceView.class)
public class ShadowPausingGLSurfaceView extends ShadowSurfaceView {
}
