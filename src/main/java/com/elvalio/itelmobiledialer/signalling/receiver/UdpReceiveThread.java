/*
 * Receives datagrams on a socket set at construction or through replaceSocket(), Base64-decodes
 * each one and hands it to the provider's stunProvisioner. A null socket at construction leaves
 * socketPending set, so run() waits on the thread's monitor until replaceSocket() installs a
 * socket and notifies. Receives time out after 30 seconds, and every exception, the timeout
 * included, is ignored before the loop repeats. shutdown() clears running, closes the socket to
 * unblock receive, then notifies and interrupts the thread.
 */
package com.elvalio.itelmobiledialer.signalling.receiver;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.Base64Codec;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class UdpReceiveThread extends Thread {
   volatile DatagramSocket socket = null;
   final Object lock = new Object();
   volatile boolean running;
   volatile boolean socketPending;
   private SIPProvider provider;

   public UdpReceiveThread(SIPProvider provider, String name, DatagramSocket socket) {
      super(name);
      this.provider = provider;
      this.socket = socket;
      if (socket != null) {
         this.socket = socket;

         try {
            this.socket.setSoTimeout(30000);
         } catch (Exception e) {
            e.printStackTrace();
         }

         this.socketPending = false;
      } else {
         this.socketPending = true;
      }

      this.running = true;
   }

   public void replaceSocket(DatagramSocket newSocket, int sessionId) {
      // Closing the old socket makes a receive blocked on it fail, so the loop comes round again
      // and picks up the new socket.
      if (this.socket != null) {
         try {
            this.socket.close();
         } catch (Exception ignored) {
         }

         this.socket = null;
      }

      try {
         Thread.sleep(5L);
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.socket = newSocket;

      try {
         this.socket.setSoTimeout(30000);
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.socketPending = false;
      synchronized(this) {
         this.notify();
      }

      synchronized(this.lock) {
         this.lock.notify();
      }
   }

   public void shutdown() {
      this.running = false;

      try {
         this.socket.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

      synchronized(this) {
         this.notify();
      }

      synchronized(this.lock) {
         this.lock.notify();
      }

      this.interrupt();

      try {
         Thread.sleep(100L);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   @Override
   public void run() {
      ByteArray buffer = new ByteArray(2000);
      DatagramPacket packet = new DatagramPacket(buffer.arr, 2000);

      while(SIPProvider.serviceRunning && this.running) {
         buffer.reset();

         try {
            synchronized(this) {
               // A while loop rather than a single wait, so a wake with no usable socket goes
               // straight back to waiting.
               while (this.socketPending || this.socket == null || this.socket.isClosed()) {
                  this.wait();
               }
            }

            // receive() shrinks the packet length to the size of the datagram it got. Resetting it
            // here lets the next datagram fill all 2000 bytes again.
            packet.setLength(2000);
            this.socket.receive(packet);
            buffer.length = packet.getLength();
            // Only the decoded length is passed on, because decoding in place leaves stale bytes
            // past it in buffer.arr.
            int length = buffer.length = Base64Codec.decode(buffer.arr, buffer.offset, buffer.length);
            this.provider.stunProvisioner.processStunResponse(buffer.arr, length, 2);
         } catch (Exception ignored) {
         }
      }

   }
}
