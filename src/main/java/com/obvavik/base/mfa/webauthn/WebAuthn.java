/*
 * Builds the WebAuthn values the relying party needs and converts them to and from what an
 * Authenticator stores. It gives the relying-party identity and the single allowed origin from
 * site settings, a user identity for a member, and parsed credential JSON. It also reads and
 * writes the credential id, transports, hints and attachment held in an Authenticator's fields and
 * parameters. A member id becomes an opaque 16-byte user handle through AES-CBC without padding,
 * using a key from KeyStorage and an IV cut from the SHA-256 of the site address, and toMemberId
 * reverses this. The IV is computed once and kept in a static field shared by every encrypt and
 * decrypt call, so a given id maps to the same handle for as long as the key and the cached IV
 * stay the same.
 */
package com.obvavik.base.mfa.webauthn;

import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.security.KeyStorage;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.model.Authenticator;
import com.obvavik.db.model.Member;
import com.yubico.webauthn.data.AuthenticatorAssertionResponse;
import com.yubico.webauthn.data.AuthenticatorAttachment;
import com.yubico.webauthn.data.AuthenticatorAttestationResponse;
import com.yubico.webauthn.data.AuthenticatorTransport;
import com.yubico.webauthn.data.ByteArray;
import com.yubico.webauthn.data.ClientAssertionExtensionOutputs;
import com.yubico.webauthn.data.ClientRegistrationExtensionOutputs;
import com.yubico.webauthn.data.PublicKeyCredential;
import com.yubico.webauthn.data.RelyingPartyIdentity;
import com.yubico.webauthn.data.UserIdentity;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A set of utility functions to do some common operations.
 *
 */
public final class WebAuthn {

  private static final Logger LOGGER = LoggerFactory.getLogger(WebAuthn.class);

  /**
   * The key storage alias name for the key used to generate webauthn ids.
   */
  private static final String KEY_ALIAS = "webauthn-id";

  /**
   * The handle of the user is 16 bytes
   */
  private static final int HANDLE_LENGTH = 16;

  // cache the IV that we generate on the fly to speed up things
  private static @Nullable IvParameterSpec cachedIv = null;

  /**
   * Only static members, so no instances are made.
   */
  private WebAuthn() {}

  /**
   * The relying-party id is the configured webSiteAddress, the same host used in getOrigins; the
   * display name is fixed.
   */
  public static RelyingPartyIdentity getRelyingPartyIdentity() {
    return RelyingPartyIdentity.builder()
            .id(GlobalSettings.get("webSiteAddress"))
            .name("ObvaVik")
            .build();
  }

  /**
   * Get the set of origins for the ObvaVik relying party.
   *
   * <p>The origin is built from the server scheme, the web site address and the server port.</p>
   *
   * @return return the origins for the PS relying party
   */
  public static Set<String> getOrigins() {
    String scheme = Settings.getServerScheme();
    int port = Settings.getServerPort();
    String host = GlobalSettings.get("webSiteAddress");

    return Collections.singleton(scheme + "://" + host + ":" + port);
  }

  /**
   * The user id is the encrypted 16-byte handle from toHandle, not the raw member id; toMemberId
   * turns it back into the id. Crypto failures surface as UnavailableCryptoException.
   */
  public static UserIdentity toUserIdentity(Member member) throws UnavailableCryptoException {
    return new UserIdentity.UserIdentityBuilder.MandatoryStages()
            .name(member.getUsername())
            .displayName(MemberRule.getFullName(member))
            .id(toHandle(member.getId()))
            .build();
  }

  /**
   * Wrapper around {@link PublicKeyCredential#parseRegistrationResponseJson(String)}
   *
   * @param credentialJson The credentials json
   * @return The parsed public key credential
   */
  public static PublicKeyCredential<AuthenticatorAttestationResponse, ClientRegistrationExtensionOutputs> parseRegistrationResponseJson(String credentialJson) throws InvalidPKCResponseException {
    try {
      return PublicKeyCredential.parseRegistrationResponseJson(credentialJson);
    } catch (IOException ex) {
      // The IOException is logged with its stack, then replaced by a checked exception that
      // carries only a message.
      LOGGER.error("Unable to parse JSON for PublicKeyCredential registration", ex);
      throw new InvalidPKCResponseException("Unable to parse JSON for PublicKeyCredential registration");
    }
  }

