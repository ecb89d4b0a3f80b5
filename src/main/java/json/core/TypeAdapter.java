/*
 * Base class for converters that stream one Java type to and from JSON tokens. Subclasses supply
 * write and read. nullSafe wraps an adapter so that JSON null and Java null map to each other
 * without ever reaching the wrapped code. toJsonTree runs write against an in-memory tree writer,
 * returns the built element, and rethrows I/O failures unchecked.
 */
package json.core;

import com.google.gson.JsonIOException;

import java.io.IOException;

import json.bind.JsonTreeWriter;
import json.stream.JsonReader;
import json.stream.JsonToken;
import json.stream.JsonWriter;

public abstract class TypeAdapter<T> {

  public abstract void write(JsonWriter out, T value) throws IOException;

  public abstract T read(JsonReader in) throws IOException;

  public final TypeAdapter<T> nullSafe() {
    return new TypeAdapter<T>() {
      @Override
      public void write(JsonWriter out, T value) throws IOException {
        if (value == null) {
          out.nullValue();
        } else {
          TypeAdapter.this.write(out, value);
        }
      }
      @Override
      public T read(JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
          reader.nextNull();
          return null;
        }
        return TypeAdapter.this.read(reader);
      }
    };
  }

  public final JsonElement toJsonTree(T value) {
    try {
      JsonTreeWriter jsonWriter = new JsonTreeWriter();
      write(jsonWriter, value);
      return jsonWriter.get();
    } catch (IOException e) {
      throw new JsonIOException(e);
    }
  }
}
