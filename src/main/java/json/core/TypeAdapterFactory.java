/*
 * Declares a factory that returns a type adapter for a given Gson and type token.
 */
package json.core;

import json.reflect.TypeToken;

public interface TypeAdapterFactory {
  <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type);
}
