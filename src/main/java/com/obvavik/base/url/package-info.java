/**
 * Unannotated types here count as non-null; subpackages need their own default.
 */
@NonNullByDefault
package com.obvavik.base.url;

import org.eclipse.jdt.annotation.NonNullByDefault;
