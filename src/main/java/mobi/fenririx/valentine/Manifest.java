/*
 * Holds the C2D_MESSAGE permission name as a compile-time string constant.
 */
package mobi.fenririx.valentine;

final public class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "mobi.fenririx.valentine.permission.C2D_MESSAGE";
  }
}
