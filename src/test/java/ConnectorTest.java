/*
 * Opens connections the way a MIDlet does, through Connector.open by URL, and checks them against
 * real local peers: an HttpServer and an echo ServerSocket on loopback, a fresh folder under
 * /sdcard, plus sms and PIM lookups. Each test casts the result to the interface its scheme yields
 * and compares what comes back with what the peer did or what the filesystem holds. Servers,
 * sockets and files are removed in finally or try-with-resources blocks, and /sdcard is deleted
 * only when the test itself made it.
 */
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import static org.junit.Assert.*;

/** Connections as a MIDlet opens them, against servers on loopback and the card's folder. */
@RunWith(MidpTestRunner.class)
public class ConnectorTest {

    @Test
    public void httpGetAndPostGiveWhatTheServerSent() throws Exception {
        // Port 0 lets the system pick a free loopback port, which the URL below reads back from
        // getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/path", ex -> {
            // A POST echoes its body and a GET answers "hello", so the test expects "score" and
            // "hello" respectively.
            byte[] body = ex.getRequestMethod().equals("POST")
                    ? ex.getRequestBody().readAllBytes() : "hello".getBytes("UTF-8");
            String level = ex.getRequestHeaders().getFirst("X-Level");
            // Echoing method and request header shows the X-Level value set on the client reached
            // the server, e.g. "GET 3".
            ex.getResponseHeaders().add("X-Level", ex.getRequestMethod() + " " + level);
            // 201 tells the POST apart from the GET; body.length is the fixed response length, 5
            // for "score", which getLength checks.
            ex.sendResponseHeaders(ex.getRequestMethod().equals("POST") ? 201 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/path";
            HttpConnection get = (HttpConnection) Connector.open(url);
            get.setRequestProperty("X-Level", "3");
            assertEquals(200, get.getResponseCode());
            assertEquals("GET 3", get.getHeaderField("X-Level"));
            assertEquals("hello", new String(readAll(get.openInputStream()), "UTF-8"));

            // The three-argument open asks for read-write with timeouts, so the connection also
            // gives an output stream for the body.
            HttpConnection post = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
            post.setRequestMethod("POST");
            post.setRequestProperty("X-Level", "4");
            post.setRequestProperty("Content-Length", "5"); // as MIDlets do; the connection counts the body
            OutputStream out = post.openOutputStream();
            out.write("score".getBytes("UTF-8"));
            out.close();
            assertEquals(201, post.getResponseCode());
            assertEquals("POST 4", post.getHeaderField("X-Level"));
            // getLength is the response's length, here the five echoed bytes.
            assertEquals(5, post.getLength());
            assertEquals("score", new String(readAll(post.openInputStream()), "UTF-8"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void socketBytesComeBackFromEchoServer() throws Exception {
        // Backlog 1 on loopback: the echo thread accepts the single SocketConnection.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            AtomicReference<Socket> accepted = new AtomicReference<>();
            Thread echo = new Thread(() -> {
                try (Socket s = server.accept()) {
                    accepted.set(s);
                    InputStream in = s.getInputStream();
                    // Echoes byte by byte until the client closes and read returns -1, which ends
                    // the thread.
                    for (int b; (b = in.read()) >= 0;) s.getOutputStream().write(b);
                } catch (IOException e) {
                    // the test has ended
                }
            });
            echo.setDaemon(true);
            echo.start();
            SocketConnection sc = (SocketConnection) Connector.open("socket://127.0.0.1:" + server.getLocalPort());
            // The byte -1 reads back as 255 on the server, so it must not end the echo loop and
            // must return intact.
            sc.openOutputStream().write(new byte[] {1, 2, 3, -1});
            byte[] back = new byte[4];
            new DataInputStream(sc.openInputStream()).readFully(back);
            assertArrayEquals(new byte[] {1, 2, 3, -1}, back);
            assertEquals(server.getLocalPort(), sc.getPort());
            // The server side's remote port is the client's local port, so getLocalPort must
            // report the real bound port.
            assertEquals(accepted.get().getPort(), sc.getLocalPort());
            sc.close();
            echo.join(5000);
            // A thread still alive after five seconds means the close never reached the server.
            assertFalse("the server saw the socket close", echo.isAlive());
            accepted.get().close();
        }
    }

    @Test
    public void socketToAClosedPortIsAnIOException() throws Exception {
        // Binding then closing leaves a port with nothing listening when the connect below runs.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        assertThrows(IOException.class, () -> Connector.open(
                "socket://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + closed.getLocalPort()));
    }

    @Test
    public void fileOnCardMakesWritesReadsListsRenamesAndDeletes() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A mounted card gives exactly one root, /sdcard/.
        assertEquals(Collections.singletonList("/sdcard/"), Collections.list(FileSystemRegistry.listRoots()));
        // FileConnectionImpl takes /sdcard as a path of this machine, as on a device; made here when missing.
        File card = new File("/sdcard");
        // mkdir is true only when it made the folder, so finally removes /sdcard only then.
        boolean madeCard = card.mkdir();
        String dirUrl = "file:///sdcard/connector-test-" + System.nanoTime() + "/";
        try {
            FileConnection dir = (FileConnection) Connector.open(dirUrl);
            dir.mkdir();
            assertTrue(dir.isDirectory());
            FileConnection fc = (FileConnection) Connector.open(dirUrl + "a.txt");
            fc.create();
            OutputStream out = fc.openOutputStream();
            out.write("level 7".getBytes("UTF-8"));
            out.close();
            assertEquals("level 7", new String(readAll(fc.openInputStream()), "UTF-8"));
            // list gives names relative to the folder, not paths.
            assertEquals(Collections.singletonList("a.txt"), Collections.list(dir.list()));
            // rename takes a bare name and the connection then refers to the renamed file, as
            // getName shows.
            fc.rename("b.txt");
            assertEquals("b.txt", fc.getName());
            assertEquals(Collections.singletonList("b.txt"), Collections.list(dir.list()));
            fc.delete();
            assertFalse(fc.exists());
            assertFalse(dir.list().hasMoreElements());
            dir.delete();
            assertFalse(dir.exists());
        } finally {
            new File(dirUrl.substring(7), "a.txt").delete();
            new File(dirUrl.substring(7), "b.txt").delete();
            new File(dirUrl.substring(7)).delete();
            if (madeCard) card.delete();
        }
    }

    /** A file lists nothing, stays writable when made readable, and is renamed onto no other file. */
    @Test
    public void fileOnCardRefusesWhatItCannotDo() throws Exception {
        File card = new File("/sdcard");
        boolean madeCard = card.mkdir();
        File dir = new File("/sdcard/connector-test-" + System.nanoTime());
        dir.mkdir();
        try {
            FileConnection a = (FileConnection) Connector.open("file://" + dir + "/a.txt");
            a.create();
            a.setReadable(true);
            // setReadable(true) must keep the owner's write permission.
            assertTrue(Files.getPosixFilePermissions(new File(dir, "a.txt").toPath()).contains(PosixFilePermission.OWNER_WRITE));
            // list on a plain file, not a folder, is an IOException.
            assertThrows(IOException.class, a::list);
            ((FileConnection) Connector.open("file://" + dir + "/b.txt")).create();
            // Renaming onto the existing b.txt fails and leaves a.txt in place.
            assertThrows(IOException.class, () -> a.rename("b.txt"));
            assertTrue(new File(dir, "a.txt").exists());
        } finally {
            new File(dir, "a.txt").delete();
            new File(dir, "b.txt").delete();
            dir.delete();
            if (madeCard) card.delete();
        }
    }

    @Test
    public void smsGivesTextMessageAndPimGivesContactList() throws Exception {
        MessageConnection mc = (MessageConnection) Connector.open("sms://+5550100");
        TextMessage msg = (TextMessage) mc.newMessage("text");
        msg.setPayloadText("I won level 3");
        mc.send(msg);
        mc.close();
        // The sms URL becomes the message's address, and both address and text survive the send
        // and close.
        assertEquals("sms://+5550100", msg.getAddress());
        assertEquals("I won level 3", msg.getPayloadText());

        ContactList contacts = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
        contacts.close();
    }

    /** Only /sdcard is open to files, only a mounted card is a root, and only known schemes open. */
    @Test
    public void fileOutsideCardUnmountedCardAndUnknownSchemeGiveNothing() throws Exception {
        File outside = File.createTempFile("connector-test-", ".txt");
        // Deleting the temp file leaves a fresh path outside /sdcard that does not exist.
        outside.delete();
        FileConnection fc = (FileConnection) Connector.open("file://" + outside.getPath());
        fc.create();
        // Outside /sdcard, create makes no file and exists stays false.
        assertFalse(fc.exists());
        assertFalse(outside.exists());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertFalse(FileSystemRegistry.listRoots().hasMoreElements());

        try {
            // ftp is not a known scheme, so open must fail with an IOException.
            Connector.open("ftp://127.0.0.1/level.dat");
            fail("an unknown scheme opened");
        } catch (IOException expected) {
            // the spec's ConnectionNotFoundException
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream is = in) {
            return is.readAllBytes();
        }
    }
}
