@NonNullByDefault
package com.obvavik.base.organization;

import org.eclipse.jdt.annotation.NonNullByDefault;
