package com.fensabex.core.app;

import com.fensabex.core.lib.Logging;
import com.fensabex.core.workflow.model.Project;
import com.fensabex.core.workflow.model.Workflow;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

/**
 * Stand-in for the workflow engine. It opens projects in the plain format of {@link Project},
 * "runs" a workflow by logging its inputs and the project's variables, and offers tcp, web
 * socket and rest listeners that understand the one line "exit". It loads no native library.
 */
public class OnCoreApplicationRemote extends OnCoreApplicationBase {
    private static boolean disableAbsint;

    private Project project;
    private final List<Workflow> running = new ArrayList<>();
    private String id;
    private int portRangeStart = 10000;
    private int portRangeEnd = 20000;
    private int tcpSocketPort;
    private int webSocketPort;
    private int restPort;
    private Listener tcpServer;
    private Listener webSocketServer;
    private Listener restServer;

    public OnCoreApplicationRemote(Preferences prefs, int tcpPort, int webPort, int restPort, String ffPath) {
        this.tcpSocketPort = tcpPort;
        this.webSocketPort = webPort;
        this.restPort = restPort;
        Logging.info("ff-tools path: " + ffPath);
        if (disableAbsint) {
            Logging.info("Absint disabled: ZMQ native libraries are not loaded");
        }
    }

    public static void setDisableAbsint(boolean disable) {
        disableAbsint = disable;
    }

    /** false, with an error logged, when the file can't be read. */
    public boolean loadReturnBoolean(String path) {
        try {
            project = Project.read(Paths.get(path));
            return true;
        } catch (IOException | InvalidPathException e) {
            Logging.logException("could not read project: " + path, e);
            return false;
        }
    }

    public Project getProject() {
        return project;
    }

    public void closeProject() {
        project = null;
    }

    public void startWorkflows() {
        for (Workflow wf : project.getWorkflows()) {
            Logging.info("running workflow " + wf.getName() + ": inputs " + wf.getPublishedInputs()
                + ", variables " + project.getVariables());
            running.add(wf);
        }
    }

    public void stopWorkflows() {
        for (Workflow wf : running) {
            Logging.info("stopping workflow " + wf.getName());
        }
        running.clear();
    }

    public void setId(String id) {
        this.id = id;
    }

    /** The host name until an id is set. */
    public String getId() {
        if (id == null) {
            try {
                id = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException e) {
                id = "localhost";
            }
        }
        return id;
    }

    /** A value above 0 replaces the default 10000. */
    public void setPortRangeStart(int start) {
        if (start > 0) {
            portRangeStart = start;
        }
    }

    /** A value above 0 replaces the default 20000; the range excludes its end. */
    public void setDefaultPortRangeEnd(int end) {
        if (end > 0) {
            portRangeEnd = end;
        }
    }

    /** -1 takes the first free port of the range. */
    public void setTcpSocketPort(int port) {
        tcpSocketPort = port;
    }

    public void setWebSocketPort(int port) {
        webSocketPort = port;
    }

    public void setRestPort(int port) {
        restPort = port;
    }

    public void setTcpServer(boolean on) {
        tcpServer = switchListener(tcpServer, on, tcpSocketPort, "tcp");
    }

    public void setWebSocketServer(boolean on) {
        webSocketServer = switchListener(webSocketServer, on, webSocketPort, "websocket");
    }

    public void setRestServer(boolean on) {
        restServer = switchListener(restServer, on, restPort, "rest");
    }

    /** The bound port, 0 when the server is off; likewise the next two. */
    public int getTcpSocketPort() {
        return tcpServer == null ? 0 : tcpServer.server.getLocalPort();
    }

    public int getWebSocketPort() {
        return webSocketServer == null ? 0 : webSocketServer.server.getLocalPort();
    }

    public int getRestPort() {
        return restServer == null ? 0 : restServer.server.getLocalPort();
    }

    public void exit() {
        stopWorkflows();
        setTcpServer(false);
        setWebSocketServer(false);
        setRestServer(false);
        closeProject();
        Logging.info("onCore exit");
        System.exit(0);
    }

    private Listener switchListener(Listener old, boolean on, int port, String kind) {
        if (old != null) {
            old.close();
        }
        if (!on) {
            return null;
        }
        try {
            Listener listener = new Listener(port < 0 ? openInRange() : new ServerSocket(port));
            Logging.info(kind + " server listening on port " + listener.server.getLocalPort());
            return listener;
        } catch (IOException e) {
            Logging.logException("could not open " + kind + " server", e);
            return null;
        }
    }

    private ServerSocket openInRange() throws IOException {
        for (int port = portRangeStart; port < portRangeEnd; port++) {
            try {
                return new ServerSocket(port);
            } catch (IOException e) {
                // taken: try the next one
            }
        }
        throw new IOException("no free port in [" + portRangeStart + ", " + portRangeEnd + ")");
    }

    /** Serves one port: reads text lines from each connection; the line "exit" calls exit(). */
    private class Listener extends Thread {
        private final ServerSocket server;

        Listener(ServerSocket server) {
            super("listener " + server.getLocalPort());
            this.server = server;
            start();
        }

        @Override
        public void run() {
            while (!server.isClosed()) {
                try {
                    Socket connection = server.accept();
                    new Thread(() -> serve(connection)).start();
                } catch (IOException e) {
                    // closed
                }
            }
        }

        private void serve(Socket connection) {
            try (Socket c = connection;
                 BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    if (line.trim().equals("exit")) {
                        exit();
                    }
                }
            } catch (IOException e) {
                Logging.debug("connection closed: " + e);
            }
        }

        void close() {
            try {
                server.close();
            } catch (IOException e) {
                Logging.logException(e);
            }
        }
    }
}
