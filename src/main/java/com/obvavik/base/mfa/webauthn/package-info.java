@NonNullByDefault
package com.obvavik.base.mfa.webauthn;

import org.eclipse.jdt.annotation.NonNullByDefault;