  /**
   * Wrapper around {@link PublicKeyCredential#parseAssertionResponseJson(String)}
   *
   * @param credentialJson The credentials json
   * @return The parsed public key credential
   */
  public static PublicKeyCredential<AuthenticatorAssertionResponse, ClientAssertionExtensionOutputs> parseAssertionResponseJson(String credentialJson) throws InvalidPKCResponseException {
    try {
      return PublicKeyCredential.parseAssertionResponseJson(credentialJson);
    } catch (IOException ex) {
      LOGGER.error("Unable to parse JSON for PublicKeyCredential assertion", ex);
      throw new InvalidPKCResponseException("Unable to parse JSON for PublicKeyCredential assertion");
    }
  }

  public static ByteArray getCredentialId(Authenticator authenticator) {
    // A null stored id yields an empty ByteArray rather than null.
    return new ByteArray(authenticator.getCredentialId() != null? authenticator.getCredentialId() : new byte[0]);
  }

  public static void setCredentialId(Authenticator authenticator, ByteArray credentialId) {
    authenticator.setCredentialId(credentialId.getBytes());
  }

  public static Set<AuthenticatorTransport> getTransports(Authenticator authenticator) {
    // Transports are stored as comma-joined ids, the form written by setTransports.
    String raw = authenticator.getParameter("transports");
    if (raw == null) return Collections.emptySet();
    // Empty pieces are dropped and duplicates merge in the set: "usb,,nfc,usb" gives {USB, NFC}.
    return Arrays.stream(Strings.split(raw, ','))
      .filter(t -> !t.isEmpty())
      .map(AuthenticatorTransport::of)
      .collect(Collectors.toSet());
  }

  public static String[] getHints(Authenticator authenticator) {
    String hints = authenticator.getParameter("hints");
    // The raw value is split on commas with no trimming; a missing or empty parameter gives an
    // empty array instead of one empty hint.
    if (hints == null || hints.isEmpty()) return new String[0];
    return hints.split(",");
  }

  /**
   * Returns null when the parameter is missing or matches no attachment's value exactly; the
   * registration challenge passes that null into its selection criteria.
   */
  public static @Nullable AuthenticatorAttachment getAttachment(Authenticator authenticator) {
    String raw = authenticator.getParameter("attachment");
    if (raw == null) return null;
    for (AuthenticatorAttachment attachment : AuthenticatorAttachment.values()) {
      if (attachment.getValue().equals(raw)) return attachment;
    }
    return null;
  }

  public static void setTransports(Authenticator authenticator, @Nullable Set<AuthenticatorTransport> transports) {
    // A null set leaves any stored value untouched, while an empty set stores an empty string,
    // which getTransports reads back as an empty set.
    if (transports == null) return;
    String value = transports.stream()
      .map(AuthenticatorTransport::getId)
      .collect(Collectors.joining(","));
    // For {USB, NFC} this stores "usb,nfc" or "nfc,usb", depending on the set's iteration order.
    authenticator.putParameter("transports", value);
  }

  /**
   * Transports are checked in the order USB, NFC, BLE, INTERNAL, and the first one found names the
   * key: {nfc, usb} gives the USB label. A null set gives the generic label, and a set holding
   * none of the four gives "Unknown authenticator".
   */
  public static String toName(PublicKeyCredential<AuthenticatorAttestationResponse, ClientRegistrationExtensionOutputs> credential) {
    Set<AuthenticatorTransport> transports = credential.getResponse().getTransports();
    if (transports == null)
      return "Webauthn authenticator";
    if (transports.contains(AuthenticatorTransport.USB))
      return "USB security key";
    if (transports.contains(AuthenticatorTransport.NFC))
      return "NFC-enabled security key";
    if (transports.contains(AuthenticatorTransport.BLE))
      return "Bluetooth-enabled authenticator";
    if (transports.contains(AuthenticatorTransport.INTERNAL)) {
      AuthenticatorAttachment attachment = credential.getAuthenticatorAttachment().orElse(null);
      if (attachment == AuthenticatorAttachment.PLATFORM)
        return "Built-in device authenticator";
      else if (attachment == AuthenticatorAttachment.CROSS_PLATFORM)
        return "External device authenticator";
      else
        return "Internal device authenticator";
    }
    return "Unknown authenticator";
  }

