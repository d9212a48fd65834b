/*
 * Runs the whole game on one full-screen canvas, as a state machine keyed by the shared
 * Tuning.gameLoop value. It moves from a logo screen to a splash screen, then between menu, play,
 * high score, help, about, game over and a falling transition. The run loop only asks for a
 * repaint about every 50 ms, and all movement, collision and scoring happen inside paint, so each
 * paint call is one game tick. Touch and key handlers change the state, steering, pause and sound
 * flags that the next paint reads. startNewGame must run before any state other than logo and
 * splash is painted, because it creates the ball, strips and clouds the shared drawing code uses.
 */
package pelnelor;

import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Keeps the images, sounds and game state in fields shared by paint, the input handlers and the
 * run thread; the current screen and several tuning values live as statics in Tuning.
 */
public final class BallBalanceCanvas extends Canvas implements Runnable {

    // Game states stored in Tuning.gameLoop
    private static final int LOOP_MENU = 0;
    private static final int LOOP_GAME = 1;
    private static final int LOOP_GAMEOVER = 2;
    private static final int LOOP_HIGHSCORE = 3;
    private static final int LOOP_FALL = 4;
    private static final int LOOP_ABOUT = 7;
    private static final int LOOP_HELP = 8;
    private static final int LOOP_LOGO = 9;
    private static final int LOOP_SPLASH = 10;

    // The MIDlet controlling this game canvas
    private MIDlet midlet;
    /**
     * Opened in the constructor and null if that fails; loadHighScore then falls back to the
     * cached highScore through its catch, and saving a new best score ends in its catch.
     */
    private RecordStore rs = null;
    private Random generator = new Random();
    /**
     * Written by the input handlers and read by the run thread, hence volatile; while it is true
     * the run loop requests no repaints, so nothing advances.
     */
    volatile boolean paused = false;
    /**
     * Display flag for the sound button, toggled together with soundMode so that true pairs with
     * soundMode 1.
     */
    private boolean soundMuted = false;
    /**
     * resetPositions switches to the menu state only once this is false, which happens when the
     * splash screen is left.
     */
    private boolean showIntro = true;
    /**
     * +1 steers left and -1 steers right, set by the left/right keys or a tap on either screen
     * half; nothing resets it, so the ball keeps drifting until the other side is chosen. Its
     * starting 0 moves the ball neither way but counts the roll animation down.
     */
    private float steerDirection;
    //
    // Game state
    //
    private int frameCounter = 0;
    /**
     * Counter whose value modulo 4 picks the rolling frame; it rises or falls every second frame
     * with the steering direction.
     */
    private int rollFrame;        // The ball's rolling animation frame
    private int floorY;           // Y coordinate of the floor 
    /**
     * Package-visible flag: when it is 1 the next key press or a touch clears the pause, and only
     * keyPressed resets it to 0.
     */
    int resumeRequested = 0;
    //
    // Displayed scene
    //
    private int screenWidth; // Display width
    private int screenHeight; // Display height
    private int menuScrollX;
    private int hillY; // Vertical position of the hill backdrop
    private int playHover; // Play menu item highlight
    private int scoreHover; // Highscore menu highlight
    private int helpHover; // Help menu highlight
    private int exitHover; // Exit menu item highlight
    private int homePressed;
    private int scrollTick;
    private int playButtonY; // Play menu y position
    private int scoreButtonY; // Highscore menu y position
    private int helpButtonY; // Help menu y position
    private int moreButtonY; // About menu y position
    private int exitButtonY; // Exit menu y position
    private int titleY; // Title image y position
    private int leftBranchY; // Left branch y position
    private int rightBranchY; // Right branch y position
    //
    // Gameplay stats
    //
    private int score = 0;
    private int highScore = 0;
    /**
     * Multiplier for gravity, steering and scroll speed: 2 is normal, 4 after collecting a type 0
     * clock and 1 after a type 1 clock.
     */
    private int speedLevel = 2; // Current speed
    /**
     * Counts up every fifth game frame; paint forces speedLevel back to 2 once it reaches 50, so a
     * clock's effect lasts about 250 frames. It starts at 50 so a new game runs at normal speed.
     */
    private int levelTimer = 50; // Speed change timer
    /**
     * 1 to 5 pick the highlighted menu item in top-to-bottom order (play, score, help, about,
     * exit); 0 means none is highlighted.
     */
    private int menuSelection = 0;
   
    //
    // Graphics
    //
    private Image background; // Background screen
    private Image[] ballSpinFrames; // Ball shape to use when rolling
    private Image[] ballFrames; // Ball shape to use when jumping
    private Image[] branchImages; // Branch scenery
    private Image hillImage; // Hill backdrop
    private Image stripImage; // Strip the ball lands on
    private Image scoreBox; // Highscore box backdrop
    private Image titleImage; // Game logo
    private Image scoreIcon; // Score label
    private Image[] playPauseButtons; // Resume/pause buttons
    private Image[] playButtons;
    private Image[] scoreButtons;
    private Image[] moreButtons;
    private Image[] exitButtons;
    private Image[] homeButtons;
    private Image[] cloudImages; // Cloud shapes
    private Image[] clockImages;
    private Image[] speedImages;
    private Image gameOverImage; // Game over text
    private Image[] soundButtons;
    private Image fontImage;
    private Image[] aboutButtons;
    private Image[] helpButtons;
    
    private Image logoImage;
    private Image helpScreen;
    private Image aboutScreen;
    private Image splashImage;
    private Image skipButton;
    private Image downloadButton;
     
    // Game objects
    //
    private Ball ball; // The player's ball
    /**
     * Static players; each stays null if an earlier resource in the constructor's loading block
     * fails.
     */
    public static Player bounceSound;
    public static Player takingSound; // Clock pickup sound
    /**
     * Value read by loadHighScore for the high-score screen, reloaded on each paint of that
     * screen.
     */
    private int bestScoreShown;
    /**
     * A second Ball reused as the speed-change arrow: timer holds the clock type and picks
     * speedImages[timer % 2], speed counts the frames it has been shown, and y parks at
     * -screenHeight when hidden.
     */
    private Ball speedMarker;         // Speed arrow
   
    /**
     * Eight strips, each a Point3 whose x is the left edge of the gap, y its top, z the clock type
     * (0 or 1, or 20 for no clock or one already collected) and active whether the ball has
     * already bounced on it.
     */
    private Point3[] obstacles;    // Obstacle array
    private Point3[] clouds;       // Cloud array
    /**
     * 0 lets the two sound methods play their clips, 1 makes them stop the players instead.
     */
    private int soundMode = 0;
    /**
     * Fixed 320x480 design space used by toScreenX and toScreenY and by the score placement,
     * independent of the real screen size.
     */
    private float designWidth = 320.0f;
    private float designHeight = 480.0f;
    /**
     * Filled on each exit request and passed with the MIDlet to the manager created there.
     */
    static Hashtable configHashTable;
  
