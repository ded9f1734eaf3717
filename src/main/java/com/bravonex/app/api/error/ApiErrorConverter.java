/*
 * Turns any Throwable into an ApiException. An ApiException found at the top level, or one cause
 * deep, is reused as is. Otherwise the throwable and its direct cause are checked, in order, for
 * socket timeout, SSL, socket and general timeout types, each giving its own code, with 101 for
 * anything else.
 */
package com.bravonex.app.api.error;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLException;

public class ApiErrorConverter {
	
	public static ApiException toApiException(Throwable e) {
		ApiException result = null;
		if (e != null) {
			
			if (e instanceof ApiException) {
				result = (ApiException)e;
			} else {
				if (e.getCause() instanceof ApiException) {
					result = (ApiException)e.getCause();
				}
			}
			
			if (result == null) {
				if (e instanceof SocketTimeoutException || 
						(e.getCause() != null && e.getCause() instanceof SocketTimeoutException)) {
					result = new ApiException(102);
				} else if (e instanceof SSLException || 
						(e.getCause() != null && e.getCause() instanceof SSLException)) {
					result = new ApiException(121);
				} else if (e instanceof SocketException || 
						(e.getCause() != null && e.getCause() instanceof SocketException)) {
					result = new ApiException(123);
				} else if (e instanceof TimeoutException || 
						(e.getCause() != null && e.getCause() instanceof TimeoutException)) {
					result = new ApiException(124);
				} else {
					result = new ApiException(101);
				}
				// Each new ApiException keeps the original throwable as its cause so toString can
				// show it. initCause succeeds here because these exceptions were built without a
				// cause.
				result.initCause(e);
			}
			// When the input is not itself an ApiException, the message comes from the outer
			// throwable, replacing any message on an unwrapped ApiException.
			if (result != e) {
				result.setMessage(e.getMessage());
			}
		} else {
			// A null input still returns a non-null exception with the fallback code 101, so
			// callers never receive null.
			result = new ApiException(101);
		}
		
		return result;
	}
}
