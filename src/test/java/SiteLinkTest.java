/*
 * Starts the game with a descriptor that sets both SiteURL and MIDlet-Info-URL. It then chooses
 * the site entry and checks that a platform request was made. The message shown must carry the
 * SiteURL, and the right soft key returns to the main menu on that same entry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import org.junit.Test;

public class SiteLinkTest extends GameHarness {
    /**
     * Writes a descriptor with the three required MIDlet attributes plus the given lines, and
     * returns its path for the --propertiesjad argument.
     */
    static String descriptor(String name, String properties) throws Exception {
        File jad = new File("target", name);
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-Name: Program\nMIDlet-Vendor: Program\nMIDlet-Version: 1.0.0\n" + properties);
        out.close();
        return jad.getPath();
    }

    @Test
    public void siteUrlComesFirstAndARefusedRequestShowsTheUrlAsText() throws Exception {
        startToMenu("memory", "--propertiesjad", descriptor("site.jad", "SiteURL: http://localhost/site\nMIDlet-Info-URL: http://localhost/info\n"));
        assertEquals(4, canvas.menuItems[1]);

        List<String> calls = recordHost(true);
        choose(4);
        assertTrue(calls.contains("platformRequest"));
        assertEquals(3, canvas.menuMode);
        // The SiteURL is shown, not the info URL, so the site address takes precedence.
        assertEquals("Visit http://localhost/site", String.join(" ", canvas.messageLines).trim());
        // A refused request leaves the game running.
        assertTrue(canvas.running);
        tap(RIGHT_SOFT);
        assertEquals(0, canvas.menuMode);
        assertEquals(4, canvas.menuItems[canvas.menuIndex]);
    }
}
