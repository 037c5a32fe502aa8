/**
 * Classes to track changes in contents.
 */
@NonNullByDefault
package com.obvavik.base.diff;

import org.eclipse.jdt.annotation.NonNullByDefault;
