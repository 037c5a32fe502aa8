package com.obvavik.base.serial;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Output printer for CSV.
 *
 * This assumes a flat structure with only fields and collections or objects of
 * fields (no nesting).
 *
 * Typical use pattern:
 *
 * <pre>
 * OutputPrinter output = new CSVOutputPrinter();
 *
 * output.startObject("contact");
 * output.field("id", "14");
 * output.field("name", "Jane Sample");
 * output.field("country", "Samplestan");
 * output.endObject():
 *
 * System.out.println(output.toString());
 * </pre>
 */
public class CSVOutputPrinter extends OutputPrinter {

  private static final int ISO_LOCAL_DATETIME_LENGTH = 19;

  private final Writer out;

  /**
   * The CSV printer
   */
  private final CSVPrinter csv;

  /**
   * The name of the collection for columns to be exported.
   *
   * The existence of this attribute sets configuration. If this is set then state
   * managed by path and values is used instead.
   *
   * The following object names are reserved for internal use and cannot be used:
   * "result" to build up a single result from many fields (name, value, type)
   */
  private String object = "";

  /**
   * Separator used when merging several values into the same column
   */
  private static final char SUB_SEPARATOR = ',';

  /**
   * The columns of the target CSV file
   */
  private final List<String> columns = new ArrayList<>();

  /**
   * The headers for this CSV output
   */
  private final List<String> headers = new ArrayList<>();

  /**
   * The fields that should be treated as datetime
   */
  private final List<String> datetimeFields = new ArrayList<>();

  /**
   * Keeps track of the output path.
   */
  private final Deque<String> path = new ArrayDeque<>();

  /**
   * Keeps track of the current values
   */
  private final List<@Nullable Object> values = new ArrayList<>();

  /**
   * The use mode for handling the current result - mode is for "result" handler.
   *
   * When the object name matches the "result" mode is on in which specific configuration and
   * processing applies.
   */
  private boolean useResultMode = false;

  /**
   * Name of the result being collected.
   */
  private @Nullable String resultField = null;

  public CSVOutputPrinter() {
    this(new StringWriter());
  }

  public CSVOutputPrinter(Writer out) {
    this.out = out;
    try {
      this.csv = CSVFormat.DEFAULT.print(out);
      // Write UTF-8 byte order mark
      this.csv.getOut().append('\ufeff');
    } catch (IOException ex) {
      throw new PrintException("Unable to instantiate JSON writer", ex);
    }
  }

  public void setColumns(String object, Iterable<String> columns) {
    if (!this.object.isEmpty())
      throw new IllegalStateException("CSV output can only be configured once!");
    this.object = object;
    for (String c : columns) {
      this.columns.add(c);
      this.values.add(null);
    }
    this.useResultMode = "result".equals(this.object);

  }

  public void setDateTimeFields(List<String> fields) {
    this.datetimeFields.clear();
    this.datetimeFields.addAll(fields);
  }

  public void setHeaders(Iterable<String> headers) {
    this.headers.clear();
    for (String h : headers) {
      this.headers.add(h);
    }
  }

  @Override
  public final OutputType getType() {
    return OutputType.CSV;
  }

  @Override
  public final void field(final String name, final boolean value, final FieldOption option) {
    setValue(name, value, SUB_SEPARATOR);
  }

  @Override
  public final void field(final String name, final long value, final FieldOption option) {
    setValue(name, value, SUB_SEPARATOR);
  }

  @Override
  public final void field(final String name, final String value, final FieldOption option) {
    setValue(name, value, SUB_SEPARATOR);
  }

  @Override
  public void field(final String name, final String[] values, final FieldOption option) {
    final int i = getColumn(name);
    if (i >= 0) {
      String value = String.join(Character.toString(SUB_SEPARATOR), values);
      setValue(i, value, SUB_SEPARATOR);
    }
  }

