// Stand-in for the Facebook SDK (a sign-in service): a refused log-in.
package com.facebook;

public class FacebookAuthorizationException extends FacebookException {
}
