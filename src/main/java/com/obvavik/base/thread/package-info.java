@NonNullByDefault
package com.obvavik.base.thread;

import org.eclipse.jdt.annotation.NonNullByDefault;
