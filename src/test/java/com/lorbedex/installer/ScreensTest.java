/*
 * Walks the installer's screens with nothing answering at the download address, so the update
 * check fails and no pack is fetched. setUp points downloadUrl at a loopback port that was just
 * freed and user.home at a temporary folder with a launcher versions folder, before any test
 * starts the installer through Gui. The tests check the launcher choice, the refusal of an empty
 * folder, the summary text, and Back and Restart, and every window is disposed after each test.
 */
package com.lorbedex.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScreensTest {

    static final String TLAUNCHER = "TLauncher";

    /**
     * Shared by all the tests; the first launcher's default folder lies in its versions folder.
     */
    @TempDir
    static Path home;

    @BeforeAll
    static void setUp() throws Exception {
        // Nothing answers at the download server: a loopback port that was free a moment ago.
        try (ServerSocket socket = new ServerSocket(0)) {
            // The socket closes at the end of the block, so the address names a port nobody here
            // serves.
            System.setProperty("downloadUrl", "http://localhost:" + socket.getLocalPort());
        }
        System.setProperty("user.home", home.toString());
        Files.createDirectories(home.resolve(".minecraft").resolve("versions"));
    }

    @AfterEach
    void closeAll() throws Exception {
        Gui.closeAll();
    }

    @Test
    void startShowsTheLauncherChoiceAndThatTheUpdateCouldNotBeVerified() throws Exception {
        Gui.start();
        JButton first = Gui.find(JButton.class, b -> TLAUNCHER.equals(b.getText()));
        // The first launcher's button carries an icon and the frame an icon image.
        assertNotNull(first.getIcon());
        Gui.find(JButton.class, b -> ResolveMessage.resolve("BUTTON_OTHER_LAUNCHER").equals(b.getText()));
        JFrame frame = (JFrame) SwingUtilities.getWindowAncestor(first);
        assertEquals("Modpack Installer", frame.getTitle());
        assertNotNull(frame.getIconImage());
        Gui.find(JLabel.class, l -> "Choose your launcher".equals(l.getText()));
        // With no answer from the server, the could-not-verify message shows as one red label per
        // line.
        for (String line : ResolveMessage.resolve("UNABLE_TO_VERIFY_UPDATE").split("\n")) {
            Gui.find(JLabel.class, l -> line.equals(l.getText()) && Color.RED.equals(l.getForeground()));
        }
    }

    @Test
    void firstLauncherWithItsDefaultFolderReachesTheSummaryAndRestarts() throws Exception {
        Gui.start();
        Gui.click(TLAUNCHER);
        String versions = home.resolve(".minecraft").resolve("versions").toString();
        // Choosing TLauncher fills the folder field with the versions folder under the test home.
        Gui.find(JTextField.class, f -> versions.equals(f.getText()));

        // The other option with nothing typed is refused and the screen stays.
        Gui.click(ResolveMessage.resolve("OTHER_DIRECTORY"));
        Gui.click(ResolveMessage.resolve("NEXT"));
        // An empty typed folder appears in the message as an empty string.
        assertEquals(ResolveMessage.resolve("INVALID_FILE_MESSAGE", ""), Gui.dialog());
        Gui.answer("OK");
        Gui.click(ResolveMessage.resolve("BACK"));
        JButton first = Gui.find(JButton.class, b -> b.isEnabled() && TLAUNCHER.equals(b.getText()));

        Gui.click(TLAUNCHER);
        Gui.click(ResolveMessage.resolve("NEXT"));
        // The summary names Modded20 inside versions, and by the time it shows that folder has
        // been created.
        File finalFolder = new File(versions, "Modded20");
        String summary = ResolveMessage.resolve("SUMMARY_TEXT", TLAUNCHER, finalFolder.getAbsolutePath());
        Gui.find(JTextComponent.class, a -> summary.equals(a.getText()));
        assertTrue(finalFolder.isDirectory());

        // Restart opens a new window, so the button found after it must belong to a window other
        // than the first.
        Gui.click(ResolveMessage.resolve("RESTART"));
        JButton again = Gui.find(JButton.class, b -> b.isEnabled() && TLAUNCHER.equals(b.getText()));
        assertNotSame(SwingUtilities.getWindowAncestor(first), SwingUtilities.getWindowAncestor(again));
    }

    @Test
    void otherLauncherWithATypedFolderReachesTheSummary() throws Exception {
        Gui.start();
        Gui.click(ResolveMessage.resolve("BUTTON_OTHER_LAUNCHER"));
        // The instructions show on the folder screen before anything is typed.
        Gui.find(JTextComponent.class, a -> ResolveMessage.resolve("OTHER_LAUNCHER_INSTRUCTIONS").equals(a.getText()));
        Gui.click(ResolveMessage.resolve("NEXT"));
        assertEquals(ResolveMessage.resolve("INVALID_FILE_MESSAGE", ""), Gui.dialog());
        Gui.answer("OK");
        Gui.click(ResolveMessage.resolve("BACK"));

        Gui.chooseOther(home);
        // For the other launcher the summary names Other and the typed folder as given, with no
        // Modded20 added.
        String summary = ResolveMessage.resolve("SUMMARY_TEXT", "Other", home.toString());
        Gui.find(JTextComponent.class, a -> summary.equals(a.getText()));
    }
}
