/*
 * Builds a PNG sheet, red on the left half and blue on the right, then loads one frame from it.
 * The test checks that frame 1 reports frame 0's width but draws blue where frame 0 draws red;
 * colourOf renders a frame and samples the pixel at its centre.
 */
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SpriteTest {
    @Test
    public void mirroredFrameIsTakenFromTheOtherSideOfTheSheet() throws IOException {
        Emulator.boot();
        // 200 x 20 sheet: red on the left half, blue on the right.
        BufferedImage sheet = new BufferedImage(200, 20, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 20; y++) {
                sheet.setRGB(x, y, x < 100 ? 0xFF0000 : 0x0000FF);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(sheet, "png", png);
        Emulator.writeResource("sheet.png", png.toByteArray());
        // Packs 10, 0, 30 and 20 into four 16-bit fields, and the width of 30 matches the third.
        // Area x 10 to 40 is red, while its mirror, 160 to 190, is blue.
        long frame = 10L << 48 | 0L << 32 | 30L << 16 | 20L;
        Sprite sprite = Sprite.load("sheet.png", new long[] {frame}, new byte[] {0, 0}, new byte[] {0, 4});
        assertEquals(30, sprite.getFrameWidth(1));
        assertEquals(0xFF0000, colourOf(sprite, 0));
        assertEquals(0x0000FF, colourOf(sprite, 1));
    }

    private static int colourOf(Sprite sprite, int frame) {
        Image target = Image.createImage(30, 20);
        GameCanvas.graphics = target.getGraphics();
        GameCanvas.viewWidth = 30;
        GameCanvas.viewHeight = 20;
        sprite.drawFrame(frame, 0, 0);
        GameCanvas.graphics = null;
        int[] rgb = new int[1];
        target.getRGB(rgb, 0, 1, 15, 10, 1, 1);
        // Masking drops the alpha byte so only the RGB colour is compared.
        return rgb[0] & 0xFFFFFF;
    }
}
