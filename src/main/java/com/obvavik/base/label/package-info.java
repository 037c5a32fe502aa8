@NonNullByDefault
package com.obvavik.base.label;

import org.eclipse.jdt.annotation.NonNullByDefault;