    // Constructor
    //            
    public BallBalanceCanvas(MIDlet caller) {
        new Spare();
        midlet = caller;
        try {
            // The second argument creates the store on first run.
            rs = RecordStore.openRecordStore("db1", true);
        } catch (Exception e) {
        }
        // Enable fullscreen mode
        setFullScreenMode(true);
        // Get display dimensions
        screenWidth = getWidth();
        // Both sizes are read after the full-screen switch above, so the layout uses the enlarged
        // area.
        screenHeight = getHeight();
    
        // Load graphics and sounds
        try {
            // All images and players load in one try block: the first failing resource stops the
            // rest, leaving later fields null, and the error is only printed.
            splashImage = Image.createImage("/add.jpg");
            skipButton = Image.createImage("/skip.png");
            downloadButton = Image.createImage("/download.png");

            aboutButtons = new Image[2];
            aboutButtons[0] = Image.createImage("/aboutusde.png");
            aboutButtons[1] = Image.createImage("/aboutus.png");
            helpButtons = new Image[2];
            helpButtons[0] = Image.createImage("/helpde.png");
            helpButtons[1] = Image.createImage("/helpse.png");

            aboutScreen = Image.createImage("/240_about.png");
            helpScreen = Image.createImage("/240_help.png");

            fontImage = Image.createImage("/fontstrip.png");

            scoreIcon = Image.createImage("/score.png");
            background = Image.createImage("/bg.jpg");
            hillImage = Image.createImage("/hill.png");
            titleImage = Image.createImage("/ballbalance.png");
            stripImage = Image.createImage("/strip.png");

            ballSpinFrames = new Image[4];
            ballFrames = new Image[4];
            ballSpinFrames[0] = Image.createImage("/b1.png");
            ballSpinFrames[1] = Image.createImage("/b2.png");
            ballSpinFrames[2] = Image.createImage("/b3.png");
            ballSpinFrames[3] = Image.createImage("/b4.png");
            ballFrames[0] = Image.createImage("/a0.png");
            ballFrames[1] = Image.createImage("/a1.png");
            ballFrames[2] = Image.createImage("/a2.png");
            ballFrames[3] = Image.createImage("/a3.png");

            playButtons = new Image[2];
            playButtons[0] = Image.createImage("/startd.png");
            playButtons[1] = Image.createImage("/startse.png");

            scoreButtons = new Image[2];
            scoreButtons[0] = Image.createImage("/scored.png");
            scoreButtons[1] = Image.createImage("/scorese.png");

            moreButtons = new Image[2];
            moreButtons[0] = Image.createImage("/mored.png");
            moreButtons[1] = Image.createImage("/morese.png");

            exitButtons = new Image[2];
            exitButtons[0] = Image.createImage("/exitde.png");
            exitButtons[1] = Image.createImage("/exitse.png");

            homeButtons = new Image[2];
            homeButtons[0] = Image.createImage("/homed.png");
            homeButtons[1] = Image.createImage("/homese.png");

            soundButtons = new Image[2];
            soundButtons[0] = Image.createImage("/soundon.png");
            soundButtons[1] = Image.createImage("/soundoff.png");
            branchImages = new Image[2];
            branchImages[0] = Image.createImage("/branch.png");
            // The right branch is an immutable copy of the left branch image, drawn at the right
            // edge without any transform.
            branchImages[1] = Image.createImage(branchImages[0]);

            cloudImages = new Image[2];
            cloudImages[0] = Image.createImage("/cloud0.png");
            cloudImages[1] = Image.createImage("/cloud1.png");

            clockImages = new Image[2];
            clockImages[0] = Image.createImage("/greenclock.png");
            clockImages[1] = Image.createImage("/redclock.png");

            speedImages = new Image[2];
            speedImages[0] = Image.createImage("/speedup.png");
            speedImages[1] = Image.createImage("/speeddown.png");

            scoreBox = Image.createImage("/scorebox2.png");
            gameOverImage = Image.createImage("/gameover.png");
            playPauseButtons = new Image[2];
            playPauseButtons[0] = Image.createImage("/play.png");
            playPauseButtons[1] = Image.createImage("/pouse.png");

            logoImage = Image.createImage("/manotech.png");

            // Players are created from bundled MP3 streams; realize and prefetch are left to the
            // play calls.
            bounceSound = Manager.createPlayer(this.getClass().getResourceAsStream("/bounce.mp3"), "audio/mpeg");

            takingSound = Manager.createPlayer(this.getClass().getResourceAsStream("/taking.mp3"), "audio/mpeg");
        } catch (Exception e) {
            System.out.println("_________________________________" + e);
        }
        // Highlight the first menu item and start with the logo screen
        menuSelection = 1; 
        // Starts on the logo screen, whose paint case runs before any game object exists.
        Tuning.gameLoop = LOOP_LOGO;
    }
    
        
    /**
     * Reads records 1 through getNumRecords in order and parses each as decimal text, so the last
     * readable record wins. The buffer starts at 5 bytes and grows for a larger record. A null rs,
     * a missing record id or non-numeric text throws, ends the loop, and the method returns
     * whatever highScore already held, 0 if nothing was ever read.
     */
    private int loadHighScore() {
        
        int len = 0;
        byte[] recData = new byte[5];

        try {
            for (int i = 1; i <= rs.getNumRecords(); i++) {
                if (rs.getRecordSize(i) > recData.length) {
                    recData = new byte[rs.getRecordSize(i)];
                }
                len = rs.getRecord(i, recData, 0);
                String highScoreString = new String(recData, 0, len);
                
                // Overwrites highScore on each record; records "120" then "340" leave 340.
                highScore = Integer.parseInt(highScoreString);
              
            }
        } catch (Exception e) {
        }
        
        return highScore;
    }
   
    // Creates initial game objects
    //
    private void startNewGame() {

        // step is the base steering distance that paint multiplies by speedLevel; widths over 300
        // use 3 and over 400 use 4, so 360 gives 3 and 480 gives 4, while narrower screens keep
        // Tuning's own value.
        if (screenWidth > 300) {
            Tuning.step = 3;
        }
        if (screenWidth > 400) {
            Tuning.step = 4; 
        }
        // resetPositions below replaces this floor with one computed from the title image.
        floorY = screenHeight / 2; // Floor where the ball bounces off
        ball = new Ball(); // Ball object
        speedMarker = new Ball(); // Speed marker arrow object
        // Fresh arrays on each call; resetPositions then gives every element its starting
        // position.
        obstacles = new Point3[8]; // Obstacle array
        hillY = 0;
       
        menuScrollX = 0;
        hillY = 30;
        for (int i = 0; i < 8; i++) {
            obstacles[i] = new Point3();
        }
        clouds = new Point3[5]; // Cloud array
        for (int i = 0; i < 5; i++) {
            clouds[i] = new Point3();
        }
        // Place objects at their starting positions
        resetPositions();
    }
    
    /**
     * Plays the bounce clip when sound is on and stops the player when it is off; all exceptions
     * are swallowed so a sound problem cannot end a paint.
     */
    private void updateBounceSound() {
        try {
            if (soundMode != 0) {
                bounceSound.stop();
                return;
            }
            if (bounceSound == null) {
                return;
            }
            bounceSound.realize();
            bounceSound.prefetch();
            bounceSound.start();
        } catch (Exception e) {
        }
    }

    /**
     * Same pattern for the clock-pickup clip: play when soundMode is 0, otherwise stop, and
     * swallow any exception.
     */
    private void updateTakingSound() {
        try {
            if (soundMode == 0) {
                takingSound.realize();
                takingSound.prefetch();
                takingSound.start();
                return;
            }
            takingSound.stop();
        } catch (Exception e) {
        }
    }

    // Resets objects to their starting positions
    //        
    private void resetPositions() {
        // Puts every object back at its start and rebuilds the menu layout; it is called when a
        // game is built, when going home, and at the end of the falling transition. Starting
        // strips are half a screen apart, for example 240 px on a 480-high screen.
        Tuning.stripSpacing = this.screenHeight / 2;
        
        levelTimer = 50; // Reset level timer
        // Ball positions and animation frame
        floorY = getHeight() / 2 + titleImage.getHeight() / 2 - ballSpinFrames[2].getHeight() - 5 + 30;
        ball.reset((screenWidth / 2),
                (this.screenHeight / 3), 0, false);
        // Set speed arrow off view above the screen
        speedMarker.reset((screenWidth - speedImages[0].getWidth())
                / 2, -this.screenHeight, 0, false);
        // Gap between strip halves and branch starting positions
        Tuning.gapWidth = ballSpinFrames[0].getWidth() << 1;
      
        // The gap between strip halves was just set to twice the ball width, so the ball drops
        // only when its centre is inside the gap. The right branch starts a full screen below the
        // left one so the two alternate.
        leftBranchY = this.screenHeight;
        rightBranchY = this.screenHeight + leftBranchY;
        // The first strip sits half its own height above the bottom edge and each next one is
        // stripSpacing lower; with a 480-high screen and a 20-px strip that gives 470, 710, 950
        // and so on.
        int y = this.screenHeight - stripImage.getHeight() / 2;
        // Set some randomly placed obstacles off view,
        // occasionally carrying a clock
        for (int i = 0; i < 8; i++) {

            // nextInt can be negative, so abs of the remainder keeps x between 0 and screenWidth -
            // gapWidth - 1, keeping the gap on screen; width 320 and gap 60 give 0 to 259.
            int x = Math.abs(generator.nextInt() % (screenWidth - (Tuning.gapWidth)));
            int type;
           
            // An x that is a multiple of 15 carries a clock, type 1 or 0 by a coin flip; every
            // other strip gets 20, meaning no clock.
            if ((x % 15) == 0) {
                if ((Math.abs(generator.nextInt() % 2)) == 0) {
                    type = 1;
                } else {
                    type = 0;
                } 
            } else {
                type = 20;
            }
            // active false marks the strip as not yet bounced on.
            obstacles[i].set(x, y, type, false);
            y += Tuning.stripSpacing;
        }
        
        int gap = this.screenHeight;
        // Set some randomly placed clouds off view
        for (int i = 0; i < 5; i++) {
            // Clouds start below the screen, each lower than the last by a random amount under a
            // third of the screen plus one cloud width.
            gap += Math.abs(generator.nextInt() % (this.screenHeight / 3)) + cloudImages[1].getWidth();
            int x = Math.abs(generator.nextInt()
                    % (screenWidth - cloudImages[1].getWidth()));
            // Consumes a random number; the alternative cloud shape is never chosen
            generator.nextInt();
            clouds[i].set(x, gap, 20, false);
        }
        // Buttons stack upward from the bottom in steps of one button height: a 480-high screen
        // with 40-px buttons gives play 280, score 320, help 360, about 400 and exit 440, matching
        // menuSelection 1 to 5.
        int offset = playButtons[1].getHeight();
        int spacing = playButtons[1].getHeight();
        // Menu button positions
        playButtonY = this.screenHeight - offset - (spacing << 2);
        scoreButtonY = this.screenHeight - offset - (spacing * 3);
        helpButtonY = this.screenHeight - offset - (spacing << 1);
        exitButtonY = this.screenHeight - offset;
        moreButtonY = this.screenHeight - offset - spacing;
        scrollTick = 0;
        exitHover = 0;
        helpHover = 0;
        scoreHover = 0;
        playHover = 0;
        homePressed = 0; 
        titleY = 0;
        hillY = 0;
        score = 0; // Reset game score
        frameCounter = 0; // Reset game frameCounter
        
        // The hill starts 180 px down on the menu.
        hillY = 180;

        // The home buttons and the end of the fall rely on this switch to reach the menu.
        if (!showIntro) {
            Tuning.gameLoop = LOOP_MENU;       
        }
    }
    
