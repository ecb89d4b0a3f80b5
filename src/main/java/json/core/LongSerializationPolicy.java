/*
 * Two named constants, DEFAULT and STRING, both with empty bodies.
 */
package json.core;

public enum LongSerializationPolicy {
  DEFAULT {
  },

  STRING {
  };
}
