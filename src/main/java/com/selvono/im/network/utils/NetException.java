/*
 * Wraps a failed network call's exception together with a message meant for display. The
 * constructor logs the cause and, by the cause's runtime type, replaces the caller's message with
 * a localized resource string. getMessage returns that field and falls back to a fixed Chinese
 * text when it is null.
 */
package com.selvono.im.network.utils;

import android.content.Context;

import com.selvono.utils.LogUtil;
import com.panda.safe.R;

import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

public class NetException  extends Exception{

	private static final long serialVersionUID = -186398609309963910L;
	private Exception e;
	private String message;
	
	public NetException(Context context, Exception e, String message) {
		super(message);
		this.e = e;
		this.message = message;
		// With a null cause the caller's message is kept as it is.
		if(e != null){
			LogUtil.i("typeRequest", "NetException-------"+e);
			if(e instanceof ClientProtocolException){
				
				this.message = context.getResources().getString(R.string.progress_set_net_txt);
			}
			if(e instanceof SocketTimeoutException){
				
				this.message = context.getResources().getString(R.string.progress_timeout_txt);
			}
			if (e instanceof  ConnectTimeoutException){
				
				this.message = context.getResources().getString(R.string.progress_net_error_txt);
			}
			if (e instanceof  HttpHostConnectException){
				
				this.message = context.getResources().getString(R.string.progress_service_error_txt);
			}
			if (e instanceof SocketException){
				
				this.message = context.getResources().getString(R.string.progress_net_error_txt);
			}
			// The checks are not exclusive, so a later match overwrites an earlier one.
			// HttpHostConnectException also passes the SocketException test and ends up with the
			// net-error text.
			if (e instanceof HttpHostConnectException){
				
				this.message = context.getResources().getString(R.string.progress_net_error_txt);
			}
		}
	}

	public Exception getE() {
		return e;
	}

	public void setE(Exception e) {
		this.e = e;
	}

	public String getMessage() {
		if(message == null)
			message = "网络返回出错!";
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
	
	
}
