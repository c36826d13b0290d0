/*
 * Handles each player join: it checks the invite, records the connection address, and for an
 * invited newcomer credits the inviter. It then drops the guest from the inviter's pending list
 * and counter. The guest's invited entry is left in place, so getInviter keeps working for every
 * call in the handler. The reward raises the inviter's completed count, may broadcast a message,
 * and runs the configured reward and milestone commands from the console.
 */
package com.galdetia.invitation;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class JoinListener implements Listener {

    private Invitation invitation;

    public JoinListener(Invitation invitation) {
        this.invitation = invitation;
    }

    @EventHandler
    void onJoin(PlayerJoinEvent e) {
        // Must run before addAddress; otherwise the newcomer's own address would already be stored
        // and the invite would be discarded.
        boolean invited = invitation.getInviteData().isInvited(e.getPlayer());
        invitation.getInviteData().addAddress(e.getPlayer().getAddress().getAddress().toString());
        if(!invited) return;
        rewardInvites(e.getPlayer());
        invitation.getInviteData().removePending(
                invitation.getInviteData().getInviter(e.getPlayer()), e.getPlayer().getUniqueId());
        // Lowers the inviter's pending counter to match the shortened list, e.g. 1 becomes 0.
        invitation.getInviteData().setPendingInviteCount(
                invitation.getInviteData().getInviter(e.getPlayer()), invitation.getInviteData().getPendingInviteCount(
                        invitation.getInviteData().getInviter(e.getPlayer()))-1
        );
    }

    protected void rewardInvites(Player p) {
        // The count is raised before the milestone lookup, so an inviter going from 4 to 5
        // completions triggers the commands under reward-milestones.5.
        invitation.getInviteData().setInviteCount(invitation.getInviteData().getInviter(p),
                invitation.getInviteData().getInviteCount(invitation.getInviteData().getInviter(p))+1);
        // The broadcast happens only when invited-message is set; [inviter] and [guest] become the
        // two player names.
        if(this.getConfig().contains("invited-message")){
            OfflinePlayer inviter = getServer().getOfflinePlayer(invitation.getInviteData().getInviter(p));
            getServer().broadcastMessage(
                    this.getConfig().getString("invited-message")
                            .replace("[inviter]", inviter.getName())
                            .replace("[guest]", p.getName()));

        }

        for(String rewardcommand : this.getConfig().getStringList("reward-commands")) {
            // replaceFirst drops the first slash anywhere in the string, so /give [inviter]
            // diamond 1 becomes give Alex diamond 1 for an inviter named Alex.
            getServer().dispatchCommand(getServer().getConsoleSender(), rewardcommand
                    .replace("[inviter]", getServer().getOfflinePlayer(invitation.getInviteData().getInviter(p)).getName())
                    .replace("[guest]", p.getName()).replaceFirst("/", ""));
        }

        // A milestone with no configured list gives an empty list, so no commands run.
        for(String rewardcommand : this.getConfig().getStringList("reward-milestones."+
                invitation.getInviteData().getInviteCount(invitation.getInviteData().getInviter(p)))) {
            getServer().dispatchCommand(getServer().getConsoleSender(), rewardcommand
                    .replace("[inviter]", getServer().getOfflinePlayer(invitation.getInviteData().getInviter(p)).getName())
                    .replace("[guest]", p.getName()).replaceFirst("/", ""));
        }
    }

    FileConfiguration getConfig() {return invitation.getConfig();}

    Server getServer() {return invitation.getServer();}
}
