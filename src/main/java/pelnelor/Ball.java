package pelnelor;

/**
 * It contains the x-y co-ordinates of the ball.
 **/
public final class Ball { //final class means this class cannot be extended to some other classes

    int x;
    int y;
    int direction = 1;
    int speed = 0;
    int timer;
    boolean landed = false;

    /**
     * Moves the ball to the given co-ordinates and clears its timer and landed flag.
     * The direction and landed arguments are not used.
     *@param x,y - an integer argument
     *@param direction - an integer argument
     *@param landed - a boolean argument
     */
    final void reset(int x, int y, int direction, boolean landed) {
        this.x = x;
        this.y = y;
        this.timer = 0;
        this.landed = false;
    }
}
