package october.invitation.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs typed lines on the stand-in server with the plugin loaded from its build and its shipped config.yml. */
public class InvitationTest {
	/**
	 * The shipped Message template, with bob and alice filled in.
	 */
	private static final String WELCOME = "§6bob §ejoined for the first time, invited by §6alice§e!";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String run(String lines) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Server server = new Server(folder.getRoot(), new PrintStream(bytes, true, StandardCharsets.UTF_8));
		server.load(Path.of("target/classes"));
		server.run(new BufferedReader(new StringReader(lines)));
		return bytes.toString(StandardCharsets.UTF_8);
	}

	private Path config() {
		return folder.getRoot().toPath().resolve("plugins/OctoberInvitation/config.yml");
	}

	@Test
	public void startWritesConfigAndStopLogsDisabled() throws Exception {
		String out = run("");
		assertTrue(Files.exists(config()));
		// With no input, only the disable log line is printed. Its double space comes from the
		// leading space in the logged text.
		assertEquals("[OctoberInvitation]  disabled\n", out);
	}

	@Test
	public void inviteNeedsPermissionAndKeepsFirstInviter() throws Exception {
		// Only alice and carl are opped. dan's /invite is refused, the console's invite gets no
		// reply, and erin is never welcomed. bob's welcome still names alice, because carl's
		// repeat invite kept the first inviter.
		String out = run("join alice 127.0.0.2\njoin carl 127.0.0.4\njoin dan 127.0.0.5\nop alice\nop carl\n"
				+ "chat alice /invite bob\nchat carl /invite bob\nchat alice /invite\nchat dan /invite erin\n"
				+ "invite erin\njoin erin 127.0.0.6\njoin bob 127.0.0.3");
		assertTrue(out.contains("[alice] §aInvited player §2bob"));
		assertTrue(out.contains("[carl] §3Player is already invited!"));
		assertTrue(out.contains("[alice] §3/invite (player)"));
		assertTrue(out.contains("[dan] §cRequires invitation.invite"));
		assertFalse(out.contains("[console]") || out.contains("erin §e"));
		assertTrue(out.contains("[carl] " + WELCOME));
	}

	@Test
	public void invitedFirstLoginIsWelcomed() throws Exception {
		String out = run("join alice 127.0.0.2\njoin carl 127.0.0.4\nop alice\nchat alice /invite bob\njoin bob 127.0.0.3");
		// Each online player gets the message and then the sound before any configured command
		// runs. Afterwards bob's op goes back to false and alice's back to true, each player's
		// earlier state.
		assertTrue(out.contains("[alice] " + WELCOME + "\n[sound alice] ENTITY_PLAYER_LEVELUP 1.0 1.0\n"
				+ "[carl] " + WELCOME + "\n[sound carl] ENTITY_PLAYER_LEVELUP 1.0 1.0\n"
				+ "[op bob] true\n[bob runs] spawn\n[op bob] false\n"
				+ "[op alice] true\n[alice runs] give alice diamond 1\n[op alice] true\n"
				+ "[console runs] give bob bread 16\n"));
	}

	@Test
	public void noWelcomeForUninvitedOrReturningPlayers() throws Exception {
		// bob joined once before he was invited, so his later join is not a first one, and dan was
		// never invited.
		String out = run("join alice 127.0.0.2\njoin bob 127.0.0.3\nquit bob\nop alice\nchat alice /invite bob\n"
				+ "join bob 127.0.0.3\njoin dan 127.0.0.5");
		assertFalse(out.contains("joined for the first time") || out.contains("runs]"));
	}

	@Test
	public void guestOnInvitersIpIsBlocked() throws Exception {
		// An empty first run writes config.yml, so debug can be switched on before the real run.
		run("");
		Files.writeString(config(), Files.readString(config()).replace("debug: false", "debug: true"));
		String out = run("join alice 127.0.0.2\nop alice\nchat alice /invite bob\njoin bob 127.0.0.2");
		assertTrue(out.contains("[OctoberInvitation] Player joined before: false\n"
				+ "[OctoberInvitation] Guest and inviter have the same IP!\n"));
		assertFalse(out.contains("joined for the first time") || out.contains("runs]"));
	}
}
