import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CollisionTest extends GameHarness {
    @Test
    public void theChargeTacklesOnlyAStandingVisiblePlayerItOverlaps() throws Exception {
        startMidlet("memory");
        // Level 2 has the tallest player, whose lying frame is wider than the charging enemy.
        GameCanvas round = DataTest.loaded(2, 0);
        round.attackState = 36;
        round.attackFrame = round.animData[36];
        round.enemyY = 314;
        round.playerState = 4;
        round.playerFrame = round.animData[4];
        round.playerX = 100;
        round.playerY = 312;
        round.cooldown = -1;
        // The player is 24 px wide and the charging enemy 40: their edges meet at x 132.
        assertEquals(true, tackles(round, 126));
        assertEquals(true, tackles(round, 100));
        assertEquals(false, tackles(round, 135));
        round.cooldown = 3;
        assertEquals(false, tackles(round, 126));
        round.cooldown = -1;
        round.playerState = 18;
        assertEquals(false, tackles(round, 126));
    }

    static Object tackles(GameCanvas round, int attackX) throws Exception {
        round.attackX = attackX;
        return DataTest.call(round, "checkCollision");
    }
}
