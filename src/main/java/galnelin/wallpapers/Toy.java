/*
 * Base for wallpaper toys: a libGDX adapter carrying a theme color and a power-save flag set by
 * the service.
 */
package galnelin.wallpapers;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.graphics.Color;

public abstract class Toy extends ApplicationAdapter {

    protected Color themeColor = new Color(0xffffffff);
    protected boolean powerSave;

    public void offsetChange(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep,
                             int xPixelOffset, int yPixelOffset) {

    }

    /**
     * Appending "ff" makes the color fully opaque, e.g. "#ffffff" becomes "#ffffffff".
     */
    public void setThemeColor(String s) {
        themeColor = Color.valueOf(s + "ff");
    }
}
