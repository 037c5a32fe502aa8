package com.obvavik.base.security;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.bouncycastle.crypto.generators.Argon2BytesGenerator;
import org.bouncycastle.crypto.params.Argon2Parameters;

/**
 * A password hashed using Argon2
 *
 */
public final class ArgonPassword extends PasswordFormat {

  // Argon2id power presets
  // The first value is the iteration, the second is the memory in Mb
  private static final int[][] PRESETS = new int[][]{ {1, 3}, {1, 6}, {1,11}, {2,10}, {2,13}, {2,19}, {3,19}, {4,22}, {5,26}, {5,37} };

  private static final int SALT_LENGTH_BYTES = 16;

  private static final int HASH_LENGTH_BYTES = 16;

  // Default values

  private static final int DEFAULT_ITERATIONS = 2;

  private static final int DEFAULT_MEMORY_MB = 19;

  private static final int DEFAULT_LANES = 1;

  /**
   * Static secret (pepper)
   */
  private static final byte[] DEFAULT_PEPPER = "PEPPER_PLACEHOLDER".getBytes(StandardCharsets.US_ASCII);

  /**
   * The number of iterations of the Argon hash algorithm.
   */
  private final int iterations;

  /**
   * The maximum amount of memory used by the Argon2 hash, in mebibytes (MiB).
   */
  private final int memLimitMb;

  /**
   * The number of parallel threads that can be used to compute the Argon2 hash.
   */
  private final int parallelism;

  /**
   * Static secret (pepper)
   */
  private final byte[] pepper;

  /**
   * Creates a new algorithm
   */
  ArgonPassword(int iterations, int memLimitMb, int parallelism) {
    super(SALT_LENGTH_BYTES, true);
    this.iterations = iterations;
    this.memLimitMb = memLimitMb;
    this.parallelism = parallelism;
    this.pepper = DEFAULT_PEPPER;
  }

  /**
   * @return The number of iterations of the Argon hash algorithm.
   */
  public int getIterations() {
    return this.iterations;
  }

  /**
   * @return The maximum amount of memory used by the Argon2 hash, in mebibytes (MiB).
   */
  public int getMemLimitMb() {
    return this.memLimitMb;
  }

  /**
   * @return The number of parallel threads that can be used to compute the Argon2 hash.
   */
  public int getParallelism() {
    return this.parallelism;
  }

  /**
   * Creates a password hashing algorithm based on the specified code.
   *
   * <pre>|t|:|m|:|p>$salt$hash</pre>
   *
   * @param algorithm   The algorithm code (starts with 'a')
   *
   * @return the corresponding password algorithm
   *
   * @throws PasswordFormatException If the algorithm is not valid
   */
  public static ArgonPassword getInstance(String algorithm) throws PasswordFormatException {
    if (algorithm.isEmpty() || algorithm.charAt(0) != 'a')
      throw new PasswordFormatException("Algorithm code not start with 'a'");
    try {
      String raw = algorithm.substring(1);
      if (raw.isEmpty()) return new ArgonPassword(DEFAULT_ITERATIONS, DEFAULT_MEMORY_MB, DEFAULT_LANES);
      int[] parameters = asParameters(raw.split(":"));
      int iterations = parameters.length > 0? parameters[0] : DEFAULT_ITERATIONS;
      int memLimitMb = parameters.length > 1? parameters[1] : DEFAULT_MEMORY_MB;
      int parallelism = parameters.length > 2? parameters[2] : DEFAULT_LANES;
      return new ArgonPassword(iterations, memLimitMb, parallelism);
    } catch (NumberFormatException ex) {
      throw new PasswordFormatException("Invalid algorithm parameter");
    }
  }

  /**
   * Creates a password hashing algorithm based on the algorithm&apos;s preset.
   *
   * <pre>|t|:|m|:|p>$salt$hash</pre>
   *
   * @param algorithm   The algorithm code (starts with 'p')
   *
   * @return the corresponding password algorithm
   *
   * @throws PasswordFormatException If the algorithm is not valid
   */
  public static ArgonPassword getPreset(String algorithm) throws PasswordFormatException {
    if (algorithm.length() >= 2 && algorithm.charAt(0) == 'p') {
      try {
        int preset = Integer.parseInt(Character.toString(algorithm.charAt(1)));
        int iterations = PRESETS[preset][0];
        int memLimitMb = PRESETS[preset][1];
        return new ArgonPassword(iterations, memLimitMb, DEFAULT_LANES);
      } catch (NumberFormatException ex) {
        throw new PasswordFormatException("Algorithm code does not specify power");
      }
    }
    throw new PasswordFormatException("Algorithm code does not start with 'p'");
  }

  private static int[] asParameters(String[] values) {
    int[] parameters = new int[values.length];
    for (int i = 0; i < values.length; i++) {
      parameters[i] = Integer.parseInt(values[i]);
    }
    return parameters;
  }

  @Override
  public boolean check(String enteredPassword, String storedPassword) {
    String[] tokens = storedPassword.split("\\$");
    if (tokens.length != 3) throw new IllegalArgumentException();
    String salt = tokens[1];
    String hash = tokens[2];
    return generateHash(enteredPassword, salt).equals(hash);
  }

  /*
   * This method uses TYPE_ID Argon2 and VERSION 19
   */
  @Override
  public byte[] generateHash(String password, byte[] salt) {
    Argon2Parameters.Builder builder = new Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
                                      .withVersion(Argon2Parameters.ARGON2_VERSION_13)
                                      .withIterations(this.iterations)
                                      .withMemoryAsKB(this.memLimitMb * 1024)
                                      .withParallelism(this.parallelism)
                                      .withSecret(this.pepper)
                                      .withSalt(salt);

    Argon2BytesGenerator generate = new Argon2BytesGenerator();
    generate.init(builder.build());
    byte[] hash = new byte[HASH_LENGTH_BYTES];
    generate.generateBytes(password.getBytes(StandardCharsets.UTF_8), hash, 0, hash.length);
    return hash;
  }

  @Override
  String format(byte[] salt, byte[] hash) {
    return "a"+this.iterations+":"+this.memLimitMb+":"+this.parallelism+"$"+asString(salt)+ "$" +asString(hash);
  }

  @Override
  public String toString() {
    return "Argon(t="+this.iterations+",m="+this.memLimitMb+",p="+this.parallelism+")";
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ArgonPassword)) return false;
    ArgonPassword that = (ArgonPassword)o;
    return this.iterations == that.iterations &&
        this.memLimitMb == that.memLimitMb &&
        this.parallelism == that.parallelism &&
        Arrays.equals(this.pepper, that.pepper);
  }

  @Override
  public int hashCode() {
    int result = this.iterations;
    result = 31 * result + this.memLimitMb;
    result = 31 * result + this.parallelism;
    result = 31 * result + Arrays.hashCode(this.pepper);
    return result;
  }

}
