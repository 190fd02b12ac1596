/*
 * Robolectric tests of the engine's network calls against a loopback HTTP server that is started
 * before each test and stopped after it. They cover file downloads through the engine and through
 * the static downloadFile, form and multipart posts, and length-prefixed packets over a plain
 * socket that reach the script on later frames. They also cover the EGL config chooser the view
 * installs, driven by FakeEgl. The server answers every POST with the request's Content-Type and
 * keeps its body in lastBody; it serves one script at /files/page.lua and answers 404 to every
 * other path.
 */
package com.zenvedex.tridbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.microedition.khronos.egl.EGLConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EngineNetTest {
    private HttpServer server;
    private String base;
    /**
     * Written on the server's thread while it handles a POST; the test reads it only after
     * sendHttpData has returned the reply.
     */
    private String lastBody = "";

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, and base is built from the one it chose.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] reply;
            int status = 200;
            if (exchange.getRequestMethod().equals("POST")) {
                lastBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                // Echoing the Content-Type lets a test tell a url-encoded form from a multipart
                // body.
                reply = ("got " + exchange.getRequestHeaders().getFirst("Content-Type")).getBytes();
            } else if (exchange.getRequestURI().getPath().equals("/files/page.lua")) {
                reply = "print('page')".getBytes();
            } else {
                status = 404;
                reply = "missing".getBytes();
            }
            // The length is set to the reply's exact size, so the client reads a fixed-length
            // body.
            exchange.sendResponseHeaders(status, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // With a delay of 0 the server closes at once instead of waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void filesAreFetchedIntoPlaceAndMissingOnesWriteNothing() throws Exception {
        Host host = new Host();
        TriDBrowser engine = host.engine();
        File dir = host.activity.getFilesDir();
        File page = new File(dir, "page.lua");
        // getHttpFile returns 0 on success and writes the body to the given path.
        assertEquals(0, engine.getHttpFile(base + "/files/page.lua", page.getPath()));
        assertEquals("print('page')", new String(Files.readAllBytes(page.toPath())));
        // Even after this completed download, _GET_DOWNLOAD_SIZE must answer -1 for the URL.
        assertEquals(-1, engine.notifyToAndroid("_GET_DOWNLOAD_SIZE", base + "/files/page.lua"));

        File copy = new File(dir, "copy.lua");
        assertEquals(0, TriDBrowser.downloadFile(base + "/files/page.lua", copy.getPath()));
        assertEquals("print('page')", new String(Files.readAllBytes(copy.toPath())));

        File none = new File(dir, "none.lua");
        // A 404 gives -1 from both calls and leaves no file whose name begins with none.lua, so no
        // partial or suffixed file is left.
        assertEquals(-1, engine.getHttpFile(base + "/files/none.lua", none.getPath()));
        assertEquals(-1, TriDBrowser.downloadFile(base + "/files/none.lua", none.getPath()));
        String[] left = dir.list((d, name) -> name.startsWith("none.lua"));
        assertEquals(0, left.length);
    }

    @Test
    public void formAndMultipartPostsReturnTheReply() throws Exception {
        Host host = new Host();
        TriDBrowser engine = host.engine();
        // With an empty file path and an empty field name, the data is posted as a url-encoded
        // form and the reply body comes back as a string.
        assertEquals("got application/x-www-form-urlencoded", engine.sendHttpData(base + "/post", "a=1&b=2", 0, "", "", ""));
        assertEquals("a=1&b=2", lastBody);
        // With a field name, the data becomes that field's value: the field name and Kim give the
        // body name=Kim.
        engine.sendHttpData(base + "/post", "Kim", 0, "", "", "name");
        assertEquals("name=Kim", lastBody);

        File upload = new File(host.activity.getFilesDir(), "face.bin");
        Files.write(upload.toPath(), "FACE-BYTES".getBytes());
        // A file path makes the post multipart: the data goes in a part named by the field (user
        // holding user7), followed by a part with filename face.bin carrying the file's bytes.
        String reply = engine.sendHttpData(base + "/upload", "user7", 0, upload.getPath(), "face.bin", "user");
        assertTrue(reply, reply.startsWith("got multipart/form-data; boundary="));
        assertTrue(lastBody.contains("name=\"user\"\r\n\r\nuser7\r\n"));
        assertTrue(lastBody.contains("filename=\"face.bin\""));
        assertTrue(lastBody.contains("FACE-BYTES"));

        // When the file cannot be read, the call returns null.
        assertNull(engine.sendHttpData(base + "/upload", "x", 0, upload.getPath() + ".missing", "f", "user"));
    }

    @Test
    public void socketSendsAndDeliversLengthPrefixedPacketsOnAFrame() throws Exception {
        Host host = new Host();
        GLHost.surface(host.view, 480, 800);
        TriDBrowser engine = host.engine();
        try (ServerSocket listener = new ServerSocket(0)) {
            // The numbers 5 and 6 come back at the head of every delivered packet record; the
            // first socket opened must get id 1.
            int id = engine.openSocket(5, 6, "127.0.0.1", listener.getLocalPort(), 1000);
            assertEquals(1, id);
            try (Socket peer = listener.accept()) {
                // The peer reads exactly abc, so sendPacket writes the bytes with no length
                // prefix; it returns the count sent.
                assertEquals(3, engine.sendPacket(id, 3, "abc".getBytes()));
                InputStream in = peer.getInputStream();
                assertEquals("abc", new String(in.readNBytes(3)));

                OutputStream out = peer.getOutputStream();
                // Incoming data is framed as a 4-byte big-endian length and then that many bytes:
                // 0,0,0,5 announces the five bytes of hello.
                out.write(new byte[] {0, 0, 0, 5, 'h', 'e', 'l', 'l', 'o'});
                out.flush();
                // Packets are delivered on a frame, so a frame is drawn every 20 ms, up to 100
                // times, until the record shows one.
                for (int i = 0; i < 100 && !host.record().contains("packet 5 6 5 hello"); i++) {
                    Thread.sleep(20);
                    GLHost.frame(host.view);
                }
                assertTrue(host.record().contains("packet 5 6 5 hello"));

                // The next header arrives split, two zero bytes and then 0,3 100 ms later, and the
                // reader must join them into a length of 3 before delivering bye.
                out.write(new byte[] {0, 0});
                out.flush();
                Thread.sleep(100);
                out.write(new byte[] {0, 3, 'b', 'y', 'e'});
                out.flush();
                for (int i = 0; i < 100 && !host.record().contains("packet 5 6 3 bye"); i++) {
                    Thread.sleep(20);
                    GLHost.frame(host.view);
                }
                assertTrue(host.record().contains("packet 5 6 3 bye"));
            }
            engine.closeSocket(id);
            // After closeSocket the id is gone, so sendPacket gives -1.
            assertEquals(-1, engine.sendPacket(id, 1, new byte[1]));
        }
        // Binding a ServerSocket and then closing it yields a port with nothing listening, so
        // openSocket must fail there and return -1.
        int closedPort;
        try (ServerSocket gone = new ServerSocket(0)) {
            closedPort = gone.getLocalPort();
        }
        assertEquals(-1, engine.openSocket(1, 1, "127.0.0.1", closedPort, 500));
    }

    @Test
    public void configChooserPrefersExactColourDepth24AndSamplingThenDeepest() throws Exception {
        Host host = new Host();
        // The chooser the view installed is read from GLSurfaceView's field, so it can be driven
        // with FakeEgl and a null display.
        GLSurfaceView.EGLConfigChooser chooser =
                (GLSurfaceView.EGLConfigChooser) GLHost.field(host.view, GLSurfaceView.class, "mEGLConfigChooser");

        FakeEgl egl = new FakeEgl();
        // Of 565 with depth 16 and 565 with depth 24 plus sampling, the sampled depth-24 config
        // must be chosen.
        egl.add(5, 6, 5, 0, 16, 0);
        EGLConfig sampled = egl.add(5, 6, 5, 0, 24, 1);
        assertSame(sampled, chooser.chooseConfig(egl, null));

        // With no sampled 565 at depth 24, the deepest exact 565 wins: 8888 is skipped despite
        // depth 24 and sampling, and 565 at depth 8 with sampling loses to depth 24.
        egl = new FakeEgl();
        egl.add(5, 6, 5, 0, 16, 0);
        EGLConfig deepest = egl.add(5, 6, 5, 0, 24, 0);
        egl.add(8, 8, 8, 8, 24, 1);
        egl.add(5, 6, 5, 0, 8, 1);
        assertSame(deepest, chooser.chooseConfig(egl, null));

        // Only non-565 configs, or no configs at all, give null; the list still holds its config,
        // so that null does not come from an empty driver.
        egl = new FakeEgl();
        egl.add(8, 8, 8, 8, 24, 1);
        assertNull(chooser.chooseConfig(egl, null));
        assertNull(chooser.chooseConfig(new FakeEgl(), null));
        assertFalse(egl.configs.isEmpty());
    }
}
