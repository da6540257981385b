/*
 * Runs a loop that, while its conditions hold, opens a TCP socket from the socket provider, may
 * send a ping carrying the account credentials, reads one framed reply and passes the decoded body
 * to the SIP provider. Every frame, in either direction, is a header of getHeaderLength() bytes,
 * then a two-byte big-endian length, then a Base64 body. Each pass closes its socket in the
 * finally block, and the outer loop then opens a new one. When the conditions fail, the thread
 * waits on its own monitor and rechecks after each wake. terminate() clears running, closes the
 * socket, and notifies and interrupts the thread so the loop can end.
 */
package com.elvalio.itelmobiledialer.signalling.receiver;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.provider.TcpSocketProvider;
import com.elvalio.itelmobiledialer.util.Base64Codec;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.DeviceUtils;
import com.elvalio.itelmobiledialer.util.NetworkLogSharingManager;

import app.misc.util.MiscUtils;
import app.net.tls.TlsHelper;

import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.util.Random;

public class TcpKeepAliveThread extends Thread {
   Socket socket = null;
   volatile boolean running;
   volatile boolean paused;
   TcpSocketProvider socketProvider;
   private SIPProvider provider;

   public TcpKeepAliveThread(SIPProvider provider, String name, TcpSocketProvider socketProvider) {
      super(name);
      this.provider = provider;
      this.socketProvider = socketProvider;
      this.paused = false;
      this.running = true;
   }

   /**
    * Builds the ping text from the username, password, operator code, platform marker, version and
    * IMEI (IMEI only when non-empty). StunInfo selects one of two byte transforms, and both are
    * skipped when getHeaderLength() is zero. The result is Base64-encoded in place, given a header
    * and length prefix, and written and flushed as one frame.
    */
   private void sendPing(Socket target) throws IOException {
      ByteArray randomHeader = new ByteArray(1000);
      ByteArray message = new ByteArray(1400);
      message.append("PING2U=").append(this.provider.username).append("\r\n");
      message.append("P=").append(this.provider.password).append("\r\nO=").append(this.provider.operatorCode).append("\r\n").append("ANDROID\r\n");
      message.append("V=").append(SIPProvider.getVersion()).append("\r\n");
      if (!this.provider.imei.isEmpty()) {
         message.append("IMEI=").append(this.provider.imei).append("\r\n");
      }

      if (SIPProvider.getStunInfo().useXorEncoding) {
         if (SIPProvider.getStunInfo().getHeaderLength() > 0) {
            int length = message.length;
            byte[] data = message.arr;
            int offset = message.offset;
            // Random bytes are added only while length is below paddedLength, so a draw at or
            // under the current length leaves the message unchanged; the 1400 check keeps writes
            // inside the capacity requested for message.
            int paddedLength = MiscUtils.randomInRange(100, length);
            // pad the message with random bytes
            if (paddedLength < 1400) {
               while(length < paddedLength) {
                  data[length + offset] = (byte)(DeviceUtils.randomPositiveInt() & 255);
                  ++length;
               }

               message.length = paddedLength;
            }

            randomHeader.reset();

            // For a non-negative draw, randomPositiveInt() % 135 gives 0..134, so each header byte
            // falls in 1..135 and is never zero.
            for(int i = 0; i < SIPProvider.getStunInfo().getHeaderLength(); ++i) {
               randomHeader.appendByte(DeviceUtils.randomPositiveInt() % 135 + 1);
            }

            message.prepend(randomHeader);
            length = message.length;
            data = message.arr;
            offset = message.offset;
            int headerLength = SIPProvider.getStunInfo().getHeaderLength();

            // XOR the bytes after the random header with that header
            for(int i = 0; i < length; ++i) {
               data[i + offset + headerLength] ^= data[i % SIPProvider.getStunInfo().getHeaderLength() + offset];
            }
         }
      } else if (SIPProvider.getStunInfo().getHeaderLength() > 0) {
         // Transforms the payload with the provider's encoder, then prepends the fixed StunInfo
         // HEADER. If that header is longer than 3 bytes, byte 3 is replaced by nextInt(15) + 176,
         // a value from 176 to 190.
         this.provider.encodePayload(message);
         message.prepend(SIPProvider.getStunInfo().HEADER);
         if (SIPProvider.getStunInfo().HEADER.getLength() > 3) {
            message.arr[message.offset + 3] = (byte)((new Random()).nextInt(15) + 176);
         }

         // Adds 0 to 99 random trailing bytes, unless the total would reach 2000, in which case
         // the message is left unpadded.
         int padding = DeviceUtils.randomPositiveInt() % 100;
         int length = message.length;
         byte[] data = message.arr;
         int offset = message.offset;
         int paddedLength = padding + length;
         // pad the message with random bytes
         if (paddedLength < 2000) {
            while(length < paddedLength) {
               data[length + offset] = (byte)(DeviceUtils.randomPositiveInt() & 255);
               ++length;
            }

            message.length = paddedLength;
         }
      }

      // frame prefix: header bytes followed by a two-byte big-endian length
      ByteArray prefix = new ByteArray(SIPProvider.getStunInfo().getHeaderLength() + 2);
      // Copies at most getHeaderLength() bytes of the frame header and fills any remaining
      // positions with random bytes; a 2-byte frame header with header length 5 yields random
      // bytes at positions 2 to 4.
      byte[] headerBytes = SIPProvider.getFrameHeaderBytes();
      if (SIPProvider.getStunInfo().getHeaderLength() > 0) {
         System.arraycopy(headerBytes, 0, prefix.arr, 0, headerBytes.length > SIPProvider.getStunInfo().getHeaderLength() ? SIPProvider.getStunInfo().getHeaderLength() : headerBytes.length);

         for(int i = headerBytes.length; i < SIPProvider.getStunInfo().getHeaderLength(); ++i) {
            prefix.arr[i] = (byte)(DeviceUtils.randomPositiveInt() & 255);
         }
      }

      // The length written below is the Base64 length, not the raw one. Only its low 16 bits are
      // stored, so 300 goes out as 0x01, 0x2C.
      message.length = Base64Codec.encodeInPlace(message.arr, message.offset, message.length);
      prefix.arr[SIPProvider.getStunInfo().getHeaderLength()] = (byte)(message.length >> 8 & 255);
      prefix.arr[SIPProvider.getStunInfo().getHeaderLength() + 1] = (byte)(message.length & 255);
      prefix.length = SIPProvider.getStunInfo().getHeaderLength() + 2;
      message.prepend(prefix);
      target.getOutputStream().write(message.arr, message.offset, message.length);
      target.getOutputStream().flush();
   }

