import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the game's text in one colour with the device font. Three private characters are drawn
 * as shapes: \u009a and \u009b are the triangles that tell of rows hidden above and below, and
 * \u009c is the left arrow of the name grid's delete cell.
 */
final class TextRenderer {
    private static final int TEXT_COLOR = 0xFFFFFF;

    private final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private final int glyphWidth = font.charWidth('M');
    private final int descent = font.getHeight() - font.getBaselinePosition();

    int lineHeight() {
        return font.getHeight();
    }

    int stringWidth(String text) {
        return font.stringWidth(text);
    }

    int charWidth(char ch) {
        if (ch >= '\u009a' && ch <= '\u009c') {
            return glyphWidth + 1;
        }

        return font.charWidth(ch);
    }

    // y is the top of the text.
    void drawText(Graphics g, String text, int x, int y, int anchor) {
        g.setColor(TEXT_COLOR);
        g.setFont(font);
        g.drawString(text, x, y, anchor);
    }

    // y is the bottom of the character; the shapes stand on the font's baseline.
    void drawChar(Graphics g, char ch, int x, int y) {
        g.setColor(TEXT_COLOR);
        int base = y - descent;
        int half = glyphWidth >> 1;

        switch (ch) {
        case '\u009a':
            g.fillTriangle(x, base, x + glyphWidth, base, x + half, base - half);
            break;

        case '\u009b':
            g.fillTriangle(x, base - half, x + glyphWidth, base - half, x + half, base);
            break;

        case '\u009c':
            g.fillTriangle(x, base - half, x + half, base - glyphWidth, x + half, base);
            g.fillRect(x + half, base - half - (half >> 1), glyphWidth - half, half);
            break;

        default:
            g.setFont(font);
            g.drawChar(ch, x, y, Graphics.LEFT | Graphics.BOTTOM);
        }
    }
}
