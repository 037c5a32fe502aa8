package com.obvavik.base.jwt;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.List;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A public key from a JWKS document (RFC 7517): an RSA or EC key given by its parameters
 * (RFC 7518) or by an X.509 certificate chain.
 */
@NonNullByDefault
public final class JSONWebKey {

  private @Nullable String keyType;
  private @Nullable String use;
  private @Nullable String keyId;
  private @Nullable String x509Uri;
  private @Nullable String x509Thumbnail;
  private @Nullable List<String> x509CertificateChain;
  private @Nullable String n;
  private @Nullable String e;
  private @Nullable String x;
  private @Nullable String y;
  private @Nullable String curve;

  /**
   * @return The key ID ("kid").
   */
  public @Nullable String getKeyId() {
    return this.keyId;
  }

  /** @param keyType The key type ("kty"): "RSA" or "EC". */
  public void setKeyType(String keyType) {
    this.keyType = keyType;
  }

  /** @param use The intended use ("use"), e.g. "sig". */
  public void setUse(String use) {
    this.use = use;
  }

  /** @param keyId The key ID ("kid"). */
  public void setKeyId(String keyId) {
    this.keyId = keyId;
  }

  /** @param x509Uri The URL of the X.509 certificate ("x5u"). */
  public void setX509Uri(String x509Uri) {
    this.x509Uri = x509Uri;
  }

  /** @param x509Thumbnail The SHA-1 thumbprint of the X.509 certificate ("x5t"). */
  public void setX509Thumbnail(String x509Thumbnail) {
    this.x509Thumbnail = x509Thumbnail;
  }

  /** @param chain The base64 DER certificates ("x5c"), the key's certificate first. */
  public void setX509CertificateChain(@Nullable List<String> chain) {
    this.x509CertificateChain = chain;
  }

  /** @param n The RSA modulus, base64url ("n"). */
  public void setN(String n) {
    this.n = n;
  }

  /** @param e The RSA public exponent, base64url ("e"). */
  public void setE(String e) {
    this.e = e;
  }

  /** @param x The EC point x coordinate, base64url ("x"). */
  public void setX(String x) {
    this.x = x;
  }

  /** @param y The EC point y coordinate, base64url ("y"). */
  public void setY(String y) {
    this.y = y;
  }

  /** @param curve The EC curve ("crv"): "P-256", "P-384" or "P-521". */
  public void setCurve(String curve) {
    this.curve = curve;
  }

  /**
   * @return The public key.
   * @throws JWTException If the key parameters are missing, unsupported or invalid.
   */
  public Key toPublicKey() throws JWTException {
    if (this.use != null && !"sig".equals(this.use))
      throw new JWTException("Key " + this.keyId + " is not a signing key: " + this.use);
    try {
      String n = this.n, e = this.e, x = this.x, y = this.y;
      if ("RSA".equals(this.keyType) && n != null && e != null) {
        RSAPublicKeySpec spec = new RSAPublicKeySpec(toInteger(n), toInteger(e));
        return KeyFactory.getInstance("RSA").generatePublic(spec);
      }
      if ("EC".equals(this.keyType) && x != null && y != null && this.curve != null) {
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
        parameters.init(new ECGenParameterSpec(toCurveName(this.curve)));
        ECPublicKeySpec spec = new ECPublicKeySpec(new ECPoint(toInteger(x), toInteger(y)),
            parameters.getParameterSpec(ECParameterSpec.class));
        return KeyFactory.getInstance("EC").generatePublic(spec);
      }
      X509Certificate certificate = toCertificate();
      if (certificate != null) return certificate.getPublicKey();
    } catch (GeneralSecurityException | IOException | IllegalArgumentException ex) {
      throw new JWTException("Invalid key " + this.keyId, ex);
    }
    throw new JWTException("Unsupported or incomplete key " + this.keyId + " of type " + this.keyType);
  }

  /**
   * @return The certificate from "x5c" or else "x5u", checked against "x5t" if given.
   */
  private @Nullable X509Certificate toCertificate() throws GeneralSecurityException, IOException, JWTException {
    List<String> chain = this.x509CertificateChain;
    String uri = this.x509Uri;
    X509Certificate certificate;
    CertificateFactory factory = CertificateFactory.getInstance("X.509");
    if (chain != null && !chain.isEmpty()) {
      byte[] der = Base64.getMimeDecoder().decode(chain.get(0));
      certificate = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(der));
    } else if (uri != null && uri.startsWith("https://")) {
      try (InputStream in = new URL(uri).openStream()) {
        certificate = (X509Certificate) factory.generateCertificate(in);
      }
    } else {
      return null;
    }
    String thumbprint = this.x509Thumbnail;
    if (thumbprint != null && !MessageDigest.isEqual(Base64.getUrlDecoder().decode(thumbprint),
        MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded())))
      throw new JWTException("Certificate of key " + this.keyId + " does not match its thumbprint");
    return certificate;
  }

  private static BigInteger toInteger(String base64url) {
    return new BigInteger(1, Base64.getUrlDecoder().decode(base64url));
  }

  private static String toCurveName(String curve) throws JWTException {
    switch (curve) {
      case "P-256": return "secp256r1";
      case "P-384": return "secp384r1";
      case "P-521": return "secp521r1";
      default: throw new JWTException("Unsupported curve " + curve);
    }
  }
}