   /**
    * Clears running before closing the socket, so that the read failure the close causes ends the
    * outer loop instead of starting another pass; the notify and interrupt then release a thread
    * blocked in wait().
    */
   public void terminate() {
      this.running = false;
      Socket current = this.socket;
      if (current != null && !current.isClosed()) {
         try {
            this.socket.close();
         } catch (Exception e) {
            e.printStackTrace();
         }

         this.socket = null;
      }

      synchronized(this) {
         this.notify();
      }

      this.interrupt();
   }

   @Override
   public void run() {
      // Android thread priorities are niceness values, and a negative value such as -19 raises
      // this thread above the default.
      android.os.Process.setThreadPriority(-19);
      ByteArray buffer = new ByteArray(2000);

      while(SIPProvider.serviceRunning && this.running) {
         buffer.reset();

         try {
            while(true) {
               // If the thread is paused or either state check fails, control drops to the wait
               // below and re-evaluates after each notify. Reads on the new socket time out after
               // 90 seconds.
               if (!this.paused && TransportState.isTerminal() && !NetworkLogSharingManager.canShareLogs()) {
                  (this.socket = this.socketProvider.createSocket(true)).setSoTimeout(90000);
                  // The ping is sent only when no signalling reply address is configured;
                  // otherwise the thread just waits for the server to send first.
                  if (SIPProvider.getStunInfo().signallingReplySendingAddress.size() == 0) {
                     this.sendPing(this.socket);
                  }

                  int bodyRead = 0;
                  int headerRead = 0;

                  // The header bytes are read into the start of buffer and discarded; the length
                  // bytes read next overwrite them.
                  while(headerRead < SIPProvider.getStunInfo().getHeaderLength()) {
                     int read = this.socket.getInputStream().read(buffer.arr, headerRead, SIPProvider.getStunInfo().getHeaderLength() - headerRead);
                     headerRead += read;
                     if (read < 0) {
                        throw new EOFException();
                     }
                  }

                  TlsHelper.readFully(this.socket.getInputStream(), buffer.arr, 0, 2);
                  // Big-endian decode: 0x01, 0x2C gives 300. A length larger than the buffer array
                  // is rejected before any body bytes are read.
                  int bodyLength = (buffer.arr[0] & 255) << 8 | buffer.arr[1] & 255;
                  if (bodyLength > buffer.arr.length) {
                     throw new IOException(" Invalid body length : " + bodyLength);
                  }

                  buffer.reset();

                  while(bodyRead < bodyLength) {
                     int read = this.socket.getInputStream().read(buffer.arr, bodyRead, bodyLength - bodyRead);
                     bodyRead += read;
                     if (read < 0) {
                        throw new EOFException();
                     }
                  }

                  buffer.length = bodyLength;
                  // Base64 decoding in place shrinks the length. Payload decoding runs only when a
                  // header is configured, matching the encoding in sendPing.
                  buffer.length = Base64Codec.decode(buffer.arr, buffer.offset, bodyLength);
                  if (SIPProvider.getStunInfo().getHeaderLength() > 0) {
                     this.provider.decodePayload(buffer);
                  }

                  this.provider.processIncomingMessage(buffer);
                  // Leaves the inner loop after a single reply, so the finally block closes this
                  // socket and the outer loop starts a new pass.
                  break;
               }

               synchronized(this) {
                  this.wait();
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
         } finally {
            try {
               if (this.socket != null && !this.socket.isClosed()) {
                  this.socket.close();
               }
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      }
   }
}
