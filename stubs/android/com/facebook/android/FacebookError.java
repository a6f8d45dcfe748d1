// Stand-in for the Facebook legacy SDK error type (sign-in service, not rebuilt): never raised here.
package com.facebook.android;

public class FacebookError extends RuntimeException {
}
