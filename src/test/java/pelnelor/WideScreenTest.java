package pelnelor;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Play on a screen larger than the 320x480 that the game is laid out for. */
public class WideScreenTest {

    @Test
    public void tapsOnEitherHalfOfTheScreenSteer() throws Exception {
        // The size applies only if no earlier test in this JVM started the game.
        Game.start(480, 800);
        Game.play(() -> {
            Ball ball = Game.newGame();
            // Left of the screen's middle but right of the design's, and below the design's height
            int x = ball.x;
            Game.tap(200, 600);
            Game.frames(2);
            assertTrue(ball.x < x);
            // Right of the design's width
            x = ball.x;
            Game.tap(400, 600);
            Game.frames(2);
            assertTrue(ball.x > x);
        });
    }
}
