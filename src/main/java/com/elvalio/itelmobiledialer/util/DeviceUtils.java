/*
 * Static helpers for an Android app. They read, write and append files in the app's private
 * storage, copy directory trees, convert between bytes, hex, IP integers and text, fill buffers
 * with pseudo-random bytes, format call durations, and query connectivity and the device's IPv4
 * address. Most methods are independent and keep no state. Two members do hold state: the lazily
 * loaded uniqueId, guarded by the class lock and kept in shared preferences, and the public
 * localIp, which getLocalIpAddress overwrites on each call. The private-file helpers report
 * failure as -1, while copyFile and createImageFile let IOException reach the caller.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;
import java.util.UUID;

public class DeviceUtils {

    /**
     * Computed once when the class loads; lower-casing the model string makes the substring test
     * ignore case.
     */
    public static final boolean isGtI9003Model = 
    		(Build.MODEL.toLowerCase().contains("gt-i9003"));
    
    /**
     * Writes size bytes of data, starting at offset, to the end of a file in the app's private
     * files directory, creating the file if absent; returns size on success and -1 on any
     * exception, so callers cannot tell which step failed.
     */
    public static int appendToFile(Context context, String filePath,
            byte[] data, int offset, int size) {
        try {
            FileOutputStream fos = context.openFileOutput(filePath,
                    Context.MODE_APPEND);
            fos.write(data, offset, size);
            fos.close();
            return size;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Puts delim between elements but not after the last: ["a","b","c"] with "," gives "a,b,c", a
     * single element comes back unchanged, and an empty array gives "".
     */
    public static final String join(String delim, String[] list) {
        StringBuilder res = new StringBuilder();

        for (int i = 0; i < list.length - 1; ++i) {
            res.append(list[i]).append(delim);
        }

        if (list.length > 0) {
            res.append(list[list.length - 1]);
        }

        return res.toString();
    }

    /**
     * Joins the same way as join, but each entry is first reduced to its digits ("+1 (23) 4"
     * becomes "1234") for the contact lookup; when the lookup returns null, the original
     * unstripped entry is used instead.
     */
    public static final String joinContactNames(Context context, String delim,
            String[] list) {
        StringBuilder res = new StringBuilder();

        for (int i = 0; i < list.length - 1; ++i) {

            String name = ContactUtils.getContactName(context,
                    list[i].replaceAll("\\D", ""));
            if (name == null) {
                name = list[i];
            }
            Log.d("joinNamesForNumbers", list[i] + " : " + name);
            res.append(name).append(delim);
        }

        // The last entry is handled outside the loop so no delimiter trails it.
        if (list.length > 0) {
            String name = ContactUtils.getContactName(context,
                    list[list.length - 1].replaceAll("\\D", ""));
            if (name == null) {
                name = list[list.length - 1];
            }
            Log.d("joinNamesForNumbers", list[list.length - 1] + " : " + name);
            res.append(name);
        }

        return res.toString();
    }

    /**
     * Renders the first count bytes as two lowercase hex digits each; %02x on a Byte treats
     * negatives as unsigned, so {0x0A, -1} gives "0aff". A count above Bytes.length throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String toHex(byte[] Bytes, int count) {
        StringBuilder Result = new StringBuilder();
        for (int i = 0; i < count; i++) {
            Result.append(String.format("%02x", Bytes[i]));
        }
        return Result.toString();
    }

    /**
     * densityDpi / 160 is the pixel scale, with 160 dpi as one pixel per dp, and the result is
     * rounded up: at 240 dpi, 3 dp is 4.5 and becomes 5.
     */
    public static int dpToPx(float dp, Context context) {
        return (int) Math.ceil(context.getResources()
                .getDisplayMetrics().densityDpi / 160f * dp);
    }

    /**
     * Writes length bytes, each 0 to 255 from nextRandom, into dest starting at offset, and
     * returns the index just past the last one so consecutive calls can fill adjacent regions.
     */
    public static int fillRandom(byte[] dest, int offset, int length) {
        for (int i = 0; i < length;) {
            dest[offset + i] = (byte) (nextRandom(256));
            i++;
        }
        return offset + length;
    }

    /**
     * Directories are copied recursively, entry by entry, creating each missing target directory;
     * a plain file gets its parent directories created first and is then streamed across,
     * replacing any existing content in dest.
     */
    public static void copyFile(File source, File dest) throws IOException {
        if (source.isDirectory()) {
            if (!dest.exists()) {
                if (!dest.mkdirs()) {
                    throw new IOException("Cannot create dir "
                            + dest.getAbsolutePath());
                }
            }
            String[] children = source.list();
            for (int i = 0; i < children.length; i++) {
                copyFile(new File(source, children[i]), new File(dest,
                        children[i]));
            }
        } else {
            File parent = dest.getParentFile();
            if (parent != null && !parent.exists()) {
                if (!parent.mkdirs()) {
                    throw new IOException("Cannot create dir "
                            + parent.getAbsolutePath());
                }
            }

            InputStream in = new FileInputStream(source);
            OutputStream out = new FileOutputStream(dest);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream, which ends the loop.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        }
    }

    /**
     * The prefix carries the UTC time to the second, and createTempFile adds a generated part
     * between the prefix and the .jpg suffix, so two calls in the same second still get different
     * files in the public Pictures directory.
     */
    public static File createImageFile() throws IOException {
        // Create an image file name
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        String timeStamp = dateFormat.format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!storageDir.exists()) {
            storageDir.mkdir();
        }
        File image;
        try {
            image = File.createTempFile(imageFileName, ".jpg", storageDir);
        } catch (IOException e) {
            // sneakyThrow itself throws; the throw keyword only tells the compiler this path does
            // not continue.
            throw sneakyThrow(e);
        }

        return image;
    }

    /**
     * Looks only in the app's private files directory, the same place appendToFile, writeFile and
     * readFile use.
     */
    public static boolean fileExists(Context context, String path) {
        return context.getFileStreamPath(path).exists();
    }

    /**
     * Splits the count by successive division and remainder; minutes and seconds are zero-padded
     * to two digits.
     */
    public static CharSequence formatDurationSeconds(long durationSeconds) {

        StringBuilder sb = new StringBuilder().append(
                "Duration: ");

        // 3725 gives "Duration: 1h:02m:05s", exactly 3600 gives "Duration: 1h:00s", and exactly 60
        // gives "Duration: 01m:00s". Hours are not padded.
        if (durationSeconds >= 3600) {
            sb.append(durationSeconds / 3600).append("h:");
            durationSeconds %= 3600;
        }

        // Minutes appear only when at least 60 seconds remain after the hours, so 3605 gives
        // "Duration: 1h:05s" with no minute field.
        if (durationSeconds >= 60) {
            long m = durationSeconds / 60;
            if (m < 10) {
                sb.append('0');
            }
            sb.append(m).append("m:");
            durationSeconds %= 60;
        }

        if (durationSeconds < 10) {
            sb.append('0');
        }
        sb.append(durationSeconds).append('s');

        // The builder itself is returned as the CharSequence.
        return sb;

    }
    
    /**
     * Drops the sub-second part by integer division, so 1999 ms counts as 1 s, then formats
     * exactly as formatDurationSeconds does: 65000 ms gives "Duration: 01m:05s".
     */
    public static CharSequence formatDurationMillis(long durationMillis) {

        StringBuilder sb = new StringBuilder().append(
                "Duration: ");
        
        long durationSeconds = durationMillis / 1000;

        if (durationSeconds >= 3600) {
            sb.append(durationSeconds / 3600).append("h:");
            durationSeconds %= 3600;
        }

        if (durationSeconds >= 60) {
            long m = durationSeconds / 60;
            if (m < 10) {
                sb.append('0');
            }
            sb.append(m).append("m:");
            durationSeconds %= 60;
        }

        if (durationSeconds < 10) {
            sb.append('0');
        }
        sb.append(durationSeconds).append('s');

        return sb;

    }

    /**
     * Cache for getUniqueId; null until the first call loads or creates the value.
     */
    private static String uniqueId = null;

    /**
     * The first call reads the identifier from its own preferences file. If it is absent or empty,
     * the call stores Sha1Hasher's hex of a random UUID string and saves it with apply, which
     * writes in the background. Later calls return the cached string. Holding the class lock
     * around the whole check means concurrent first calls produce one identifier.
     */
    public static String getUniqueId(Context context) {

        synchronized (DeviceUtils.class) {

            if (uniqueId == null) {
                SharedPreferences prefs = context.getSharedPreferences(
                        "PREF_UNIQUE_ID", Context.MODE_PRIVATE);
                uniqueId = prefs.getString("PREF_UNIQUE_ID", null);
                if (TextUtils.isEmpty(uniqueId)) {
                    uniqueId = Sha1Hasher
                            .sha1Hex(UUID.randomUUID().toString());
                    prefs.edit().putString("PREF_UNIQUE_ID", uniqueId).apply();
                }
            }
            return uniqueId;
        }
    }

    public static String intToIpAddress(int i) {

        StringBuilder buffer = new StringBuilder(15);

        buffer.append(i >> 24 & 0xFF).append('.').append(i >> 16 & 0xFF)
                .append('.').append(i >> 8 & 0xFF).append('.')
                .append(i >> 0 & 0xFF);

        return buffer.toString();
    }

    /**
     * Shared result of getLocalIpAddress; reset to the loopback text at the start of every call.
     */
    public static String localIp = "127.0.0.1";

    public static String getLocalIpAddress() {

        localIp = "127.0.0.1";

        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();

                    Log.i("getLocalIpAddress()", "ip1--:" + inetAddress);
                    Log.i("getLocalIpAddress()",
                            "ip2--:" + inetAddress.getHostAddress());

                    // for getting IPV4 format
                    if (!inetAddress.isLoopbackAddress()
                            && inetAddress instanceof Inet4Address) {
                        localIp = inetAddress.getHostAddress();
                        Log.i("getLocalIpAddress()",
                                "ip---::" + inetAddress.getHostAddress());
                        return localIp;
                    }
                }
            }

        } catch (Exception ex) {
            Log.e("IP Address", ex.toString());
        }

        return "127.0.0.1";
    }

    /**
     * A negative count throws NegativeArraySizeException from the array allocation.
     */
    public static byte[] randomBytes(int count) {
        byte[] buf = new byte[count];

        for (int i = 0; i < count; ++i) {
            buf[i] = (byte) (nextRandom(256));
        }

        return buf;
    }

    /**
     * The package name's hash is taken as an unsigned 32-bit value, split into four bytes and
     * reassembled big-endian, which yields the same number: a hash of -1 is stored and returned as
     * 4294967295. commit writes synchronously before returning.
     */
    public static long saveResourceChecksum(Context context) {
        long checkSum = context.getPackageName().hashCode() & 0xFFFFFFFFL;

        byte[] bytes = { (byte) (checkSum >> 24 & 0xFFL),
                (byte) (checkSum >> 16 & 0xFFL),
                (byte) (checkSum >> 8 & 0xFFL), (byte) (checkSum & 0xFFL) };
        // Masking each byte with 0xFF stops the sign extension that a negative byte would carry
        // into the higher bits.
        checkSum = (((long) (bytes[0] & 0xFF) << 8 | bytes[1] & 0xFF) << 8
                | bytes[2] & 0xFF) << 8 | bytes[3] & 0xFF;

        context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE)
                .edit().putLong("resource_checksum", checkSum).commit();

        return checkSum;
    }

    /**
     * Checks Wi-Fi, then mobile, then whatever network is active, and returns true at the first
     * one that reports connected; it returns false only when none does.
     */
    public static boolean isNetworkAvailable(Context context) {

        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiInfo != null && wifiInfo.isConnected()) {
            return true;
        }

        wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (wifiInfo != null && wifiInfo.isConnected()) {
            return true;
        }

        wifiInfo = cm.getActiveNetworkInfo();
        if (wifiInfo != null && wifiInfo.isConnected()) {
            return true;
        }

        return false;
    }

    /**
     * Looks only at the mobile network type, regardless of Wi-Fi.
     */
    public static boolean isMobileDataConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (wifiInfo != null && wifiInfo.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Looks only at the Wi-Fi network type, regardless of mobile data.
     */
    public static boolean isWifiConnected(Context context) {

        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiInfo != null && wifiInfo.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Math.random is always below 1, so the result runs from 0 to max - 1; a max of 1 or 0 gives
     * 0.
     */
    public static int nextRandom(int max) {
        return (int) (Math.random() * max);
    }

    public static int randomPositiveInt() {
        return (int) (Math.random() * Integer.MAX_VALUE);
    }

    /**
     * Keeps reading into buf until length bytes arrive or the stream ends, so the return is below
     * length only at end of stream; a read that returns 0 just loops again.
     */
    public static int readFully(InputStream in, byte[] buf, int length)
            throws IOException {
        int crl = 0;
        while (crl < length) {
            int rl = in.read(buf, crl, length - crl);
            if (rl < 0) {
                break;
            }
            crl += rl;
            Log.i("SSH", "crl: " + crl);
        }
        return crl;
    }

    /**
     * A single read call fills as much of buff as the stream gives, not necessarily the whole
     * file. An empty file makes read return -1, the same value returned for a missing file or any
     * exception.
     */
    public static int readFile(Context context, String filePath, byte[] buff) {
        try {
            FileInputStream fis = context.openFileInput(filePath);
            int count = fis.read(buff);
            fis.close();
            return count;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Reads one byte at a time into buff until a CR is followed by an LF, and returns the line
     * with its CRLF: "ab\r\n" stops with count 3 and returns all four characters. A bare LF is
     * stored like any other byte. When count is 2 or less, as for "a\r\n", the result is "". buff
     * must hold the whole line, or an ArrayIndexOutOfBoundsException is thrown.
     */
    public static String readLine(InputStream in, byte[] buff)
            throws IOException {
        int count = 0;
        for (;;) {
            if (in.read(buff, count, 1) != -1) {
                char currentChar = (char) buff[count];
                if (currentChar == '\n' && count > 0
                        && ((char) buff[count - 1]) == '\r') {
                    break;
                }
                count++;
            } else {
                // The stream ended with no CRLF: the count bytes read make the line.
                return count > 2 ? new String(buff, 0, count) : "";
            }
        }
        // count indexes the LF, so count + 1 bytes include it.
        String responseString = new String(buff, 0, count + 1);
        return count > 2 ? responseString : "";
    }

    /**
     * Each pair of characters gives one byte, high nibble first: "0aff" becomes {0x0A, (byte)
     * 0xFF}. An odd-length string throws StringIndexOutOfBoundsException on its last character.
     */
    public static byte[] hexToBytes(String hex) {
        int len = hex.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character
                    .digit(hex.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Works like appendToFile but in private mode, which replaces any existing content instead of
     * adding to it.
     */
    public static int writeFile(Context context, String filePath, byte[] data,
            int offset, int size) {
        try {
            FileOutputStream fos = context.openFileOutput(filePath,
                    Context.MODE_PRIVATE);
            fos.write(data, offset, size);
            fos.close();
            return size;
        } catch (Exception e) {
            return -1;
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generics are erased, so the cast to T is not checked at run time and the original
        // exception propagates unchanged; the RuntimeException return type exists only so callers
        // can write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
