/*
 * Declares an empty public class with no fields or methods.
 */
package cz.i.rzp.signjrf.util;

public class JsonUtl {
}
