package galnelin.wallpapers.stubs;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the GPU's GL10 binding on GLSurfaceView's GL thread: it names OpenGL ES 2.0 and
 * ignores every other call. libGDX draws through GLES20 (ShadowGLES20). GL10 comes from outside the
 * sandbox and GL from inside it, so the binding implements both.
 */
@Implements(className = "android.opengl.GLSurfaceView$EglHelper", isInAndroidSdk = false)
public class ShadowEglHelper {

    @Implementation
    protected GL createGL() {
        // Calls that return text give fixed version text, and all others give null; a real GL10
        // asks the driver.
        return (GL) Proxy.newProxyInstance(ShadowEglHelper.class.getClassLoader(), new Class<?>[]{GL10.class, GL.class},
                (proxy, method, args) -> method.getReturnType() == String.class ? "OpenGL ES 2.0" : null);
    }
}
