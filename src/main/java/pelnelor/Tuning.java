package pelnelor;

public final class Tuning {

    public static int gameLoop = 0;
    public static int counter = 0;
    public static int limit = 200;
    public static int size = 20;
    public static int gravity = -16;
    public static int maxSpeed = 10;
    public static int step = 2;
}
