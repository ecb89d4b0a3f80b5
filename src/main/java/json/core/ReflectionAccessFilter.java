/*
 * Classifies a class into one of four access-filter results.
 */
package json.core;

public interface ReflectionAccessFilter {
  enum FilterResult {
    ALLOW,

    INDECISIVE,

    BLOCK_INACCESSIBLE,

    BLOCK_ALL
  }

  FilterResult check(Class<?> rawClass);
}
