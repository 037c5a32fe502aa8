package com.obvavik.base.organization;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Holds security settings for an organization.
 *
 */
public final class SecurityConfig {

  /**
   * The server might set an expiration time on cookies/tokens.
   */
  public enum TokenType {

    /**
     * Used for activating the member account.
     */
    ACTIVATE_MEMBER,

    /**
     * Used to verify need to change email.
     */
    CHANGE_EMAIL,

    /**
     * Used for "remember me".
     */
    REMEMBER_ME,

    /**
     * Used for resetting a password.
     */
    RESET_PASSWORD,

    /**
     * Unknown token.
     */
    UNKNOWN;

    public static TokenType fromString(String value) {
      if ("activate-member".equalsIgnoreCase(value)) return ACTIVATE_MEMBER;
      else if ("change-email".equalsIgnoreCase(value)) return CHANGE_EMAIL;
      else if ("remember-me".equalsIgnoreCase(value)) return REMEMBER_ME;
      else if ("reset-password".equalsIgnoreCase(value)) return RESET_PASSWORD;
      else return UNKNOWN;
    }

    @Override
    public String toString() {
      return this.name().toLowerCase().replace('_', '-');
    }
  }

  /**
   * List of groups to be used by external users/members for logging in.
   */
  private final List<String> loginGroups;

  /**
   * List of projects to be used by external users/members for logging in.
   */
  private final List<String> loginProjects;

  /**
   * Lifespan of cookies/tokens.
   */
  private final Map<TokenType, Duration> tokenExpiration;

  /**
   * Email domains (suffix) allowed.
   */
  private final List<String> emailDomains;

  /**
   * @return The list of groups to login into.
   */
  public List<String> getLoginGroups() {
    return Collections.unmodifiableList(this.loginGroups);
  }

  /**
   * @return The list of projects to login into.
   */
  public List<String> getLoginProjects() {
    return Collections.unmodifiableList(this.loginProjects);
  }

  /**
   * @return The token expiration.
   */
  public Map<TokenType, Duration> getTokenExpirations() {
    return Collections.unmodifiableMap(this.tokenExpiration);
  }

  /**
   * @return The token expiration for a given type of token
   */
  public @Nullable Duration getTokenExpiration(TokenType type) {
    return this.tokenExpiration.get(type);
  }

  /**
   * @return The list of email domain suffixes allowed.
   */
  public List<String> getEmailDomains() {
    return Collections.unmodifiableList(this.emailDomains);
  }

  private SecurityConfig(List<String> loginGroups,
      List<String> loginProjects,
      Map<TokenType, Duration> tokenDurations,
      List<String> emailDomains) {
    this.loginGroups = loginGroups;
    this.loginProjects = loginProjects;
    this.tokenExpiration = tokenDurations;
    this.emailDomains = emailDomains;
  }

  public static final class Builder {
    private final List<String> loginGroups = new ArrayList<>();
    private final List<String> loginProjects = new ArrayList<>();
    private final Map<TokenType, Duration> tokenExpiration = new HashMap<>();
    private final List<String> emailDomains = new ArrayList<>();

    public void addLoginGroup(String groupName) {
      this.loginGroups.add(groupName);
    }

    public void addLoginProject(String projectName) {
      this.loginProjects.add(projectName);
    }

    public void putTokenExpiration(TokenType type, Duration expiration) {
      this.tokenExpiration.put(type, expiration);
    }

    public void addEmailDomain(String domain) {
      this.emailDomains.add(domain.toLowerCase());
    }

    public SecurityConfig build() {
      return new SecurityConfig(this.loginGroups, this.loginProjects, this.tokenExpiration,
          this.emailDomains);
    }
  }
}
