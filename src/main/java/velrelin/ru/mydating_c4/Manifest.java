/*
 * Holds the custom messaging permission name as a string constant.
 */
package velrelin.ru.mydating_c4;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="velrelin.ru.mydating_c4.gcm.permission.C2D_MESSAGE";
  }
}
