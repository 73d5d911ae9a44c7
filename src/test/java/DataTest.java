/*
 * Loads each of three levels and two variants into a canvas that is not started, calling its
 * private loaders by reflection. It checks that each even state from 0 to 64 has frames and that
 * each sprite cell named by those frames lies inside a loaded sheet. animData holds a first frame
 * and a frame count per state, and each animTable frame is a run of byte triples whose third byte
 * is a sprite id.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class DataTest extends GameHarness {
    @Test
    public void everyStateOfEveryLevelAndVariantHasFramesWhoseCellsLieInTheirSheets() throws Exception {
        startMidlet("memory");

        for (int level = 0; level < 3; level++) {
            for (int variant = 0; variant < 2; variant++) {
                GameCanvas data = loaded(level, variant);

                // State s reads its first frame from animData[s] and its frame count from
                // animData[s + 1], so only even states are visited.
                for (int state = 0; state <= 64; state += 2) {
                    int first = data.animData[state];
                    assertTrue(data.animData[state + 1] > 0);

                    for (int frame = first; frame < first + data.animData[state + 1]; frame++) {
                        byte[] cells = data.animTable[frame];
                        assertTrue(cells.length >= 3 && cells.length % 3 == 0);

                        for (int i = 0; i < cells.length; i += 3) {
                            assertCell(data, cells[i + 2]);
                        }
                    }
                }

                // The mirror swaps find the player's and the enemy's image slots here.
                assertEquals(0, data.spriteTable[data.animTable[data.animData[4]][2]][6]);
                assertEquals(6, data.spriteTable[data.animTable[data.animData[32]][2]][6]);

                for (int id = 95; id <= 110; id++) {
                    if (id != 105) {
                        assertCell(data, id);
                    }
                }
            }
        }
    }

    // A canvas that is not started, with a level's tables loaded as initGame and buildScene load them.
    static GameCanvas loaded(int level, int variant) throws Exception {
        GameCanvas data = new GameCanvas();
        // The sprite table, 122 rows of 7 bytes, must exist before loadSprites fills it.
        data.spriteTable = new byte[122][7];
        call(data, "loadSprites");
        call(data, "loadAnimData");
        data.levelIndex = level;
        data.levelVariant = variant;
        call(data, "loadSprites");
        call(data, "loadLevelData");
        return data;
    }

    static Object call(GameCanvas data, String name) throws Exception {
        // getDeclaredMethod reaches private no-argument methods; invoke hands back their result
        // boxed, which CollisionTest reads as checkCollision's answer.
        Method method = GameCanvas.class.getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(data);
    }

    static void assertCell(GameCanvas data, int id) {
        byte[] row = data.spriteTable[id];
        Image sheet = data.spriteImages[row[6]];
        assertNotNull(sheet);
        assertTrue(row[2] > 0 && row[3] > 0);
        // The x and y bytes are masked with 255 so cell positions up to 255 count as unsigned, for
        // example byte -16 as 240; width and height must be positive.
        assertTrue((row[0] & 255) + row[2] <= sheet.getWidth() && (row[1] & 255) + row[3] <= sheet.getHeight());
    }
}
