/*
 * Lists the email templates, each pairing a hyphenated filename with a default sender category
 * from From. toString returns the filename and forFilename maps a filename back to its constant,
 * so the two round-trip. hasUnsubscribeToken reports whether a template carries an unsubscribe
 * token.
 */
package com.obvavik.base.mail;

/**
 *
 * The list of possible email templates
 *
 */
public enum EmailTemplate {

  accept_comment(From.member),
  auto_responder(From.obvavik),
  change_email_confirm(From.obvavik),
  change_email(From.obvavik),
  change_password(From.obvavik),
  comment_digest(From.group),
  external(From.obvavik),
  membership_accept(From.member),
  membership_complete(From.group),
  membership_confirm(From.group),
  membership_new_member(From.member),
  new_comment(From.member),
  new_member(From.group),
  new_uri(From.member),
  new_version(From.member),
  out_of_office_change(From.obvavik),
  out_of_office_warning(From.obvavik),
  reject_comment(From.obvavik),
  reminder_digest(From.obvavik),
  reset_password_confirm(From.obvavik),
  verification_code(From.obvavik);

  private final String _filename;
  private final From _defaultFrom;

  private EmailTemplate(From from) {
    // Underscores become hyphens, so change_email_confirm gets the filename change-email-confirm.
    this._filename = name().replace('_', '-');
    this._defaultFrom = from;
  }

  @Override
  public String toString() {
    return _filename;
  }

  From defaultFrom() {
    return this._defaultFrom;
  }

  public boolean hasUnsubscribeToken() {
    // Exactly eight constants return true; the others, such as reminder_digest, return false.
    return this == comment_digest || this == external || this == membership_complete || this == new_comment
        || this == new_uri || this == new_version || this == out_of_office_change || this == out_of_office_warning;
  }

  public static EmailTemplate forFilename(String template) {
    for (EmailTemplate t : values()) {
      if (t._filename.equals(template))
        return t;
    }
    // No filename contains an underscore, so a constant name like change_email also lands here as
    // null.
    return null;
  }
}
