/*
 * Checks how the best score is kept in the record store "db1", which the test opens alongside the
 * game. A game played from the menu to screen 2 must save its score only when it is a new best,
 * and the high score screen shows the stored best. Tests add records straight to the store to set
 * up a best, and they read it back as the last record.
 */
package pelnelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class ScoreTest {

    private RecordStore db;

    @Before
    public void toMenu() throws Exception {
        Game.toMenu();
        db = RecordStore.openRecordStore("db1", true);
        Game.set("menuSelection", 1);
    }

    /** The best score as the game keeps it: the last record of "db1". */
    private int best() throws Exception {
        int n = db.getNumRecords();
        // An empty store counts as best 0; otherwise record ID n is the newest, since IDs start at
        // 1 and these tests delete none; for example, records "120" then "340" give 340.
        return n == 0 ? 0 : Integer.parseInt(new String(db.getRecord(n)));
    }

    private void save(int score) throws Exception {
        // Stored as decimal digits in the default charset, the form best() parses.
        byte[] b = ("" + score).getBytes();
        db.addRecord(b, 0, b.length);
    }

    /** Plays a game from the menu until the game over screen has been painted. */
    private int playToGameOver(int startScore) throws Exception {
        Game.key(Game.fire);
        Game.set("score", startScore);
        Game.framesWhile(1, 5000);
        assertEquals(2, Tuning.gameLoop);
        // Two more frames paint the game over screen before the score is read.
        Game.frames(2);
        return (Integer) Game.get("score");
    }

    @Test
    public void aNewBestIsSavedAndTheGameFallsBackToTheMenu() throws Exception {
        Game.play(() -> {
            // Starting the run from the stored best means any points gained make a new best, which
            // best() must then read back.
            int score = playToGameOver(best());
            assertEquals(score, best());
            Game.key(Game.fire);
            assertEquals(4, Tuning.gameLoop);
            Game.framesWhile(4, 100);
            assertEquals(0, Tuning.gameLoop);
            // Read back on the high score screen
            Game.key(Game.canvas.getKeyCode(Canvas.DOWN));
            Game.key(Game.fire);
            Game.frames(1);
            assertEquals(score, Game.get("bestScoreShown"));
        });
    }

    @Test
    public void aScoreThatIsNotABestIsNotSaved() throws Exception {
        Game.play(() -> {
            // Raising the stored best by 10000 sets a target the run from 0 is expected to fall
            // short of, so no record may be added.
            save(best() + 10000);
            int records = db.getNumRecords();
            assertTrue(playToGameOver(0) < best());
            assertEquals(records, db.getNumRecords());
            // Soft key -7 and the home button leave the game over screen too
            Game.key(-7);
            assertEquals(4, Tuning.gameLoop);
            Game.menu();
            playToGameOver(0);
            Game.tap(300, 460);
            assertEquals(4, Tuning.gameLoop);
        });
    }

    @Test
    public void theHighScoreScreenShowsTheBestFromTheStore() throws Exception {
        Game.play(() -> {
            save(best() + 7);
            Game.key(Game.canvas.getKeyCode(Canvas.DOWN));
            Game.key(Game.fire);
            assertEquals(3, Tuning.gameLoop);
            Game.frames(1);
            assertEquals(best(), Game.get("bestScoreShown"));
            Game.key(Game.fire);
            assertEquals(0, Tuning.gameLoop);
            // Soft key -7 and the home button go back too
            Game.key(Game.canvas.getKeyCode(Canvas.DOWN));
            Game.key(Game.fire);
            Game.key(-7);
            assertEquals(0, Tuning.gameLoop);
            Game.key(Game.canvas.getKeyCode(Canvas.DOWN));
            Game.key(Game.fire);
            Game.tap(300, 460);
            assertEquals(0, Tuning.gameLoop);
        });
    }
}
