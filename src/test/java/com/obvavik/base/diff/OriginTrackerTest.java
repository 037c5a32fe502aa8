package com.obvavik.base.diff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringWriter;
import java.util.List;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.junit.jupiter.api.Test;
import org.obvavik.diffx.api.Operator;

/**
 * Tests tracking which version each piece of content comes from, and writing it with change markup.
 */
@NonNullByDefault
public class OriginTrackerTest {

  static final List<TrackedContent<String>> HISTORY = List.of(new TrackedContent<>("<p>one</p>", "a"),
      new TrackedContent<>("<p>one two</p>", "b"), new TrackedContent<>("<p class=\"x\">two three</p>", "c"));

  static String tracked(TrackedSequence<String> sequence, Operator operator) throws Exception {
    StringWriter out = new StringWriter();
    TrackerXMLOutput<String> output = new TrackerXMLOutput<>(out);
    output.setElement(operator);
    output.write(sequence);
    return out.toString().replaceAll(" xmlns:\\w+=\"[^\"]+\"", "");
  }

  @Test
  void tracksOrigins() throws Exception {
    OriginTracker<String> tracker = new OriginTracker<>();
    assertEquals("<p diff:insert=\"a\" class=\"x\" track:class=\"c\"><track:ins origin=\"b\">two</track:ins>"
        + "<track:ins origin=\"c\"> three</track:ins></p>", tracked(tracker.track(HISTORY), Operator.INS));
    assertEquals("<p class=\"x\" track:class=\"c\">two<track:ins origin=\"c\"> three</track:ins></p>",
        tracked(tracker.track(HISTORY.subList(1, 3), false), Operator.INS));
    assertEquals("<p><track:del origin=\"c\">one</track:del></p>",
        tracked(tracker.trackReverse(HISTORY), Operator.DEL));
    tracker.setCoalesce(false);
    assertEquals("<p class=\"x\" track:class=\"c\">two<track:span origin=\"c\"> </track:span>"
        + "<track:span origin=\"c\">three</track:span></p>", tracked(tracker.track(HISTORY.subList(1, 3), false), Operator.MATCH));
    // the text of an xref changes as a whole
    List<TrackedContent<String>> xrefs = List.of(new TrackedContent<>("<p><xref>see one</xref></p>", "a"),
        new TrackedContent<>("<p><xref>see two</xref></p>", "b"));
    assertEquals("<p><xref><track:ins origin=\"b\">see two</track:ins></xref></p>",
        tracked(new OriginTracker<String>().track(xrefs, false), Operator.INS));
    // the text in a blockxref stays in place around its child elements
    List<TrackedContent<String>> blockxrefs =
        List.of(new TrackedContent<>("<blockxref>intro<para>body</para></blockxref>", "a"));
    assertEquals("<blockxref>intro<para>body</para></blockxref>",
        tracked(new OriginTracker<String>().track(blockxrefs, false), Operator.INS));
  }

  @Test
  void writesDiffMarkup() throws Exception {
    OriginTracker<String> tracker = new OriginTracker<>();
    StringWriter out = new StringWriter();
    DiffXMLOutput<String> output = new DiffXMLOutput<>(out);
    output.setMode(Operator.INS);
    output.write(tracker.track(HISTORY.subList(1, 3), false));
    assertEquals("<p class=\"x\" ins:class=\"x\">two<diff:ins> three</diff:ins></p>",
        out.toString().replaceAll(" xmlns:\\w+=\"[^\"]+\"", ""));
    assertThrows(IllegalArgumentException.class, () -> output.setMode(Operator.MATCH));
  }

}
