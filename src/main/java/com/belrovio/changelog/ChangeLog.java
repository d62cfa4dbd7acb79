/*
 * Keeps timed news messages per channel for a Bukkit server and stores them as YAML in the plugin
 * data folder. onEnable reads the item lifetime in seconds and the allowed channel names from the
 * config, then loads the news map from its file. The add, remove and show commands and the join
 * handler all change that one shared map, and each writes it back through writeNews. Items hold an
 * absolute expiry time in milliseconds, and show and join drop expired items as they walk a
 * channel's list. Tab completion offers the subcommands and configured channels to admins or
 * operators.
 */
package com.belrovio.changelog;

import com.google.common.base.Charsets;
import com.google.common.primitives.Ints;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.StringUtil;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.CustomClassLoaderConstructor;

public class ChangeLog extends JavaPlugin implements Listener {
        static Logger LOGGER = Logger.getLogger("ChangeLog");
    	static String newsFileName = "news.yml";

	News news = new News();
	/**
	 * Lifetime of a new item in seconds, read in onEnable with a default of 60; add turns it into
	 * an expiry instant by multiplying by 1000.
	 */
	long duration;
	/**
	 * Configured channel names, lowercased in onEnable so they match the lowercased channel
	 * argument of every command.
	 */
	List<String> channels;
	String logo = ChatColor.GRAY  + ""+ ChatColor.BOLD + "[" + ChatColor.GOLD + "" + ChatColor.BOLD + "CL" + ChatColor.GRAY  + "" + ChatColor.BOLD + "]" + ChatColor.RESET + " ";

        /**
         * Creates the named file when it is absent, so the first load of news reads an empty file
         * and does not fail on a missing one.
         */
        private File getDataFile(String name) throws IOException {
		File file = new File(getDataFolder(), name);

		if (!file.exists()) {
			file.createNewFile();
		}

		return file;
	}

        /**
         * Readers and writers name UTF-8 so the YAML file does not depend on the platform default
         * charset.
         */
        private Reader openFile(File file) throws IOException {
		InputStream in = new BufferedInputStream(new FileInputStream(file));

		return new InputStreamReader(in, Charsets.UTF_8);
	}
        private Reader openDataFile(String file) throws IOException {
		return openFile(getDataFile(file));
	}

        /**
         * FileOutputStream truncates the file, so each write replaces the whole stored news
         * content.
         */
        private Writer writeFile(File file) throws IOException {
		OutputStream out = new BufferedOutputStream(new FileOutputStream(file));

		return new OutputStreamWriter(out, Charsets.UTF_8);
	}
	private Writer openFileWriter(String file) throws IOException {
	    return writeFile(getDataFile(file));
	}
        public void onEnable(){
        	getServer().getPluginManager().registerEvents(this, this);

		// copyDefaults followed by saveConfig writes any missing default keys into the config file
		// on disk.
		getConfig().options().copyDefaults(true);
		saveConfig();

		duration = getConfig().getLong("Duration", 60);
		channels = getConfig().getStringList("Channels");

		for (int i = 0; i < channels.size(); i++) {
			channels.set(i, channels.get(i).toLowerCase());
		}
		
		// The constructor is given this plugin's class loader so SnakeYAML can resolve News and
		// the item class.
		Yaml configloader = new Yaml(new CustomClassLoaderConstructor(News.class,
                getClass().getClassLoader()));

		try (Reader reader = openDataFile(newsFileName)) {
			news = configloader.loadAs(reader, News.class);
			// An empty file loads as null, so fall back to an empty map.
			if(news == null) news = new News();
		} catch (IOException e) {
			// On a read error, news keeps the empty map from its field initializer.
			e.printStackTrace();
		}
        }

