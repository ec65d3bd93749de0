/*
 * Checked exception that carries an integer code, readable within this package.
 */
package com.drarolio.reader.purchase;

public class BillingException extends Exception {
	public BillingException(int code) {
		this.code = code;
	}

	int getCode() {
		return code;
	}

	int code;
}
