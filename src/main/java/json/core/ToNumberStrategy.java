package json.core;

import java.io.IOException;

import json.stream.JsonReader;

/**
 * Defines how numbers should be deserialized.
 */
public interface ToNumberStrategy {
  /**
   * Reads a number from the JSON.
   *
   * @param in The JSON reader.
   * @return The parsed number.
   * @throws IOException Could be caused by the JSON reader.
   */
  Number readNumber(JsonReader in) throws IOException;
}
