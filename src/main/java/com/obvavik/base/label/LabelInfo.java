package com.obvavik.base.label;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversallyPrintable;

import java.io.IOException;
import java.util.Objects;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Information about a label.
 */
public final class LabelInfo implements XMLWritable, UniversallyPrintable {

   /**
    * The name of this label.
    */
   private final String name;

   /**
    * An optional description for this label.
    */
   private final @Nullable String description;

   /**
    * Fragment types that supports this label.
    */
   private final @Nullable String fragmenttypes;

   /**
    * The color that should represent this label.
    */
   private @Nullable String color;

   /**
    * Creates a new label info with (optional) description.
    *
    * @param name        The name of the label.
    * @param description The (optional) description.
    */
   public LabelInfo(String name, @Nullable String description) {
     this.name = Objects.requireNonNull(name, "A label must have a name");
     this.description = description;
     this.fragmenttypes = null;
   }

   /**
    * Creates a new label info with (optional) description and
    * supported fragment types.
    *
    * @param name          The name of the label.
    * @param description   The (optional) description.
    * @param fragmenttypes List of supported fragment types.
    */
  public LabelInfo(String name, String description, @Nullable String fragmenttypes) {
     this.name = Objects.requireNonNull(name, "A label must have a name");
     this.description = description;
     this.fragmenttypes = fragmenttypes;
   }

   public void setColor(@Nullable String color) {
     this.color = color;
   }

   public @Nullable String getColor() {
     return this.color;
   }

   public String name() {
     return this.name;
   }

   public @Nullable String description() {
      return this.description;
   }

   public @Nullable String fragmenttypes() {
      return this.fragmenttypes;
   }

   @Override
   public int hashCode() {
     return this.name.hashCode();
   }

   @Override
   public boolean equals(Object o) {
     if (o == null) return false;
     else if (o == this) return true;
     else if (!(o instanceof LabelInfo)) return false;
     LabelInfo i = (LabelInfo) o;
     return i.name.equals(this.name);
   }

   @Override
    public void toXML(XMLWriter xml) throws IOException {
      xml.openElement("label");
      xml.attribute("name", this.name);
      if (this.description != null)
        xml.attribute("description", this.description);
      if (this.fragmenttypes != null)
        xml.attribute("fragmenttypes", this.fragmenttypes);
      if (this.color != null)
        xml.attribute("color", this.color);
      xml.closeElement();
   }

  @Override
  public void print(OutputPrinter out) {
    out.startObject("label");
    out.field("name", this.name);
    if (this.description != null)
      out.field("description", this.description);
    if (this.fragmenttypes != null)
      out.field("fragmenttypes", this.fragmenttypes);
    if (this.color != null)
      out.field("color", this.color);
    out.endObject();
  }

}
