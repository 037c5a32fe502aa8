package com.obvavik.base.security;

import com.obvavik.common.UnforeseenException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Password implementation that uses SHA-256 hashing.
 *
 */
public final class SimplePassword extends PasswordFormat {

  // Salt length: 64bit = 8 bytes
  private static final int SALT_LENGTH_BYTES = 8;
  private static final int SALT_LENGTH_CHAR = 12;// Encoded length of the salt

  /**
   * Exponent of number of iterations in hash algorithm.
   */
  private final int power;

  SimplePassword(final int power) {
    super(SALT_LENGTH_BYTES, false);
    if (power < 0 || power > 9)
      throw new IllegalArgumentException();
    this.power = power;
  }

  public int getPower() {
    return this.power;
  }

  /**
   * Returns the simple password format for the specified algorithm code.
   *
   * @param algorithm the algorithm code, 's' followed by the power digit
   * @return the corresponding password format
   *
   * @throws PasswordFormatException if the algorithm code is invalid
   */
  public static SimplePassword getInstance(final String algorithm) throws PasswordFormatException {
    if (algorithm.length() < 2 || algorithm.charAt(0) != 's')
      throw new PasswordFormatException("Algorithm code not start with 's':");
    try {
      return new SimplePassword(Integer.parseInt(Character.toString(algorithm.charAt(1))));
    } catch (final NumberFormatException ex) {
      throw new PasswordFormatException("Algorithm code does not specify power");
    }
  }

  /**
   * Checks a password against the stored hash.
   * 
   * @param enteredPassword The password entered by the user
   * @param storedPassword The password loaded from the server
   * 
   * @return true if the password is correct.
   */
  @Override
  public boolean check(final String enteredPassword, final String storedPassword) {
    final String salt = storedPassword.substring(2, 2 + SALT_LENGTH_CHAR);
    final String hash = storedPassword.substring(2 + SALT_LENGTH_CHAR);
    return generateHash(enteredPassword, salt).equals(hash);
  }

  /**
   * Do the SHA 256 hashing.
   * 
   * @param password The string to hash.
   * @param salt The salt to use.
   * 
   * @return The resulting hash.
   */
  @Override
  public byte[] generateHash(final String password, final byte[] salt) {
    try {
      final MessageDigest sha = MessageDigest.getInstance("SHA-256");
      sha.update(salt);
      sha.update(password.getBytes(StandardCharsets.UTF_8));
      byte[] hash = sha.digest();

      final double iter = Math.pow(2, 11 + this.power);
      for (int i = 0; i < iter; i++) {
        sha.reset();
        hash = sha.digest(hash);
      }
      return hash;

    } catch (final NoSuchAlgorithmException ex) {
      throw new UnforeseenException(ex);
    }
  }

  @Override
  public String format(final byte[] salt, byte[] hash) {
    return "s"+this.power+asString(salt)+asString(hash);
  }

  @Override
  public String toString() {
    return "Simple("+this.power+")";
  }


}
