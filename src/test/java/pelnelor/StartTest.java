/*
 * Checks the start sequence: screen 9 lasts sixty frames, first painted by the game's own thread,
 * and the sixty-first frame switches to screen 10.
 */
package pelnelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void startShowsTheLogoForSixtyFramesThenTheSplash() throws Exception {
        Game.start();
        assertTrue(Game.canvas != null);
        // The canvas's own thread paints the logo screen
        Game.waitFor(() -> (Integer) Game.get("frameCounter") > 0);
        Game.play(() -> {
            assertEquals(9, Tuning.gameLoop);
            // Paints only the frames left of sixty; for example, with frameCounter 3 it paints 57,
            // and screen 9 must still show.
            Game.frames(60 - (Integer) Game.get("frameCounter"));
            assertEquals(9, Tuning.gameLoop);
            Game.frames(1);
            assertEquals(10, Tuning.gameLoop);
        });
    }
}
