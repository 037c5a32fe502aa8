package com.obvavik.common.io;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Detects the character encoding of bytes and decodes them.
 *
 * <p>A byte order mark always wins; it is not part of the decoded text.
 */
@NonNullByDefault
public final class CharsetDetector {

  /** The encoding in an XML declaration. */
  private static final Pattern ENCODING =
      Pattern.compile("^<\\?xml\\s[^>]*?encoding\\s*=\\s*[\"']([A-Za-z][A-Za-z0-9._:-]*)[\"']");

  private CharsetDetector() {}

  /**
   * Decodes a text file: UTF-8 or UTF-16 with a byte order mark, UTF-8 if the bytes are valid UTF-8,
   * otherwise ISO-8859-1.
   *
   * @param file The file to read
   * @return the text
   * @throws IOException if the file cannot be read or its UTF-16 is malformed
   */
  public static CharBuffer decode(File file) throws IOException {
    ByteBuffer bytes = ByteBuffer.wrap(java.nio.file.Files.readAllBytes(file.toPath()));
    Charset bom = readBOM(bytes);
    if (bom != null) return decode(bytes, bom);
    try {
      return decode(bytes.duplicate(), StandardCharsets.UTF_8);
    } catch (CharacterCodingException ex) {
      return StandardCharsets.ISO_8859_1.decode(bytes);
    }
  }

  /**
   * Decodes XML by its byte order mark, else its UTF-16 start, else the encoding of its XML declaration,
   * else as UTF-8 (the XML default).
   *
   * @param xml The bytes of the XML (the buffer's position is not changed)
   * @return the text
   * @throws IOException if the declared encoding is not supported or the bytes do not match the encoding
   */
  public static CharBuffer decodeXML(ByteBuffer xml) throws IOException {
    ByteBuffer bytes = xml.duplicate();
    Charset charset = readBOM(bytes);
    if (charset == null) charset = declared(bytes);
    return decode(bytes, charset);
  }

  private static CharBuffer decode(ByteBuffer bytes, Charset charset) throws CharacterCodingException {
    return charset.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT).decode(bytes);
  }

  /** Returns the charset of a byte order mark and moves the buffer past it, or returns null. */
  private static @Nullable Charset readBOM(ByteBuffer bytes) {
    int p = bytes.position();
    int b0 = bytes.remaining() > 0 ? bytes.get(p) & 0xFF : -1;
    int b1 = bytes.remaining() > 1 ? bytes.get(p + 1) & 0xFF : -1;
    int b2 = bytes.remaining() > 2 ? bytes.get(p + 2) & 0xFF : -1;
    if (b0 == 0xEF && b1 == 0xBB && b2 == 0xBF) {
      bytes.position(p + 3);
      return StandardCharsets.UTF_8;
    }
    if ((b0 == 0xFE && b1 == 0xFF) || (b0 == 0xFF && b1 == 0xFE)) {
      bytes.position(p + 2);
      return b0 == 0xFE ? StandardCharsets.UTF_16BE : StandardCharsets.UTF_16LE;
    }
    return null;
  }

  /** Returns the encoding of XML without a byte order mark. */
  private static Charset declared(ByteBuffer bytes) throws UnsupportedEncodingException {
    int p = bytes.position();
    if (bytes.remaining() >= 4) {
      if (bytes.get(p) == 0 && bytes.get(p + 1) == '<' && bytes.get(p + 2) == 0) return StandardCharsets.UTF_16BE;
      if (bytes.get(p) == '<' && bytes.get(p + 1) == 0 && bytes.get(p + 3) == 0) return StandardCharsets.UTF_16LE;
    }
    byte[] head = new byte[Math.min(bytes.remaining(), 256)];
    bytes.duplicate().get(head);
    Matcher m = ENCODING.matcher(new String(head, StandardCharsets.ISO_8859_1));
    if (!m.find()) return StandardCharsets.UTF_8;
    try {
      return Charset.forName(m.group(1));
    } catch (IllegalCharsetNameException | UnsupportedCharsetException ex) {
      throw new UnsupportedEncodingException("Unsupported XML encoding: " + m.group(1));
    }
  }

}
