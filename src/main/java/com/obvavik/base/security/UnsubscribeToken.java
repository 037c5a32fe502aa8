package com.obvavik.base.security;

import com.obvavik.common.util.BinaryFormat;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.LoggerFactory;

public final class UnsubscribeToken {

  private static final String KEY_ALIAS = "unsubscribe";

  /**
   * Value used to indicate null on xlink.
   */
  private static final Long NULL_XLINK = Long.valueOf(-1L);

  private final Long group;
  private final String email;
  private final @Nullable Long xlink;
  private final LocalDate expires;

  private UnsubscribeToken(Long group, String email, @Nullable Long xlink, LocalDate expires) {
    this.group = group;
    this.email = email;
    this.xlink = xlink == null || NULL_XLINK.equals(xlink) ? null : xlink;
    this.expires = expires;
  }

  public String email() {
    return this.email;
  }

  public Long group() {
    return this.group;
  }

  public @Nullable Long xlink() {
    return this.xlink;
  }

  public LocalDate expires() {
    return this.expires;
  }

  public boolean hasExpired() {
    return this.expires.isBefore(LocalDate.now());
  }

  /**
   * @return The generated token.
   */
  public @Nullable String generateToken() {
    String xlinkAsString = this.xlink != null ? this.xlink.toString() : Long.toString(NULL_XLINK);
    final String message = String.join("\n", this.email, xlinkAsString, this.expires.format(DateTimeFormatter.ISO_LOCAL_DATE));
    final String authenticated = this.group.toString();
    return GCM.encryptSilently(KEY_ALIAS, message, authenticated, BinaryFormat.BASE_64_URL);
  }


  /**
   * Create the token for the email address, xlink.
   *
   * This token expires in one year.
   *
   * @param group The group identifier.
   * @param email The email address.
   * @param xlink The xlink.
   *
   * @return The token, or null if the encryption failed.
   */
  public static @Nullable String generateToken(Long group, String email, @Nullable Long xlink) {
    final LocalDate expires = LocalDate.now().plusYears(1);
    final UnsubscribeToken token = new UnsubscribeToken(group, email, xlink, expires);
    return token.generateToken();
  }

  /**
   * Parse an unsubscribe token, returning the corresponding object.
   *
   * @param token the encoded and encrypted token string
   * @param group the group
   *
   * @return the corresponding object if the token is valid, <code>null</code> otherwise
   */
  public static @Nullable UnsubscribeToken parse(String token, Long group) {
    final String message = GCM.decryptSilently(KEY_ALIAS, Objects.requireNonNull(token), group.toString(), BinaryFormat.BASE_64_URL);
    if (message != null) {
      final String[] components = message.split("\\n");
      if (components.length == 3) {
        final String email = components[0];
        final String xlink = components[1];
        final String expires = components[2];
        final Long xl;
        final java.time.LocalDate date;
        try {
          xl = Long.valueOf(xlink);
          date = java.time.LocalDate.parse(expires);
        } catch (IllegalArgumentException | DateTimeException ex) {
          LoggerFactory.getLogger(UnsubscribeToken.class).warn("Unable to parse token", ex);
          return null;
        }
        return new UnsubscribeToken(group, email, xl, date);
      }
    }
    return null;
  }
}
