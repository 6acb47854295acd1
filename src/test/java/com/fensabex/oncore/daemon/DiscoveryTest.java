/*
 * Starts daemons in the test JVM with -discover and sends UDP requests to their multicast group
 * and port. It checks that each daemon answers, that a separate lister process sees every running
 * daemon, and that performExit stops the discovery thread quickly. Before anything is sent, each
 * start waits for a new "discovery listening on" log line.
 */
package com.fensabex.oncore.daemon;

import java.io.File;
import java.io.StringWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static com.fensabex.oncore.daemon.DaemonHelper.await;
import static com.fensabex.oncore.daemon.DaemonHelper.call;
import static com.fensabex.oncore.daemon.DaemonHelper.daemon;
import static com.fensabex.oncore.daemon.DaemonHelper.engine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Discovery over multicast: run only in a private network namespace (README). */
public class DiscoveryTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StringWriter log;
    private String project;

    @Before
    public void setUp() throws Exception {
        log = DaemonHelper.captureLog();
        project = DaemonHelper.project(tmp.getRoot(), "p.ocp", "workflow.w.input.x=1").getPath();
    }

    private OCDaemon started(String... args) throws Exception {
        // Counting the existing lines first means the wait passes only on a line from this daemon,
        // not from one started earlier in the test.
        int before = DaemonHelper.count(log.toString(), "discovery listening on");
        OCDaemon d = daemon(true, args);
        d.start();
        await(log::toString, "discovery listening on", before);
        return d;
    }

    /**
     * Sends one datagram and waits up to 2 s for a reply on the same socket. null means no reply
     * arrived.
     */
    private static String ask(String group, int port, String message) throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(2000);
            byte[] data = message.getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(group), port));
            DatagramPacket reply = new DatagramPacket(new byte[1024], 1024);
            socket.receive(reply);
            return new String(reply.getData(), 0, reply.getLength(), StandardCharsets.UTF_8);
        } catch (SocketTimeoutException e) {
            return null;
        }
    }

    @Test
    public void answersRequestsWithIdAndPortsOnItsGroupAndPort() throws Exception {
        // -tcp auto picks a port, which is read back from the engine to build the expected reply.
        // web and rest were not requested, so both report 0.
        OCDaemon d = started("-discover", "8888", "-id", "alpha", "-tcp", "auto", project);
        int tcp = engine(d).getTcpSocketPort();
        assertEquals("OC_DISCOVER_DAEMON_RESPONSE|id=alpha\ntcp=" + tcp + "\nweb=0\nrest=0\n",
            ask("224.1.1.224", 8888, "OC_DISCOVER_DAEMON_REQUEST"));
        // Any text other than the request gets no answer.
        assertNull(ask("224.1.1.224", 8888, "HELLO"));
        call(d, "performExit");
        engine(d).setTcpServer(false);

        OCDaemon other = started("-group", "239.1.2.3", "-discover", "9999", "-id", "beta", project);
        assertTrue(ask("239.1.2.3", 9999, "OC_DISCOVER_DAEMON_REQUEST").startsWith("OC_DISCOVER_DAEMON_RESPONSE|id=beta\n"));
        call(other, "performExit");
    }

    @Test
    public void discoverDaemonsPrintsEveryDaemon() throws Exception {
        OCDaemon one = started("-discover", "8888", "-id", "one", project);
        // Both daemons listen on the same group and port 8888.
        OCDaemon two = started("-discover", "8888", "-id", "two", project);
        File home = tmp.newFolder();
        // The lister runs in its own process with its own home folder.
        String out = DaemonHelper.finish(home, DaemonHelper.start(home, "com.fensabex.oncore.daemon.test.DiscoverDaemons")).out;
        call(one, "performExit");
        call(two, "performExit");
        assertEquals(out, 2, DaemonHelper.count(out, "found daemon @ "));
        // "tcp ::: 0" shows that a daemon started without -tcp reports port 0.
        assertTrue(out, out.contains("id ::: one") && out.contains("id ::: two") && out.contains("tcp ::: 0"));
    }

    @Test
    public void performExitEndsTheDiscoveryThread() throws Exception {
        OCDaemon d = started("-discover", "8888", project);
        Thread discovery = (Thread) DaemonHelper.get(d, "discoverThread");
        long begin = System.nanoTime();
        call(d, "performExit");
        // performExit must return within 3 s and leave the discovery thread dead.
        assertTrue(System.nanoTime() - begin < 3_000_000_000L);
        assertFalse(discovery.isAlive());
        // The stop message is logged, then the confirmation, on consecutive lines.
        assertTrue(log.toString().contains("stopping discover thread\ndiscovery stopped"));
    }
}
