/**
 * Makes types in the mail package non-null by default for Eclipse null analysis.
 */
@NonNullByDefault
package com.obvavik.base.mfa.mail;

import org.eclipse.jdt.annotation.NonNullByDefault;
