/*
 * Reads length-prefixed frames from a TlsSocketClient supplied through attach() and passes each
 * non-empty body to the SIP provider, with payload decoding when a header length is set. Unlike
 * the keep-alive reader, the body is not Base64-decoded. While needsConnection is set or no open
 * connection exists, the thread waits on its own monitor. attach() closes any previous connection,
 * installs the new one with a 60-second timeout, clears needsConnection, then interrupts and
 * notifies the thread. After a read failure the thread sets needsConnection only if the failed
 * connection is still the current one.
 */
package com.elvalio.itelmobiledialer.signalling.receiver;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import app.tls.TlsSocketClient;

import java.net.SocketException;
import java.net.SocketTimeoutException;

public class TcpReceiveThread extends Thread {
   String threadName = "";
   public volatile TlsSocketClient connection = null;
   /**
    * Set false just before the thread waits for a connection and at exit, and true once it starts
    * reading a connection.
    */
   public boolean reading;
   boolean running;
   public volatile boolean needsConnection;
   public int sessionId = -1;
   private SIPProvider provider;

   public TcpReceiveThread(SIPProvider provider, String name, TlsSocketClient connection) {
      super(name);
      this.provider = provider;
      this.needsConnection = true;
      this.threadName = name;
      this.running = true;
      this.reading = false;
   }

   public void attach(TlsSocketClient newConnection, int newSessionId) {
      if (this.connection != null) {
         try {
            this.connection.close();
         } catch (Exception ignored) {
         }
      }

      try {
         Thread.sleep(5L);
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.connection = newConnection;
      this.sessionId = newSessionId;

      try {
         this.connection.setTimeout(60000);
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.needsConnection = false;
      // The interrupt breaks a read blocked on the old connection or a pending wait, and the
      // notify wakes the wait directly, so the new connection is read on the next pass.
      this.interrupt();
      synchronized(this) {
         this.notify();
      }
   }

   /**
    * Clears running first, so the exception raised when the close aborts a blocked read ends the
    * loop instead of leading to another pass.
    */
   public void shutdown() {
      this.running = false;

      try {
         this.connection.close();
      } catch (Exception e) {
         e.printStackTrace();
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

      while(SIPProvider.serviceRunning && this.running) {
         buffer.reset();
         // the connection this pass reads: a failure of one that attach() has replaced leaves
         // the new one open
         TlsSocketClient current = null;

         try {
            // A notify resumes the thread, which then reads from whatever connection is current.
            // An interrupt raises InterruptedException, which is swallowed, and the loop
            // re-evaluates.
            if (this.needsConnection || this.connection == null || this.connection.isClosed()) {
               synchronized(this) {
                  this.reading = false;
                  this.wait();
               }
            }

            this.reading = true;
            current = this.connection;
            int headerRead = 0;

            // The header bytes are read and discarded; the two length bytes then overwrite the
            // start of buffer.
            while(headerRead < SIPProvider.getStunInfo().getHeaderLength()) {
               int read = this.connection.readStream(buffer.arr, headerRead, SIPProvider.getStunInfo().getHeaderLength() - headerRead);
               headerRead += read;
               if (read < 0) {
                  throw new Exception(" Invalid data read : read " + read + " Bytes out of " + SIPProvider.getStunInfo().getHeaderLength());
               }
            }

            // two-byte big-endian body length
            for(int lengthRead = 0, read; lengthRead < 2; lengthRead += read) {
               if ((read = this.connection.readStream(buffer.arr, lengthRead, 2 - lengthRead)) < 0) {
                  throw new Exception(" Invalid data read : read " + read + " Bytes out of 2");
               }
            }
            int bodyLength = (buffer.arr[0] & 255) << 8 | buffer.arr[1] & 255;
            if (bodyLength > buffer.arr.length) {
               throw new Exception(" Invalid data read : body length " + bodyLength + " exceeds " + buffer.arr.length);
            }

            buffer.reset();
            int bodyRead = 0;

            while(bodyRead < bodyLength) {
               int read = this.connection.readStream(buffer.arr, bodyRead, bodyLength - bodyRead);
               bodyRead += read;
               if (read < 0) {
                  throw new Exception(" Invalid data read : read " + read + " Bytes out of " + bodyLength);
               }
            }

            buffer.length = bodyLength;
            if (SIPProvider.getStunInfo().getHeaderLength() > 0) {
               this.provider.decodePayload(buffer);
            }

            // A frame with body length 0 is consumed but not passed to the provider.
            if (bodyLength > 0) {
               this.provider.processIncomingMessage(buffer);
            }
         } catch (SocketTimeoutException e) {
         } catch (InterruptedException e) {
         } catch (SocketException e) {
            // If attach() has already installed a newer connection, this failure must not flag it,
            // so only the stale connection is closed.
            if (current == this.connection) {
               this.needsConnection = true;
            }

            try {
               current.close();
            } catch (Exception ignored) {
            }
         } catch (ArrayIndexOutOfBoundsException e) {
            if (current == this.connection) {
               this.needsConnection = true;
            }

            try {
               current.close();
            } catch (Exception ignored) {
            }
         } catch (Exception e) {
            if (current == this.connection) {
               this.needsConnection = true;
            }

            try {
               current.close();
            } catch (Exception ignored) {
            }
         }
      }

      this.reading = false;
   }
}
