import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws whole images turned or mirrored on the Graphics of one paint. The transform is one of the
 * MIDP Sprite.TRANS_* values (toTransform turns an animation's rotation and mirror bits into it),
 * and the clip that the caller set on the Graphics still applies, so callers cut a piece out of a
 * sheet by placing the whole transformed sheet behind a clip.
 */
public final class SpriteDrawer {
    private final Graphics graphics;

    public SpriteDrawer(Graphics graphics) {
        this.graphics = graphics;
    }

    public void drawTransformed(Image image, int x, int y, int anchor, int transform) {
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }
}
