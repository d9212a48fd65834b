/*
 * Declares an empty final class that has no fields or methods and cannot be extended.
 */
package pelnelor;

public final class Spare {
}