  public static ByteArray toHandle(long memberId) throws UnavailableCryptoException {
    try {
      // The plaintext is eight zero bytes and then the big-endian id, one full AES block, so
      // NoPadding accepts it and the handle is also 16 bytes. Id 42 encrypts fifteen zero bytes
      // followed by 0x2A.
      byte[] bytes = longToBytes(memberId);
      Cipher cipher = getCipher(Cipher.ENCRYPT_MODE);
      byte[] handle = cipher.doFinal(bytes);
      return new ByteArray(handle);
    } catch (GeneralSecurityException exception) {
      throw new UnavailableCryptoException("Unable to generate handle for member", exception);
    }
  }

  public static long toMemberId(ByteArray handle) throws UnavailableCryptoException {
    // A handle of the wrong length returns -1 without decrypting; bytesToLong also returns -1, so
    // -1 marks a value that did not decode to an id.
    if (handle.size() != HANDLE_LENGTH) {
      return -1;
    }
    try {
      Cipher cipher = getCipher(Cipher.DECRYPT_MODE);
      byte[] id = cipher.doFinal(handle.getBytes());
      return bytesToLong(id);
    } catch (GeneralSecurityException exception) {
      throw new UnavailableCryptoException("Unable retrieve member ID from handle", exception);
    }
  }

  /**
   * A new Cipher is built on each call because a Cipher holds state from init; the key is fetched
   * from KeyStorage each time, while the IV comes from the cache.
   */
  private static Cipher getCipher(int mode) throws GeneralSecurityException {
    SecretKey key = KeyStorage.getInstance().getSecretKey(KEY_ALIAS, KeyStorage.KeyType.AES);
    IvParameterSpec iv = getCachedIv();
    Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
    cipher.init(mode, key, iv);
    return cipher;
  }

  /**
   * Cache the IV that we generate on the fly to save regenerating it.
   *
   * @return The IV parameter spec
   *
   * @throws NoSuchAlgorithmException if the SHA256 algorithm is not available
   */
  private static IvParameterSpec getCachedIv() throws NoSuchAlgorithmException {
    // The static field is read once into a local, so the null check and the returned value refer
    // to the same object.
    IvParameterSpec localIv = cachedIv;
    if (localIv == null) {
      localIv = generateIv();
      cachedIv = localIv;
    }
    return localIv;
  }

  /**
   * Generate the IV (initialise value) when encrypting/decrypting
   *
   * @return An IV spec parameter
   * @throws NoSuchAlgorithmException if the SHA256 algorithm is not available
   */
  private static IvParameterSpec generateIv() throws NoSuchAlgorithmException {
    // We compute the SHA-256 of the webSiteAddress
    MessageDigest md = MessageDigest.getInstance("SHA-256");
    // A missing setting falls back to "localhost" here. Because the result is cached, the address
    // seen on first use fixes the IV, and every handle with it, for as long as this class stays
    // loaded.
    byte[] text = GlobalSettings.getString("webSiteAddress", "localhost").getBytes(StandardCharsets.UTF_8);
    md.update(text, 0, text.length);
    byte[] keyBytes = md.digest();
    // Keeps the first 16 of the 32 digest bytes, which is the AES block size an IV must have.
    return new IvParameterSpec(keyBytes, 0, HANDLE_LENGTH);
  }

  /**
   * Convert a long to a 16-byte array: eight zero bytes followed by the big-endian value.
   */
  static byte[] longToBytes(long value) {
    // The leading zero long pads the id to a full block and is the marker that bytesToLong checks.
    return ByteBuffer.allocate(HANDLE_LENGTH)
      .putLong(0L)
      .putLong(value)
      .array();
  }

  /**
   * Reads both halves as big-endian longs. Eight zero bytes followed by 00 00 00 00 00 00 00 2A
   * give 42; any nonzero byte in the first half, or a length other than 16, gives -1.
   */
  static long bytesToLong(byte[] bytes) {
    if (bytes.length != HANDLE_LENGTH) return -1L;
    long first = ByteBuffer.wrap(bytes, 0, HANDLE_LENGTH/2).getLong();
    long last = ByteBuffer.wrap(bytes, HANDLE_LENGTH/2, HANDLE_LENGTH/2).getLong();
    if (first != 0) return -1L;
    return last;
  }

}
