/*
 * Holds mutable public static tuning values such as strip spacing, gap width, gravity and scroll
 * speed.
 */
package pelnelor;

public final class Tuning {

    public static int gameLoop = 0;
    public static int counter = 0;
    public static int stripSpacing = 200;
    public static int gapWidth = 20;
    public static int gravity = -16;
    public static int scrollSpeed = 10;
    public static int step = 2;
}
