/**
 * Makes types in the recovery package non-null by default for Eclipse null analysis.
 */
@NonNullByDefault
package com.obvavik.base.mfa.recovery;

import org.eclipse.jdt.annotation.NonNullByDefault;
