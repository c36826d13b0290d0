// Stand-in for the Bukkit API: an online player; what reaches them is printed as a line.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;

public class Player extends OfflinePlayer implements CommandSender {
    private final Server server;
    private final InetSocketAddress address;
    private boolean op;

    public Player(Server server, String name, UUID uuid, boolean playedBefore, InetSocketAddress address) {
        super(name, uuid, playedBefore);
        this.server = server;
        this.address = address;
    }

    /** Unknown (null) until the player is online, as during the login event. */
    public InetSocketAddress getAddress() {
        return server.getOnlinePlayers().contains(this) ? address : null;
    }

    public Location getLocation() {
        return new Location();
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        server.print("[sound " + getName() + "] " + sound + " " + volume + " " + pitch);
    }

    /** Text that starts with / is a command, any other text is said to everyone. */
    public void chat(String text) {
        if (text.startsWith("/")) server.dispatchCommand(this, text.substring(1));
        else server.broadcastMessage("<" + getName() + "> " + text);
    }

    public void setOp(boolean op) {
        this.op = op;
        server.print("[op " + getName() + "] " + op);
    }

    public boolean isOp() {
        return op;
    }

    /** In this stand-in an op has every permission and nobody else has any. */
    public boolean hasPermission(String permission) {
        return op;
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + getName() + "] " + message);
    }
}
