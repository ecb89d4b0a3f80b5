/*
 * Returns the object if it is non-null, otherwise the fallback, throwing NullPointerException when
 * both are null.
 */
package app.settings;

import java.util.Objects;

public final class NullFallback {
  public static Object firstNonNull(Object object, Object fallback) {
    if (object != null) {
      return object;
    }
    return Objects.requireNonNull(fallback, "defaultObj");
  }
}
