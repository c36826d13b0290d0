/*
 * Lets players with the invitation.invite permission invite a player by name with /invite, then on
 * that guest's first login broadcasts a welcome message and sound to everyone online and runs
 * configured commands. onEnable reads all settings from the plugin config once, so the fields keep
 * their initial values until it runs. Invitations are held only in memory. altCheck can suppress
 * the welcome when guest and inviter share an IP.
 */
package october.invitation.plugin;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class Invitation extends JavaPlugin implements Listener {
	/**
	 * Keyed by the exact text typed after /invite; the login lookup uses guest.getName(), and
	 * HashMap keys are case-sensitive, so a differently cased name won't match.
	 */
	HashMap<String, Player> invitations = new HashMap<String, Player>();								
	List<String> commands = new ArrayList<String>();				
	Sound welcomesound = null;
	float volume = 1f;
	float pitch = 1f;
	String welcomeMessage = null;
	String syntaxMessage = null;
	boolean blockAlts = true;
	public boolean debug = false;
	public boolean usesound = true;
	
	public void onEnable() {
		getServer().getPluginManager().registerEvents(this, this);
		saveDefaultConfig();
		// Sound.valueOf throws if the configured name is missing or not a Sound constant, so a bad
		// value stops enabling here.
		welcomesound = Sound.valueOf(getConfig().getString("Sound.SoundType"));
		volume = (float) getConfig().getDouble("Sound.Volume");
		pitch = (float) getConfig().getDouble("Sound.Pitch");
		usesound = getConfig().getBoolean("Sound.Use");
		welcomeMessage = getConfig().getString("Message");
		commands = getConfig().getStringList("Commands");
		blockAlts = getConfig().getBoolean("Block-Alternative-Accounts");
		syntaxMessage = getConfig().getString("syntax-message");
		debug = getConfig().getBoolean("debug");

	}
	
	@EventHandler
	public void onPlayerLogin(PlayerLoginEvent e) 
	{
		Player guest = e.getPlayer();
		
		if (debug)
			getLogger().info("Player joined before: " + guest.hasPlayedBefore());
		
		// Only invited players who have never played before are welcomed; returning players are
		// ignored even if invited.
		if(!guest.hasPlayedBefore() && invitations.containsKey(guest.getName())) {
			Player inviter = invitations.get(guest.getName());
			
			// Check alt accounts
			if(altCheck(inviter, e.getAddress())) return;
			else {
				// Message
				String message = welcomeMessage.replace("<Guest>", guest.getName());
				message = message.replace("<Inviter>", inviter.getName());
				
				for(Player player : Bukkit.getOnlinePlayers()) {
					player.sendMessage(message);
				
					// Welcome Noise
					if (usesound)
						player.playSound(player.getLocation(), welcomesound, volume, pitch);
				}
				
				// Custom Commands
				for (String cmd : commands) {
					// [Guest] or [Inviter] Prefix for who the command should be executed as.
					cmd = cmd.replace("<Guest>", guest.getName());
					cmd = cmd.replace("<Inviter>", inviter.getName());
					
					// A [Guest] or [Inviter] prefix runs the command as that player, with op
					// granted just for the chat call and then restored to its previous state. For
					// example, "[Inviter]give <Guest> diamond 1" with guest Bob becomes "/give Bob
					// diamond 1" sent by the inviter.
					if (cmd.startsWith("[Guest]")) {
						cmd = cmd.substring("[Guest]".length());
						boolean wasOp = guest.isOp();
						guest.setOp(true);
						guest.chat("/" + cmd);
						guest.setOp(wasOp);
					}
					
					else if (cmd.startsWith("[Inviter]")) {
						cmd = cmd.substring("[Inviter]".length());
						boolean wasOp = inviter.isOp();
						inviter.setOp(true);
						inviter.chat("/" + cmd);
						inviter.setOp(wasOp);
					}
					
					else {	
						// Commands without a prefix run as the console.
						getServer().dispatchCommand(Bukkit.getConsoleSender(), cmd);
					}
				}
			}
		}
	}
		
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		if(cmd.getName().equalsIgnoreCase("invite")) {
			if(sender instanceof Player) {
				Player p = (Player) sender;
				
				if(p.hasPermission("invitation.invite")) {
					if(args.length > 0) {
						// The first invite for a name is kept; later invites for that name are
						// refused.
						if(invitations.containsKey(args[0])) {
							p.sendMessage("§3Player is already invited!");
						}else {
							invitations.put(args[0], p);
							p.sendMessage("§aInvited player §2" + args[0]);
						}
					}else
						p.sendMessage("§3/invite (player)");
				}else {
					p.sendMessage("§cRequires invitation.invite");
				}
			}
		}
		
		// Returning true stops Bukkit from printing usage, including for non-player senders, who
		// get no reply.
		return true;
	}
	
	public void onDisable() {
		getLogger().info(" disabled");
	}
	
	/**
	 * Returns true only when alt blocking is on, both IPs are known and they are equal, ignoring
	 * ports. The login still succeeds, but the welcome and commands are skipped.
	 */
	public boolean altCheck(Player inviter, InetAddress guestAddress) {

		if (blockAlts) {
			InetSocketAddress inviterAddress = inviter.getAddress();
			
			// Compare the IPs only, ignoring the ports
			if(inviterAddress != null && guestAddress != null && inviterAddress.getAddress() != null
					&& inviterAddress.getAddress().equals(guestAddress)) {
				
				if (debug) 
					getLogger().info("Guest and inviter have the same IP!");
				
				return true;
			}
			else return false;

		}
		return false;
		
	}
	
}
