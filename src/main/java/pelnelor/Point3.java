package pelnelor;

/**
 * It contains 3-Dimensional Co-ordinates of the objects.
 **/
final public class Point3 {

    int x;
    int y;
    int z;
    boolean active;

    final void set( int x, int y, int z, boolean active ) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.active = active;
    }
}
