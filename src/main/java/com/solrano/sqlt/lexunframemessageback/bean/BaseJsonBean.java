/*
 * Filled by ErrormsgTask.post from the integer result field of the reply.
 */
package com.solrano.sqlt.lexunframemessageback.bean;

/** The error-report server's reply; result 1 means the report was accepted. */
public class BaseJsonBean {
	public int result;
}
