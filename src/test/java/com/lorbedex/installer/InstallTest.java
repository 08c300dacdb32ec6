/*
 * Runs the whole installer against a local HTTP server, started once for the class, whose answers
 * the tests set through FILES and whose zip downloads the hold latch can pause halfway. Each test
 * puts an update.properties and a pack in place, starts the installer's main on its own thread
 * through Gui, clicks through the screens, and checks the dialogs, the progress label and the
 * files written under the temporary home or folder. The server's port and the fake home reach the
 * installer only through the downloadUrl and user.home system properties, so serve has to run
 * before any test starts it. After each test the latch is cleared and every window disposed.
 */
package com.lorbedex.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JLabel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class InstallTest {

    /** What the test's download server serves, by file name; a missing name answers 404. */
    static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
    /** When set, the server sends half of each zip, then waits for it before the rest. */
    static volatile CountDownLatch hold;

    /**
     * Shared by every test in the class, because serve points user.home at it only once.
     */
    @TempDir
    static Path home;

    /**
     * A fresh empty folder for each test, typed as the other launcher's target, so a test can
     * check that it is still empty after a cancel.
     */
    @TempDir
    Path folder;

    @BeforeAll
    static void serve() throws IOException {
        // Port 0 on loopback lets the system pick a free port, which is read back when downloadUrl
        // is set; a backlog of 0 takes the default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The path after the leading slash is the key in FILES: a request for /pack-o.zip
            // looks up pack-o.zip.
            String name = exchange.getRequestURI().getPath().substring(1);
            byte[] body = FILES.get(name);
            if (body == null) {
                // A length of -1 sends no body, so the client gets a plain 404.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // The full length is announced up front, so the client knows the total size even while
            // the second half is held back.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                // Only zip bodies are held, so update.properties always arrives whole; hold is
                // read once per request.
                CountDownLatch latch = name.endsWith(".zip") ? hold : null;
                // For a 1000-byte zip with a latch, 500 bytes go out first and 500 after the latch
                // opens; without one, half is the whole body and the second write sends nothing.
                int half = latch == null ? body.length : body.length / 2;
                os.write(body, 0, half);
                // Flushing pushes the first half to the client, so its progress label can reach
                // the value that halfDownloaded waits for.
                os.flush();
                if (latch != null) {
                    // The wait ends after 20 seconds even without a countdown, and the rest is
                    // sent anyway.
                    latch.await(20, TimeUnit.SECONDS);
                }
                os.write(body, half, body.length - half);
            } catch (InterruptedException e) {
                // The handler may only throw IOException, so the interruption is wrapped.
                throw new IOException(e);
            }
        });
        server.start();
        System.setProperty("downloadUrl", "http://localhost:" + server.getAddress().getPort());
        System.setProperty("user.home", home.toString());
        // Creates the launcher's versions folder, under which the first launcher's pack lands in
        // Modded20.
        Files.createDirectories(home.resolve(".minecraft").resolve("versions"));
    }

    @AfterEach
    void closeAll() throws Exception {
        // Clearing hold keeps a later test's zips from waiting on a latch left over from this one.
        hold = null;
        Gui.closeAll();
    }

    static void serveUpdate(int version) {
        // Version 2 makes the update notice show and version 1 shows none, as the first two tests
        // check; the other two lines name the pack each launcher downloads.
        String update = "version=" + version + "\ntlauncher=pack-t.zip\nother=pack-o.zip\n";
        FILES.put("update.properties", update.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Builds a zip in memory in which each entry holds "content of" and its name and a newline, so
     * mods/a.txt holds "content of mods/a.txt".
     */
    static byte[] zip(String... names) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(("content of " + name + "\n").getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        // The bytes are taken only after the stream is closed, which finishes the zip.
        return bytes.toByteArray();
    }

    /** Chooses the other launcher with the test's folder and confirms the summary. */
    void confirmOther() throws Exception {
        Gui.chooseOther(folder);
        Gui.click(ResolveMessage.resolve("CONFIRM"));
    }

    /** Waits for the progress label to show the first half of pack downloaded. */
    static JLabel halfDownloaded(byte[] pack) throws InterruptedException {
        int half = pack.length / 2;
        // Integer division gives the text shown while the server holds the second half: for a
        // 300-byte pack, 150 * 100 / 300 is 50%, with 150 B of 300 B; a 301-byte pack gives 150
        // and 49%.
        String text = ResolveMessage.resolve("DOWNLOADING", half * 100 / pack.length + "%", half + " B", pack.length + " B");
        return Gui.find(JLabel.class, l -> text.equals(l.getText()));
    }

    /** Sets the largest file this JVM may write, in bytes. */
    static void limitFileSize(String limit) throws Exception {
        String pid = String.valueOf(ProcessHandle.current().pid());
        // The soft file-size limit is set and the hard one left as it was; a non-zero exit from
        // prlimit fails the test instead of leaving the limit unset.
        assertEquals(0, new ProcessBuilder("prlimit", "--pid", pid, "--fsize=" + limit + ":").inheritIO().start().waitFor());
    }

    static void assertEnds(Thread main) throws InterruptedException {
        // Gives main 20 seconds to return after the last dialog; a thread still alive means the
        // installer did not end.
        main.join(20000);
        assertFalse(main.isAlive());
    }

    @Test
    void newerVersionShowsTheUpdateNotice() throws Exception {
        serveUpdate(2);
        Gui.start();
        for (String line : ResolveMessage.resolve("UPDATE_AVAILABLE", "downloads.example/installer.jar").split("\n")) {
            // The notice is one label per line of the message, each drawn in orange.
            Gui.find(JLabel.class, l -> line.equals(l.getText()) && Color.ORANGE.equals(l.getForeground()));
        }
    }

    @Test
    void sameVersionShowsNoNotice() throws Exception {
        serveUpdate(1);
        Gui.start();
        // The folder screen comes after the check; Back shows the launcher choice again.
        Gui.click(ResolveMessage.resolve("BUTTON_OTHER_LAUNCHER"));
        Gui.click(ResolveMessage.resolve("BACK"));
        Gui.find(JLabel.class, l -> ResolveMessage.resolve("LAUNCHER_SELECT").equals(l.getText()));
        // Once the choice screen is back, no orange label may show; any returns null at once
        // instead of waiting.
        assertEquals(null, Gui.any(JLabel.class, l -> Color.ORANGE.equals(l.getForeground())));
    }

    @Test
    void firstLauncherInstallsIntoItsFinalFolderShowingProgress() throws Exception {
        serveUpdate(1);
        byte[] pack = zip("readme.txt", "mods/a.txt");
        FILES.put("pack-t.zip", pack);
        // Holding the zip midway lets the test see the half-way progress label before the download
        // can finish.
        hold = new CountDownLatch(1);
        Thread main = Gui.start();
        Gui.click("TLauncher");
        Gui.click(ResolveMessage.resolve("NEXT"));
        Gui.click(ResolveMessage.resolve("CONFIRM"));

        JLabel label = halfDownloaded(pack);
        // Every later text of the same label is recorded, since the extraction texts could pass
        // between polls; the list is written on the event thread and read here.
        List<String> texts = new CopyOnWriteArrayList<>();
        label.addPropertyChangeListener("text", e -> texts.add((String) e.getNewValue()));
        // The rest of the zip is sent only once the listener is in place.
        hold.countDown();

        assertEquals(ResolveMessage.resolve("FINISHED_MSG"), Gui.dialog());
        assertTrue(texts.contains(ResolveMessage.resolve("EXTRACTING", "mods/a.txt", "100%")), texts.toString());
        Gui.answer("OK");
        assertEnds(main);
        // The first launcher installs into Modded20 under the launcher's versions folder.
        Path installed = home.resolve(".minecraft").resolve("versions").resolve("Modded20");
        assertEquals("content of mods/a.txt", Files.readAllLines(installed.resolve("mods").resolve("a.txt")).get(0));
        assertTrue(Files.exists(installed.resolve("readme.txt")));
    }

    @Test
    void cancelDuringTheDownloadRemovesItAndShowsTheCanceledMessage() throws Exception {
        serveUpdate(1);
        byte[] pack = zip("readme.txt");
        FILES.put("pack-o.zip", pack);
        hold = new CountDownLatch(1);
        // The temp folder is listed before the run, so the end of the test can check that no
        // download file is left there.
        File[] before = new File(System.getProperty("java.io.tmpdir")).listFiles();
        Thread main = Gui.start();
        confirmOther();
        halfDownloaded(pack);
        Gui.click(ResolveMessage.resolve("CANCEL"));
        // The cancel has to be registered before the download is let go, so it lands while bytes
        // are still pending.
        Gui.find(CancelButton.class, CancelButton::isCanceled);
        hold.countDown();
        assertEquals(ResolveMessage.resolve("CANCELED_MSG"), Gui.dialog());
        Gui.answer("OK");
        assertEnds(main);
        assertEquals(0, folder.toFile().list().length);
        assertEquals(List.of(before), List.of(new File(System.getProperty("java.io.tmpdir")).listFiles()));
    }

    @Test
    void failedInstallsShowTheErrorAndRetryInstalls() throws Exception {
        serveUpdate(1);
        // With no pack the server answers 404, and the dialog shows a FileNotFoundException.
        FILES.remove("pack-o.zip");
        Thread main = Gui.start();
        confirmOther();
        assertTrue(Gui.dialog().contains("FileNotFoundException"));

        // An entry that would land beside the folder is refused.
        FILES.put("pack-o.zip", zip("../outside.txt"));
        // Retry runs the whole install again with the pack now served.
        Gui.answer(ResolveMessage.resolve("RETRY"));
        assertTrue(Gui.dialog().contains("outside of the target folder"));
        // resolveSibling names the path beside folder, where ../outside.txt would land.
        assertFalse(Files.exists(folder.resolveSibling("outside.txt")));

        // A download that can't be written, as on a full disk, shows the write's error.
        FILES.put("pack-o.zip", new byte[200000]);
        // With a 65536-byte limit, a 200000-byte download cannot be written in full.
        limitFileSize("65536");
        Gui.answer(ResolveMessage.resolve("RETRY"));
        // Only the start is compared, with an empty detail, since the exception's own text follows
        // it.
        assertTrue(Gui.dialog().startsWith(ResolveMessage.resolve("FATAL_ERROR_MSG", IOException.class.getName(), "")));
        // The limit stays on the JVM until lifted, so it has to be lifted before the next retry
        // and before later tests.
        limitFileSize("unlimited");

        FILES.put("pack-o.zip", zip("readme.txt", "mods/b.txt"));
        Gui.answer(ResolveMessage.resolve("RETRY"));
        assertEquals(ResolveMessage.resolve("FINISHED_MSG"), Gui.dialog());
        Gui.answer("OK");
        assertEnds(main);
        assertTrue(Files.exists(folder.resolve("mods").resolve("b.txt")));
    }

    @Test
    void cancelOnTheErrorEndsWithNoInstallThreadLeft() throws Exception {
        serveUpdate(1);
        FILES.remove("pack-o.zip");
        Thread main = Gui.start();
        confirmOther();
        Gui.dialog();
        // Cancel on the error dialog has to end main without another try.
        Gui.answer(ResolveMessage.resolve("CANCEL"));
        assertEnds(main);
        // No live thread may still be running a method whose name begins with lambda$install, as
        // an install task would be.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                assertFalse(frame.getMethodName().startsWith("lambda$install"), frame.toString());
            }
        }
    }
}
