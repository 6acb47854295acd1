package com.fensabex.core.app;

import com.fensabex.core.lib.Logging;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the engine's discovery responder: joins a multicast group and answers every
 * discovery request with the engine's id and bound ports, until its thread is interrupted.
 */
public class OCDiscover implements Runnable {
    private final OnCoreApplicationRemote app;
    private int port = 8888;
    private String group = "224.1.1.224";

    public OCDiscover(OnCoreApplicationRemote app) {
        this.app = app;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    @Override
    public void run() {
        try (MulticastSocket socket = new MulticastSocket(port)) {
            socket.joinGroup(InetAddress.getByName(group));
            socket.setSoTimeout(1000);
            Logging.info("discovery listening on " + group + ":" + port);
            byte[] buffer = new byte[1024];
            while (!Thread.currentThread().isInterrupted()) {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(request);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                String message = new String(request.getData(), 0, request.getLength(), StandardCharsets.UTF_8);
                if (message.startsWith("OC_DISCOVER_DAEMON_REQUEST")) {
                    byte[] reply = ("OC_DISCOVER_DAEMON_RESPONSE|id=" + app.getId() + "\ntcp=" + app.getTcpSocketPort()
                        + "\nweb=" + app.getWebSocketPort() + "\nrest=" + app.getRestPort() + "\n")
                        .getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
                }
            }
        } catch (IOException e) {
            Logging.logException("discovery failed", e);
        }
        Logging.info("discovery stopped");
    }
}
