/*
 * Runs a Bukkit plugin that lets players who have already joined invite newcomers by name and
 * withdraw those invites. onEnable must run first: it writes the default config if needed, reads
 * the message and the pending-invite limit, builds the InviteData store and registers the
 * JoinListener, which shares that store through getInviteData. onCommand handles /invite and
 * /uninvite from players only. Each change to a guest's entry is matched by a change to the
 * inviter's pending list and pending counter, which are kept in step by hand.
 */
package com.galdetia.invitation;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class Invitation extends JavaPlugin {

    /**
     * Set in onEnable and null before it; JoinListener reaches the same instance through
     * getInviteData.
     */
    private InviteData invitedata;


    /**
     * Compared with command.getName(), so whatever alias the player typed, the registered name
     * decides the branch.
     */
    private static final String invite = "invite";
    private static final String uninvite = "uninvite";

    private String invitemessage;
    private int maxinvites;

    @Override
    public void onEnable() {
        // Copies the bundled config.yml into the data folder when it is absent, so the reads below
        // have a file to load.
        this.saveDefaultConfig();
        this.invitemessage = this.getConfig().getString("invite-message");
        this.maxinvites = this.getConfig().getInt("max-pending-invites");
        invitedata = new InviteData(this);
        this.getServer().getPluginManager().registerEvents(new JoinListener(this), this);
    }

    public InviteData getInviteData() {return invitedata;}

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if(command.getName().equals(invite)) {
            if(!(sender instanceof Player)) {
                sender.sendMessage("You must be a player to do this");
                return true;
            }
            if(args.length < 1) {
                sender.sendMessage("§a/invite [player]");
                return true;
            }
            OfflinePlayer guest = this.getServer().getOfflinePlayer(args[0]);
            // The limit is checked with >=, so with max-pending-invites set to 3, a sender holding
            // 3 pending invites is refused before anything is stored.
            if(invitedata.getPendingInviteCount((Player)sender) >= maxinvites) {
                sender.sendMessage("§cYou already have the maximum number of pending invites! To remove them, do /uninvite all");
                return true;
            }
            // invite returns false when the sender has never played before or the guest already
            // has an entry, and the counter is raised only on success, e.g. 2 becomes 3.
            if(invitedata.invite((Player)sender, guest)) {
                invitedata.setPendingInviteCount(((Player) sender).getUniqueId(),
                        invitedata.getPendingInviteCount((Player) sender)+1);
                sender.sendMessage(invitemessage);
            }
            else sender.sendMessage("§cThis player has already been invited or already plays on this server");
            return true;
        }
        else if(command.getName().equals(uninvite)) {
            if(!(sender instanceof Player)) {
                sender.sendMessage("You must be a player to do this");
                return true;
            }
            if(args.length < 1) {
                sender.sendMessage("§a/uninvite [player|all]");
                return true;
            }
            // Checked before any name lookup, so the word all always means every invite, never a
            // player with that name.
            if(args[0].equals("all")) {
                if(!invitedata.removeAllInvites((Player)sender)) sender.sendMessage("§cYou don't have any invites sent out right now");
                else sender.sendMessage("§aAll invites removed");
                return true;
            }
            if(args[0].equals(((Player) sender).getName())) {
                sender.sendMessage("§aYou can't invite yourself, silly!");
                return true;
            }
            OfflinePlayer guest = this.getServer().getOfflinePlayer(args[0]);
            if(guest.hasPlayedBefore()) {
                sender.sendMessage("§cThis player already plays on this server");
                return true;
            }
            //is there an invite
            if(!invitedata.isInvited(guest.getUniqueId())) sender.sendMessage("§cYou didn't invite this player");
            //is there an invite by you
            else if(!invitedata.getInviter(guest).equals(((Player) sender).getUniqueId()))
                sender.sendMessage("§cYou didn't invite this player");
            else {
                //ok go remove the invite
                invitedata.removeInvite(guest);
                // Undoes both halves of /invite: removeInvite has already cleared the guest entry,
                // and here the guest leaves the pending list and the counter drops, e.g. 3 becomes
                // 2.
                invitedata.removePending(((Player) sender).getUniqueId(), guest.getUniqueId());
                invitedata.setPendingInviteCount(((Player) sender).getUniqueId(),
                        invitedata.getPendingInviteCount((Player) sender)-1);
            }
            return true;

        }
        // Unknown commands also return true, so Bukkit never prints a usage message for them.
        return true;
    }
}
