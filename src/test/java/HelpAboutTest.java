/*
 * Opens Help and checks that its text, read from "/help.png", is wrapped into lines that rejoin to
 * the original and fit between the side margins. It then scrolls one row per 8 or 2, stopping at
 * the last full page, with the scroll bar's thumb moving down to the bottom of its track. About is
 * too short to scroll, and back returns to the menu item that opened each page.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpAboutTest extends GameHarness {
    @Test
    public void textWrapsToTheScreenScrollsWithItsBarAndGoesBack() {
        startToMenu();
        choose(7);
        assertEquals(3, canvas.menuMode);
        String help = new String(ResourceLoader.ByteResource.read("/help.png", -1));
        // Lines break at spaces and at CR LF, lose nothing else, and fit between the margins.
        assertEquals(help.replace("\r\n", " "), String.join(" ", canvas.messageLines));

        for (int i = 0; i < canvas.messageLines.length; i++) {
            assertTrue(canvas.textRenderer.stringWidth(canvas.messageLines[i]) <= 240 - 2 * canvas.sideMargin);
        }

        assertTrue(canvas.scrollable);
        // The highest scroll position is the line count less the rows that fit.
        int last = canvas.messageLines.length - canvas.visibleRows;
        int top = thumbTop();
        tap(56);
        assertEquals(1, canvas.scrollPosition);
        assertTrue(thumbTop() > top);

        // Two taps past the end show that the position stops at last.
        for (int i = 0; i < last + 2; i++) {
            tap(56);
        }

        assertEquals(last, canvas.scrollPosition);
        // At the end the thumb reaches the bottom of its track.
        assertEquals(canvas.fontHeight - 2 + canvas.scrollAreaHeight, thumbTop() + canvas.scrollThumbHeight);
        tap(50);
        assertEquals(last - 1, canvas.scrollPosition);

        tap(RIGHT_SOFT);
        assertEquals(0, canvas.menuMode);
        assertEquals(7, canvas.menuItems[canvas.menuIndex]);

        choose(8);
        assertEquals(3, canvas.menuMode);
        assertEquals("Program", canvas.messageLines[0]);
        assertFalse(canvas.scrollable);
        tap(56);
        assertEquals(0, canvas.scrollPosition);
        tap(RIGHT_SOFT);
        assertEquals(8, canvas.menuItems[canvas.menuIndex]);
    }

    // The first painted row of the scroll bar's thumb.
    static int thumbTop() {
        int[] screen = screen();

        for (int y = 0; y < 320; y++) {
            // The thumb is found by its colour in the column at x 240 minus the side margin.
            if (pixel(screen, 240 - canvas.sideMargin, y) == 0xF0F0F0) {
                return y;
            }
        }

        return -1;
    }
}
