/*
 * Exposes DialerService.appVersion as a constant through this interface.
 */
package com.elvalio.itelmobiledialer.util;

import com.elvalio.itelmobiledialer.service.DialerService;

public interface DialerServiceKeys {
	public static final String appVersion = DialerService.appVersion;
}
