// Stand-in for the Bukkit API: the colours the ChangeLog plug-in uses, each printing as its colour code.
package org.bukkit;

public enum ChatColor {
    GRAY('7'), BOLD('l'), GOLD('6'), RESET('r'), RED('c'), GREEN('a'), BLUE('9'), ITALIC('o');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00A7" + code;
    }
}
