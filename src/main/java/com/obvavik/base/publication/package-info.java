/**
 * Eclipse null analysis treats unannotated types in this package as non-null.
 */
@NonNullByDefault
package com.obvavik.base.publication;

import org.eclipse.jdt.annotation.NonNullByDefault;
