/*
 * Starts the game with a descriptor whose MIDlet-Info-URL becomes the site link and the second
 * main-menu item, code 4. Choosing that item makes the platform request before notifyDestroyed,
 * and the game thread ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class InfoUrlTest extends GameHarness {
    @Test
    public void infoUrlBringsTheLinkAndAnAcceptedRequestEndsTheGame() throws Exception {
        startToMenu("memory", "--propertiesjad", SiteLinkTest.descriptor("info.jad", "MIDlet-Info-URL: http://localhost/info\n"));
        assertEquals("http://localhost/info", canvas.siteUrl);
        assertEquals(4, canvas.menuItems[1]);

        List<String> calls = recordHost(false);
        choose(4);
        waitFor(() -> !canvas.gameThread.isAlive());
        assertTrue(calls.indexOf("platformRequest") < calls.indexOf("notifyDestroyed"));
    }
}
