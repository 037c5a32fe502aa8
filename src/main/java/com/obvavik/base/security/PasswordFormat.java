package com.obvavik.base.security;

import java.util.Base64;

/**
 * A format for hashing passwords and checking them against their stored form.
 *
 * <p>Salts and hashes are written in Base64; formats that keep them between
 * <code>$</code> delimiters omit the padding, as in the PHC string format.
 */
public abstract class PasswordFormat {

  /**
   * The length of the salt, in bytes.
   */
  private final int saltLength;

  /**
   * Whether the Base64 padding is omitted.
   */
  private final boolean unpadded;

  /**
   * @param saltLength The length of the salt, in bytes.
   * @param unpadded   Whether the Base64 padding is omitted.
   */
  PasswordFormat(int saltLength, boolean unpadded) {
    this.saltLength = saltLength;
    this.unpadded = unpadded;
  }

  /**
   * Returns the password format that reads the specified stored password.
   *
   * @param stored The stored password.
   * @return The matching password format.
   * @throws PasswordFormatException If the stored password has no known format.
   */
  static PasswordFormat forStored(String stored) throws PasswordFormatException {
    if (stored.startsWith("a") && stored.indexOf('$') > 0)
      return ArgonPassword.getInstance(stored.substring(0, stored.indexOf('$')));
    if (stored.startsWith("s"))
      return SimplePassword.getInstance(stored);
    throw new PasswordFormatException("Unknown password format");
  }

  /**
   * Checks an entered password against the stored password.
   *
   * @param enteredPassword The password entered by the user.
   * @param storedPassword  The stored password.
   * @return <code>true</code> if the password is correct.
   */
  public abstract boolean check(String enteredPassword, String storedPassword);

  /**
   * Computes the hash of the password with the specified salt.
   *
   * @param password The password.
   * @param salt     The salt.
   * @return The hash.
   */
  public abstract byte[] generateHash(String password, byte[] salt);

  /**
   * Computes the hash of the password with the specified salt in its stored form.
   *
   * @param password The password.
   * @param salt     The salt, as stored.
   * @return The hash, as stored.
   * @throws IllegalArgumentException If the salt is not valid Base64 or has the wrong length.
   */
  public String generateHash(String password, String salt) {
    byte[] bytes = Base64.getDecoder().decode(salt);
    if (bytes.length != this.saltLength)
      throw new IllegalArgumentException("Salt must be " + this.saltLength + " bytes");
    return asString(generateHash(password, bytes));
  }

  /**
   * @param bytes The bytes to encode.
   * @return The bytes encoded in Base64 as stored by this format.
   */
  String asString(byte[] bytes) {
    Base64.Encoder encoder = Base64.getEncoder();
    return (this.unpadded ? encoder.withoutPadding() : encoder).encodeToString(bytes);
  }

  /**
   * @param salt The salt.
   * @param hash The hash.
   * @return The stored form of the password.
   */
  abstract String format(byte[] salt, byte[] hash);
}
