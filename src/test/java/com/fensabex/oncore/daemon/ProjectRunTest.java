/*
 * Builds daemons in the test JVM through DaemonHelper and runs them with OCDaemon.start. It checks
 * how the project is found, how -var and -pub values reach workflows, which options reach the
 * engine and the loggers, how server ports are chosen, and how exit, stop and openProject behave.
 * Results come from the captured log and the engine taken from the daemon. The setUp project has
 * variables a and b, workflow one with input x, and workflow two with inputs x and y.
 */
package com.fensabex.oncore.daemon;

import com.fensabex.core.app.OnCoreApplicationRemote;
import com.fensabex.core.workflow.model.Workflow;

import java.io.File;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static com.fensabex.oncore.daemon.DaemonHelper.await;
import static com.fensabex.oncore.daemon.DaemonHelper.daemon;
import static com.fensabex.oncore.daemon.DaemonHelper.engine;
import static com.fensabex.oncore.daemon.DaemonHelper.project;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Running a project behind the licence check, through OCDaemon's own start(). */
public class ProjectRunTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StringWriter log;
    private File project;

    @Before
    public void setUp() throws Exception {
        log = DaemonHelper.captureLog();
        project = project(tmp.getRoot(), "p.ocp", "variable.a=0", "variable.b=0",
            "workflow.one.input.x=0", "workflow.two.input.x=0", "workflow.two.input.y=0");
    }

    @Test
    public void projectFromLastArgumentOrPropertyElseExceptions() throws Exception {
        daemon(true, "-f", project.getPath()).start();
        assertTrue(log.toString(), log.toString().contains("successfully loaded: " + project.getAbsolutePath()));

        // jarlocation is static and names the folder the classes come from. Projects are written
        // next to it and in a Resources folder beside its parent, then deleted in finally.
        Path jar = (Path) DaemonHelper.get(null, "jarlocation");
        File nextToJar = project(jar.toFile(), "nextToJar-" + System.nanoTime() + ".ocp", "workflow.w.input.x=1");
        File resources = jar.getParent().resolveSibling("Resources").toFile();
        File inResources = project(resources, "inResources.ocp", "workflow.w.input.x=1");
        try {
            for (File f : new File[] {project, nextToJar, inResources}) {
                // The property gives a full path for the temp project but only a bare name for the
                // other two, which the daemon must find next to the jar or in Resources.
                System.setProperty("com.fensabex.oncore.project", f == project ? f.getPath() : f.getName());
                daemon(true, "-f").start();
                assertTrue(log.toString(), log.toString().contains("successfully loaded: " + f.getAbsolutePath()));
            }
        } finally {
            System.clearProperty("com.fensabex.oncore.project");
            FileUtils.deleteQuietly(nextToJar);
            FileUtils.deleteQuietly(resources);
        }

        try {
            // A missing file logs "file does not exist" and ends in NoProjectFileException.
            daemon(true, "-f", new File(tmp.getRoot(), "missing.ocp").getPath());
            fail();
        } catch (NoProjectFileException e) {
            assertTrue(log.toString().contains("file does not exist: "));
        }
        try {
            // With no project file and noFuzz set by the licence command, DaemonHelper throws
            // NoFuzzException instead of NoProjectFileException.
            daemon(true, "-license", "status");
            fail();
        } catch (NoFuzzException e) {
            // a licence command without a project
        }
    }

    @Test
    public void variablesPublishedInputsAndForceRun() throws Exception {
        // Expected: a=1 and b=2 reach both workflows, x=4 shows only in workflow one while two
        // keeps x=0, y=5 reaches two, and neither nope entry appears anywhere.
        daemon(true, "-var", "a=1", "-var", "b=2", "-var", "nope=3", "-pub", "x=4", "-pub", "y=5", "-pub", "nope=6",
            "-f", project.getPath()).start();
        assertTrue(log.toString(), log.toString().contains("running workflow one: inputs {x=4}, variables {a=1, b=2}\n"
            + "running workflow two: inputs {x=0, y=5}, variables {a=1, b=2}"));
    }

    @Test
    public void idFfPathLogLevelTraceAndAbsintReachTheEngine() throws Exception {
        Path jar = (Path) DaemonHelper.get(null, "jarlocation");
        // -ffpath ff is looked up in Resources beside the jar folder's parent, so the folder is
        // created there first.
        File ff = jar.getParent().resolveSibling("Resources/ff").toFile();
        ff.mkdirs();
        try {
            // -loglevel debug sets both the root logger level and the threshold of the "file"
            // appender that captureLog installed.
            OCDaemon d = daemon(true, "-id", "daemon-7", "-ffpath", "ff", "-loglevel", "debug", "-disableAbsint", project.getPath());
            d.start();
            assertEquals("daemon-7", engine(d).getId());
            assertEquals(Level.DEBUG, Logger.getRootLogger().getLevel());
            assertEquals(Level.DEBUG, ((AppenderSkeleton) Logger.getRootLogger().getAppender("file")).getThreshold());
            assertTrue(log.toString(), log.toString().contains("ff-tools path: " + ff.getAbsolutePath()));
            assertTrue(log.toString().contains("Absint disabled"));
        } finally {
            FileUtils.deleteQuietly(ff.getParentFile());
        }
        // Building the daemon is enough here, because the levels and the ffpath message come from
        // daemon() without start().
        daemon(true, "-trace", "-loglevel", "error", "-ffpath", "nowhere", project.getPath());
        // -trace sets the root logger to TRACE, while the file appender keeps the -loglevel
        // threshold of ERROR.
        assertEquals(Level.TRACE, Logger.getRootLogger().getLevel());
        assertEquals(Level.ERROR, ((AppenderSkeleton) Logger.getRootLogger().getAppender("file")).getThreshold());
        assertTrue(log.toString().contains("could not find ffpath: nowhere"));
    }

    @Test
    public void serversOnGivenPortsOrFirstFreeOfTheRange() throws Exception {
        // Opening and closing a socket on port 0 yields a free port for -tcp.
        int tcp;
        try (ServerSocket s = new ServerSocket(0)) {
            tcp = s.getLocalPort();
        }
        // The first port of the range stays taken, so the auto ports land above it. Web must come
        // before rest.
        try (ServerSocket taken = new ServerSocket(0)) {
            int start = taken.getLocalPort();
            OnCoreApplicationRemote engine = start("-tcp", "" + tcp, "-web", "auto", "-rest", "auto",
                "-startport", "" + start, "-endport", "" + (start + 50), project.getPath());
            assertEquals(tcp, engine.getTcpSocketPort());
            assertTrue(engine.getWebSocketPort() > start && engine.getRestPort() > engine.getWebSocketPort());
            assertTrue(log.toString().contains("websocket server listening on port " + engine.getWebSocketPort()));
            // Connecting shows the rest server is listening.
            new Socket("127.0.0.1", engine.getRestPort()).close();
            engine.setTcpServer(false);
            engine.setWebSocketServer(false);
            engine.setRestServer(false);
        }
        // Without -startport and -endport, auto picks a port from 10000 to 19999. rest was not
        // requested and reports 0.
        OnCoreApplicationRemote engine = start("-tcp", "auto", project.getPath());
        assertTrue(engine.getTcpSocketPort() >= 10000 && engine.getTcpSocketPort() < 20000);
        assertEquals(0, engine.getRestPort());
        engine.setTcpServer(false);
    }

    /**
     * Builds and starts a daemon and returns its engine.
     */
    private static OnCoreApplicationRemote start(String... args) throws Exception {
        OCDaemon d = daemon(true, args);
        d.start();
        return engine(d);
    }

    @Test
    public void exitLineStopsDiscoveryFirstThenEndsTheProcess() throws Exception {
        // Runs DaemonHelper.main in a separate JVM, because the exit line ends the whole process.
        Process p = DaemonHelper.start(tmp.getRoot(), DaemonHelper.class.getName(), "-discover", "8888", "-tcp", "auto", project.getPath());
        // Waits on the output file for the tcp line, then reads the chosen port from it.
        String out = await(() -> DaemonHelper.output(tmp.getRoot()), "tcp server listening on port", 0);
        Matcher port = Pattern.compile("tcp server listening on port (\\d+)").matcher(out);
        assertTrue(port.find());
        try (Socket s = new Socket("127.0.0.1", Integer.parseInt(port.group(1)));
             Writer w = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8)) {
            // An exit line sent over the tcp socket must end the process with code 0 within 10 s.
            w.write("exit\n");
            w.flush();
            assertTrue(p.waitFor(10, TimeUnit.SECONDS));
        }
        out = DaemonHelper.output(tmp.getRoot());
        assertEquals(out, 0, p.exitValue());
        int stopping = out.indexOf("stopping discover thread");
        // Both "discovery stopped" and "onCore exit" must come after "stopping discover thread".
        assertTrue(out, stopping > 0 && out.indexOf("discovery stopped") > stopping && out.indexOf("onCore exit") > stopping);
    }

    @Test
    public void stopAndOpenProject() throws Exception {
        OCDaemon d = daemon(true, "-f", project.getPath());
        d.start();
        // stop stops the workflows in project order and leaves no project loaded.
        d.stop();
        assertTrue(log.toString().contains("stopping workflow one\nstopping workflow two"));
        assertNull(engine(d).getProject());

        File other = project(tmp.getRoot(), "other.ocp", "workflow.three.input.z=1");
        // openProject returns true and loads the new project, whose only workflow is "three".
        assertTrue(d.openProject(other.getPath()));
        Workflow only = engine(d).getProject().getWorkflows().get(0);
        assertEquals("three", only.getName());
        // A missing file returns false and leaves no project loaded.
        assertFalse(d.openProject(new File(tmp.getRoot(), "missing.ocp").getPath()));
        assertNull(engine(d).getProject());
    }
}
