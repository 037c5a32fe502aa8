/**
 * Declarations in this package are non-null by default under Eclipse null analysis.
 */
@NonNullByDefault
package com.obvavik.base.logback;

import org.eclipse.jdt.annotation.NonNullByDefault;
