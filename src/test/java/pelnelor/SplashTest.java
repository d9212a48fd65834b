/*
 * Checks screen 10, reached after the logo. FIRE, key -6 and a central tap each make the host
 * report the same web page request, and a tap at the bottom right goes to the menu.
 */
package pelnelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;

public class SplashTest {

    @Test
    public void skipGoesToTheMenuAndTheRestOpensTheStorePage() throws Exception {
        // MicroEmulator's headless host reports platformRequest as a message
        final List<String> messages = new Vector<String>();
        // Registered before Game.start so that no message sent while the game runs is missed.
        Message.addListener((level, title, text, thrown) -> messages.add(text));
        Game.start();
        Game.play(() -> {
            Game.framesWhile(9, 100);
            Game.key(Game.fire);
            Game.key(-6);
            Game.tap(160, 240);
            assertEquals(10, Tuning.gameLoop);
        });
        // waitFor gives up after about ten seconds, so the count is asserted again afterwards.
        Game.waitFor(() -> messages.size() == 3);
        assertEquals(3, messages.size());
        for (String text : messages) {
            assertTrue(text, text.endsWith("http://store.ovi.com/publisher/Sample%20Studio./"));
        }
        Game.play(() -> {
            Game.tap(286, 444);
            assertEquals(0, Tuning.gameLoop);
            // The menu's world is made: it paints
            Game.frames(1);
        });
    }
}
