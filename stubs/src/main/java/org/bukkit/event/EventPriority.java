// Stand-in for the Bukkit API: the handler priority the ChangeLog plug-in uses.
package org.bukkit.event;

public enum EventPriority {
    NORMAL
}
