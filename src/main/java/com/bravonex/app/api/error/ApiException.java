/*
 * An exception that carries an app-level numeric code, its own message field, an HTTP error code
 * and an error response object, all printed together with the cause by toString.
 */
package com.bravonex.app.api.error;

public class ApiException extends Exception {
	
	int code;
	int httpErrCode;
	String message;
	Object errorResponse;
	public ApiException(int code) {
		this.code = code;
	}
	
	public int getCode() {
		return code;
	}
	
	
	public void setMessage(String message) {
		this.message = message;
	}
	
	@Override
	public String toString() {
		return "ApiException code: " + getCode() + ", message: " + message
				+ ", httpErrCode: " + httpErrCode + ", errorResponse: " + errorResponse
				+ ", errorCause: " + getCause();
	}
}
