/**
 * Makes parameters and returns in this package, such as XRefType.fromString's tag, non-null by
 * default.
 */
@NonNullByDefault
package com.obvavik.base.xref;

import org.eclipse.jdt.annotation.NonNullByDefault;
