/*
 * Pairs a link URL with its display title; the constructor takes the URL first.
 */
package com.brirorix.instateam.model;

public class WebLinkInfo {
	public String title;
	public String url;

	public WebLinkInfo(){}
	
	public WebLinkInfo(String url, String title) {
		this.title = title;
		this.url = url;
	}
	
}