    // Scrolls menus and backgrounds
    private void scrollWorld() {
        // Moves the title, menu buttons and hill up by scrollSpeed per call; it runs on each frame
        // of play and of the fall, so they slide off the top as a game starts.
        titleY -= Tuning.scrollSpeed;
        playButtonY -= Tuning.scrollSpeed;
        scoreButtonY -= Tuning.scrollSpeed;
        helpButtonY -= Tuning.scrollSpeed;
        exitButtonY -= Tuning.scrollSpeed;
        moreButtonY -= Tuning.scrollSpeed;
        hillY -= Tuning.scrollSpeed;
    }
    
    /**
     * Starts the game-over-to-menu transition: the buttons return to their menu positions, the
     * hill and title are placed at the bottom edge, highlights are cleared and the state becomes
     * LOOP_FALL. That state's paint branch scrolls everything up until the hill passes the top and
     * then calls resetPositions.
     */
    private void beginFall() {
        int offset = playButtons[1].getHeight();
        int spacing = playButtons[1].getHeight();
        // Menu button positions
        playButtonY = screenHeight - offset - (spacing << 2);
        scoreButtonY = screenHeight - offset - (spacing * 3);
        helpButtonY = screenHeight - offset - (spacing << 1);
        exitButtonY = screenHeight - offset;
        moreButtonY = screenHeight - offset - spacing;
        hillY = titleY = screenHeight;
        exitHover = 0;
        helpHover = 0;
        scoreHover = 0;
        playHover = 0;
        homePressed = 0; 
        
        Tuning.gameLoop = LOOP_FALL;
    }
    
