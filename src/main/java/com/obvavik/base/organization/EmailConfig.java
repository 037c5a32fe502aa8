/*
 * Holds an organization's email settings as an immutable value assembled through the nested
 * Builder, which starts with an empty notification XML and every other setting null; build copies
 * the builder's current values into a new instance.
 */
package com.obvavik.base.organization;

import org.eclipse.jdt.annotation.Nullable;

public final class EmailConfig {

  private final String notificationXML;

  /**
   * Null here, and in the fields below, means the matching builder setter was never called or was
   * given null.
   */
  private final @Nullable String emailDomain;

  private final @Nullable String dkimDomain;
  private final @Nullable String dkimSelector;
  private final @Nullable Boolean dkimDisabled;

  private final @Nullable String senderName;
  private final @Nullable String senderEmail;

  public String getNotificationXML() {
    return this.notificationXML;
  }

  public @Nullable String getEmailDomain() {
    return this.emailDomain;
  }

  public @Nullable String getDKIMDomain() {
    return this.dkimDomain;
  }

  public @Nullable String getDKIMSelector() {
    return this.dkimSelector;
  }

  public @Nullable Boolean getDKIMDisabled() {
    return this.dkimDisabled;
  }

  public @Nullable String getSenderName() {
    return this.senderName;
  }

  public @Nullable String getSenderEmail() {
    return this.senderEmail;
  }

  private EmailConfig(String notificationXML, @Nullable String emailDomain, @Nullable String dkimDomain,
                      @Nullable String dkimSelector, @Nullable Boolean dkimDisabled, @Nullable String senderName, @Nullable String senderEmail) {
    this.notificationXML = notificationXML;
    this.emailDomain = emailDomain;
    this.dkimDomain = dkimDomain;
    this.dkimSelector = dkimSelector;
    this.dkimDisabled = dkimDisabled;
    this.senderName = senderName;
    this.senderEmail = senderEmail;
  }

  public final static class Builder {

    /**
     * Starts empty rather than null so getNotificationXML returns a string even when its setter is
     * never used.
     */
    private String notificationXML = "";

    private @Nullable String emailDomain = null;

    private @Nullable String dkimDomain = null;
    private @Nullable String dkimSelector = null;
    private @Nullable Boolean dkimDisabled = null;

    private @Nullable String senderName = null;
    private @Nullable String senderEmail = null;

    public void setNotificationXML(String notificationXML) {
      this.notificationXML = notificationXML;
    }

    public void setEmailDomain(String emailDomain) {
      this.emailDomain = emailDomain;
    }

    public void setDKIMDomain(String dkimDomain) {
      this.dkimDomain = dkimDomain;
    }

    public void setDKIMSelector(String dkimSelector) {
      this.dkimSelector = dkimSelector;
    }

    /**
     * This Boolean overload of setDKIMSelector is the only way to set dkimDisabled; a bare null
     * argument matches both overloads and will not compile without a cast.
     */
    public void setDKIMSelector(Boolean dkimDisabled) {
      this.dkimDisabled = dkimDisabled;
    }

    public void setSenderName(String senderName) {
      this.senderName = senderName;
    }

    public void setSenderEmail(String senderEmail) {
      this.senderEmail = senderEmail;
    }

    /**
     * Each call makes a fresh instance from the current fields, so the builder can be changed and
     * reused without altering configs already built.
     */
    public EmailConfig build() {
      return new EmailConfig(this.notificationXML, this.emailDomain,
          this.dkimDomain, this.dkimSelector, this.dkimDisabled,
          this.senderName, this.senderEmail
      );
    }
  }
}
