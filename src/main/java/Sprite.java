/*
 * A sprite sheet whose frames are sub-rectangles of one cached image. Each frame is packed into a
 * long as x, y, width and height in 16-bit fields, from high to low. load builds the frame list
 * from a shared frame table, and drawFrame draws one frame through GameCanvas.graphics.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    private Image image;
    private long[] frames;
    public int frameCount;

    public static Sprite load(String imagePath, long[] frameTable, byte[] frameIndices, byte[] mirrorFlags) throws IOException {
        Sprite sprite = new Sprite();
        sprite.frameCount = frameIndices.length;
        Image sourceImage = GameCanvas.loadImage(imagePath);
        int imageWidth = sourceImage.getWidth();
        sprite.image = sourceImage;
        sprite.frames = new long[sprite.frameCount];
        for (int i = 0; i < sprite.frameCount; i++) {
            // The index byte is read unsigned, so it reaches entries 0..255; mirrorFlags needs at
            // least as many entries as frameIndices.
            long packedFrame = frameTable[frameIndices[i] & 255];
            long frameHeight = packedFrame & 65535;
            long frameWidth = (packedFrame >>> 16) & 65535;
            long sourceY = (packedFrame >>> 32) & 65535;
            long sourceX = (packedFrame >>> 48) & 65535;
            if (mirrorFlags[i] == 4) {
                // Flag 4 mirrors the source x across the image: with a 128-wide image, x 10 and
                // width 20 give 98.
                sourceX = (imageWidth - sourceX) - frameWidth;
            }
            sprite.frames[i] = (sourceX << 48) | (sourceY << 32) | (frameWidth << 16) | frameHeight;
        }
        return sprite;
    }

    public final int getFrameWidth(int frameIndex) {
        return (int) ((this.frames[frameIndex] >>> 16) & 65535);
    }

    public final int getFrameHeight(int frameIndex) {
        return (int) (this.frames[frameIndex] & 65535);
    }

    /**
     * Draws one frame at x,y by clipping to the frame size and drawing the whole sheet shifted by
     * the source origin.
     */
    public final void drawFrame(int frameIndex, int x, int y) {
        long packed = this.frames[frameIndex];
        int frameH = (int) (packed & 65535);
        int frameW = (int) ((packed >>> 16) & 65535);
        int originY = (int) ((packed >>> 32) & 65535);
        int originX = (int) ((packed >>> 48) & 65535);
        Graphics g = GameCanvas.graphics;
        g.clipRect(x, y, frameW, frameH);
        g.drawImage(this.image, x - originX, y - originY, Graphics.TOP | Graphics.LEFT);
        // The clip is reset to the whole viewport, so any narrower clip the caller had set is
        // lost.
        g.setClip(0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
    }
}
