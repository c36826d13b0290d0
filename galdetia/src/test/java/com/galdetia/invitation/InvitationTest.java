package com.galdetia.invitation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs typed lines on the stand-in server with the plugin loaded from its build and its shipped config.yml. */
public class InvitationTest {
    /**
     * alice joins, leaves and joins again, so at her second join the server already knows her name
     * and she counts as having played before.
     */
    private static final String ALICE_BACK = "join alice 127.0.0.2\nquit alice\njoin alice 127.0.0.2\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Server server;
    private Invitation plugin;

    private String run(String lines) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The constructor reads players.txt from this same folder and points Bukkit at the new
        // server, so a second run in one test carries on from the first.
        server = new Server(folder.getRoot(), new PrintStream(bytes, true, StandardCharsets.UTF_8));
        plugin = (Invitation) server.load(Path.of("target/classes"));
        server.run(new BufferedReader(new StringReader(lines)));
        return bytes.toString(StandardCharsets.UTF_8);
    }

    /**
     * Reads the file fresh from disk on each call, so a test sees what was saved rather than the
     * plugin's memory.
     */
    private FileConfiguration data() {
        return YamlConfiguration.loadConfiguration(new File(folder.getRoot(), "plugins/Invitation/data.yml"));
    }

    private String key(String name) {
        // UUIDs are derived from the name alone, so this key matches across runs even though it
        // asks only the latest server.
        return server.getOfflinePlayer(name).getUniqueId().toString();
    }

    /**
     * Counts regex matches. Limit -1 keeps trailing empty pieces, so splitting "aXbX" on X gives
     * three pieces and two matches. Callers therefore escape brackets.
     */
    private static int count(String out, String line) {
        return out.split(line, -1).length - 1;
    }

    @Test
    public void startWritesConfigAndData() throws Exception {
        run("");
        assertTrue(new File(folder.getRoot(), "plugins/Invitation/config.yml").exists());
        assertTrue(new File(folder.getRoot(), "plugins/Invitation/data.yml").exists());
    }

    @Test
    public void inviteRecordsGuestAndPending() throws Exception {
        String out = run(ALICE_BACK + "chat alice /invite bob");
        assertTrue(out.contains("[alice] §aInvite sent!"));
        FileConfiguration data = data();
        assertEquals(key("alice"), data.getString("invited." + key("bob")));
        assertEquals(List.of(key("bob")), data.getStringList("inviters." + key("alice") + ".pendinguuids"));
        assertEquals(1, data.getInt("inviters." + key("alice") + ".pending"));
    }

    @Test
    public void inviteRefusals() throws Exception {
        // The console's invite and the bare /invite are refused first. bob succeeds and then
        // repeats, carl and dan fill the cap, and erin is refused because the counter is already
        // 3. fay has joined only once, so she gets the shared refusal text.
        String out = run(ALICE_BACK + "invite bob\nchat alice /invite\nchat alice /invite bob\nchat alice /invite bob\n"
                + "chat alice /invite carl\nchat alice /invite dan\nchat alice /invite erin\n"
                + "join fay 127.0.0.6\nchat fay /invite gus");
        assertTrue(out.contains("[console] You must be a player to do this"));
        assertTrue(out.contains("[alice] §a/invite [player]"));
        assertTrue(out.contains("[alice] §cThis player has already been invited or already plays on this server"));
        assertTrue(out.contains("[alice] §cYou already have the maximum number of pending invites!"));
        assertTrue(out.contains("[fay] §cThis player has already been invited"));
        assertEquals(3, data().getInt("inviters." + key("alice") + ".pending"));
        assertFalse(data().contains("invited." + key("erin")));
    }

    @Test
    public void uninviteRemovesOwnInvite() throws Exception {
        run(ALICE_BACK + "chat alice /invite bob\nchat alice /uninvite bob");
        assertFalse(data().contains("invited." + key("bob")));
        assertEquals(0, data().getInt("inviters." + key("alice") + ".pending"));
    }

    @Test
    public void uninviteRefusals() throws Exception {
        // carl comes back and invites dan, so dan holds an invite that is not alice's.
        String out = run(ALICE_BACK + "join carl 127.0.0.4\nquit carl\njoin carl 127.0.0.4\nchat carl /invite dan\n"
                + "chat alice /uninvite alice\nchat alice /uninvite bob\nchat alice /uninvite dan\n"
                + "uninvite dan\nchat alice /uninvite");
        assertTrue(out.contains("[alice] §aYou can't invite yourself, silly!"));
        // Two refusals share this text: bob has no invite at all, and dan's invite belongs to
        // carl.
        assertEquals(2, count(out, "\\[alice\\] §cYou didn't invite this player"));
        assertTrue(out.contains("[console] You must be a player to do this"));
        assertTrue(out.contains("[alice] §a/uninvite [player|all]"));
        assertEquals(key("carl"), data().getString("invited." + key("dan")));
    }

    @Test
    public void uninviteAllClearsEveryInvite() throws Exception {
        String out = run(ALICE_BACK + "chat alice /invite bob\nchat alice /invite carl\n"
                + "chat alice /uninvite all\nchat alice /uninvite all");
        // The second /uninvite all finds nothing left, so the two replies appear back to back.
        assertTrue(out.contains("[alice] §aAll invites removed\n[alice] §cYou don't have any invites sent out right now"));
        FileConfiguration data = data();
        assertFalse(data.contains("invited." + key("bob")) || data.contains("invited." + key("carl")));
        // The pending entries are removed outright rather than set to zero.
        assertFalse(data.contains("inviters." + key("alice") + ".pending"));
        assertFalse(data.contains("inviters." + key("alice") + ".pendinguuids"));
    }

    @Test
    public void invitedNewcomerPaysInviterAndMilestone() throws Exception {
        String out = run(ALICE_BACK + "chat alice /invite bob\nchat alice /invite carl\nchat alice /invite dan\n"
                + "join bob 127.0.0.3\njoin carl 127.0.0.4\njoin dan 127.0.0.5");
        assertTrue(out.contains("[console] §ebob joined, invited by alice!"));
        assertEquals(3, count(out, "\\[console runs\\] give alice diamond 1"));
        assertEquals(1, count(out, "diamond_block"));
        assertTrue(out.indexOf("diamond_block") > out.indexOf("§edan joined"));
        FileConfiguration data = data();
        assertEquals(3, data.getInt("inviters." + key("alice") + ".count"));
        assertEquals(0, data.getInt("inviters." + key("alice") + ".pending"));
        // An empty list here can also mean the key is missing, since getStringList returns an
        // empty list then.
        assertEquals(List.of(), data.getStringList("inviters." + key("alice") + ".pendinguuids"));
    }

    @Test
    public void newcomerFromKnownAddressDropsInvite() throws Exception {
        // bob arrives from alice's address, so his invite is dropped with no message and no
        // reward.
        String out = run(ALICE_BACK + "chat alice /invite bob\njoin bob 127.0.0.2");
        assertFalse(out.contains("joined, invited by"));
        assertFalse(out.contains("runs]"));
        assertFalse(data().contains("invited." + key("bob")));
        assertEquals(0, data().getInt("inviters." + key("alice") + ".count"));
    }

    @Test
    public void stateOutlivesRestart() throws Exception {
        run(ALICE_BACK + "chat alice /invite bob\nchat alice /invite carl\nchat alice /invite dan");
        // In this second run in the same folder, bob joins while alice is offline and is still
        // credited to her. The /uninvite of carl succeeds silently after the restart, and dan's
        // join from alice's address drops his invite.
        String out = run("join bob 127.0.0.3\njoin alice 127.0.0.2\nchat alice /uninvite carl\njoin dan 127.0.0.2");
        assertTrue(out.contains("[console] §ebob joined, invited by alice!"));
        assertFalse(out.contains("didn't invite") || out.contains("§edan joined"));
        FileConfiguration data = data();
        assertFalse(data.contains("invited." + key("carl")) || data.contains("invited." + key("dan")));
        assertEquals(1, data.getInt("inviters." + key("alice") + ".count"));
        // Three invites, less bob's join and carl's removal, leave one pending.
        assertEquals(1, data.getInt("inviters." + key("alice") + ".pending"));
    }

    @Test
    public void inviteCountForOtherPlugins() throws Exception {
        run(ALICE_BACK + "chat alice /invite bob\njoin bob 127.0.0.3");
        // A player with no inviter entry reads -1, while alice, with one joined guest, reads 1.
        assertEquals(-1, plugin.getInviteData().getInviteCount(server.getOfflinePlayer("zed")));
        assertEquals(1, plugin.getInviteData().getInviteCount(server.getOfflinePlayer("alice")));
    }
}
