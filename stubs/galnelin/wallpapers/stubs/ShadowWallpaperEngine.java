package galnelin.wallpapers.stubs;

import android.service.wallpaper.WallpaperService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the system's side of a wallpaper engine, which needs a window session that is not
 * here: the system sets whether the engine is a preview and visible, and reads whether it asked for
 * touches.
 */
@Implements(WallpaperService.Engine.class)
public class ShadowWallpaperEngine {

    public volatile boolean preview, visible, touchEventsEnabled;

    @Implementation
    protected boolean isPreview() {
        return preview;
    }

    @Implementation
    protected boolean isVisible() {
        return visible;
    }

    @Implementation
    protected void setTouchEventsEnabled(boolean enabled) {
        // Only records the flag; Android also updates the engine's window touch flags.
        touchEventsEnabled = enabled;
    }
}
