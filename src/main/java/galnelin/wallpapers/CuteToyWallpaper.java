/*
 * Runs a live wallpaper that hands the libGDX lifecycle to a Toy supplied by a subclass through
 * getApp. It also feeds that toy a theme color from shared preferences and a power-save flag.
 * onCreateApplication has to come first: it builds the toy, applies the stored preferences,
 * initializes the wallpaper with itself as listener, and registers a receiver that recomputes
 * power save on battery-saver, airplane-mode and unlock broadcasts. While power save is on, render
 * stops drawing after four frames; resume and each broadcast reset that count so the screen is
 * redrawn.
 */
package galnelin.wallpapers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.AndroidLiveWallpaperService;
import com.badlogic.gdx.backends.android.AndroidWallpaperListener;

public class CuteToyWallpaper extends AndroidLiveWallpaperService implements
        ApplicationListener, SharedPreferences.OnSharedPreferenceChangeListener, AndroidWallpaperListener {

    /**
     * Assigned in onCreateApplication; every forwarding callback dereferences it, so it must be
     * set before they run.
     */
    protected Toy app;

    private PowerManager powerManager;
    private BroadcastReceiver powerSaverChangeBroadcastReceiver;
    /**
     * Counts render calls made while power save is on; drawing stops once it reaches 4.
     */
    private int powerSaveMultipleBuffersDrawn;

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String s) {
        // The changed key is ignored, so any change, and the empty-key call from
        // onCreateApplication, reapplies the color, with white as the fallback.
        app.setThemeColor(sp.getString("themeColor", "#ffffff"));
    }

    @Override
    public void onCreateApplication() {
        super.onCreateApplication();

        AndroidApplicationConfiguration cfg = getApplicationConfiguration();
        // Must be set before the preferences lookup, because the file name comes from the toy's
        // class; the base getApp returns null, so a subclass has to override it.
        app = getApp();

        // The file name comes from the toy class, e.g. EmojiPoolToy gives
        // "galnelin.wallpapers.pool.EmojiPoolToyWallpaper".
        SharedPreferences sp = getSharedPreferences(app.getClass().getName() + "Wallpaper",
                Context.MODE_PRIVATE);
        sp.registerOnSharedPreferenceChangeListener(this);
        // The listener fires only on later changes, so the stored color is applied once here by
        // hand.
        onSharedPreferenceChanged(sp, ""); // Init prefs.

        // Passing this as the listener makes libGDX call this class's create, render and so on,
        // which forward to app.
        initialize(this, cfg);

        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        powerSaverChangeBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                app.powerSave = checkPowerSave();
                powerSaveMultipleBuffersDrawn = 0; // Force render.
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        intentFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(powerSaverChangeBroadcastReceiver, intentFilter);

        // The receiver reacts only to changes, so the starting state is read once here.
        app.powerSave = checkPowerSave();
    }

    // Override this.
    public Toy getApp() {
        return null;
    }

    public AndroidApplicationConfiguration getApplicationConfiguration() {
        AndroidApplicationConfiguration cfg = new AndroidApplicationConfiguration();
        // A live wallpaper gets touches only when it asks for them; the toys react to taps.
        cfg.getTouchEventsForLiveWallpaper = true;
        return cfg;
    }

    private boolean checkPowerSave() { // Api 21 required.
        // The battery-saver query runs only on API 21 and up because of the short-circuit; the
        // airplane setting defaults to 0 when it is absent.
        return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && powerManager.isPowerSaveMode())
                || Settings.Global.getInt(getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * With power save on, calls one to four draw while the counter rises from 0 to 4; from the
     * fifth call on, nothing is drawn.
     */
    @Override
    public void render() {
        /* In power save mode, stop rendering after a few frames. */
        if (powerSaveMultipleBuffersDrawn < 4)
            app.render();
        if (app.powerSave)
            powerSaveMultipleBuffersDrawn++;
    }

    @Override
    public void create() {
        app.create();
    }

    @Override
    public void resize(int width, int height) {
        app.resize(width, height);
    }

    @Override
    public void pause() {
        app.pause();
    }

    @Override
    public void resume() {
        powerSaveMultipleBuffersDrawn = 0; // Force render.
        app.resume();
    }

    @Override
    public void dispose() {
        app.dispose();
    }

    @Override
    public void onDestroy() {
        // Matches the registerReceiver in onCreateApplication; it runs before super.onDestroy.
        unregisterReceiver(powerSaverChangeBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    public void offsetChange(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
        app.offsetChange(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
    }

    @Override
    public void previewStateChange(boolean isPreview) {
        Log.i("LiveWallpaper test", "previewStateChange(isPreview:" + isPreview + ")");
    }

    @Override
    public void iconDropped(int x, int y) {

    }
}
