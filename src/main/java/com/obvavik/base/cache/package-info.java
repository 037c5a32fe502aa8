/**
 * Makes Eclipse null analysis treat this package's unannotated types as non-null by default.
 */
@NonNullByDefault
package com.obvavik.base.cache;

import org.eclipse.jdt.annotation.NonNullByDefault;
