/*
 * Receives signalling messages carried as HTTPS response bodies, one connection per message. run()
 * waits on its monitor until setConnection() supplies a connection, then reads the whole body as
 * text and parses it as JSON. It joins the "data" strings of the "Answer" entries, Base64-decodes
 * the result and forwards it to the SIPProvider when it is longer than 10 bytes. Every connection
 * is disconnected and cleared after one pass, so the caller must hand over a new one for each
 * response. shutdown() disconnects the current connection and wakes the loop so it can exit.
 */
package com.elvalio.itelmobiledialer.signalling.receiver;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.Base64Codec;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpsRecvThread extends Thread{
    private SIPProvider provider;
    private HttpsURLConnection connection = null;
    volatile boolean running;
    /**
     * Set by both constructors and cleared by setConnection() or wakeUp(); run() never sets it
     * again, so after the first hand-over the loop waits only for a connection.
     */
    volatile boolean waiting;

    public HttpsRecvThread(SIPProvider provider, String name, HttpsURLConnection connection) {
        super(name);
        this.provider = provider;
        this.connection = connection;
        running = true;
        waiting = true;
    }

    /**
     * Starts without a connection; run() blocks until setConnection() is called.
     */
    public HttpsRecvThread(SIPProvider provider, String name) {
        super(name);
        this.provider = provider;
        running = true;
        waiting = true;
    }

    // Concatenates the "data" values of all "Answer" entries, without quotes
    private String joinAnswers(JSONObject response) throws JSONException {
        StringBuilder answerDataBuilder = new StringBuilder();

        // A response without "Answer" yields an empty string.
        if (response.has("Answer")) {
            JSONArray answerCandidates = response.getJSONArray("Answer");
            for (int i = 0; i < answerCandidates.length(); i++) {
                JSONObject candidate = answerCandidates.getJSONObject(i);
                String answerPart = candidate.getString("data");
                // Example: entries "\"ab\"" and "cd" join to "abcd"; an entry without "data"
                // throws JSONException, which run() swallows.
                answerPart = answerPart.replaceAll("\"", "");
                answerDataBuilder.append(answerPart);
            }
        }
        return answerDataBuilder.toString();
    }

    /**
     * Setting the field under the lock pairs with the wait in run(); notify() wakes it to take
     * this connection.
     */
    public void setConnection(HttpsURLConnection connection) {
        synchronized (this){
            this.connection = connection;
            waiting = false;
            notify();
        }
    }

    /**
     * With no connection held, disconnect() fails and the exception is caught, so the notify and
     * interrupt still happen; the interrupt breaks a pending wait and the loop then ends on
     * running.
     */
    public void shutdown() {
        this.running = false;
        try {
            this.connection.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }

        synchronized (this){
            notify();
        }
        interrupt();
        try {

            Thread.sleep(100L);
        } catch (Exception localException) {
            localException.printStackTrace();
        }
    }

    /**
     * Clears waiting without supplying a connection, so run() keeps waiting while the field is
     * null.
     */
    public void wakeUp() {
        waiting = false;
        synchronized (this){
            notify();
        }
    }

    public void run() {
        ByteArray data = new ByteArray(2000);
        while ((SIPProvider.serviceRunning) && (this.running)) {
            data.reset();
            // the connection this pass reads: one that setConnection() hands over meanwhile stays
            HttpsURLConnection connection = null;
            try {
                synchronized (this) {
                    while (waiting || this.connection == null) {
                        wait();
                    }
                    connection = this.connection;
                }

                InputStream inputStream = null;
                BufferedReader localBufferedReader;
                try {
                    // If the stream cannot be opened the reader stays null, readLine() below
                    // throws and is caught, and the empty text then fails JSON parsing, ending the
                    // pass silently.
                    inputStream = new BufferedInputStream(connection.getInputStream());
                    localBufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                } catch (IOException e) {
                    localBufferedReader = null;
                    e.printStackTrace();
                }

                StringBuilder localStringBuilder = new StringBuilder();

                String str = null;
                try {
                    while ((str = localBufferedReader.readLine()) != null) {
                        // readLine() drops line terminators, so each line is re-joined with "\n".
                        localStringBuilder.append(str).append("\n");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                str = localStringBuilder.toString();

                JSONObject streamInfo = new JSONObject(str);
                streamInfo.toString(4);
                String data2 = joinAnswers(streamInfo);

                // The joined Base64 text is decoded in place from offset 0, and the decoded size
                // replaces data.length.
                data.copy(data2.getBytes());
                data.length = Base64Codec.decode(data.arr, 0, data.length);

                // Decoded payloads of 10 bytes or fewer are dropped.
                if(data.length>10) {
                    provider.stripHeader(data);
                    provider.processIncomingMessage(data);
                }
            } catch (InterruptedException e) {
            } catch (Exception e) {
            } finally {
                // The local connection is always disconnected, but the field is cleared only if it
                // still holds that object, so one installed by setConnection() during this pass
                // survives for the next.
                if (connection != null) {
                    connection.disconnect();
                }
                synchronized (this) {
                    if (this.connection == connection) {
                        this.connection = null;
                    }
                }
            }
        }
    }
}
