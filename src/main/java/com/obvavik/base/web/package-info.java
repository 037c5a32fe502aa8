/**
 * Null analysis treats every unannotated type in this package as non-null.
 */
@NonNullByDefault
package com.obvavik.base.web;

import org.eclipse.jdt.annotation.NonNullByDefault;
