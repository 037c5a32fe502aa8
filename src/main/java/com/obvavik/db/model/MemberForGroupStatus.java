package com.obvavik.db.model;

/**
 * The status of a membership, from its editor flags.
 */
public enum MemberForGroupStatus {

  /** An active membership. */
  NORMAL,

  /** Invited, not accepted yet. */
  INVITED,

  /** Asked for by the member, not confirmed yet. */
  SELF_INVITED,

  /** Waiting for a moderator. */
  MODERATED,

  /** Disabled. */
  DISABLED,

  /** Flags that make no known status. */
  UNKNOWN
}
