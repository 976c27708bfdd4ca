// Stand-in for the Facebook SDK (a sign-in service): a failed request.
package com.facebook;

public class FacebookException extends RuntimeException {
}