	/**
	 * Dumps the whole map over the news file; a write error is only printed and the in-memory map
	 * is kept.
	 */
	private void writeNews(News news) {
		Yaml yaml = new Yaml(new CustomClassLoaderConstructor(News.class,
                                getClass().getClassLoader()));
		try (Writer writer = openFileWriter(newsFileName)) {
			yaml.dump(news, writer);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

        public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		boolean result = false;

		if (cmd.getName().equalsIgnoreCase("changelog")) {
			// Every subcommand needs a channel, so fewer than two arguments returns false and
			// Bukkit shows the command usage.
			if(args.length < 2) return false;
			String subcmd = args[0].toLowerCase();
			String channel = args[1].toLowerCase();

			switch(subcmd) {
				case "add":
					// add needs message text after the channel; with none it breaks and result
					// stays false.
					if(args.length <= 2) break;
					if (!channels.contains(channel)) {
						sender.sendMessage (logo + ChatColor.RED + "This Channel does not exist");
						break;
					}

					if ((sender.hasPermission("changelog.admin")) || (sender.isOp() == true)) {
						LOGGER.info("news = " + news);
						List<NewsItem> newsitems = news.get(channel);

						// A channel's list is created on its first add and put into the map.
						if(newsitems == null) {
							newsitems = new ArrayList<NewsItem>();
							news.put(channel, newsitems);
						}

						LOGGER.info("newsitems = " + newsitems);
						
						StringBuilder sb = new StringBuilder();

						// Joins the words from the third argument on, each followed by a space;
						// "add general Server restart" stores "Server restart ".
						for (int i = 2; i < args.length; i++) {
							sb.append(args[i] + " ");
						}
						
						NewsItem newNewsItem = new NewsItem();
						newNewsItem.news = sb.toString();
						// expiry timestamp: now plus the configured duration in seconds
						newNewsItem.duration = System.currentTimeMillis() + (duration
								* 1000L);
						newsitems.add(newNewsItem);
						writeNews(news);

						sender.sendMessage(logo + ChatColor.GREEN + "" + ChatColor.BOLD
								+ "Added message to " + channel + " channel!");
						result = true;
					} else {
						sender.sendMessage(logo + ChatColor.RED
								+ "You do not have permission to do this!");
					}
					break;
				case "remove":
					if(args.length <= 2) break;
					if (!channels.contains(channel)) {
						sender.sendMessage(logo + ChatColor.RED + "This Channel does not exist");
					} else if ((sender.hasPermission("changelog.admin")) || (sender.isOp() == true)) {
						List<NewsItem> list = news.get(channel);
						// mid is a 1-based position across the whole stored list, so "remove
						// general 2" deletes the second stored item.
						int mid = 1;
						boolean found = false;
						// tryParse returns null for a non-numeric ID, which skips the loop and
						// reports an invalid ID.
						if (list != null && list.size() > 0 && Ints.tryParse(args[2]) != null) {
							for (NewsItem item : list) {
								if (mid == Integer.valueOf(args[2])) {
									// The break right after removing stops the for-each before its
									// iterator advances over the changed list.
									list.remove(item);
									sender.sendMessage(logo + ChatColor.GREEN
											+ "" + ChatColor.BOLD
											+ "Message removed from " + channel
											+ " channel!");
									found = true;
									break;
								}
								mid++;
							}
						}

						if(found != true) {
							sender.sendMessage(logo + ChatColor.RED
									+ "Not a valid message ID");
						}

					} else {
						sender.sendMessage(logo + ChatColor.RED
								+ "You do not have permission to do this!");
					}

					// Written back on every remove path, including denial and an invalid ID.
					writeNews(news);
					result = true;
					break;
				case "show":
					if (!channels.contains(channel)) {
						sender.sendMessage(ChatColor.RED
								+ "This Channel does not exist");
					} else if ((sender.hasPermission("changelog." + channel))
							|| (sender.hasPermission("changelog.admin"))
							|| (sender.isOp() == true)) {
						long currenttime = System.currentTimeMillis();
						List<NewsItem> list = news.get(channel);
						if (list == null) {
							list = new ArrayList<NewsItem>();
						}
						// An explicit Iterator allows expired items to be removed during the walk;
						// id counts only the items shown.
						Iterator<NewsItem> iterator = list.iterator();
						int id = 1;
						if (list.size() > 0) {
							sender.sendMessage(ChatColor.BLUE + "" + ChatColor.BOLD + "-----------[" + ChatColor.GOLD + "" + ChatColor.BOLD + "ChangeLog" + ChatColor.BLUE + ""
                                                        + ChatColor.BOLD + "]-----------");

							while (iterator.hasNext()) {
								NewsItem item = iterator.next();
								// duration holds the expiry instant in milliseconds, so an item is
								// expired once that instant is earlier than now.
								if (item.duration < currenttime) {
									iterator.remove();
								} else {
									sender.sendMessage(ChatColor.ITALIC + ""
											+ id + ". - "
											+ item.news);
									id++;
								}
							}
							sender.sendMessage(ChatColor.BLUE + ""
									+ ChatColor.BOLD + "---------[" + ChatColor.GOLD + "" + ChatColor.BOLD + channel + " News" + ChatColor.BLUE + ""
                                                        	+ ChatColor.BOLD + "]---------");
						} else {
							sender.sendMessage(logo + ChatColor.RED
									+ "No news at the moment");
						}
					} else {
						sender.sendMessage(logo + ChatColor.RED
								+ "You do not have permission to do this!");
					}

					// Written back so the pruning of expired items persists.
					writeNews(news);
					result = true;
					break;
				default:
					break;
			}
		}

		return result;
        }
	/**
	 * On join, lists the live items of each stored channel the player holds changelog.<channel>
	 * for, pruning expired ones, then saves.
	 */
	@EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
	public void playerJoin(PlayerJoinEvent j) {
		Player p = j.getPlayer();
		long currenttime = System.currentTimeMillis();
		p.sendMessage(ChatColor.BLUE + ""
								+ ChatColor.BOLD + "----------[" + ChatColor.GOLD + "" + ChatColor.BOLD + "ChangeLog" + ChatColor.BLUE + ""
                                                        	+ ChatColor.BOLD + "]----------");

		// Walks the channels present in the stored map, not the configured channel list.
		for (String channel : news.keySet()) {
			if (p.hasPermission("changelog." + channel)) {
				List<NewsItem> list= news.get(channel);

				Iterator<NewsItem> iterator = list.iterator();

				while (iterator.hasNext()) {
					NewsItem item = iterator.next();
					if(item.duration < currenttime) {
						iterator.remove();
					} else {
						p.sendMessage(ChatColor.ITALIC + "" + item.news);
					}
				}
			}
		}
		p.sendMessage(ChatColor.BLUE + "-------------------------------");
		writeNews(news);
	}

    private final String[] COMMANDS = new String[] { "add", "remove", "show" };

    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
	// Returning null leaves completion to the server's default.
	if (!sender.isOp() && !sender.hasPermission("changelog.admin")) {
		return null;
	}

        List<String> completions = new ArrayList<>();

        // The first argument completes to subcommands and the second to configured channels.
        if (args.length == 1) {
            final String partialCommand = args[0];
	     List<String> commands = new ArrayList<>(Arrays.asList(COMMANDS));
            StringUtil.copyPartialMatches(partialCommand, commands, completions);
        }

        if (args.length == 2) {
            final String partialchannel = args[1];
            StringUtil.copyPartialMatches(partialchannel, channels, completions);
        }

        // Sorted so suggestions appear alphabetically whatever the source order.
        Collections.sort(completions);
        return completions;
    }
}
