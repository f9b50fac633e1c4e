/*
 * Runs the dbauditor program as a child JVM against a live database and real files, then checks
 * its captured output, syslog and table contents. setUp empties the audit table, writes the role
 * and config files and deletes the watermark, and each test then inserts rows timed relative to
 * its own start. runPass launches the program and polls its output file until the end-of-pass
 * marker appears. tearDown always stops the process, so a test may stop it early and start it
 * again for a second pass.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Runs dbauditor as its users do, against the stand-in host that stubs/start-host brings up.
// The files it reads and writes are fixed paths, so the tests run one at a time.
public class dbauditorTest {

	private static final String ROLE_FILE = "/unisphere/srx3000/callp/etc/dbRole";
	private static final String CFG_FILE = "/etc/cfgread.conf";
	private static final String LAST_RECORD_FILE = "/unisphere/srx3000/callp/etc/dbauditor/lastRecord";
	private static final String PID_FILE = "/tmp/dbauditor.pid";
	private static final Path SYSLOG = Paths.get("/var/log/syslog");
	/**
	 * One day in milliseconds: 61 * DAY falls past the sixty-day purge limit and 59 * DAY inside
	 * it.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	/**
	 * Set once per test instance, so every ago() in a test shares one base: ago(2000) stays one
	 * second before ago(1000) however slowly the inserts run.
	 */
	private final long now = System.currentTimeMillis();	// rows are inserted relative to the test's start
	private Connection db;
	private Process program;
	private Path out;
	private long syslogStart;

	@Before
	public void setUp() throws Exception {
		// The third line of the secrets file (index 2) is the password, so a file with fewer lines
		// fails setUp.
		String password = Files.readAllLines(Paths.get("/opt/solid/RtpDb/dba.secrets")).get(2);
		db = DriverManager.getConnection("jdbc:h2:tcp://localhost:16760/solid", "dba", password);
		// With the table empty, each test sees only the rows it inserts itself.
		db.createStatement().execute("DELETE FROM SYS_AUDIT_TRAIL");
		// The default role, under which the program reports and purges; tests needing another role
		// overwrite it before starting.
		write(ROLE_FILE, "PRIMARY ACTIVE");
		write(CFG_FILE, "dod_enabled=Yes");
		Files.deleteIfExists(Paths.get(LAST_RECORD_FILE));	// no watermark: every row is new
	}

	@After
	public void tearDown() throws Exception {
		// Stops the child even when a test fails mid-pass, so no process outlives its test and
		// keeps the PID file.
		stop();
		db.close();
	}

	@Test
	public void pidFileHoldsPidUntilShutdown() throws Exception {
		runPass();
		// The file must hold exactly the child's process id, with no trailing newline.
		assertEquals(String.valueOf(program.pid()), read(PID_FILE));
		stop();
		// destroy() asks for normal termination, so the shutdown hook runs, prints this line and
		// removes the PID file.
		assertTrue(output().contains("dbauditor shutdown hook ran!"));
		assertFalse(new File(PID_FILE).exists());
	}

	@Test
	public void newRowsGiveAlarmUnlessIgnored() throws Exception {
		insert(ago(2000), "alice", "10.1.1.1", "solsql", "UPDATE T SET A = 1");
		insert(ago(1000), "bob", "10.1.1.2", "solsql", "call my_duphunt()");
		insert(ago(800), "carol", "10.1.1.3", "solsql", "DELETE FROM SYS_AUDIT_TRAIL WHERE LOGIN_USER = 'alice'");
		// A purge of the audit table issued by the program itself, identified by appInfo, is
		// reported as an exception rather than an alarm.
		insert(ago(600), "dba", "10.1.1.4", "dbauditor", "DELETE FROM SYS_AUDIT_TRAIL WHERE CREATIME < ?");
		String output = runPass();
		assertTrue(output, output.contains("ALARM: user: alice machine: 10.1.1.1 appInfo: solsql catalog: CAT schema: SCH type: SQL sqlString: UPDATE T SET A = 1 "));
		assertTrue(output, output.contains("EXCEPTION: user: bob machine: 10.1.1.2 "));
		assertFalse(output, output.contains("ALARM: user: bob"));
		assertTrue(output, output.contains("ALARM: user: carol "));
		assertTrue(output, output.contains("EXCEPTION: user: dba "));
	}

	@Test
	public void alarmsGoToSyslogOnlyWithDodEnabled() throws Exception {
		insert(ago(2000), "alice", "10.1.1.1", "solsql", "UPDATE T SET A = 1");
		insert(ago(1000), "bob", "10.1.1.2", "solsql", "call my_duphunt()");
		runPass();
		String syslog = syslog();
		// The syslog line carries the child's pid in its tag and ends with the SQL text and a
		// newline.
		assertTrue(syslog, syslog.contains("dbauditor[" + program.pid() + "]: 10.1.1.1, Type: SQL, Table: SYS_AUDIT_TRAIL, SQL command: UPDATE T SET A = 1\n"));
		assertFalse(syslog, syslog.contains("my_duphunt"));
		stop();

		// With the flag off, the alarm still reaches the output but nothing reaches syslog;
		// syslog() now reads only from this second start.
		write(CFG_FILE, "dod_enabled=No");
		insert(ago(500), "carol", "10.1.1.3", "solsql", "UPDATE T SET C = 3");
		assertTrue(runPass().contains("ALARM: user: carol"));
		assertFalse(syslog().contains("dbauditor["));
	}

	@Test
	public void watermarkKeepsRowsFromBeingReportedAgain() throws Exception {
		Timestamp newest = ago(1000);
		insert(ago(2000), "alice", "10.1.1.1", "solsql", "UPDATE T SET A = 1");
		insert(newest, "bob", "10.1.1.2", "solsql", "UPDATE T SET B = 2");
		runPass();
		stop();
		// The watermark is the Timestamp.toString() of the newest row reported, here the one 1000
		// ms old.
		assertEquals(newest.toString(), read(LAST_RECORD_FILE));

		// This row is newly inserted, but at 1500 ms old it is older than the watermark, so it
		// must not be reported.
		insert(ago(1500), "carol", "10.1.1.3", "solsql", "UPDATE T SET C = 3");
		String output = runPass();
		assertFalse(output, output.contains("ALARM"));
	}

	@Test
	public void onlyPrimaryPurgesRowsOlderThanSixtyDays() throws Exception {
		insert(ago(61 * DAY), "alice", "10.1.1.1", "solsql", "UPDATE T SET A = 1");
		insert(ago(59 * DAY), "bob", "10.1.1.2", "solsql", "UPDATE T SET B = 2");
		write(ROLE_FILE, "SECONDARY ACTIVE");
		assertTrue(runPass().contains("ALARM: user: bob"));
		stop();
		// users() sorts by CREATIME, so the 61-day row comes first; a secondary deleted neither
		// row.
		assertEquals("[alice, bob]", users());

		write(ROLE_FILE, "PRIMARY ACTIVE");
		runPass();
		assertEquals("[bob]", users());
	}

	@Test
	public void lostConnectionExitsWithFailure() throws Exception {
		runPass();
		// Aborts every session except the test's own, which cuts the program's connection.
		db.createStatement().executeQuery("SELECT ABORT_SESSION(SESSION_ID) FROM INFORMATION_SCHEMA.SESSIONS WHERE SESSION_ID <> SESSION_ID()");
		assertTrue(program.waitFor(30, TimeUnit.SECONDS));
		assertNotEquals(output(), 0, program.exitValue());
	}

	@Test
	public void unusableRoleExitsAfterSixChecksWithoutConnecting() throws Exception {
		write(ROLE_FILE, "SECONDARY STANDBY");
		start();
		assertTrue(program.waitFor(90, TimeUnit.SECONDS));
		String output = output();
		// The -1 limit keeps a trailing empty piece, so pieces minus one counts matches: six role
		// lines split the text into seven pieces.
		assertEquals(output, 6, output.split("DB role: SECONDARY STANDBY", -1).length - 1);
		assertFalse(output, output.contains("Attempting to connect"));
	}

	@Test
	public void nullColumnsAreNotCarriedOverFromThePreviousRow() throws Exception {
		insert(ago(3000), "alice", "10.1.1.1", "solsql", "UPDATE T SET A = 1");
		insert(ago(2000), "bob", "10.1.1.2", null, "UPDATE T SET B = 2");
		insert(ago(1000), "carol", "10.1.1.3", "solsql", null);
		String output = runPass();
		assertTrue(output, output.contains("ALARM: user: bob machine: 10.1.1.2 appInfo: null "));
		assertFalse(output, output.contains("carol"));
		assertFalse(syslog().contains("10.1.1.3"));
	}

	private void start() throws IOException {
		// The current syslog size is the offset that syslog() later reads from.
		syslogStart = Files.size(SYSLOG);
		out = Files.createTempFile("dbauditor", ".out");
		// The classpath wildcard picks up every jar in the driver directory; stderr is merged into
		// the same output file.
		program = new ProcessBuilder("java", "-cp", "target/classes:/opt/solid/jdbc/*", "dbauditor")
				.redirectErrorStream(true).redirectOutput(out.toFile()).start();
	}

	// Starts the program and returns its output once its first pass has ended
	private String runPass() throws Exception {
		start();
		long deadline = System.currentTimeMillis() + 60000;
		while (!output().contains("Return: HandleSysAuditTrail.")) {
			// Fails as soon as the child exits or 60 s pass without the marker, and shows the
			// output so far as the message.
			assertTrue(output(), program.isAlive() && System.currentTimeMillis() < deadline);
			Thread.sleep(200);
		}
		return output();
	}

	private void stop() throws InterruptedException {
		if (program != null) {
			program.destroy();
			// Waiting for exit ensures the shutdown hook has finished before the PID file or
			// output is checked.
			program.waitFor();
		}
	}

	private String output() throws IOException {
		return new String(Files.readAllBytes(out));
	}

	// What syslog received since the program was started
	private String syslog() throws Exception {
		// The one-second pause gives the syslog daemon time to write the program's lines.
		Thread.sleep(1000);
		byte[] all = Files.readAllBytes(SYSLOG);
		return new String(all, (int) syslogStart, all.length - (int) syslogStart);
	}

	private void insert(Timestamp time, String user, String machine, String appInfo, String sql) throws SQLException {
		// Columns in order: time, user, machine, appInfo, then fixed catalog CAT, schema SCH and
		// type SQL, then the SQL text.
		PreparedStatement insert = db.prepareStatement("INSERT INTO SYS_AUDIT_TRAIL VALUES (?, ?, ?, ?, 'CAT', 'SCH', 'SQL', ?)");
		insert.setTimestamp(1, time);
		insert.setString(2, user);
		insert.setString(3, machine);
		insert.setString(4, appInfo);
		insert.setString(5, sql);
		insert.executeUpdate();
	}

	// The users of the rows left in the table, oldest first
	private String users() throws SQLException {
		List<String> users = new ArrayList<>();
		ResultSet rows = db.createStatement().executeQuery("SELECT LOGIN_USER FROM SYS_AUDIT_TRAIL ORDER BY CREATIME");
		while (rows.next())
			users.add(rows.getString(1));
		return users.toString();
	}

	private Timestamp ago(long millis) {
		return new Timestamp(now - millis);
	}

	private static String read(String file) throws IOException {
		return new String(Files.readAllBytes(Paths.get(file)));
	}

	private static void write(String file, String line) throws IOException {
		// Replaces the whole file with one newline-terminated line.
		Files.write(Paths.get(file), (line + "\n").getBytes());
	}
}
