/*
 * Plays real rounds on the emulator's event thread, each test starting a new game with the ball at
 * the top. Frames are then painted by hand, and the canvas's private fields are read by reflection
 * to check steering, scoring, strip bounces, clock pickups, pausing, sound and leaving to the
 * menu. Obstacles are moved under the ball directly rather than waited for. The static sound
 * players are swapped for null or for proxies that count start calls.
 */
package pelnelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class PlayTest {

    private Ball ball;

    @Before
    public void startGame() throws Exception {
        Game.start();
        Game.play(() -> {
            ball = Game.newGame();
            assertEquals(1, Tuning.gameLoop);
        });
    }

    /** Puts the first strip pair's clock of kind z (0 green, 1 red) where the ball is. */
    private void clockAtBall(int z) throws Exception {
        ((Point3[]) Game.get("obstacles"))[0].set(ball.x - 10, ball.y, z, false);
    }

    private int score() {
        return (Integer) Game.get("score");
    }

    @Test
    public void theBallFallsSteersScoresAndLeavesTheScreenAtGameOver() throws Exception {
        Game.play(() -> {
            int x = ball.x;
            Game.key(Game.canvas.getKeyCode(Canvas.LEFT));
            Game.frames(4);
            // One LEFT press and four frames must move the ball left, let it fall from y 0 and
            // raise the score.
            assertTrue(ball.x < x);
            assertTrue(ball.y > 0);
            assertTrue(score() > 0);
            x = ball.x;
            Game.tap(300, 240);
            Game.frames(2);
            assertTrue(ball.x > x);
            // Paints up to 5000 frames while on screen 1; by then the ball must have left the
            // 480-high screen.
            Game.framesWhile(1, 5000);
            assertEquals(2, Tuning.gameLoop);
            assertTrue(ball.y < 0 || ball.y > 480);
        });
    }

    @Test
    public void stripsBounceTheBallAndClocksChangeItsSpeed() throws Exception {
        Game.play(() -> {
            // A green clock placed at the ball is picked up on the next frame and sets speedLevel
            // 4; a red one sets 1.
            clockAtBall(0);
            Game.frames(1);
            assertEquals(4, Game.get("speedLevel"));
            clockAtBall(1);
            Game.frames(1);
            assertEquals(1, Game.get("speedLevel"));
            // Speed goes back to normal once the level timer has run
            Game.set("levelTimer", 50);
            Game.frames(1);
            assertEquals(2, Game.get("speedLevel"));
            // The second pair's left strip under the falling ball
            Point3 strip = ((Point3[]) Game.get("obstacles"))[1];
            ball.direction = -12;
            strip.set(ball.x + 50, ball.y + 16, 20, false);
            Game.frames(1);
            assertTrue(strip.active);
            assertTrue(ball.direction > 0);
            // The ball is expected 20 above the strip less its new positive direction; for
            // example, strip.y 200 and direction 12 leave ball.y at 168.
            assertEquals(strip.y - 20 - ball.direction, ball.y);
        });
    }

    /** Way 0: soft key -6; 1: the pause button; 2: the host's pause, then its resume and any key. */
    private void pauseOrResume(int way, boolean pause) throws Exception {
        if (way == 0) {
            Game.key(-6);
        } else if (way == 1) {
            Game.tap(15, 465);
        } else if (pause) {
            MIDletBridge.getMIDletAccess(Game.midlet).pauseApp();
        } else {
            // Resuming the host alone must leave the game paused; the LEFT press that follows is
            // what lets play go on.
            MIDletBridge.getMIDletAccess(Game.midlet).startApp();
            assertEquals(true, Game.get("paused"));
            Game.key(Game.canvas.getKeyCode(Canvas.LEFT));
        }
    }

    @Test
    public void pauseStopsTheGameUntilResumed() throws Exception {
        for (int way = 0; way < 3; way++) {
            final int w = way;
            Game.play(() -> {
                ball.y = 0;
                pauseOrResume(w, true);
                int score = score();
                int y = ball.y;
                Game.frames(4);
                assertEquals(score, score());
                assertEquals(y, ball.y);
            });
            // The game's own thread waits while paused, then goes on
            Thread.sleep(500);
            Game.play(() -> pauseOrResume(w, false));
            // No frames are painted by the test here, so a rising score shows the game's own
            // thread runs again; waitFor stops after about ten seconds and the assertion then
            // fails.
            final int score = score();
            Game.waitFor(() -> score() > score);
            assertTrue(score() > score);
        }
    }

    @Test
    public void pauseWorksWhenThePlayersCouldNotBeMade() throws Exception {
        // Kept and put back in finally, so later tests in this JVM get the real players even if
        // the pause checks fail.
        Player bounce = BallBalanceCanvas.bounceSound;
        Player taking = BallBalanceCanvas.takingSound;
        BallBalanceCanvas.bounceSound = null;
        BallBalanceCanvas.takingSound = null;
        try {
            pauseStopsTheGameUntilResumed();
        } finally {
            BallBalanceCanvas.bounceSound = bounce;
            BallBalanceCanvas.takingSound = taking;
        }
    }

    @Test
    public void soundButtonSwitchesAndPlayersStartOnlyWhileSoundIsOn() throws Exception {
        // Slot 0 counts starts of the bounce player and slot 1 starts of the pickup player.
        final int[] starts = new int[2];
        BallBalanceCanvas.bounceSound = countingPlayer(starts, 0);
        BallBalanceCanvas.takingSound = countingPlayer(starts, 1);
        final int on = Game.pixel("/soundon.png", 15, 15);
        final int off = Game.pixel("/soundoff.png", 15, 15);
        Game.play(() -> {
            for (int round = 0; round < 2; round++) {
                boolean soundOn = round == 0;
                // Round 0 expects sound on and round 1 off, judged by the button pixel at (305,
                // 15).
                assertEquals(soundOn ? on : off, Game.frames(1, 305, 15));
                int bounces = starts[0];
                int pickups = starts[1];
                // The menu's ball bounces on the hill; a clock is picked up in the game
                Game.key(-7);
                Game.frames(40);
                Game.key(Game.fire);
                clockAtBall(0);
                Game.frames(1);
                assertEquals(soundOn, starts[0] > bounces);
                assertEquals(soundOn, starts[1] > pickups);
                // Key 42 switches sound off after round 0, and the button tap switches it back on
                // after round 1, which the final check requires.
                if (soundOn) {
                    Game.key(42);
                } else {
                    Game.tap(300, 15);
                }
            }
            assertEquals(on, Game.frames(1, 305, 15));
        });
    }

    private static Player countingPlayer(final int[] starts, final int which) {
        return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("start")) {
                        starts[which]++;
                    }
                    // Methods returning int or long get 0 or 0L, because a null return from the
                    // handler fails for a primitive return type; other methods get null.
                    return method.getReturnType() == int.class ? 0 : method.getReturnType() == long.class ? (Object) 0L : null;
                });
    }

    @Test
    public void homeLeavesTheGameWithPositionsReset() throws Exception {
        Game.play(() -> {
            // Way 0 leaves by key -7 and way 1 by a tap at the bottom right; either must land on
            // screen 0 with score 0 and the ball back at (160, 160).
            for (int way = 0; way < 2; way++) {
                Game.key(Game.fire);
                Game.frames(3);
                if (way == 0) {
                    Game.key(-7);
                } else {
                    Game.tap(300, 465);
                }
                assertEquals(0, Tuning.gameLoop);
                assertEquals(0, score());
                assertEquals(160, ball.x);
                assertEquals(160, ball.y);
            }
        });
    }
}
