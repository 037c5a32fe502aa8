/**
 * Makes sms types non-null by default, so nullable inputs such as PhoneNumber.of's parameter need
 * an explicit marker.
 */
@NonNullByDefault
package com.obvavik.base.mfa.sms;

import org.eclipse.jdt.annotation.NonNullByDefault;
