/*
 * Drives the start menu through Game.play, with each test starting on screen 0 and menuSelection
 * forced to 1. The tests check which screen each choice opens, how UP and DOWN wrap over five
 * entries, and how the help and about pages are left. Keys and taps go straight to the canvas's
 * handlers, and Tuning.gameLoop tells which screen is current.
 */
package pelnelor;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {

    private int up;
    private int down;

    @Before
    public void toMenu() throws Exception {
        Game.toMenu();
        up = Game.canvas.getKeyCode(Canvas.UP);
        down = Game.canvas.getKeyCode(Canvas.DOWN);
        // Set by reflection because the game is shared by every test in the JVM and may be left on
        // any choice; the DOWN presses below count from choice 1.
        Game.set("menuSelection", 1);
    }

    @Test
    public void keysAndTapsChooseGameHighScoreHelpAndAbout() throws Exception {
        Game.play(() -> {
            // Expected gameLoop for choices 1 to 4, each reached with choice-1 DOWN presses; for
            // example, choice 3 takes two DOWN presses and must land on screen 8.
            int[] screens = {1, 3, 8, 7};
            for (int choice = 1; choice <= 4; choice++) {
                Game.menu();
                for (int i = 1; i < choice; i++) {
                    Game.key(down);
                }
                Game.key(Game.fire);
                assertEquals(screens[choice - 1], Tuning.gameLoop);
            }
            // A press on the help button highlights it, the release opens help
            Game.menu();
            Game.canvas.pointerPressed(260, 390);
            // While the pointer is down, the painted pixel under it must equal the first pixel of
            // the highlighted help button image.
            assertEquals(Game.pixel("/helpse.png", 0, 0), Game.frames(1, 260, 390));
            Game.canvas.pointerReleased(260, 390);
            assertEquals(8, Tuning.gameLoop);
        });
    }

    @Test
    public void upAndDownWrapAroundTheFiveChoices() throws Exception {
        Game.play(() -> {
            Game.key(up);
            assertEquals(5, Game.get("menuSelection"));
            Game.key(down);
            assertEquals(1, Game.get("menuSelection"));
            // A tap released off the buttons leaves nothing chosen; the keys still wrap
            Game.tap(40, 400);
            Game.key(up);
            assertEquals(5, Game.get("menuSelection"));
        });
    }

    @Test
    public void helpAndAboutShowTheirPageAndGoBackToTheMenu() throws Exception {
        Game.play(() -> {
            Game.key(down);
            Game.key(down);
            Game.key(Game.fire);
            assertEquals(Game.pixel("/240_help.png", 120, 160), Game.frames(1, 160, 240));
            Game.key(Game.fire);
            assertEquals(0, Tuning.gameLoop);
            Game.key(up);
            Game.key(up);
            Game.key(Game.fire);
            assertEquals(Game.pixel("/240_about.png", 120, 160), Game.frames(1, 160, 240));
            Game.key(-7);
            assertEquals(0, Tuning.gameLoop);
            Game.key(up);
            Game.key(up);
            Game.key(Game.fire);
            assertEquals(7, Tuning.gameLoop);
            // The home button, bottom right
            Game.tap(300, 460);
            assertEquals(0, Tuning.gameLoop);
        });
    }
}
