/*
 * Holds one manual page's title, HTML and optional alternate title, with a view type fixed by
 * whichever constructor is used.
 */
package com.lanvobex.jabraconnect.data;

public class ManPage {
	public static final String EXTRA_TITLE = "YUV";
	public static final String EXTRA_ALTTITLE = "alt_title";
	public static final String EXTRA_HTML = "html";
	/**
	 * These values are the reverse of TYPE_DATA and TYPE_DUMMY in AudioNote and Caller, so they
	 * must not be compared across classes.
	 */
	public static final int TYPE_DUMMY = 0;
	public static final int TYPE_DATA = 1;
	public String title;
	public String sourceHtml;
	public String altTitle;
	public final int viewType;

	public ManPage(String title, String html) {
		this(title, html, null);
	}
	
	public ManPage(String title, String html, String altTitle) {
		this.title = title;
		this.sourceHtml = html;
		viewType = TYPE_DATA;
		this.altTitle = altTitle;
	}
	
	/**
	 * Leaves title, sourceHtml and altTitle null.
	 */
	public ManPage() {
		viewType = TYPE_DUMMY;
	}

}
