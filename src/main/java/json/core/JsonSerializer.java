/*
 * Declares a callback that converts one typed value into a JsonElement.
 */
package json.core;

import java.lang.reflect.Type;

public interface JsonSerializer<T> {
  JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context);
}
