@NonNullByDefault
package com.obvavik.base.xml;

import org.eclipse.jdt.annotation.NonNullByDefault;
