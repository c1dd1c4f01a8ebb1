/*
 * Wallpaper service whose toy is EmojiPoolToy; the preferences file is named after it.
 */
package galnelin.wallpapers.pool;

import galnelin.wallpapers.CuteToyWallpaper;
import galnelin.wallpapers.Toy;

public class EmojiPoolToyWallpaper extends CuteToyWallpaper {

    @Override
    public Toy getApp() {
        return new EmojiPoolToy();
    }
}
