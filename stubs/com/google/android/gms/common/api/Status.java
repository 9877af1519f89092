// Stand-in for a Play services status: the games service is not rebuilt here.
package com.google.android.gms.common.api;

public class Status
{
	private final int statusCode ;

	public Status (int statusCode) { this.statusCode = statusCode ; }

	public int getStatusCode () { return statusCode ; }
}
