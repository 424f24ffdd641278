/*
 * Checks two things about ImageUtil's cache. Decoding a cached file again and again must not leak
 * file descriptors, which are counted before and after. A download whose connection resets before
 * the announced length arrives must return false and leave nothing at the path ImageUtil.get gives
 * for that URL. The second test plays the server itself with a one-shot loopback socket on its own
 * thread.
 */
package com.orange.weihu.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import stubs.AndroidPart;

/** The image cache on external storage (1 GB free). */
@RunWith(RobolectricTestRunner.class)
public class ImageUtilTest {

    private static int openFiles() {
        // Each open descriptor of this process is one entry in the Linux procfs directory, so the
        // count depends on running on Linux.
        return new File("/proc/self/fd").list().length;
    }

    @Test
    public void decodingACachedImageLeavesNoFileOpen() throws Exception {
        new AndroidPart().freeSpace();
        File image = ImageUtil.get("http://127.0.0.1/img/photo.png");
        OutputStream out = new FileOutputStream(image);
        // Only four bytes are written, not a complete image.
        out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G' });
        out.close();
        int open = openFiles();
        for (int i = 0; i < 20; i++) {
            // There are twenty calls, so a descriptor left open by each call would raise the count
            // by 20.
            ImageUtil.decodeAffortableBitmap(image, 480 * 5000, 1);
        }
        // The margin of 5 leaves room for descriptors the runtime opens meanwhile, yet stays well
        // below the 20 of a per-call leak.
        assertTrue(openFiles() < open + 5);
    }

    @Test
    public void downloadCutOffMidwayLeavesNoCachedFile() throws Exception {
        new AndroidPart().freeSpace();
        // Port 0 lets the system pick a free port, and the URL below reads it back.
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread() {
            public void run() {
                try (Socket s = server.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    while (!request.readLine().isEmpty()) {
                    }
                    // The header promises 4096 bytes but only 10 follow, so the body is cut short.
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 4096\r\n\r\n0123456789".getBytes());
                    s.getOutputStream().flush();
                    // With linger 0, the close done by try-with-resources resets the connection
                    // instead of ending it normally.
                    Thread.sleep(300);
                    // the connection drops
                    s.setSoLinger(true, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
        String url = "http://127.0.0.1:" + server.getLocalPort() + "/img/photo.png";

        assertFalse(ImageUtil.download(url));
        // A partly written file must not remain at the cache path for this URL.
        assertFalse(ImageUtil.get(url).exists());
        server.close();
    }
}
