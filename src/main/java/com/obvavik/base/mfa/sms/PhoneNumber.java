package com.obvavik.base.mfa.sms;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.obvavik.base.mfa.core.ConfidentialData;
import com.obvavik.db.model.Authenticator;

import java.io.Serializable;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A phone number normalised to E164 format.
 *
 *
 */
public final class PhoneNumber implements Serializable {

  private final String number;

  private PhoneNumber(String number) {
    this.number = number;
  }

  /**
   * Return a new PhoneNumber - params must be a valid phone number: E164 or international.
   * 
   * @param phone a number
   * @return a new phone number
   */
  public static PhoneNumber of(@Nullable String phone) throws InvalidPhoneNumber {
    try {
      if (phone == null) throw new InvalidPhoneNumber("null");
      PhoneNumberUtil util = PhoneNumberUtil.getInstance();
      Phonenumber.PhoneNumber x = util.parse(phone, Phonenumber.PhoneNumber.CountryCodeSource.UNSPECIFIED.name());
      String e164 = util.format(x, PhoneNumberUtil.PhoneNumberFormat.E164);
      return new PhoneNumber(e164);
    } catch (NumberParseException ex) {
      throw new InvalidPhoneNumber(ex.getMessage());
    }
  }

  /**
   * Return a phone number taken from the authenticator.
   * 
   * @param authenticator the authenticator
   * @return the corresponding phone number
   */
  public static PhoneNumber fromAuthenticator(Authenticator authenticator) throws InvalidPhoneNumber {
    return PhoneNumber.of(ConfidentialData.getData(authenticator));
  }

  @Override
  public boolean equals(Object o) {
    if (o == null || getClass() != o.getClass()) return false;
    PhoneNumber that = (PhoneNumber) o;
    return this.number.equals(that.number);
  }

  @Override
  public int hashCode() {
    return this.number.hashCode();
  }

  @Override
  public String toString() {
    return this.number;
  }

}
