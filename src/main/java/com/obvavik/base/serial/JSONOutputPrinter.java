/*
 * Writes the field, object and collection calls of OutputPrinter as JSON text through one Jackson
 * generator bound to a Writer. Field names are turned from dashed to camel case, and fields marked
 * CSV_ONLY or NOT_JSON are dropped. Objects and arrays are named only when opened inside an
 * object, so start and end calls must nest and balance. With the no-argument constructor the text
 * collects in a StringWriter, which toString flushes and returns.
 */
package com.obvavik.base.serial;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

public class JSONOutputPrinter extends OutputPrinter {

  /**
   * Kept so toString can hand back the collected text when the target is a StringWriter.
   */
  private final Writer out;

  /**
   * The Jackson JSON generator
   */
  private final JsonGenerator json;

  public JSONOutputPrinter() {
    this(new StringWriter());
  }

  public JSONOutputPrinter(Writer out) {
    this.out = out;
    try {
      final JsonFactory factory = new JsonFactory();
      this.json = factory.createGenerator(out);
    } catch (IOException ex) {
      throw new PrintException("Unable to instantiate JSON writer", ex);
    }
  }

  @Override
  public final OutputType getType() {
    return OutputType.JSON;
  }

  @Override
  public final void field(final String name, final boolean value, final FieldOption option) {
    // Fields marked CSV_ONLY or NOT_JSON are skipped without writing anything, and each field
    // overload starts with this same check.
    if (option == FieldOption.CSV_ONLY || option == FieldOption.NOT_JSON) return;
    try {
      this.json.writeBooleanField(camelify(name), value);
    } catch (IOException ex) {
      throw new PrintException("Unable to write JSON boolean property", ex);
    }
  }

  @Override
  public final void field(final String name, final long value, final FieldOption option) {
    if (option == FieldOption.CSV_ONLY || option == FieldOption.NOT_JSON) return;
    try {
      this.json.writeNumberField(camelify(name), value);
    } catch (IOException ex) {
      throw new PrintException("Unable to write JSON numeric property", ex);
    }
  }

  @Override
  public final void field(final String name, final String value, final FieldOption option) {
    if (option == FieldOption.CSV_ONLY || option == FieldOption.NOT_JSON) return;
    try {
      this.json.writeStringField(camelify(name), value);
    } catch (IOException ex) {
      throw new PrintException("Unable to write JSON string property", ex);
    }
  }

  @Override
  public void field(final String name, final String[] values, final FieldOption option) {
    if (option == FieldOption.CSV_ONLY || option == FieldOption.NOT_JSON) return;
    try {
      this.json.writeArrayFieldStart(camelify(name));
      // Each element becomes one string entry of the array, so an empty array writes [] under the
      // name.
      for (String v : values) {
        this.json.writeString(v);
      }
      this.json.writeEndArray();
    } catch (IOException ex) {
      throw new PrintException("Unable to write JSON string property", ex);
    }
  }

  @Override
  public void startObject(String name, ObjectOption option) {
    try {
      // Inside an object JSON needs a property name, so the camelified name is written. At the
      // root or inside an array the name is ignored and an anonymous object is opened.
      if (this.json.getOutputContext().inObject()) {
        this.json.writeObjectFieldStart(camelify(name));
      } else {
        this.json.writeStartObject();
      }
    } catch (IOException ex) {
      throw new PrintException("Unable to start JSON object", ex);
    }
  }

  @Override
  public void endObject() {
    try {
      this.json.writeEndObject();
    } catch (IOException ex) {
      throw new PrintException("Unable to end JSON object", ex);
    }
  }

  @Override
  public void startCollection(String name, CollectionOption option) {
    try {
      // The name is used only inside an object, in the same way as startObject.
      if (this.json.getOutputContext().inObject()) {
        this.json.writeArrayFieldStart(camelify(name));
      } else {
        this.json.writeStartArray();
      }
    } catch (IOException ex) {
      throw new PrintException("Unable to start JSON array", ex);
    }
  }

  @Override
  public void endCollection() {
    try {
      this.json.writeEndArray();
    } catch (IOException ex) {
      throw new PrintException("Unable to end JSON array", ex);
    }
  }

  @Override
  public void flush() {
    try {
      this.json.flush();
    } catch (IOException x) {
      throw new PrintException("Unable to close element for collection", x);
    }
  }

  @Override
  public void close() {
    try {
      this.json.close();
    } catch (IOException x) {
      throw new PrintException("Unable to close element for collection", x);
    }
  }

  @Override
  public String toString() {
    // The generator buffers its output, so it must be flushed before the writer's contents are
    // read.
    this.flush();
    if (this.out instanceof StringWriter) {
      return this.out.toString();
    }
    return super.toString();
  }

  /**
   * Returns a camelified version of the name (dash removed and letter uppercased).
   *
   * @param name the name to camelify
   *
   * @return the new camelified version of the name
   */
  public static String camelify(final String name) {
    final int dash = name.indexOf('-');
    // A name without a dash is returned as the same string, with no copy made.
    return dash < 0? name : camelify(name, dash);
  }

  private static String camelify(final String name, int from) {
    final StringBuilder sb = new StringBuilder(name);
    // The last character is never examined, so a trailing dash stays: "a-" is returned as "a-".
    // For "max-row-count", the dash at 3 is removed to give "maxrow-count", then r becomes R. The
    // dash at 6 is removed the same way, giving "maxRowCount".
    for (int i = from; i < sb.length()-1; i++) {
      if (sb.charAt(i) == '-') {
        sb.deleteCharAt(i);
        // After the deletion, the letter that followed the dash now sits at index i, so it is
        // replaced in place.
        sb.replace(i, i+1, String.valueOf(Character.toUpperCase(sb.charAt(i))));
      }
    }
    return sb.toString();
  }
}
