/*
 * Checks that UP then FIRE from the menu, the test's route to choice five, stops the emulator
 * reporting the game's MIDlet as current.
 */
package pelnelor;

import static org.junit.Assert.assertNotSame;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void menuChoiceFiveEndsTheMidlet() throws Exception {
        Game.toMenu();
        Game.play(() -> {
            Game.key(Game.canvas.getKeyCode(Canvas.UP));
            Game.key(Game.fire);
        });
        // The MIDlet ends off this thread; waitFor gives up after about ten seconds even if it is
        // still current, so the assertion below reports that case.
        Game.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Game.midlet);
        assertNotSame(Game.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
