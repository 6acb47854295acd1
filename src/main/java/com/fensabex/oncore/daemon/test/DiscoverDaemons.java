/*
 * A command-line probe that sends one discovery request to a multicast group and prints each
 * matching reply. It stops once no datagram arrives within the timeout. main starts the thread and
 * joins it, so the program exits after the receive loop ends. Each reply is reported with its
 * sender's address and port. Any text after the first '|' is read as Properties, and each key and
 * value is printed.
 */
package com.fensabex.oncore.daemon.test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Properties;

public class DiscoverDaemons extends Thread {

  public static void main(String[] args) {
    DiscoverDaemons disco = new DiscoverDaemons();
    disco.start();
    try {
      disco.join();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void run() {
    DatagramSocket socket;
    try {

      socket = new DatagramSocket();
      socket.setBroadcast(true);
      int timeout = 10000;
      // The 10000 ms timeout applies to each receive call, so each reply restarts the wait, and
      // the loop ends only after 10 seconds with no datagram.
      socket.setSoTimeout(timeout);
      byte[] sendData = "OC_DISCOVER_DAEMON_REQUEST".getBytes();

      // multicast to 224.1.1.224:8888
      try {
        InetAddress address = InetAddress.getByName("224.1.1.224");
        DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, address,
          8888);
        // A send failure is caught on its own, so the receive loop still runs.
        socket.send(sendPacket);
        System.out.println(this.getClass().getName()
          + ">>> Request packet sent to: 224.1.1.224");
      } catch (Exception e) {
        e.printStackTrace();
      }

      // Wait for responses until we timeout

      System.out.println(this.getClass().getName()
        + ">>> Done looping over all network interfaces. Now waiting for a reply!");

      while (true) {
        // A fresh 1024-byte buffer for each reply, so a longer datagram is cut off at that length.
        byte[] recvBuf = new byte[1024];
        DatagramPacket receivePacket = new DatagramPacket(recvBuf, recvBuf.length);
        try {
          socket.receive(receivePacket);
        } catch (SocketTimeoutException e) {
          // Definitely done at this point...
          break;
        } catch (IOException ex) {
          ex.printStackTrace();
          break;
        }

        // getData returns the whole buffer, and trim removes the trailing zero bytes left in its
        // unused part.
        String message = new String(receivePacket.getData()).trim();
        if (message.startsWith("OC_DISCOVER_DAEMON_RESPONSE")) {
          System.out.println(this.getClass().getName() + "found daemon @ "
            + receivePacket.getAddress().getHostAddress() + ":"
            + receivePacket.getPort());
          // The pipe is escaped because split takes a regex. For
          // "OC_DISCOVER_DAEMON_RESPONSE|a=1\nb=2", parts[1] is "a=1\nb=2" and loads keys a and b.
          // Text after a second '|' is ignored.
          String[] parts = message.split("\\|");
          if (parts.length > 1) {
            InputStream inputStream = new ByteArrayInputStream(parts[1].getBytes());
            Properties props = new Properties();
            props.load(inputStream);
            for (String s : props.stringPropertyNames()) {
              System.out.println(s + " ::: " + props.getProperty(s));
            }
          }

        }
      }

      System.out.println("closing port");
      // Close the port!
      socket.close();
    } catch (IOException ex) {
      ex.printStackTrace();
    }
  }
}
