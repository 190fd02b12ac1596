/*
 * Holds the state shared by commands: error code and message, a result object and one listener. It
 * reports completion by passing itself to that listener.
 */
package biz.ixdebex.ads.http;

import android.os.Handler;
import android.os.Message;

public abstract class BaseCommand implements Command {

	static {
		// Created once when the class loads and not kept anywhere; dispatchMessage has an empty
		// body.
		new Handler(){
			public void handleMessage(Message msg) {
				BaseCommand.dispatchMessage();
			}
		};
	}
	
	protected static void dispatchMessage(){
		
	}

	private OnCommandResultListener listener;
	/**
	 * Starts as ERR_SUCCESS (0) with an empty message; subclasses overwrite both on failure.
	 */
	protected int errorCode = ERR_SUCCESS;
	protected String errorMessage = "";

	private Object data = null;

	public BaseCommand() {
	}

	public Object getData() {
		return data;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setData(Object data) {
		this.data = data;
	}

	/**
	 Set the callback object
	 */
	public void setOnCommandResult(OnCommandResultListener listener) {
		this.listener = listener;
	}

	public final void notifyCompleted() {
		// Copied to a local so the null check and the call see the same listener. With no listener
		// set, the result is dropped.
		OnCommandResultListener listener = this.listener;
		if (listener != null)
			listener.onCommandCompleted(this);
	}

}
