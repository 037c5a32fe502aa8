/**
 * Parameters in this package are non-null unless marked Nullable, like batch.
 */
@NonNullByDefault
package com.obvavik.base.changes;

import org.eclipse.jdt.annotation.NonNullByDefault;
