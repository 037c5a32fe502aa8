/**
 * Unannotated types in the performance package default to non-null under Eclipse null analysis.
 */
@NonNullByDefault
package com.obvavik.base.performance;

import org.eclipse.jdt.annotation.NonNullByDefault;
