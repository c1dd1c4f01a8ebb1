/*
 * A pool toy using five emoji frames, with knock-outs enabled.
 */
package galnelin.wallpapers.pool;

public class EmojiPoolToy extends PoolToy {

    @Override
    public void create() {
        texturePath = "emojis.png";
        frameNumber = 5;
        allowKO = true;

        super.create();
    }
}
