/*
 * Runs the daemon's main in a separate JVM for each case through DaemonHelper.main. user.home
 * points at the temporary root, so logs and preferences are written there. Each case checks the
 * exit code and the combined output. The cases cover help, log options and the latest-log link,
 * the licence commands, and the args system property.
 */
package com.fensabex.oncore.daemon;

import com.fensabex.oncore.daemon.DaemonHelper.Run;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static com.fensabex.oncore.daemon.DaemonHelper.finish;
import static com.fensabex.oncore.daemon.DaemonHelper.main;
import static com.fensabex.oncore.daemon.DaemonHelper.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** What main() does before and at the licence check, each run in a process of its own. */
public class CommandLineTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void helpPrintsUsageAndExitsZero() throws Exception {
        // An empty argument list prints usage the same way as the three help flags.
        for (String[] args : new String[][] {{}, {"-h"}, {"-?"}, {"--help"}}) {
            Run run = main(tmp.getRoot(), args);
            assertEquals(0, run.code);
            assertTrue(run.out, run.out.contains("usage: workflow-daemon.jar [options ...] [OCP Project]"));
        }
    }

    @Test
    public void logFileLinkVersionConsoleAndLogSettings() throws Exception {
        // "-license status" makes each run stop at the licence check. The lowercase "5mb" is
        // rejected, so the default size is kept.
        Run bad = main(tmp.getRoot(), "-stdout", "-log", "maxFileSize=5mb", "-license", "status");
        assertTrue(bad.out, bad.out.contains("MaxFileSize value has to end with 'KB', 'MB' or 'GB': 5mb. using default: 1000MB"));
        // (?s) lets .* match across line breaks, so the INFO line may appear anywhere in the
        // output.
        assertTrue(bad.out, bad.out.matches("(?s).*INFO .*onCore daemon version: \\d.*"));

        Path latest = new File(tmp.getRoot(), "logs/onCore-Daemon-latest.log").toPath();
        // The latest log is a symbolic link to a file named with a timestamp and a trailing
        // number.
        assertTrue(Files.readSymbolicLink(latest).getFileName().toString()
            .matches("onCore-Daemon-\\d{4}_\\d\\d_\\d\\d-\\d\\d_\\d\\d_\\d\\d_\\d+\\.log"));
        assertTrue(new String(Files.readAllBytes(latest), StandardCharsets.UTF_8).contains("onCore daemon version: "));

        Run index = main(tmp.getRoot(), "-log", "maxBackupIndex=7", "-license", "status");
        assertTrue(index.out, index.out.contains("setting MaxBackupIndex: 7"));
        // Without -stdout the log goes only to the file, so the version line is missing from the
        // console.
        assertFalse("no -stdout, no log on the console", index.out.contains("onCore daemon version"));
        Run size = main(tmp.getRoot(), "-log", "maxFileSize=5MB", "-license", "status");
        assertTrue(size.out, size.out.contains("setting MaxFileSize: 5MB"));
    }

    @Test
    public void licenceCommandsFindNoValidKey() throws Exception {
        Run status = main(tmp.getRoot(), "-license", "status");
        assertEquals(1, status.code);
        // With no stored key, status prints a 64-character lowercase hex Machine-ID and exits with
        // 1.
        assertTrue(status.out, status.out.matches("(?s).*Machine-ID: [0-9a-f]{64}\\s+no license found\\s*"));

        // These are the preferences of the PrefDummyDaemon package, kept under user.home, so the
        // test can read and write them directly.
        File prefs = new File(tmp.getRoot(), ".java/.userPrefs/com/fensabex/oncoredaemon/prefs.xml");
        Run install = main(tmp.getRoot(), "-stdout", "-license", "install=ANYKEY");
        assertEquals(1, install.code);
        assertTrue(install.out, install.out.contains("no valid license found"));
        // A rejected key is never written into the preferences.
        assertFalse(FileUtils.readFileToString(prefs, StandardCharsets.UTF_8).contains("ANYKEY"));

        // A key is planted straight into the preferences XML so that remove has something to
        // delete.
        FileUtils.writeStringToFile(prefs, "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n"
            + "<!DOCTYPE map SYSTEM \"http://java.sun.com/dtd/preferences.dtd\">\n"
            + "<map MAP_XML_VERSION=\"1.0\"><entry key=\"licensekey\" value=\"STORED\"/></map>\n", StandardCharsets.UTF_8);
        // remove exits with 0, while status and install exit with 1.
        assertEquals(0, main(tmp.getRoot(), "-license", "remove").code);
        assertFalse(FileUtils.readFileToString(prefs, StandardCharsets.UTF_8).contains("STORED"));

        File project = tmp.newFile("p.ocp");
        Run run = main(tmp.getRoot(), "-stdout", "-f", project.getPath());
        assertEquals(1, run.code);
        assertTrue(run.out, run.out.contains("no valid license found"));
        // The licence check ends the run before the project is loaded.
        assertFalse(run.out, run.out.contains("successfully loaded"));
    }

    @Test
    public void argsPropertyComesBeforeTheCommandLine() throws Exception {
        // The property's value is parsed as arguments before the command line's own arguments.
        String property = "-Dcom.fensabex.oncore.daemon.args=-license status";
        Run alone = finish(tmp.getRoot(), start(tmp.getRoot(), property, OCDaemon.class.getName()));
        assertEquals(1, alone.code);
        assertTrue(alone.out, alone.out.contains("no license found"));

        // With both present, the command line's remove is parsed last and wins, giving 0 instead
        // of status's 1.
        Run both = finish(tmp.getRoot(), start(tmp.getRoot(), property, OCDaemon.class.getName(), "-license", "remove"));
        assertEquals("the command line's remove is parsed last", 0, both.code);
    }
}