  @Override
  public void startObject(String name, ObjectOption option) {

    // Header first if present
    if (!this.headers.isEmpty()) {
      // Prefix the header row with a quote when the first header is an ID column
      try {
        if (headers.get(0).matches("ID(?:_[^,\\s]{4})?")) {
          this.csv.getOut().append("'");
        }
        this.csv.printRecord(this.headers);
      } catch (IOException ex) {
        throw new PrintException("Unable to print headers", ex);
      }
      this.headers.clear();
    }

    // Empty path means we have not started a row
    if (this.path.isEmpty() && this.object.equals(name)) {
      this.path.push("");
      resetValues();
      return;
    }

    // Manage nested objects path
    if (!this.path.isEmpty()) {
      final String parent = this.path.peek();
      this.path.push(!parent.isEmpty() ? parent+'.'+name : name);
    }
  }

  @Override
  public void endObject() {
    if (!path.isEmpty()) {
      path.pop();
      if (!path.isEmpty())
        return;
      try {
        // If we reach an empty stack, we have finished a row
        this.csv.printRecord(values);
      } catch (IOException ex) {
        throw new PrintException("Unable to print record", ex);
      }
    }
  }

  @Override
  public void startCollection(String name, CollectionOption option) {
    if (!this.path.isEmpty()) {
      final String parent = this.path.peek();
      this.path.push(!parent.isEmpty() ? parent+'.'+name : name);
    }
  }

  @Override
  public void endCollection() {
    if (this.path.size() > 1) {
      this.path.pop();
    }
  }

  @Override
  public void flush() {
    try {
      this.csv.flush();
    } catch (IOException x) {
      throw new PrintException("Unable to flush CSV output", x);
    }
  }

  @Override
  public void close() {
    try {
      this.csv.close();
    } catch (IOException x) {
      throw new PrintException("Unable to close CSV output", x);
    }
  }

  @Override
  public String toString() {
    this.flush();
    if (this.out instanceof StringWriter) {
      return this.out.toString();
    }
    return super.toString();
  }

  /**
   * @return the full column name for the field in the current path
   */
  private String column(String field) {
    if (this.path.size() == 1) return field;
    return this.path.peek()+'.'+field;
  }

  private int getColumn(String name) {
    if (this.path.isEmpty()) return -1;
    final String column = column(name);
    return this.columns.indexOf(column);
  }

  private void setValue(String name, Object value, char separator) {
    if (this.useResultMode) {
      if ("fields.field".equals(this.path.peek())) {
        if ("name".equals(name)) {
          this.resultField = value.toString();
        } else if (this.resultField != null && ("date".equals(name) || "datetime".equals(name) || "value".equals(name))){
          // Convert datetime to Excel format
          Object v = "datetime".equals(name) ? toExcelDatetime(value.toString()) : value;
          // Set result
          int i = this.columns.indexOf(this.resultField);
          if (i >= 0) {
            setValue(i, v, separator);
          }
          this.resultField = null;
        }
      }
    } else {
      final int i = getColumn(name);
      if (i >= 0) {
        // Special formatting for datetime fields
        if (this.datetimeFields.contains(name)) {
          setValue(i, toExcelDatetime(value.toString()), separator);
        } else {
          setValue(i, value, separator);
        }
      }
    }
  }

  private void setValue(int i, Object value, char separator) {
    Object o = this.values.get(i);
    if (o != null) {
      final String merge = o.toString() + separator + value;
      this.values.set(i, merge);
    } else {
      this.values.set(i, value);
    }
  }

  private void resetValues() {
    this.values.replaceAll(i -> null);
  }

  /**
   * @param datetime The datetime to convert
   * @return The datetime with the T separator replaced and truncated to 19 characters (second precision).
   */
  private static String toExcelDatetime(String datetime) {
    String excel = datetime.replace('T', ' ');
    if (excel.length() > ISO_LOCAL_DATETIME_LENGTH) {
      excel = excel.substring(0, ISO_LOCAL_DATETIME_LENGTH);
    }
    return excel;
  }
}
