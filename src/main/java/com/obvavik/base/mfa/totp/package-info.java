/**
 * Makes types in this package non-null by default for Eclipse null analysis.
 */
@NonNullByDefault
package com.obvavik.base.mfa.totp;

import org.eclipse.jdt.annotation.NonNullByDefault;
