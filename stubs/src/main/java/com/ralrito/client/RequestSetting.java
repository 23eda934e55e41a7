// Stand-in for the lab service client library (com.ralrito.client), which can't be had here.
package com.ralrito.client;

public class RequestSetting {
	public int Page;
	public int PageSize;
	public RequestFilter[] Filters;
}
