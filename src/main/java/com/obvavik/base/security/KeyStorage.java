package com.obvavik.base.security;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores named secret keys in a PKCS#12 key store file under the web-app state folder
 * (<code>WEB-INF/state/security/keystore.p12</code>).
 *
 * <p>A key is generated the first time its alias is requested and is then the same
 * for that alias across restarts. The store password is the global setting
 * <code>keyStorePassword</code> (empty by default).
 */
public final class KeyStorage {

  private static final Logger LOGGER = LoggerFactory.getLogger(KeyStorage.class);

  /**
   * The location of the key store file in the web-app folder.
   */
  private static final String STORE_PATH = "WEB-INF" + File.separator + "state" + File.separator
      + "security" + File.separator + "keystore.p12";

  /**
   * The types of secret keys.
   */
  public enum KeyType {

    /** A 256-bit AES key. */
    AES("AES"),

    /** A 256-bit key for HMAC with SHA-256. */
    HMAC_SHA_256("HmacSHA256");

    private final String algorithm;

    KeyType(String algorithm) {
      this.algorithm = algorithm;
    }
  }

  private static @Nullable KeyStorage instance;

  private final File file;

  private @Nullable KeyStore store;

  private KeyStorage(File file) {
    this.file = file;
  }

  /**
   * @return The key storage of the current web-app folder.
   */
  public static synchronized KeyStorage getInstance() {
    File file = new File(Settings.getContextPath(), STORE_PATH);
    KeyStorage storage = instance;
    if (storage == null || !storage.file.equals(file)) {
      storage = new KeyStorage(file);
      instance = storage;
    }
    return storage;
  }

  /**
   * Returns the secret key for the alias, generating and saving it if it does not exist.
   *
   * @param alias The name of the key.
   * @param type  The type of the key.
   * @return The secret key.
   * @throws KeyStorageException If the key could not be loaded or saved, or has another type.
   */
  public synchronized SecretKey getSecretKey(String alias, KeyType type) throws KeyStorageException {
    char[] password = GlobalSettings.getString("keyStorePassword", "").toCharArray();
    KeyStore keys = load(password);
    try {
      Key key = keys.getKey(alias, password);
      if (key != null) {
        if (!(key instanceof SecretKey) || !type.algorithm.equalsIgnoreCase(key.getAlgorithm()))
          throw new KeyStorageException("Key " + alias + " is not a " + type + " key");
        return (SecretKey) key;
      }
      KeyGenerator generator = KeyGenerator.getInstance(type.algorithm);
      generator.init(256, new SecureRandom());
      SecretKey secret = generator.generateKey();
      keys.setEntry(alias, new KeyStore.SecretKeyEntry(secret), new KeyStore.PasswordProtection(password));
      save(keys, password);
      LOGGER.info("Generated new {} key {}", type, alias);
      return secret;
    } catch (GeneralSecurityException ex) {
      if (ex instanceof KeyStorageException) throw (KeyStorageException) ex;
      throw new KeyStorageException("Unable to get key " + alias, ex);
    }
  }

  /**
   * Returns the secret key for the alias, generating it if needed; no exception is thrown.
   *
   * @param alias The name of the key.
   * @param type  The type of the key.
   * @return The secret key or <code>null</code> if it could not be obtained.
   */
  public @Nullable SecretKey getSecretKeySilently(String alias, KeyType type) {
    try {
      return getSecretKey(alias, type);
    } catch (KeyStorageException ex) {
      LOGGER.error("Unable to get key {}: {}", alias, ex.getMessage(), ex);
      return null;
    }
  }

  private KeyStore load(char[] password) throws KeyStorageException {
    KeyStore keys = this.store;
    if (keys != null) return keys;
    try {
      keys = KeyStore.getInstance("PKCS12");
      if (this.file.exists()) {
        try (InputStream in = new FileInputStream(this.file)) {
          keys.load(in, password);
        }
      } else {
        keys.load(null, password);
      }
    } catch (GeneralSecurityException | IOException ex) {
      throw new KeyStorageException("Unable to load key store " + this.file, ex);
    }
    this.store = keys;
    return keys;
  }

  private void save(KeyStore keys, char[] password) throws KeyStorageException {
    try {
      File folder = this.file.getParentFile();
      Files.createDirectories(folder.toPath());
      Path temp = Files.createTempFile(folder.toPath(), "keystore", ".tmp");
      try (OutputStream out = Files.newOutputStream(temp)) {
        keys.store(out, password);
      }
      Files.move(temp, this.file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    } catch (GeneralSecurityException | IOException ex) {
      this.store = null;
      throw new KeyStorageException("Unable to save key store " + this.file, ex);
    }
  }
}
