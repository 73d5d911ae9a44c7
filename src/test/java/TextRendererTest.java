import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TextRendererTest extends GameHarness {
    @Test
    public void privateGlyphsAndTextAreDrawnInTheirOwnColour() {
        startMidlet("memory");
        TextRenderer text = new TextRenderer();
        char[] glyphs = { '\u009a', '\u009b', '\u009c' };
        int[] rows = new int[glyphs.length];

        for (int i = 0; i < glyphs.length; i++) {
            // Drawn with y the bottom: every lit pixel lies above it, within the glyph's width.
            int[] lit = draw(text, glyphs[i], 10, 30, 40);
            assertTrue(lit[0] > 0);
            assertTrue(lit[1] >= 10 && lit[2] < 10 + text.charWidth(glyphs[i]) && lit[4] < 30);
            rows[i] = lit[3];
        }

        // The first points up, the second down: the widest row is at the bottom, then the top.
        assertTrue(draw(text, '\u009a', 10, 30, 40)[5] > draw(text, '\u009b', 10, 30, 40)[5]);

        // Text is drawn with y the top, in its colour whatever the caller set.
        Image image = Image.createImage(100, 40);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 100, 40);
        text.drawText(g, "Ab", 5, 10, 20);
        int[] lit = lit(image);
        assertTrue(lit[0] > 0 && lit[3] >= 10 && lit[4] < 10 + text.lineHeight());
        assertEquals(text.charWidth('A') + text.charWidth('b'), text.stringWidth("Ab"));
    }

    static int[] draw(TextRenderer text, char ch, int x, int y, int size) {
        Image image = Image.createImage(size, size);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, size, size);
        text.drawChar(g, ch, x, y);
        return lit(image);
    }

    // Count, left, right, top and bottom of the lit pixels, and the row where the most are lit.
    static int[] lit(Image image) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] pixels = new int[w * h];
        image.getRGB(pixels, 0, w, 0, 0, w, h);
        int[] box = { 0, w, -1, h, -1, -1 };
        int widest = 0;

        for (int y = 0; y < h; y++) {
            int row = 0;

            for (int x = 0; x < w; x++) {
                if ((pixels[y * w + x] & 0xFFFFFF) != 0) {
                    box[0]++;
                    row++;
                    box[1] = Math.min(box[1], x);
                    box[2] = Math.max(box[2], x);
                    box[3] = Math.min(box[3], y);
                    box[4] = Math.max(box[4], y);
                }
            }

            if (row > widest) {
                widest = row;
                box[5] = y;
            }
        }

        return box;
    }
}
