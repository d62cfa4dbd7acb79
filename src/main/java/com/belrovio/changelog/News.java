/*
 * Channel name to news item list map, loaded and saved as YAML.
 */
package com.belrovio.changelog;

import java.util.HashMap;
import java.util.List;

public class News extends HashMap<String, List<NewsItem>> {}
