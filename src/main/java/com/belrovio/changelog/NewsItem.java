/*
 * Plain data that SnakeYAML reads back from news.yml; duration is an absolute epoch-millisecond
 * time.
 */
package com.belrovio.changelog;

/** One news item of a channel: its message and its expiry time in milliseconds. */
public class NewsItem {
	public String news;
	public long duration;
}
