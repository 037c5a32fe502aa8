@NonNullByDefault
package com.obvavik.base.rule;

import org.eclipse.jdt.annotation.NonNullByDefault;
