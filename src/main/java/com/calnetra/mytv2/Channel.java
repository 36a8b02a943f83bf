/*
 * Holds a channel's title and stream URL, and builds its icon address by inserting the URI-encoded
 * title into a fixed template.
 */
package com.calnetra.mytv2;

import android.net.Uri;

/**
 * Model entity class
 */
public class Channel {
	private static final String TAG = "Channel";
	private static final String ICONS_URL_PREFIX = "http://inextapi.com/stb/1/iptv/img/%s/1/";
	private String title;
	private String url;

	public Channel() {
	}

	public Channel(String title, String url) {
		// The title is trimmed here, so a null title throws NullPointerException.
		setTitle(title.trim());
		setUrl(url);
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getIconURI() {
		return String.format(ICONS_URL_PREFIX, Uri.encode(title));
	}
}
