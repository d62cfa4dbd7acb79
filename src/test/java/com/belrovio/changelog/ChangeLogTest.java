/*
 * Tests the ChangeLog plug-in end to end. Each test builds a Server over a temporary folder, feeds
 * it console lines, and checks both the printed text and the YAML files under plugins/ChangeLog.
 * Calling start() again builds a fresh Server and plug-in over the same folder. This stands for a
 * restart, so only what reached disk survives. start() must come before run(), because server is
 * null until then.
 */
package com.belrovio.changelog;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.CustomClassLoaderConstructor;

/** Drives the plug-in through the stand-in server, as its console lines do. */
class ChangeLogTest {
	@TempDir
	Path folder;
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	Server server;

	void start() throws Exception {
		// Autoflush is on, so every println is already in out when run() reads it.
		server = new Server(folder.toFile(), new PrintStream(out, true, "UTF-8"));
	}

	String run(String line) throws Exception {
		// The buffer is cleared first, so the result holds only this line's output.
		out.reset();
		server.line(line);
		return out.toString("UTF-8");
	}

	Path data(String name) {
		return folder.resolve("plugins/ChangeLog/" + name);
	}

	NewsItem stored() throws Exception {
		// The custom constructor lets SnakeYAML build News with the test's class loader; the first
		// item of the news channel is returned.
		Yaml yaml = new Yaml(new CustomClassLoaderConstructor(News.class, getClass().getClassLoader()));
		return yaml.loadAs(Files.readString(data("news.yml")), News.class).get("news").get(0);
	}

	@Test
	void enable() throws Exception {
		start();
		assertTrue(Files.readString(data("config.yml")).contains("Duration: 60"));
		assertTrue(Files.exists(data("news.yml")));
		run("console changelog add news hello");
		start();
		assertTrue(run("console changelog show news").contains("1. - hello"));
		// This replaces the whole config, so Duration falls back to the jar's default, and the
		// capitalised Events is reached as events.
		Files.writeString(data("config.yml"), "Channels: [News, Events]\n");
		start();
		assertTrue(run("console changelog add events party").contains("Added message to events channel!"));
	}

	@Test
	void add() throws Exception {
		start();
		long before = System.currentTimeMillis();
		assertTrue(run("console changelog add news a b").contains("Added message to news channel!"));
		NewsItem item = stored();
		// Each word after the channel is followed by a space, hence the trailing one.
		assertEquals("a b ", item.news);
		// Duration 60 gives an expiry of now plus 60000 ms. For example, if before is 1000,
		// anything from 61000 up to the later clock plus 60000 passes.
		assertTrue(item.duration >= before + 60000 && item.duration <= System.currentTimeMillis() + 60000);
		run("join bob");
		assertTrue(run("bob changelog add news hi").contains("You do not have permission"));
		assertTrue(run("console changelog add nope hi").contains("This Channel does not exist"));
		assertTrue(run("console changelog add news").contains("/changelog <add|remove|show> <channel>"));
	}

	@Test
	void remove() throws Exception {
		start();
		run("console changelog add news one");
		run("console changelog add news two");
		// IDs count from 1, so removing 1 drops one, and two becomes item 1.
		assertTrue(run("console changelog remove news 1").contains("Message removed from news channel!"));
		assertTrue(run("console changelog show news").contains("1. - two"));
		assertTrue(run("console changelog remove news 7").contains("Not a valid message ID"));
	}

	@Test
	void show() throws Exception {
		start();
		assertTrue(run("console changelog show news").contains("No news at the moment"));
		run("console changelog add news live");
		run("join alice changelog.news");
		assertTrue(run("alice changelog show news").contains("1. - live"));
		run("join bob");
		assertTrue(run("bob changelog show news").contains("You do not have permission"));
		// Duration -1 makes a new item already expired, so show must leave it out and news.yml
		// must not keep it.
		Files.writeString(data("config.yml"), "Duration: -1\nChannels: [news]\n");
		start();
		run("console changelog add news old");
		assertFalse(run("console changelog show news").contains("old"));
		assertFalse(Files.readString(data("news.yml")).contains("old"));
	}

	@Test
	void join() throws Exception {
		start();
		run("console changelog add news hello");
		assertTrue(run("join alice changelog.news").contains("hello"));
		String bob = run("join bob");
		assertTrue(bob.contains("ChangeLog") && !bob.contains("hello"));
	}

	@Test
	void tab() throws Exception {
		start();
		assertEquals("Tab: [add]", run("tab console changelog a").trim());
		assertEquals("Tab: [news]", run("tab console changelog show N").trim());
		run("join bob");
		// [bob] is the server's fallback list of player names, which it uses when onTabComplete
		// gives null.
		assertEquals("Tab: [bob]", run("tab bob changelog b").trim());
	}
}
