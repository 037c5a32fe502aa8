/*
 * Feeds one contact through the OutputPrinter calls and compares the text that the JSON, CSV and
 * XML printers produce. contact() always writes the same fields, nested object and collection in
 * the same order, and each printer decides what to keep. JSON turns hyphenated names into camel
 * case and drops the CSV_ONLY and NOT_JSON fields. CSV keeps only the configured columns, and XML
 * writes simple fields as attributes and drops the CSV_ONLY field.
 */
package com.obvavik.base.serial;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvavik.base.serial.OutputPrinter.FieldOption;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Streams the same objects and fields out as JSON, CSV and XML.
 */
class OutputPrinterTest {

  /**
   * CSV output begins with a byte order mark.
   */
  private static final String BOM = "\ufeff";

  /** A contact with fields of each kind, a nested object and a list of objects. */
  private static <T extends OutputPrinter> T contact(T out, String name) {
    out.startObject("contact");
    out.field("id", 14L);
    out.field("full-name", name);
    out.field("active", true);
    out.field("created", "2024-01-02T03:04:05+10:00");
    out.field("tags", new String[] {"a", "b"});
    out.field("note", "for csv", FieldOption.CSV_ONLY);
    out.field("kind", "not json", FieldOption.NOT_JSON);
    out.startObject("address");
    out.field("city", "Sydney");
    out.endObject();
    out.startCollection("phones");
    for (String number : new String[] {"1", "2"}) {
      out.startObject("phone");
      out.field("number", number);
      out.endObject();
    }
    out.endCollection();
    out.endObject();
    return out;
  }

  @Test
  void json() {
    assertEquals("{\"id\":14,\"fullName\":\"Jane\",\"active\":true,\"created\":\"2024-01-02T03:04:05+10:00\","
        + "\"tags\":[\"a\",\"b\"],\"address\":{\"city\":\"Sydney\"},\"phones\":[{\"number\":\"1\"},{\"number\":\"2\"}]}",
        contact(new JSONOutputPrinter(), "Jane").toString());
  }

  @Test
  void csv() {
    CSVOutputPrinter out = new CSVOutputPrinter();
    // Dotted column paths reach nested values, and phones.phone.number gathers both numbers into a
    // single cell, "1,2".
    out.setColumns("contact", List.of("id", "full-name", "created", "tags", "note", "address.city", "phones.phone.number"));
    out.setHeaders(List.of("ID", "Name", "Created", "Tags", "Note", "City", "Phones"));
    out.setDateTimeFields(List.of("created"));
    contact(out, "Jane, Jr");
    contact(out, "Joe");
    // The header row starts with an apostrophe, cells containing commas are quoted, rows end in
    // CRLF, and the date-time field prints without its T separator or offset; each contact call
    // adds one row.
    assertEquals(BOM + "'ID,Name,Created,Tags,Note,City,Phones\r\n14,\"Jane, Jr\",2024-01-02 03:04:05,\"a,b\",for csv,Sydney,\"1,2\"\r\n"
        + "14,Joe,2024-01-02 03:04:05,\"a,b\",for csv,Sydney,\"1,2\"\r\n", out.toString());
  }

  @Test
  void xml() {
    // XML escapes & as &amp; and joins array values with commas.
    assertEquals("<contact id=\"14\" full-name=\"J &amp; J\" active=\"true\" created=\"2024-01-02T03:04:05+10:00\""
        + " tags=\"a,b\" kind=\"not json\"><address city=\"Sydney\"/><phones><phone number=\"1\"/><phone number=\"2\"/>"
        + "</phones></contact>", contact(new XMLOutputPrinter(), "J & J").toString());
  }

}
