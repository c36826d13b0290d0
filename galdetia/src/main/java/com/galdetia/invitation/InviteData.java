/*
 * Keeps invite state in data.yml inside the plugin's data folder, as a YAML tree. invited.<guest
 * UUID> holds the inviter, inviters.<UUID> holds count (completed invites), pending (a counter)
 * and pendinguuids (a list of guest UUIDs), and addresses.<address> marks connection addresses
 * already seen. Every method that changes the tree saves the whole file right away. The pending
 * counter and the pendinguuids list are separate keys, so callers update both.
 */
package com.galdetia.invitation;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class InviteData {

    /**
     * Supplies the data folder location.
     */
    private final Invitation invitation;
    private FileConfiguration data;
    private File datafile;
    public InviteData(Invitation invitation) {
        this.invitation = invitation;
        setupFile();

    }

    /**
     * A missing file is created empty; an IOException is printed and loading still goes ahead, and
     * loading an empty file gives an empty configuration.
     */
    void setupFile() {
        this.datafile = new File(invitation.getDataFolder(), "data.yml");

        if(!datafile.exists()) {
            try {
                datafile.createNewFile();
            }
            catch(IOException e) {
                e.printStackTrace();
            }
        }
        this.data = YamlConfiguration.loadConfiguration(datafile);
    }

    void save() {
        if(!datafile.exists()) setupFile();
        try {
            this.data.save(datafile);
        }catch(IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The invited key is the only duplicate guard, so the same guest can never sit in two
     * inviters' pending lists through this method.
     */
    protected final boolean invite(OfflinePlayer inviter, OfflinePlayer guest) {
        //don't do invites for people who haven't joined
        if(!inviter.hasPlayedBefore()) return false;
        //don't invite if they already have been invited
        if(data.contains("invited."+guest.getUniqueId())) return false;
        //ok so set the guest as invited
        data.set("invited."+guest.getUniqueId(), inviter.getUniqueId());
        //and add that to the list of pending invites
        addPending(inviter.getUniqueId(), guest.getUniqueId());
        save();
        return true;
    }

    protected final void setInviteCount(UUID inviteruuid, int amount) {
        this.data.set("inviters."+inviteruuid+".count", amount);
        this.save();
    }

    protected final void setPendingInviteCount(UUID inviteruuid, int amount) {
        this.data.set("inviters."+inviteruuid+".pending", amount);
        this.save();
    }

    protected final void removeInvite(OfflinePlayer guest) {
        this.data.set("invited."+guest.getUniqueId(), null);
        this.save();
    }

    //this also doubles as a test for if player has joined
    public int getInviteCount(OfflinePlayer inviter) {
        // Returning -1 keeps a never-joined player apart from one with zero completed invites,
        // which reads as the default 0.
        if(!inviter.hasPlayedBefore()) return -1;
        return this.data.getInt("inviters." + inviter.getUniqueId() + ".count", 0);
    }

    protected int getInviteCount(UUID u) {
        return this.data.getInt("inviters."+u+".count",0);
    }

    public int getPendingInviteCount(OfflinePlayer inviter) {
        return this.data.getInt("inviters."+inviter.getUniqueId()+".pending", 0);
    }

    public boolean isInvited(Player player) {
        if(player.hasPlayedBefore()) return false;
        if(addressExists(player.getAddress().getAddress().toString())) {
            if(data.contains("invited."+player.getUniqueId())) removeInvite(player);
            return false;
        }
        return data.contains("invited."+player.getUniqueId());
    }

    public boolean wasInvited(OfflinePlayer player){
        return this.data.contains("invited."+player.getUniqueId());
    }

    /**
     * Returns false and skips saving when the address is already stored; saves and returns true
     * only for a new one.
     */
    public boolean addAddress(String address) {
        if(data.contains("addresses."+address)) return false;
        data.set("addresses."+address, true);
        save();
        return true;
    }

    public boolean addressExists(String address){
        return data.contains("addresses."+address);
    }

    //this is for interrogating an invited player
    public UUID getInviter(OfflinePlayer player) throws NullPointerException{
        if(!data.contains("invited."+player.getUniqueId()))
            throw new NullPointerException("No player "+player.getUniqueId()+" found (check hasInviter() first!)");
        return UUID.fromString(data.getString("invited."+player.getUniqueId()));
    }

    protected boolean isInvited(UUID u) {
        return this.data.contains("invited."+u);
    }

    /**
     * Works from the pendinguuids list alone: an empty or missing list returns false and leaves
     * the pending counter untouched; otherwise each listed guest entry is cleared, then the
     * counter and list are removed.
     */
    protected boolean removeAllInvites(OfflinePlayer player) {
        boolean removedAny = false;
        for(String uuid : data.getStringList("inviters."+player.getUniqueId()+".pendinguuids")) {
            data.set("invited."+uuid, null);
            if(!removedAny) removedAny = true;
        }
        if(!removedAny) return false;
        data.set("inviters."+player.getUniqueId()+".pending", null);
        data.set("inviters."+player.getUniqueId()+".pendinguuids", null);
        save();
        return true;
    }

    protected void removePending(UUID inviter, UUID pendinguuid) {
        // Removal is by the UUID string; an absent entry leaves the list unchanged, though it is
        // still written back and saved.
        List<String> pending = data.getStringList("inviters."+inviter+".pendinguuids");
        pending.remove(pendinguuid.toString());
        data.set("inviters."+inviter+".pendinguuids", pending);
        save();
    }

    protected void addPending(UUID inviter, UUID pendinguuid) {
        List<String> pending = data.getStringList("inviters."+inviter+".pendinguuids");
        pending.add(pendinguuid.toString());
        data.set("inviters."+inviter+".pendinguuids", pending);
        save();
    }

    /**
     * Without an explicit default, Bukkit's getInt still gives 0 for a missing key.
     */
    protected int getPendingInviteCount(UUID inviter) {
        return data.getInt("inviters."+inviter+".pending");
    }

}
