package com.obvavik.base.web;

import com.obvavik.base.generator.Parameter;

import java.util.regex.Pattern;

/**
 * The request parameters shared by several services, with the values they accept.
 */
public enum StandardParameters implements Parameter {

  /** Whether to include all groups: <code>true</code> or <code>false</code>. */
  allgroups("true|false"),

  /** A day as <code>yyyy-MM-dd</code>, or <code>today</code>. */
  date("today|\\d{4}-\\d{2}-\\d{2}"),

  /** The first ticket of a range. */
  from(".+"),

  /** The HTTP methods to include, comma-separated. */
  methods("[a-z]+(,[a-z]+)*"),

  /** Whether notifications are sent in the background: <code>true</code> or <code>false</code>. */
  notify_async("true|false"),

  /** The access permissions to include, comma-separated (e.g. <code>member,group-manager</code>). */
  permissions("[a-z-]+(,[a-z-]+)*"),

  /** An hour of the day, from 0 to 23. */
  time("[01]?\\d|2[0-3]"),

  /** The last ticket of a range. */
  to(".+");

  private final Pattern valid;

  StandardParameters(String regex) {
    this.valid = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
  }

  /**
   * @return the name of the parameter
   */
  @Override
  public String getName() {
    return name();
  }

  /**
   * @param value the value of the parameter
   * @return <code>true</code> if the value, trimmed, has the expected form
   */
  @Override
  public boolean isValid(String value) {
    return this.valid.matcher(value.trim()).matches();
  }

}
