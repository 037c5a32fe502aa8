package com.obvavik.base.serial;

import java.io.Flushable;

public abstract class OutputPrinter implements AutoCloseable, Flushable {

  interface ContextOption {

  }

  /**
   * Options for how a field is printed.
   *
   * DEFAULT: Print on all formats as a standard field
   *
   * CSV_ONLY: The field (and its content) only appears for a CSV output. This is useful for
   * fields that will be exclusively used with CSV and provide a human readable view
   * of a more complex content for example
   *
   * JSON_ONLY: The field (and its content) only appear for a JSON output.
   *
   * XML_TEXT: The field (and its content) only appear for an XML output. The
   * field is created as a text node and value escaped.
   *
   * XML_COPY: The field (and its content) only appear for an XML output. The
   * field is passed as a content string which is copied verbatim into the XML output
   * and "as is" (no escaping).
   *
   */
  public enum FieldOption {
    DEFAULT,
    CSV_ONLY,
    JSON_ONLY,
    NOT_JSON,
    XML_TEXT,
    XML_ELEMENT,
    XML_COPY,
  }

  /**
   * Options for how an object is printed.
   *
   * XML_EMPTY: The object may be printed as an empty object ('<element></element>' for XML for example)
   * should it be empty.
   */
  public enum ObjectOption implements ContextOption {
    DEFAULT,
    XML_EMPTY
  }

  public enum CollectionOption implements ContextOption {
    DEFAULT,
    JSON_ONLY,
    XML_EMPTY
  }

  public abstract OutputType getType();

  public abstract void startObject(String name, ObjectOption option);

  public abstract void endObject();

  public abstract void startCollection(String name, CollectionOption option);

  public abstract void endCollection();

  public abstract void field(String name, boolean value, FieldOption option);

  public abstract void field(String name, long value, FieldOption option);

  public abstract void field(String name, String value, FieldOption option);

  public abstract void field(String name, String[] values, FieldOption option);

  @Override
  public abstract void flush();

  @Override
  public abstract void close();

  public void startObject(String name) {
    startObject(name, ObjectOption.DEFAULT);
  }

  public void startCollection(String name) {
    startCollection(name, CollectionOption.DEFAULT);
  }

  public void field(String name, boolean value) {
    field(name, value, FieldOption.DEFAULT);
  }

  public void field(String name, long value) {
    field(name, value, FieldOption.DEFAULT);
  }

  public void field(String name, String value) {
    field(name, value, FieldOption.DEFAULT);
  }

  public void field(String name, String[] values) {
    field(name, values, FieldOption.DEFAULT);
  }

}
