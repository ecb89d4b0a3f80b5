// Stand-in for the Facebook SDK's AccessTokenSource: where an access token came from.
package com.facebook;

public enum AccessTokenSource {
	NONE,
	FACEBOOK_APPLICATION_NATIVE,
	WEB_VIEW
}
