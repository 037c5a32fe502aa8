/**
 * Makes Eclipse null analysis treat unannotated types in this package as non-null.
 */
@NonNullByDefault
package com.obvavik.base.document;

import org.eclipse.jdt.annotation.NonNullByDefault;
