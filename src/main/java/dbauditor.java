/*
 * Polls the SYS_AUDIT_TRAIL table every 10 seconds and reports each new row whose SQL text is not
 * matched by the ignore list. main writes a PID file, registers a shutdown hook, loads the saved
 * timestamp watermark, waits for an accepted database role and connects, then runs
 * HandleSysAuditTrail forever. Each cycle selects rows newer than previousTime, moves the
 * watermark forward and saves it after every complete row, and sends a logger line when cfgread
 * reports Yes. It then purges rows older than DAYS if the role allows writes. The static fields
 * previousTime, connection and result are shared by main, the shutdown hook and the handler.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

// This application obtains new records from the SYS_AUDIT_TRAIL table
// and writes a syslog entry for each new record that is not on the ignore list.

public class dbauditor {

	/**
	 * Holds one line: the Timestamp.toString form of the newest CREATIME processed so far. It is
	 * read once at startup and rewritten after each complete row.
	 */
	private static final String LAST_RECORD_FILENAME = "/unisphere/srx3000/callp/etc/dbauditor/lastRecord";
	private static final String PID_FILENAME = "/tmp/dbauditor.pid";
	/**
	 * DAYS is a long, so the purge cutoff arithmetic runs in long. 60 * 24 * 60 * 60 * 1000 is
	 * 5,184,000,000 ms, which does not fit in an int.
	 */
	private static final long DAYS = 60;	// Days to keep the entries in the table
	private static final int CONNECTION_RETRIES = 6;	// Times to retry connection, 10s between retries
	/**
	 * The purge and the ignore list share this one constant, so they cannot drift apart. It is
	 * upper case, which the uppercased contains check in ValidateSqlIgnoreList needs.
	 */
	private static final String PURGE_SQL = "DELETE FROM SYS_AUDIT_TRAIL WHERE CREATIME < ?";
	/**
	 * The purge statement issued by this program is listed here in full to keep its own deletes
	 * from raising alarms, while other deletes from the audit trail still raise them.
	 */
	private static final String[] sqlIgnoreList = {PURGE_SQL, "MY_DUPLICATES", "DUPHUNT", "MY_DUPHUNT", "DISP_DUP", "CLEAN_DUP"};

	/**
	 * Only rows with CREATIME strictly greater than this are fetched. Epoch 0 means an empty or
	 * unreadable watermark file makes every row count as new.
	 */
	private static Timestamp previousTime = new Timestamp(0);
	/**
	 * Assigned once in main and used only to decide whether the polling loop starts.
	 */
	private static String hostname = null;
	/**
	 * Opened by ConnectToDB and reused by every cycle. It is closed by main's finally block or by
	 * the shutdown hook, whichever runs.
	 */
	private static Connection connection = null;
    private static Statement sqlStat = null;
    /**
     * Each cycle overwrites this with its query result, so the shutdown hook can close it.
     */
    private static ResultSet result = null;

    public static void main(String args[]) {

    	try {
			// The PID file is written before any database work, so it already exists during the
			// role-check retries, which can last up to a minute.
			CreatePidFile(new File(PID_FILENAME));
    	} catch (IOException e) {
    		e.printStackTrace();
    		System.exit(-1);
    	}

		// The hook runs when the JVM shuts down, including System.exit and a termination signal.
		// It rolls back the connection before closing it.
		Runtime.getRuntime().addShutdownHook(new Thread() {

			@Override
			public void run() {
				System.out.println("dbauditor shutdown hook ran!");
				try {
	                if (sqlStat != null || result != null || connection != null) {
	                    if (sqlStat != null) {System.out.println("sqlStat not null"); sqlStat.close();}
	                    if (result != null) {System.out.println("result not null"); result.close();}
	                    if (connection != null) {System.out.println("connection not null");
	                    connection.rollback();
	                    connection.close();
	                    }
	                }
				} catch (SQLException e) {
					e.printStackTrace();
				}
		   }
		});

		try {
			// Order matters: the watermark must be loaded before the first query, and the
			// connection must exist before HandleSysAuditTrail runs.
			GetLastRecordTimestamp();
			Boolean connected = ConnectToDB();
			if (connected == false) {System.exit(-1); return;}

			hostname = InetAddress.getLocalHost().getHostName();
			if (hostname != null) {
				// The loop has no normal exit. Only an exception leaves it, which reaches a catch
				// block, then finally, then exit code -1.
				while (true) {
					HandleSysAuditTrail();
					// An interrupt during this sleep ends the process through the
					// InterruptedException catch.
					Thread.sleep(10000);
				}
			}
			else {
				System.out.println("FAIL: Hostname cannot be retrieved");
				System.exit(-1);
			}
	    } catch (UnknownHostException e) {
	    	System.out.println("FAIL: UnknownHostException");
			System.out.println(e);
		} catch (SQLException e) {
			System.out.println("FAIL: SQLException");
			System.out.println(e);
    		e.printStackTrace();
    		try {
				// Uncommitted work is rolled back here, before finally closes the connection.
				if (connection != null)
					connection.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		} catch (InstantiationException e) {
			System.out.println("FAIL: InstantiationException");
			System.out.println(e);
    		e.printStackTrace();
		} catch (ClassNotFoundException e) {
			System.out.println("FAIL: ClassNotFoundException");
			System.out.println(e);
    		e.printStackTrace();
		} catch (IllegalAccessException e) {
			System.out.println("FAIL: IllegalAccessException");
			System.out.println(e);
    		e.printStackTrace();
		} catch (IOException e) {
			System.out.println("FAIL: IOException");
			System.out.println(e);
			e.printStackTrace();
    		try {
				if (connection != null)
					connection.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		} catch (InterruptedException e) {
			System.out.println("FAIL: InterruptedException");
			System.out.println(e);
			e.printStackTrace();
		} finally {
            try {
                // finally runs on every path out of the try, including each caught exception, so
                // resources are released before exit.
                if (sqlStat != null || result != null || connection != null) {
                        if (sqlStat != null) sqlStat.close();
                        if (result != null) result.close();
                        if (connection != null) connection.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
                System.exit(-1);
                return;
            }
        }
        // Every path reaching this point exits with -1, since the monitor is designed never to
        // stop on its own.
        System.out.println("EXIT(-1): dbauditor.");
        System.exit(-1);
		return;
	}

    /**
     * If the runtime name looks like pid@host, for example 4321@node1, the part before @ is
     * parsed, giving 4321. Without an @ the result is -1. A non-numeric prefix makes parseInt
     * throw NumberFormatException.
     */
    private static int getProcessPid() {
        int pid = -1;

        RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
        String name = runtimeMXBean.getName();

        if(name.contains("@")){
            pid=Integer.parseInt(name.split("@")[0]);
        }

        return pid;
    }

	/**
	 * delete returns false both when the file is absent and when it cannot be removed; either way
	 * a fresh file is then written. The PID is written as bare decimal text with no newline, and
	 * the file is deleted at JVM exit.
	 */
	public static void CreatePidFile(File pidFile) throws IOException{
	    if(!pidFile.delete()) {
	    	System.out.println("PID file does not exist. Continue to create it.");
	    } else {
	    	System.out.println("PID file deleted. Continue to recreate it.");
	    }

	    try(FileWriter fileWriter=new FileWriter(pidFile)){
	        fileWriter.write(getProcessPid()+"");
	    }
	    pidFile.deleteOnExit();
	}

	/**
	 * The parent directories and an empty file are created on first run, so a missing file is
	 * treated like an empty one and yields epoch 0. A malformed line makes Timestamp.valueOf throw
	 * IllegalArgumentException, which this method does not catch. On IOException the watermark
	 * keeps its current value.
	 */
	private static void GetLastRecordTimestamp() {
		try
		{
			FileReader fileReader = null;
			BufferedReader bufferedReader = null;

			File lastRecordFile = new File(LAST_RECORD_FILENAME);
			lastRecordFile.getParentFile().mkdirs();
			if (!lastRecordFile.createNewFile()) {
		    	System.out.println("Last record file already exists.");
			} else {
		    	System.out.println("Last record file does not exists. Continue to create it.");
			}

			fileReader = new FileReader(LAST_RECORD_FILENAME);
			bufferedReader = new BufferedReader(fileReader);
			String lastRecordTimestampString = bufferedReader.readLine();

			if (lastRecordTimestampString == null) {
				System.out.println("lastRecord file is empty");
				previousTime = new Timestamp(0);
			}
			else {
				System.out.println("File value: "+lastRecordTimestampString);
				previousTime = Timestamp.valueOf(lastRecordTimestampString);
			}

			if (bufferedReader != null)
				bufferedReader.close();
			if (fileReader != null)
				fileReader.close();
		}
		catch(FileNotFoundException ex)
		{
			System.out.println("Unable to open file '" + LAST_RECORD_FILENAME + "'");
		}
		catch(IOException ex)
		{
			System.out.println("Error reading file '" + LAST_RECORD_FILENAME + "'");
		}
	}

	/**
	 * FileWriter truncates the file, so it always holds only the latest value. Timestamp.toString
	 * produces yyyy-mm-dd hh:mm:ss.fffffffff, the format Timestamp.valueOf parses at startup.
	 * Write errors are only printed, so the cycle goes on.
	 */
	private static void SetLastRecordTimestamp() {
		try
		{
			FileWriter fileWriter = null;
			BufferedWriter bufferedWriter = null;

			fileWriter = new FileWriter(LAST_RECORD_FILENAME);
			bufferedWriter = new BufferedWriter(fileWriter);
			bufferedWriter.write(previousTime.toString());

			if (bufferedWriter != null)
				bufferedWriter.close();
			if (fileWriter != null)
				fileWriter.close();
		}
		catch(IOException ex)
		{
			System.out.println("Error writing to file '" + LAST_RECORD_FILENAME + "'");
		}
	}

	// Connection to the database
	private static Boolean ConnectToDB() throws SQLException, InstantiationException, ClassNotFoundException, IllegalAccessException, IOException, InterruptedException {

		BufferedReader br = null;
		String role = null;
        int connectionCounter = 0;

        System.out.println("JDBC dbauditor application starts...");

		// Check if database is started, otherwise quit application
		while (connectionCounter < CONNECTION_RETRIES) {
			// The sleep comes before each check, including the first, so a successful start still
			// waits at least 10 s.
			Thread.sleep(10000);

			role = GetDbRole();

			// SECONDARY ACTIVE is accepted for connecting but not for purging. Any other role, or
			// no output at all, counts as a failed attempt.
			if (role != null && (role.equals("PRIMARY ACTIVE") || role.equals("SECONDARY ACTIVE") || role.equals("STANDALONE") || role.equals("PRIMARY ALONE")))
				break;
			else {
				connectionCounter++;
				// It gives up after CONNECTION_RETRIES failed role checks. Each check is preceded
				// by a 10 s sleep, which is about 60 s in total.
				if (connectionCounter == CONNECTION_RETRIES) {
					return false;
				}
			}
		}

		System.out.println("Application tries to register the driver.");
		// Loading the driver class registers it with DriverManager before getConnection is called.
		Class.forName("solid.jdbc.SolidDriver").newInstance();
		System.out.println("Driver succesfully registered.");

		Process decrypP = null;
		String password = null;
		// waitFor makes sure the helper has finished before its output is read.
		decrypP = new ProcessBuilder("/unisphere/srx3000/callp/bin/db_crypt","dec","/opt/solid/RtpDb/dba.secrets").start();
		decrypP.waitFor();
		System.out.println("db_crypt script executed successfully");
		br = new BufferedReader(new InputStreamReader(decrypP.getInputStream()));

		// The password is on the third line of the output
		int counter = 0;
		// The loop keeps the line read when counter reaches 2, which is the third line. If the
		// output has fewer lines, password ends as null and the URL ends in the text null.
		while ((password = br.readLine()) != null){
		    if (counter == 2){
		         break;
		    }
		    counter = counter + 1;
		}

		final String url = "jdbc:solid://localhost:16760/dba/" + password ;	// Standard DB name: dba
		System.out.println("Attempting to connect...");
		// If the connection fails, SQLException propagates to main, which ends the process.
		connection = DriverManager.getConnection(url); // Connect to the database
		System.out.println("SolidDriver succesfully connected.");
		return true;
	}

	// Writing to the syslog in needed format
	private static void WriteToSysLog(String machine, String type, String tableName, String sqlString) throws IOException, InterruptedException {
        Process loggerP = null;
        BufferedReader br = null;
        String log = null;
		// Example: machine m1, type T and SQL S give "dbauditor[4321]: m1, Type: T, Table:
		// SYS_AUDIT_TRAIL, SQL command: S". A PID of -1 appears as dbauditor[-1].
		String msg = "dbauditor["+getProcessPid()+"]: "+machine+", "+"Type: "+type+", "+"Table: "+tableName+", "+"SQL command: "+sqlString;
		// cmd is only printed to the console. The process started below does not use this quoted
		// string.
		String cmd = "logger -p local2.notice \""+msg+"\"";
        System.out.println("");
        System.out.println(cmd);
        System.out.println("");
        // The message is passed as a single argument so no shell interprets its content
        loggerP = new ProcessBuilder("logger", "-p", "local2.notice", msg).start();

        // Blocks the cycle until logger exits.
        loggerP.waitFor();
        System.out.println("Logger executed successfully");

        // Only the first line of logger's standard output is read; it is null if logger printed
        // nothing.
        br = new BufferedReader(new InputStreamReader(loggerP.getInputStream()));
        log = br.readLine();
        System.out.println("Logger State retrieved: "+log);
	}

	// Checking the sqlstring to match with sqlIgnoreList
	private static boolean ValidateSqlIgnoreList(String sqlString) {
		// The match is case-insensitive and works on substrings. For example, "delete from t where
		// id in (select id from my_duplicates)" uppercases to contain MY_DUPLICATES, so it returns
		// true, meaning ignore. The caller passes only non-null SQL.
		boolean result=false;

		for(String str: sqlIgnoreList) {
			if (sqlString.toUpperCase().contains(str)) {
				result = true;
				break;
			}
		}

		return result;
	}

	// Check the database role
	private static String GetDbRole() throws IOException, InterruptedException {
        Process getDbRoleP = null;
        BufferedReader br = null;
        String role = null;

        // Only the first output line is returned, or null if there is none. The exit status is not
        // consulted.
        getDbRoleP = new ProcessBuilder("/unisphere/srx3000/callp/bin/getDbRole").start();
        getDbRoleP.waitFor();
		br = new BufferedReader(new InputStreamReader(getDbRoleP.getInputStream()));
		role = br.readLine();
        System.out.println("getDbRoledb executed successfully. DB role: "+role);
        return role;
	}

	// Check if DOD is enabled
	private static Boolean GetDODFlag() throws IOException, InterruptedException {
        Process cfgReadP = null;
        BufferedReader br = null;
        String line = null;
        String dodFlag = null;

        // The first output line that equals exactly Yes or No decides the result; other lines are
        // skipped. No such line yields false. This runs once per alarmed row, so each alarm starts
        // its own cfgread process.
        cfgReadP = new ProcessBuilder("/sbin/cfgread","dod_enabled").start();
        cfgReadP.waitFor();
        System.out.println("cfgread executed successfully");
		br = new BufferedReader(new InputStreamReader(cfgReadP.getInputStream()));
		while ((line = br.readLine()) != null) {
           	if(line.equals("No")) {
           		dodFlag = line;
           		System.out.println("DOD Enabled: "+dodFlag);
           		return false;
           	} else if (line.equals("Yes")) {
           		dodFlag = line;
           		System.out.println("DOD Enabled: "+dodFlag);
           		return true;
           	}
		}
		return false;
	}

	private static void HandleSysAuditTrail() throws SQLException, IOException, InterruptedException {

        Timestamp currentTime = null;
        String loginUser = null;
        String machineIP = null;
        String appInfo = null;
        String currentCatalog = null;
        String currentSchema = null;
        String type = null;
        String sqlString = null;

		System.out.println("Entering HandleSysAuditTrail...");

		// Preparing statement
    	PreparedStatement sqlStmt;

	    // The statement is prepared on every cycle and closed before the delete is prepared, or in
	    // the finally block of this method.
	    sqlStmt = connection.prepareStatement("SELECT * FROM SYS_AUDIT_TRAIL WHERE CREATIME > ?");
	    // The comparison is strictly greater than, so the row whose CREATIME equals the saved
	    // watermark is not fetched again.
	    sqlStmt.setTimestamp(1, previousTime);

        // Stored in the static field so the shutdown hook can close it if the JVM stops mid-cycle.
        result = sqlStmt.executeQuery ();	// Executes the created SQL statements and saves the results
        System.out.println("SQL statement executed succesfully. Data retrieved!");

        while (result.next ()) {
        	// Each row starts with its fields cleared, so a NULL column is reported as null.
        	currentTime = null; loginUser = null; machineIP = null; appInfo = null;
        	currentCatalog = null; currentSchema = null; type = null; sqlString = null;
        	if (result.getTimestamp("CREATIME") != null) {currentTime = result.getTimestamp("CREATIME");}
        	if (result.getString("LOGIN_USER") != null) {loginUser = result.getString("LOGIN_USER");}
        	if (result.getString("MACHINE_ID") != null) {machineIP = result.getString("MACHINE_ID");}
        	if (result.getString("APP_INFO") != null) {appInfo = result.getString("APP_INFO");}
        	if (result.getString("CURRENT_CATALOG") != null) {currentCatalog = result.getString("CURRENT_CATALOG");}
        	if (result.getString("CURRENT_SCHEMA") != null) {currentSchema = result.getString("CURRENT_SCHEMA");}
        	if (result.getString("TYPE") != null) {type = result.getString("TYPE");}
        	if (result.getString("SQLSTR") != null) {sqlString = result.getString("SQLSTR");}

        	// Check if data is complete
        	if (currentTime != null && previousTime != null && sqlString != null) {
        		// If the record is newer, update the previousTime
        		if (currentTime.getTime() > previousTime.getTime()) {
    				// The query has no ORDER BY, so keeping the maximum makes the watermark end at
    				// the newest row whatever order rows come back in. Rows lacking CREATIME or
    				// SQLSTR never move it.
    				previousTime = currentTime;
        		}
        		// Check if the SQL string is on the ignore list
        		if (!ValidateSqlIgnoreList(sqlString)) {
        			// The ALARM line is printed whether or not the flag check below passes; only
        			// the syslog entry depends on it.
        			System.out.println("ALARM: "+"user: "+loginUser+" "+"machine: "+machineIP+" "+"appInfo: "+appInfo+" "+"catalog: "+currentCatalog+" "+"schema: "+currentSchema+" "+"type: "+type+" "+"sqlString: "+sqlString+" "+"currentTime: "+currentTime+" "+"previousTime: "+previousTime);

        			// If not ignored, check if DOD is on
        			if (GetDODFlag() == true) {
        				// If DOD is enabled, write a syslog entry
        				WriteToSysLog(machineIP, type, "SYS_AUDIT_TRAIL", sqlString);
        			}
        		} else
        			System.out.println("EXCEPTION: "+"user: "+loginUser+" "+"machine: "+machineIP+" "+"appInfo: "+appInfo+" "+"catalog: "+currentCatalog+" "+"schema: "+currentSchema+" "+"type: "+type+" "+" "+"currentTime: "+currentTime);
        		// The watermark is written to disk once the row is handled, so a restart resumes
        		// after the last processed record, and a row whose syslog entry failed is read again.
        		SetLastRecordTimestamp();
        	}
        }

        try {
			// Delete old entries from the database
			// Check the DB role
			System.out.println("Check the DB role...");
			String role = GetDbRole();

			// The purge runs only on these roles. A SECONDARY ACTIVE node still reads and alarms
			// but never deletes.
			if (role != null && (role.equals("PRIMARY ACTIVE") || role.equals("STANDALONE") || role.equals("PRIMARY ALONE"))) {
				System.out.println("Delete old entries...");
				// Under JDBC, closing the select statement also closes its result set, so the rows
				// are fully read before this point.
				sqlStmt.close();
	    	    sqlStmt = connection.prepareStatement(PURGE_SQL);
				// Example: with the current time at T ms, rows with CREATIME before T -
				// 5,184,000,000 are deleted.
				Timestamp dateToDelete = new Timestamp(System.currentTimeMillis() - (DAYS * 24 * 60 * 60 * 1000));
			    System.out.println("Delete Timestamp: "+dateToDelete.toString());
				sqlStmt.setTimestamp(1, dateToDelete);
			    sqlStmt.execute();
			    System.out.println("SQL statement to delete the old entries executed succesfully. Data deleted!");
			}
		} catch(SQLException e) {
			// Purge errors are printed and swallowed, so polling goes on. Errors from the select
			// above propagate to main and stop the process.
			System.out.println("Exception: "+e.getLocalizedMessage());
		} finally {
			// sqlStmt refers to whichever statement is current: the delete if the purge was
			// prepared, otherwise the already closed select.
			if (sqlStmt != null)
				sqlStmt.close();
			System.out.println("Return: HandleSysAuditTrail.");
		}
	}
}
