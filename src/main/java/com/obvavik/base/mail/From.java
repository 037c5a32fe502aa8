/*
 * Sender categories that each EmailTemplate uses as its package-private default sender.
 */
package com.obvavik.base.mail;

enum From {
  obvavik,
  group,
  member
}
