/**
 * Makes declarations in this package non-null by default, using Eclipse null annotations.
 */
@NonNullByDefault
package com.obvavik.base.logback.config;

import org.eclipse.jdt.annotation.NonNullByDefault;