    /**
     * Draws the current state, and for the menu, high-score, game and fall states first advances
     * their movement, so each call is one tick. The logo and splash cases return before touching
     * the ball, strips or clouds, which may not exist yet.
     */
    protected final void paint(Graphics g) {
        switch (Tuning.gameLoop) {
                // Draws the logo screen
            case LOOP_LOGO: {
                // Clear the screen to white
                g.setColor(0xffffff);
                g.fillRect(0, 0, getWidth(), getHeight());
                // Company logo
                g.drawImage(logoImage, getWidth() / 2, getHeight() / 2, 
                        Graphics.VCENTER | Graphics.HCENTER);
                // Counts paints; after 61 the logo gives way to the splash, about three seconds or
                // more at the run loop's 50 ms interval.
                frameCounter++;
                if (frameCounter > 60) {
                    frameCounter = 0;
                    // Show the regular splash screen
                    Tuning.gameLoop = LOOP_SPLASH;
                }
                return;
            }
            case LOOP_SPLASH: {
                // Clear the screen to black
                // Paint splash screen
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.drawImage(splashImage, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                // Buttons are placed in design space: toScreenX(0.75) = 1.75 × 320 / 2 = 280 and
                // toScreenY(-0.85) = 1.85 × 480 / 2 = 444, near the bottom right; the download
                // button's x of -0.72 gives 44.
                g.drawImage(skipButton, toScreenX(0.75f), toScreenY(-0.85f), Graphics.VCENTER | Graphics.HCENTER);
                g.drawImage(downloadButton, toScreenX(-0.72f), toScreenY(-0.85f), Graphics.VCENTER | Graphics.HCENTER);
                return;
            }
            default: {
                // Paint the background
                g.drawImage(background, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                // Bouncing ball on the menu and highscore screens
                if (Tuning.gameLoop == LOOP_MENU || Tuning.gameLoop == LOOP_HIGHSCORE) {
                    // On the menu and high-score screens the ball bounces on floorY: y grows by
                    // direction and direction grows by 1 per frame, so the ball speeds up as it
                    // falls.
                    frameCounter++;

                    // Advance the ball's bounce animation
                    if (ball.timer < 3 && frameCounter % 3 == 0) {
                        // After each bounce the squash frames 0 to 3 advance every third frame and
                        // stop at 3.
                        ball.timer++; // Ball animation frame
                    }
                    // Move ball down towards floor
                    ball.landed = false;
                    ball.y += ball.direction;
                    ball.direction++;
                    // Bounce the ball back up from the floor
                    if (ball.y > floorY - ballSpinFrames[0].getWidth()) {
                        // A ball that passes the floor is snapped back onto it, its squash
                        // animation restarts, and Tuning.gravity becomes its new vertical step.
                        ball.timer = 0;
                        ball.direction = Tuning.gravity;
                        ball.y = floorY - ballSpinFrames[0].getWidth();
                        updateBounceSound();
                    }
                }
                // Update game objects if game playing
                if (Tuning.gameLoop == LOOP_GAME) {

                    // Game logic runs only while unpaused; a repaint during the pause redraws the
                    // frozen scene.
                    if (!paused) {
                        // When the speed change has run out, return to normal speed
                        if (levelTimer >= 50) {
                            // A clock pickup sets levelTimer to 0; once it climbs back to 50 the
                            // speed returns to normal.
                            speedLevel = 2;
                        }
                        // Per-frame scroll distance: 2 px at speedLevel 1, 4 at 2 and 8 at 4.
                        // Clouds move a third of it and branches half, 1 and 2 px at normal speed;
                        // at speedLevel 1 clouds stand still because 2 / 3 is 0.
                        int offset = speedLevel << 1;
                        scrollWorld();
                        // landed is cleared each frame and set again only by a strip contact
                        // below, so it reflects this frame's contact.
                        ball.landed = false; 
                        
                        // Increase game frameCounter
                        frameCounter++;

                        if (frameCounter % 2 == 0) {
                            if (steerDirection > 0) {
                                rollFrame++;
                            } else {
                                rollFrame--;
                            }
                            if (rollFrame < 0) {
                                // Wrapping to a large positive value keeps rollFrame % 4
                                // non-negative; Java's remainder of a negative number is negative
                                // and would be an invalid array index when drawing.
                                rollFrame = 2000;
                            }
                        }
                        // Increase score every other frame
                        if ((frameCounter % 2) == 0) {
                            // One point per two frames, about ten per second at the 50 ms
                            // interval.
                            score++;
                        }
                        // Increase level timer
                        if ((frameCounter % 5) == 0) {
                            levelTimer++;
                        }

                        // Move ball with keys
                        if (ball.x > 0) {
                            // Steering moves step × speedLevel per frame, for example 3 × 2 = 6
                            // px. Moving left needs x > 0 and moving right needs room for the
                            // ball; only the right edge is clamped afterward, so x can end a few
                            // pixels below 0.
                            if (steerDirection > 0) {
                                ball.x -= Tuning.step * speedLevel;
                            }
                        }
                        if (ball.x < screenWidth - ballSpinFrames[0].getWidth()) {
                            if (steerDirection < 0) {
                                ball.x += Tuning.step * speedLevel;
                            }
                        }

                        if (ball.x > screenWidth - ballSpinFrames[0].getWidth()) {
                            ball.x = screenWidth - ballSpinFrames[0].getWidth();
                        }
                        // Move speed marker
                        if (speedMarker.y > -this.screenHeight) {
                            // Timer exhausted, scroll off view
                            if (speedMarker.speed > 50) {
                                // After about 50 frames on show the arrow rises 15 px per frame
                                // until it is at -screenHeight or above, where this block stops
                                // moving it.
                                speedMarker.y -= 15;
                            } else {
                                // Keep showing until the timer runs out
                                speedMarker.speed++;
                            }
                        }

                        //
                        // Cloud movement
                        //
                        for (int i = 0; i < 5; i++) {
                            clouds[i].y -= (offset / 3);
                            // When off view re-randomize next cloud
                            if (clouds[i].y < -cloudImages[1].getHeight()) {
                                // A cloud fully above the top is moved below its predecessor in
                                // index order (cloud 4 for cloud 0) by a random amount under a
                                // third of the screen plus a cloud width, so the five clouds cycle
                                // as a ring.
                                int x = Math.abs(generator.nextInt()
                                        % (screenWidth - cloudImages[1].getWidth()));
                                int y;
                                if (i == 0) {
                                    y = clouds[4].y
                                            + Math.abs(generator.nextInt() % (this.screenHeight / 3)) + cloudImages[1].getWidth();
                                } else {
                                    y = clouds[i - 1].y
                                            + Math.abs(generator.nextInt() % (this.screenHeight / 3)) + cloudImages[1].getWidth();
                                }
                                // Consumes a random number; the alternative cloud shape is never chosen
                                generator.nextInt();
                                clouds[i].set(x, y, 20, false);
                            }
                        }

                        // 
                        // Obstacle movement
                        //
                        for (int i = 0; i < 8; i++) {
                            // Strips rise by offset each frame, and collision is tested against
                            // the new position.
                            obstacles[i].y -= offset;
                            int yPos = obstacles[i].y - 1;
                            int ballHalf = ballSpinFrames[0].getWidth() / 2;
                            // The collision boxes are the drawn halves shifted outward by half a
                            // ball. With hitsBall's padding, the left half hits for centres from x
                            // - stripWidth - ball width up to x, and the right half from x +
                            // gapWidth up to x + gapWidth + stripWidth + ball width, within the
                            // strip's vertical band. With x 100 and gap 60 the centre must be
                            // strictly between 100 and 160 to drop through.
                            int leftStripX = obstacles[i].x - stripImage.getWidth() - ballHalf;
                            int rightStripX = obstacles[i].x + Tuning.gapWidth + ballHalf;
                            // The clock is a box centred in the gap at the strip's top, and a hit
                            // counts only while z is not 20.
                            if (hitsBall(obstacles[i].x + (Tuning.gapWidth - clockImages[0].getWidth()) / 2, obstacles[i].y, clockImages[0].getWidth(), clockImages[0].getHeight(), ball.x + ballHalf, ball.y + ballHalf, ballHalf) && obstacles[i].z != 20) {
                                // The arrow shows at mid-screen with speedImages[z % 2] and its
                                // frame count restarted; type 0 raises speedLevel to 4 and type 1
                                // lowers it to 1.
                                speedMarker.timer = obstacles[i].z;
                                speedMarker.y = this.screenHeight / 2;
                                speedMarker.speed = 0;
                                if (obstacles[i].z == 0) {
                                    speedLevel = 4;
                                } else {
                                    speedLevel = 1;
                                }
                               
                                try {
                                    updateTakingSound();
                                } catch (Exception ex) {
                                }
                                levelTimer = 0;
                                // Setting z to 20 hides the clock and blocks a second pickup from
                                // the same strip.
                                obstacles[i].z = 20;
                            }
                            if (hitsBall(leftStripX, yPos, stripImage.getWidth(), stripImage.getHeight(), ball.x + ballHalf, ball.y + ballHalf, ballHalf) || hitsBall(rightStripX, yPos, stripImage.getWidth(), stripImage.getHeight(), ball.x + ballHalf, ball.y + ballHalf, ballHalf)) {
                                // Only the first contact with a strip bounces; after that the ball
                                // rides it.
                                if (!obstacles[i].active) {
                                    // The bounce below reverses the step and keeps two thirds of
                                    // it: falling at direction -12 gives -(-24) / 3 = 8 upward.
                                    ball.timer = 0;

                                    // Mark the strip as touched
                                    obstacles[i].active = true;

                                    // Make ball bounce off spike strip
                                    ball.direction = -(ball.direction << 1) / 3;
                                    // Play the bounce sound
                                    updateBounceSound();

                                } else {
                                    // Ball rests on the strip
                                    ball.landed = true;

                                    // Riding takes the strip's own upward speed, which the
                                    // ball-movement step below keeps while landed.
                                    ball.direction = offset;
                                }
                                // Both cases snap the ball on top of the strip so it cannot sink
                                // into it.
                                ball.y = obstacles[i].y - ballSpinFrames[0].getHeight();
                            }
                            // If obstacle passed off view, re-randomize next one
                            if (obstacles[i].y < -stripImage.getWidth()) {
                                // A strip whose y drops below minus the strip image width is
                                // recycled below its predecessor in the ring (strip 7 for strip
                                // 0). It is placed stripSpacing plus a random amount under a third
                                // of the screen lower, with a new x, a new clock chance and active
                                // cleared.
                                int x = Math.abs(generator.nextInt()
                                        % (screenWidth - (Tuning.gapWidth)));
                                int type;
                                int y;
                                // Occasionally place a clock
                                if ((x % 15) == 0) {
                                    if ((Math.abs(generator.nextInt() % 2)) == 0) {
                                        type = 1;
                                    } else {
                                        type = 0;
                                    }
                                } else {
                                    type = 20;
                                }
                                if (i == 0) {
                                    y = obstacles[7].y
                                            + Math.abs(generator.nextInt() % (this.screenHeight / 3)) + Tuning.stripSpacing;
                                } else {
                                    y = obstacles[i - 1].y
                                            + Math.abs(generator.nextInt() % (this.screenHeight / 3)) + Tuning.stripSpacing;
                                }
                                obstacles[i].set(x, y, type, false);
                            }
                        }

                        // 
                        // Ball movement
                        //                       
                        if (ball.landed) {
                            // While riding, direction is held at offset; ball.y was already
                            // snapped onto the strip above.
                            ball.direction = offset;
                        } else {
                            // Gravity and ball move
                            // Sprinkle some ball bounce animation
                            if (ball.timer < 3) {
                                ball.timer++;
                            }
                            // A step equal to offset is left over from riding a strip; zeroing it
                            // makes a ball that rolls off start falling from rest instead of first
                            // rising at the strip's speed.
                            if (ball.direction == offset) {
                                ball.direction = 0;
                            }

                            // The upward step loses speedLevel per frame and y decreases by the
                            // step, so a negative step moves the ball down; from 0 at normal speed
                            // it falls 2, 4 and then 6 px on successive frames.
                            ball.direction -= speedLevel;
                            ball.y -= ball.direction;
                        }

                        // Check if ball has fallen
                        if (ball.y < -ballSpinFrames[0].getHeight()
                                || ball.y > this.screenHeight) {
                            // Move speed marker off view
                            speedMarker.y = -this.screenHeight;
                            // Leaving the screen at either end ends the run, whether carried above
                            // the top by a strip or dropped below the bottom.
                            Tuning.gameLoop = LOOP_GAMEOVER;
                        }
                        // Scrolling branches
                        leftBranchY -= offset / 2;
                        rightBranchY -= offset / 2;
                        // A branch fully above the top re-enters from the bottom edge.
                        if (leftBranchY < -branchImages[0].getHeight()) {
                            leftBranchY = this.screenHeight;
                        }
                        if (rightBranchY < -branchImages[0].getHeight()) {
                            rightBranchY = this.screenHeight;
                        }
                    }
                } else if (Tuning.gameLoop == LOOP_FALL) {
                    // During the fall the ball is parked just above the screen, out of view.
                    ball.direction = 0;
                    ball.y = -ballSpinFrames[0].getHeight();
                    leftBranchY -= Tuning.scrollSpeed;
                    rightBranchY -= Tuning.scrollSpeed;
                    // Scroll obstacles and clouds off screen
                    for (int i = 0; i < 8; i++) {
                        // Only objects already above the bottom edge scroll, so recycled ones
                        // waiting below stay put.
                        if (obstacles[i].y < this.screenHeight) {
                            obstacles[i].y -= Tuning.scrollSpeed;
                        }
                    }
                    for (int i = 0; i < 5; i++) {
                        if (clouds[i].y < this.screenHeight) {
                            clouds[i].y -= Tuning.scrollSpeed;
                        }
                    }
                    scrollWorld();
                    // The hill starts at screenHeight in beginFall, so the transition lasts about
                    // screenHeight / scrollSpeed frames. Then resetPositions restores the layout
                    // and, with the intro finished, shows the menu.
                    if (hillY < 0) {
                        resetPositions();
                    }
                }
                //
                // Paint hill and logo
                //
                g.drawImage(hillImage, 0, hillY, 0);
                // The title, buttons and hill are drawn in every state that reaches this point;
                // during play and game over they have usually scrolled off the top.
                g.drawImage(titleImage, 0, titleY, 0);
                // Paint main menu options
                g.drawImage(playButtons[0],
                        screenWidth - playButtons[0].getWidth(), playButtonY, 0);
                g.drawImage(scoreButtons[0],
                        screenWidth - scoreButtons[0].getWidth(), scoreButtonY, 0);
                g.drawImage(helpButtons[0],
                        screenWidth - scoreButtons[0].getWidth(), helpButtonY, 0);
                g.drawImage(exitButtons[0],
                        screenWidth - exitButtons[0].getWidth(), exitButtonY, 0);
                g.drawImage(aboutButtons[0],
                        screenWidth - moreButtons[0].getWidth(), moreButtonY, 0);

                // Paint effect on for selected menu item
                switch (menuSelection) {
                    // The selected item is drawn again with its highlighted image over the normal
                    // one.
                    case 1:
                        g.drawImage(playButtons[1],
                                screenWidth - playButtons[0].getWidth(), playButtonY, 0);
                        break;
                    case 2:
                        g.drawImage(scoreButtons[1],
                                screenWidth - scoreButtons[0].getWidth(), scoreButtonY, 0);
                        break;
                    case 3:
                        g.drawImage(helpButtons[1],
                                screenWidth - playButtons[0].getWidth(), helpButtonY, 0);
                        break;
                    case 4:
                        g.drawImage(aboutButtons[1],
                                screenWidth - helpButtons[0].getWidth(), moreButtonY, 0);
                        break;
                    case 5:
                        g.drawImage(exitButtons[1],
                                screenWidth - exitButtons[0].getWidth(), exitButtonY, 0);
                        break;
                }
                //
                // Paint clouds
                //
                for (int i = 0; i < 5; i++) {
                    if (clouds[i].active) {
                        g.drawImage(cloudImages[0], clouds[i].x, clouds[i].y, 0);
                    } else {
                        g.drawImage(cloudImages[1], clouds[i].x, clouds[i].y, 0);
                    }
                }
                // Branches are hidden during the fall.
                if (Tuning.gameLoop != LOOP_FALL) {
                    g.drawImage(branchImages[0], 0, leftBranchY, 0);
                    g.drawImage(branchImages[1], screenWidth - branchImages[1].getWidth(), rightBranchY, 0);
                }
                //
                // Paint obstacles
                //
                for (int i = 0; i < 8; i++) {
                    // Strips still below the screen are skipped; each visible one shows its two
                    // halves either side of the gap and, for type 0 or 1, that clock image centred
                    // in the gap.
                    if (obstacles[i].y < this.screenHeight) {
                        g.drawImage(stripImage, obstacles[i].x
                                - stripImage.getWidth(), obstacles[i].y, 0);
                        g.drawImage(stripImage, obstacles[i].x + Tuning.gapWidth, obstacles[i].y, 0);
                        g.drawImage(stripImage, obstacles[i].x + Tuning.gapWidth, obstacles[i].y, 0);
                        if ((obstacles[i].z == 0) || (obstacles[i].z == 1)) {
                            g.drawImage(clockImages[obstacles[i].z], obstacles[i].x + (Tuning.gapWidth - clockImages[0].getWidth()) / 2, obstacles[i].y, 0);
                        }
                    }
                }
                //
                // Paint ball
                //
                if (!ball.landed) {
                    // A falling or bouncing ball shows the squash frames picked by timer, and a
                    // ball riding a strip shows the rolling frames picked by rollFrame.
                    g.drawImage(ballFrames[ball.timer % 4], ball.x, ball.y, 0);
                } else {
                    g.drawImage(ballSpinFrames[rollFrame % 4], ball.x, ball.y, 0);
                }
                //
                // Paint miscellaneous image effects
                //
                // Paint either down or up arrow to 
                // indicate ball speed change
                g.drawImage(speedImages[speedMarker.timer % 2], speedMarker.x, speedMarker.y, 0);
                
                //
                // Highscore screen
                //
                if (Tuning.gameLoop == LOOP_HIGHSCORE) {
                    // Paint best score
                    bestScoreShown = loadHighScore(); 
                    // The high score is read from the record store on each paint of this screen.
                    // The background is drawn again over the scene so far, leaving only the score
                    // box, the digits and the home button drawn later in view.
                    g.drawImage(background, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                    g.drawImage(scoreBox, (screenWidth - scoreBox.getWidth())
                                    / 2, screenHeight / 2
                                    + ((screenHeight / 2) - scoreBox.getHeight())
                                    / 2 - 40, 0);

                    // x % 10^k == x holds for non-negative values below 10^k, so this chain counts
                    // digits, and each extra digit moves the start 10 px left. With a 200-px box,
                    // 7 starts at 160 - 100 + 65 = 125 and 1234 at 95. Values of 100000 or more
                    // match no branch and are not drawn.
                    if (bestScoreShown % 10 == bestScoreShown) {
                        drawScore(g, bestScoreShown, (int) designWidth / 2 - scoreBox.getWidth() / 2 + 65, (int) designHeight / 2 + 70);
                    } else if (bestScoreShown % 100 == bestScoreShown) {
                        drawScore(g, bestScoreShown, (int) designWidth / 2 - scoreBox.getWidth() / 2 + 55, (int) designHeight / 2 + 70);
                    } else if (bestScoreShown % 1000 == bestScoreShown) {
                        drawScore(g, bestScoreShown, (int) designWidth / 2 - scoreBox.getWidth() / 2 + 45, (int) designHeight / 2 + 70);
                    } else if (bestScoreShown % 10000 == bestScoreShown) {
                        drawScore(g, bestScoreShown, (int) designWidth / 2 - scoreBox.getWidth() / 2 + 35, (int) designHeight / 2 + 70);
                    } else if (bestScoreShown % 100000 == bestScoreShown) {
                        drawScore(g, bestScoreShown, (int) designWidth / 2 - scoreBox.getWidth() / 2 + 25, (int) designHeight / 2 + 70);
                    }
                }
                if (Tuning.gameLoop == LOOP_GAMEOVER) {
                    // On each paint in this state where the score beats the stored value, the
                    // named store is deleted if any store exists, and then the score's decimal
                    // text is added through rs.
                    String highDisplay = score + "";
                     
                    if (score > loadHighScore()) {
                        if (RecordStore.listRecordStores() != null) {
                            try {
                                RecordStore.deleteRecordStore("db1");
                            } catch (Exception e) {
                            }
                        }
                        
                        byte[] scoreBytes = highDisplay.getBytes();
                        try {
                            rs.addRecord(scoreBytes, 0, scoreBytes.length);
                        } catch (Exception e) {
                        }
                    }
                    // The box sits 120 px plus its own height above the bottom, with the game-over
                    // image right above it; the digits use the same design-space placement as the
                    // high-score screen.
                    int offsetY = screenHeight - scoreBox.getHeight()
                            - 120;
                    // Paint game over screen texts
                    g.drawImage(scoreBox, (screenWidth - scoreBox.getWidth())
                            / 2, offsetY, 0);
                    g.drawImage(gameOverImage,
                            (screenWidth - gameOverImage.getWidth()) / 2, offsetY - gameOverImage.getHeight(), 0);
                    if (score % 10 == score) {
                        drawScore(g, score, (int) designWidth / 2 - scoreBox.getWidth() / 2 + 65, (int) designHeight / 2 + 70);
                    } else if (score % 100 == score) {
                        drawScore(g, score, (int) designWidth / 2 - scoreBox.getWidth() / 2 + 55, (int) designHeight / 2 + 70);
                    } else if (score % 1000 == score) {
                        drawScore(g, score, (int) designWidth / 2 - scoreBox.getWidth() / 2 + 45, (int) designHeight / 2 + 70);
                    } else if (score % 10000 == score) {
                        drawScore(g, score, (int) designWidth / 2 - scoreBox.getWidth() / 2 + 35, (int) designHeight / 2 + 70);
                    } else if (score % 100000 == score) {
                        drawScore(g, score, (int) designWidth / 2 - scoreBox.getWidth() / 2 + 25, (int) designHeight / 2 + 70);
                    }
                }
                if (Tuning.gameLoop == LOOP_ABOUT) {
                    g.drawImage(background, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                    g.drawImage(aboutScreen, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                }
                if (Tuning.gameLoop == LOOP_HELP) {
                    g.drawImage(background, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                    g.drawImage(helpScreen, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                }
                // Paint the home button
                if (Tuning.gameLoop == LOOP_GAME || Tuning.gameLoop == LOOP_HIGHSCORE || Tuning.gameLoop == LOOP_GAMEOVER || Tuning.gameLoop == LOOP_ABOUT || Tuning.gameLoop == LOOP_HELP) {
                    // States with a way home show the normal home button at the bottom right;
                    // homePressed overlays the highlighted one while a touch is held on it.
                    g.drawImage(homeButtons[0],
                            screenWidth - homeButtons[0].getWidth(), screenHeight - homeButtons[0].getHeight(), 0);
                }

                switch (homePressed) {
                    case 1:
                        g.drawImage(homeButtons[1],
                                screenWidth - homeButtons[0].getWidth(), screenHeight - homeButtons[0].getHeight(), 0);
                        break;
                }
                //
                // Paint game stats during gameplay
                //
                if (Tuning.gameLoop == LOOP_GAME) {
                    //
                    // Score
                    //
                    g.drawImage(scoreIcon, 0, 0, 0);
                    // Digits start 8 px right of the score label, centred on y 10.
                    drawScore(g, score, scoreIcon.getWidth() + 8, 10);

                    g.drawImage(playPauseButtons[0], 0,
                            screenHeight - playPauseButtons[0].getHeight(), 0);
                    //
                    // Paint the pause/resume button
                    //
                    if (!paused) {
                        g.drawImage(playPauseButtons[1], 0, screenHeight - playPauseButtons[1].getHeight(), 0);
                    } else {
                        g.drawImage(playPauseButtons[0], 0, screenHeight - playPauseButtons[0].getHeight(), 0);
                    }
                }
                
                // The sound button at the top right shows on, or off when muted, only in the menu,
                // game and game-over states.
                if ((Tuning.gameLoop == LOOP_GAME) || (Tuning.gameLoop == LOOP_MENU)
                        || Tuning.gameLoop == LOOP_GAMEOVER) {
                    
                    // Paint sound button
                    //
                    if (!soundMuted) {
                        // Sound is on                   
                        g.drawImage(soundButtons[0], screenWidth
                                - soundButtons[0].getWidth(), 0, 0);
                    } else {
                        // Sound is muted 
                        g.drawImage(soundButtons[1], screenWidth
                                - soundButtons[0].getWidth(), 0, 0);
                    }
                }
            }
        }
    }

    /**
     * Maps a normalised x in -1..1 onto the 320-wide design space: -1 gives 0, 0 gives 160 and 1
     * gives 320.
     */
    private int toScreenX(float nx) {
        return (int) (((nx + 1) * designWidth) / (2));
    }

    /**
     * Maps a normalised y in -1..1 onto the 480-high design space with up positive: 1 gives 0, 0
     * gives 240 and -1 gives 480.
     */
    private int toScreenY(float ny) {
        return (int) ((1.0f - ny) * designHeight / 2.0f);
    }

    /**
     * Draws a decimal number from the ten-glyph digit strip in fontImage, one glyph per character,
     * each centred on its slot; glyph width is the strip width divided by 10.
     */
    private void drawScore(Graphics g, int score, int x, int y) {
        // Negatives are drawn as their magnitude, since only '0' to '9' map onto glyphs.
        if (score < 0) {
            score = -score;
        }
        String s = score + "";
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Digit d is cut from d × width / 10, so with a 200-px strip '7' comes from 140 to
            // 160, and each next character sits one glyph width further right.
            g.drawRegion(fontImage, (c - '0') * fontImage.getWidth() / 10, 0, fontImage.getWidth() / 10, fontImage.getHeight(), Sprite.TRANS_NONE, (x + i * fontImage.getWidth() / 10), y, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    //
    // Touch input
    //
    public final void pointerPressed(int x, int y) {
        // This full-screen check passes for almost any touch, so when resumeRequested is 1 a touch
        // anywhere unpauses; unlike keyPressed, it leaves resumeRequested set.
        if (pointInRect(x, y, (0), (0),
                (getWidth()), (getHeight()))) {
            if (resumeRequested == 1) {
                paused = false;
                repaint();
            }
        }

        // Sound toggles on press rather than release, in the states that show the button; the hit
        // box starts 5 px left of the drawn image.
        if (Tuning.gameLoop == LOOP_GAME || Tuning.gameLoop == LOOP_MENU || Tuning.gameLoop == LOOP_GAMEOVER) {
            if (pointInRect(x, y, (screenWidth
                    - soundButtons[0].getWidth()) - 5, (0),
                    (soundButtons[0].getWidth()), (soundButtons[0].getHeight()))) {
                if (soundMuted == false) {
                    soundMuted = true;
                    soundMode = 1;
                    repaint();
                } else {
                    soundMuted = false;
                    soundMode = 0;
                    repaint();
                }
            }
        }

        // A press on the bottom-left button flips the pause flag.
        if (Tuning.gameLoop == LOOP_GAME && pointInRect(x, y, 0, screenHeight - playPauseButtons[0].getHeight(), playPauseButtons[0].getWidth(), screenHeight - playPauseButtons[0].getHeight())) {
            if (paused == false) {
                paused = true;
            } else {
                paused = false;
            }
        }
        // Presses only set highlights; the actions themselves happen in pointerReleased.
        switch (Tuning.gameLoop) {
            case LOOP_MENU:
                if (Tuning.gameLoop == LOOP_ABOUT || Tuning.gameLoop == LOOP_HELP) {
                } else {
                    // Play button
                    if (pointInRect(x, y, (screenWidth
                            - playButtons[0].getWidth()), (playButtonY),
                            (playButtons[0].getWidth()), (playButtons[0].getHeight()))) {
                        // Effect on
                        menuSelection = 1;
                    } else {
                        playHover = 0;
                    }

                    // Highscore button
                    if (pointInRect(x, y, (screenWidth
                            - scoreButtons[0].getWidth()), (scoreButtonY),
                            (scoreButtons[0].getWidth()), (scoreButtons[0].getHeight()))) {
                        // Effect on
                        menuSelection = 2;
                    } else {
                        scoreHover = 0;
                    }
                    // Exit button
                    if (pointInRect(x, y, (screenWidth
                            - exitButtons[0].getWidth()), (exitButtonY),
                            (exitButtons[0].getWidth()), (exitButtons[0].getHeight()))) {
                        // Effect on
                        menuSelection = 5;
                    } else {
                        exitHover = 0;
                    }

                    // Help button
                    if (pointInRect(x, y, (screenWidth
                            - scoreButtons[0].getWidth()), (helpButtonY),
                            (scoreButtons[0].getWidth()), (scoreButtons[0].getHeight()))) {
                        // Effect on
                        menuSelection = 3;
                    }

                    // More button
                    if (pointInRect(x, y, (screenWidth
                            - moreButtons[0].getWidth()), (moreButtonY),
                            (moreButtons[0].getWidth()), (moreButtons[0].getHeight()))) {
                        // Effect on
                        menuSelection = 4;
                    }
                }
                break;

            case LOOP_GAME:
                break;

            // The home button stays highlighted only while the press is on it; a press elsewhere
            // clears it.
            case LOOP_GAMEOVER:
                //Back to menu button
                if (pointInRect(x, y, (screenWidth
                        - homeButtons[0].getWidth()), (screenHeight - homeButtons[0].getHeight()),
                        (homeButtons[0].getWidth()), (homeButtons[0].getHeight()))) {
                    // Effect on
                    homePressed = 1;
                } else {
                    homePressed = 0;
                }
                break;
            case LOOP_HIGHSCORE:
                //Back to menu button
                if (pointInRect(x, y, (screenWidth
                        - homeButtons[0].getWidth()), (screenHeight - homeButtons[0].getHeight()),
                        (homeButtons[0].getWidth()), (homeButtons[0].getHeight()))) {
                    // Effect on
                    homePressed = 1;
                } else {
                    homePressed = 0;
                }
                break;
            case LOOP_HELP:
                //Back to menu button
                if (pointInRect(x, y, (screenWidth
                        - homeButtons[0].getWidth()), (screenHeight - homeButtons[0].getHeight()),
                        (homeButtons[0].getWidth()), (homeButtons[0].getHeight()))) {
                    // Effect on
                    homePressed = 1;
                } else {
                    homePressed = 0;
                }
                break;
            case LOOP_ABOUT:
                //Back to menu button
                if (pointInRect(x, y, (screenWidth
                        - homeButtons[0].getWidth()), (screenHeight - homeButtons[0].getHeight()),
                        (homeButtons[0].getWidth()), (homeButtons[0].getHeight()))) {
                    // Effect on
                    homePressed = 1;
                } else {
                    homePressed = 0;
                }
                break;
        }
    }

    //
    // Touch release: steering and menu actions
    //
    public final void pointerReleased(int x, int y) {
        // Releasing clears the press highlights set by pointerPressed before any action runs.
        menuSelection = 0;
        homePressed = 0;
        if (Tuning.gameLoop == LOOP_GAME) {
            // A release on the left half steers left and on the right half steers right; the
            // strict bounds mean a release exactly on the middle column or on a screen edge
            // changes nothing.
            if (pointInRect(x, y, 0, 0, screenWidth / 2, screenHeight)) { //left 
                steerDirection = 1;
            } else if (pointInRect(x, y, screenWidth / 2, 0, screenWidth / 2, screenHeight)) { //right
                steerDirection = -1;
            }
        }
        switch (Tuning.gameLoop) {
            case LOOP_MENU:
                if (Tuning.gameLoop == LOOP_ABOUT || Tuning.gameLoop == LOOP_HELP) {
                } else {
                    // Play button
                    if (pointInRect(x, y, (screenWidth
                            - playButtons[0].getWidth()), (this.playButtonY),
                            (playButtons[0].getWidth()), (playButtons[0].getHeight()))) {
                        menuSelection = 0;
                        // Play starts from the positions left by the last resetPositions; no new
                        // objects are created here.
                        Tuning.gameLoop = LOOP_GAME;
                    }
                    // Highscore button
                    if (pointInRect(x, y, (screenWidth
                            - scoreButtons[0].getWidth()), (this.scoreButtonY),
                            (scoreButtons[0].getWidth()), (scoreButtons[0].getHeight()))) {
                        menuSelection = 0;
                        Tuning.gameLoop = LOOP_HIGHSCORE;
                    }
                    // Exit button
                    if (!(Tuning.gameLoop == LOOP_ABOUT || Tuning.gameLoop == LOOP_HELP) && (Tuning.gameLoop != LOOP_HIGHSCORE) && pointInRect(x, y, (screenWidth
                            - exitButtons[0].getWidth()), (this.exitButtonY),
                            (exitButtons[0].getWidth()), (exitButtons[0].getHeight()))) {
                        menuSelection = 0;
                        // Exit builds the configuration table, hands it with the MIDlet to the
                        // manager's showAtEnd, and returns so no other button is checked.
                        configHashTable = new Hashtable();
                        configHashTable.put("staticAdOnlyOnFailure", "false");
                        configHashTable.put("zoneId", "YOUR_ZONE_ID");
                        configHashTable.put("viewMandatory", "true");
                        configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
                        configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
                        configHashTable.put("staticAdPosition", "0");
                        configHashTable.put("staticAdTemplate", "staticAd_end.txt");
                        configHashTable.put("showAds", "true");

                        new VservManager(midlet, configHashTable).showAtEnd();
                        return;
                    }
                    // Help button
                    if (pointInRect(x, y, (screenWidth
                            - helpButtons[0].getWidth()), (this.helpButtonY),
                            (helpButtons[0].getWidth()), (helpButtons[0].getHeight()))) {
                        menuSelection = 0;
                        Tuning.gameLoop = LOOP_HELP;
                    }

                    // About button
                    if (pointInRect(x, y, (screenWidth
                            - moreButtons[0].getWidth()), (this.moreButtonY),
                            (moreButtons[0].getWidth()), (moreButtons[0].getHeight()))) {
                        menuSelection = 0;
                        Tuning.gameLoop = LOOP_ABOUT;
                        return;
                    }
                }
                break;
            case LOOP_GAMEOVER:
                // Gameover back-to-menu
                if (pointInRect(x, y, (screenWidth
                        - homeButtons[0].getWidth()), (screenHeight - homeButtons[0].getHeight()),
                        (homeButtons[0].getWidth()), (homeButtons[0].getHeight()))) {
                    //Force release
                    homePressed = 0;
                    menuSelection = 1;
                    // Game over goes home through the falling transition rather than straight to
                    // the menu.
                    beginFall();
                }
                break;

            case LOOP_GAME:
                // Game back-to-menu
                if (pointInRect(x, y, (screenWidth
                        - homeButtons[0].getWidth()), (screenHeight - homeButtons[0].getHeight()),
                        (homeButtons[0].getWidth()), (homeButtons[0].getHeight()))) {
                    //Force release
                    homePressed = 0;
                    menuSelection = 1;
                    // Clearing pause keeps the run loop repainting once the menu is shown.
                    paused = false;
                    // Home during play abandons the run: resetPositions clears the score and
                    // switches to the menu.
                    resetPositions();
                }
                break;
            case LOOP_HIGHSCORE:
                // Highscore back-to-menu
                if (pointInRect(x, y, (screenWidth
                        - homeButtons[0].getWidth()), (screenHeight - homeButtons[0].getHeight()),
                        (homeButtons[0].getWidth()), (homeButtons[0].getHeight()))) {
                    //Force release
                    homePressed = 0;
                    menuSelection = 1;
                    resetPositions();
                }
                break;
            case LOOP_HELP:
                if (pointInRect(x, y, (screenWidth
                        - homeButtons[0].getWidth()), (screenHeight - homeButtons[0].getHeight()),
                        (homeButtons[0].getWidth()), (homeButtons[0].getHeight()))) {
                    //Force release
                    homePressed = 0;
                    menuSelection = 1;
                    resetPositions();
                }
                break;
            case LOOP_ABOUT:
                if (pointInRect(x, y, (screenWidth
                        - homeButtons[0].getWidth()), (screenHeight - homeButtons[0].getHeight()),
                        (homeButtons[0].getWidth()), (homeButtons[0].getHeight()))) {
                    //Force release
                    homePressed = 0;
                    menuSelection = 1;
                    resetPositions();
                }
                break;
            case LOOP_SPLASH:
                // The skip area is a box with its top-left at toScreenX(0.6) = 256,
                // toScreenY(-0.8) = 432, sized half the skip image plus 30 by 10 px, tested
                // against a 5-px circle at the touch. Leaving the splash builds the game objects
                // and shows the menu.
                if (hitsBall(toScreenX(0.6f), toScreenY(-0.8f), skipButton.getWidth() / 2 + 30, skipButton.getHeight() / 2 + 10, x, y, 5)) {
                    showIntro = false; 
                    startNewGame();
                    Tuning.gameLoop = LOOP_MENU;
                } else {
                    // Any other release on the splash asks the platform to open the fixed web
                    // address.
                    openUrl("http://store.ovi.com/publisher/Sample%20Studio./");
                }
                break;
        }
    }

    /**
     * platformRequest can throw when the device cannot handle the request; that is ignored.
     */
    private void openUrl(String url) {
        try {
            midlet.platformRequest(url);
        } catch (Exception e) {
        }
    }

    /**
     * Handles keys state by state; after the state's own switch, key -7 and the star key are
     * handled again for several states, and key -6 toggles pause during play.
     */
    public final void keyPressed(int keyCode) {
        // A pending resume is taken by any key and cleared here.
        if (resumeRequested == 1) {
            resumeRequested = 0;
            paused = false;
            repaint();
        }
        // Menu and gameplay use game actions so arrows and FIRE work on any keypad; some screens
        // also test raw key codes.
        int gameKey = getGameAction(keyCode);
        switch (Tuning.gameLoop) {
            case LOOP_MENU:
                switch (gameKey) {
                    // Cursor up
                    case Canvas.UP:
                        // Up from the first item, or from 0 after a touch release, wraps to the
                        // fifth; down from the fifth wraps to the first and from 0 goes to 1.
                        if (menuSelection <= 1) {
                            menuSelection = 5;
                        } else {
                            menuSelection--;
                        }
                        break;
                    // Cursor down
                    case Canvas.DOWN:
                        if (menuSelection == 5) {
                            menuSelection = 1;
                        } else {
                            menuSelection++;
                        }
                        break;
                    // Each branch sets menuSelection to 0, so at most one of these checks matches
                    // per press.
                    case Canvas.FIRE:
                        if (menuSelection == 1) {
                            Tuning.gameLoop = LOOP_GAME;
                            menuSelection = 0;
                        }
                        if (menuSelection == 2) {
                            Tuning.gameLoop = LOOP_HIGHSCORE;
                            menuSelection = 0;
                        }
                        if (menuSelection == 3) {
                            menuSelection = 0;
                            Tuning.gameLoop = LOOP_HELP;
                        }
                        if (menuSelection == 4) {
                            menuSelection = 0;
                            Tuning.gameLoop = LOOP_ABOUT;
                        }
                        if (menuSelection == 5) {
                            menuSelection = 0;
                            configHashTable = new Hashtable();
                            configHashTable.put("staticAdOnlyOnFailure", "false");
                            configHashTable.put("zoneId", "YOUR_ZONE_ID");
                            configHashTable.put("viewMandatory", "true");
                            configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
                            configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
                            configHashTable.put("staticAdPosition", "0");
                            configHashTable.put("staticAdTemplate", "staticAd_end.txt");
                            configHashTable.put("showAds", "true");

                            new VservManager(midlet, configHashTable).showAtEnd();
                            return;
                        }
                        break;
                }
                break;
            case LOOP_GAME:
                switch (gameKey) { 
                    case Canvas.LEFT: 
                        // Left and right set a lasting steering direction; releasing the key does
                        // not stop the ball.
                        steerDirection = 1;
                        break; 
                    case Canvas.RIGHT: 
                        steerDirection = -1;
                        break;   
                }
                break;
            case LOOP_GAMEOVER:
                // Gameover back-to-menu
                switch (gameKey) {
                    case -7:
                        beginFall();
                        menuSelection = 1;
                        break;
                    case Canvas.FIRE:
                        beginFall();
                        menuSelection = 1;
                        break;
                }
                break;
            case LOOP_HIGHSCORE:
                // Highscore back-to-menu
                switch (gameKey) {
                    case Canvas.FIRE:    
                        menuSelection = 1;
                        resetPositions();
                        Tuning.gameLoop = LOOP_MENU;
                        break;
                }
                break;
            case LOOP_HELP:
                switch (gameKey) {
                    case Canvas.FIRE:   
                        menuSelection = 1;
                        resetPositions();
                        Tuning.gameLoop = LOOP_MENU;
                        break;
                }
                // On help and about, key -7 returns to the menu without resetPositions, keeping
                // the current layout.
                if (keyCode == -7) {
                    Tuning.gameLoop = LOOP_MENU;
                    menuSelection = 1;
                }
                break;
            case LOOP_ABOUT:
                switch (gameKey) {
                    case Canvas.FIRE:
                        menuSelection = 1;
                        resetPositions();
                        Tuning.gameLoop = LOOP_MENU;
                        break;
                }
                if (keyCode == -7) {
                    Tuning.gameLoop = LOOP_MENU;
                    menuSelection = 1;
                }
                break;

            case LOOP_SPLASH:
                switch (gameKey) {
                    case Canvas.FIRE:
                        openUrl("http://store.ovi.com/publisher/Sample%20Studio./");
                        break;
                }
                // Key -7 leaves the splash like the skip button does, while FIRE and key -6
                // request the fixed web address.
                if (keyCode == -7) {
                    showIntro = false; 
                    startNewGame();
                    Tuning.gameLoop = LOOP_MENU;
                } 
                if (keyCode == -6) {
                    openUrl("http://store.ovi.com/publisher/Sample%20Studio./");
                } 
                break;
        }
        // Key -7 again: from play or high score it resets and shows the menu, and from game over
        // it starts the fall. A state just reached in the switch above, such as the menu from the
        // splash, matches none of these checks.
        if (keyCode == -7) {
            if (Tuning.gameLoop == LOOP_GAME || Tuning.gameLoop == LOOP_HIGHSCORE) {
                resetPositions();
                menuSelection = 1;
                paused = false;
                Tuning.gameLoop = LOOP_MENU;
            } 
            if (Tuning.gameLoop == LOOP_GAMEOVER) {
                beginFall();
                menuSelection = 1;
            }
        } 
        
        if (Tuning.gameLoop == LOOP_GAME || Tuning.gameLoop == LOOP_MENU || Tuning.gameLoop == LOOP_GAMEOVER) {
            // The star key toggles sound like the on-screen button, in the same three states.
            if (keyCode == Canvas.KEY_STAR) {
                if (soundMuted == false) {
                    soundMuted = true;
                    soundMode = 1;
                    repaint();
                } else {
                    soundMuted = false;
                    soundMode = 0;
                    repaint();
                }
            }
        }

        if (Tuning.gameLoop == LOOP_GAME) {
            // Key -6 toggles pause during play.
            if (keyCode == -6) {
                if (paused == false) {
                    paused = true;
                } else {
                    paused = false;
                }
            }
        }
    }
    
    //
    // Game animation ticker thread
    //
    public final void run() {
        // Ticker loop: one repaint request per 50 ms sleep while running, and since paint does all
        // the updating, the game runs at most about 20 ticks per second. While paused it requests
        // no repaints and stops both players on each pass. An exception, such as an interrupt
        // during sleep, ends the loop.
        try {
            while (true) {
                if (!paused) {
                    Thread.sleep(50);
                    repaint(); //Makes the canvas draw itself
                } else {
                    // The null checks cover a failed resource load before the players were
                    // created.
                    if (bounceSound != null) {
                        bounceSound.stop();
                    }
                    if (takingSound != null) {
                        takingSound.stop();
                    }
                }
            }
        } catch (Exception e) {
        }
    }
    
    //
    // Utilities, collision detection
    // and other utility methods
    //
    private static boolean pointInRect(int x, int y, int rectLeft,
            int rectTop, int rectWidth, int rectHeight) {
        
        // The comparisons are strict, so points on the rectangle's border miss; x equal to
        // rectLeft is outside.
        if (x > rectLeft && x < rectLeft + rectWidth) {
            if (y > rectTop && y < rectTop + rectHeight) {
                return true;
            }
            return false;
        }
        return false;
    }
    
    /**
     * Approximates a circle–rectangle overlap by growing the rectangle by the radius on every side
     * and testing the circle's centre against it, borders included, so corners count wider than a
     * true circle test. A 40×20 box at (100, 200) with radius 10 hits any centre with x in 90..150
     * and y in 190..230.
     */
    private static boolean hitsBall(int rectLeft, int rectTop,
            int rectWidth, int rectHeight, int cirX, int cirY, int cirRadius) {
        
        int paddingX = (rectWidth) / 2;
        int paddingY = (rectHeight) / 2;
        int width = paddingX + cirRadius;
        int height = paddingY + cirRadius;

        if (Math.abs(cirX - (rectLeft + paddingX)) <= width) {
            if (Math.abs(cirY - (rectTop + paddingY)) <= height) {
                return true;
            }
        }
        return false;
    }
}
