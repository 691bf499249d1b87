package com.selvono.msgsync;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

/**
 * HTTP DELETE that may carry a body, for Http.request with HTTP_TYPE.delete.
 */
public class MyHttpDelete extends HttpEntityEnclosingRequestBase {

	public MyHttpDelete(String uri) {
		super();
		setURI(URI.create(uri));
	}

	@Override
	public String getMethod() {
		return "DELETE";
	}
}
