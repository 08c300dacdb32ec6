/*
 * Drives the installer window as a wizard on one CardLayout: launcher choice, then a path panel,
 * then a summary, then the install itself. Each step hands its answer back through a DynamicValue
 * holder, which a panel fills on the Swing thread while run() polls it with short waits. install()
 * streams the archive into a temporary zip through a reader and a writer thread joined by a
 * bounded queue. It then unzips the archive into the target folder and reports both phases on one
 * 0–200 progress bar. Declining the summary throws Restart so that Main builds a fresh window.
 */
package com.lorbedex.installer;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * AutoCloseable so that Main can dispose of each window in try-with-resources before building a
 * new one on restart.
 */
final class Installer extends JFrame implements AutoCloseable {

    /**
     * Launcher choice, shared with the selection panel slp. Null means no choice yet, and run()
     * polls until it is set.
     */
    final DynamicValue<Options> selected = new DynamicValue<>(null);
    /**
     * Path step result, shared with the path panels: null while waiting, then a folder String or
     * Options.Back.
     */
    final DynamicValue<Object> path = new DynamicValue<>(null);
    final SelectLauncherPanel slp = new SelectLauncherPanel(selected);
    final CardLayout layout = new CardLayout();
    final JPanel panel = new JPanel(layout);
    final String[] args;

    Installer(String[] args) {
        this.args = args;

        this.setTitle(ResolveMessage.resolve("WINDOW_TITLE"));// Define title
        this.add(this.panel);// Add panels to Installer

        this.panel.add(this.slp, "slp");

        this.setSize(600, 400);
        this.setResizable(false); // Window settings
        // Closing exits the program only until installing starts, where run() replaces this
        // behavior.
        this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // A missing or unreadable icon is only logged, so the window still opens.
        try {
            this.setIconImage(Utils.getImageIcon("/assets/icon.png").getImage());
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
    }

    //Launch installer
    public void run() throws Exception, Restart {
        this.setVisible(true);
        // Three outcomes: an orange notice when the properties load and checkVersion() is true, a
        // red notice when loading fails, and no notice otherwise.
        if (UpdateProperties.load()) {
            if (UpdateProperties.checkVersion()) {
                // Splitting on newlines gives each message line its own centered label in a grid
                // with one row per line.
                String[] text=ResolveMessage.resolve("UPDATE_AVAILABLE","downloads.example/installer.jar").split("\n");
                JPanel notice = new JPanel(new GridLayout(text.length,1));
                for(String t:text) {
                    JLabel l = new JLabel(t);
                    l.setForeground(Color.ORANGE);
                    l.setHorizontalAlignment(SwingConstants.CENTER);
                    l.setFont(new Font(Font.SERIF,Font.PLAIN,14));
                    notice.add(l);
                }
                this.slp.titlePanel.add(notice, BorderLayout.SOUTH);
                this.slp.titlePanel.revalidate();
            }
        } else {
            String[] text = ResolveMessage.resolve("UNABLE_TO_VERIFY_UPDATE").split("\n");
            JPanel notice = new JPanel(new GridLayout(text.length, 1));
            for (String t : text) {
                JLabel l = new JLabel(t);
                l.setForeground(Color.RED);
                l.setHorizontalAlignment(SwingConstants.CENTER);
                l.setFont(new Font(Font.SERIF,Font.PLAIN,14));
                notice.add(l);
            }
            this.slp.titlePanel.add(notice,BorderLayout.SOUTH);
            this.slp.titlePanel.revalidate();
        }
        // Each pass shows the path panel for the current choice; choosing Back runs the choice and
        // path steps again.
        do {
            synchronized (this.selected) {
                // wait(10L) wakes every 10 ms, so the loop ends even without a notify. A notifyAll
                // from a panel only wakes it sooner.
                while (this.selected.value == null) {
                    this.selected.wait(10L);
                }
            }
            final JPanel p;
            switch (this.selected.value) {
                case TLauncher -> { // TL is selected
                     p = new TLauncherPanel(this);
                }
                case Other -> {
                    p = new OtherLauncherPanel(this);
                }
                // Options.Back, or any other value, lands here, and the null panel is rejected
                // just below.
                default -> {
                    p=null;
                }
            }
            if(p==null) {
                throw new NullPointerException("Invalid launcher selected");
            }
            this.panel.add(p, "pathChooser");
            this.layout.show(this.panel, "pathChooser");
            synchronized (this.path) {
                while (this.path.value == null) {
                    this.path.wait(10L);
                }
            }
            // Both holders are reset so the wait loops block again on the next pass. The slp
            // buttons are re-enabled because the panels disable themselves when clicked.
            if(this.path.value==Options.Back){
                this.slp.enableButtons();
                this.layout.show(this.panel,"slp");
                System.gc(); // Release memory
                this.selected.value=null;
                this.path.value =null;
            } else {
                break;
            }
        } while (true);


        DynamicValue<Boolean> correct = new DynamicValue<>(null);
        SummaryPanel summary = new SummaryPanel(correct);
        // The assert only runs when assertions are enabled; otherwise the cast alone checks the
        // type.
        assert this.path.value instanceof String;
        // For example, TLauncher with "/games/tl" becomes "/games/tl/Modded20", while Other keeps
        // the chosen folder unchanged.
        String finalPath = getFinalPath(selected.value, (String)this.path.value);
        summary.area.setText(
                ResolveMessage.resolve("SUMMARY_TEXT",this.selected.value.name(),finalPath)
        );
        this.panel.add(summary, "summary");
        this.layout.show(this.panel, "summary");
        // Blocks until the summary panel stores true or false in correct.
        synchronized (correct) {
            while (correct.value == null) {
                correct.wait(10L);
            }
        }
        // A false answer skips installing and reaches the Restart at the end.
        if(correct.value) {
            JProgressBar pb = new JProgressBar();
            JLabel main = new JLabel();
            main.setHorizontalAlignment(SwingConstants.CENTER);
            main.setFont(new Font(Font.SERIF,Font.PLAIN,16));
            SouthBar sb = summary.bar;
            // The bar stays hidden while its next and back buttons are swapped for a status label,
            // a cancel button and the progress bar.
            sb.setVisible(false);
            sb.remove(sb.nextButton);
            sb.remove(sb.backButton);
            sb.setLayout(new BorderLayout());
            CancelButton button = new CancelButton();
            //Place components
            sb.add(main,BorderLayout.NORTH);
            sb.add(button,BorderLayout.WEST);
            sb.add(pb,BorderLayout.CENTER);
            sb.revalidate();

            // During the install, closing the window only sets the cancel flag, and install() sees
            // it at its next check.
            this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
            this.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    button.cancel();
                }
            });
            // Each pass reruns the whole install. Setting the button to not canceled and enabled
            // clears any earlier cancel before the attempt.
            while(true) {
                try {
                    this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    sb.setVisible(true);
                    button.setCanceled(false);
                    button.setEnabled(true);
                    // Runs on run()'s calling thread, so it blocks here while the progress updates
                    // reach the Swing thread through invokeLater.
                    boolean installed = install(selected.value, finalPath, pb, button, main);
                    sb.setVisible(false);
                    this.setCursor(Cursor.getDefaultCursor());
                    if(installed) {
                        JOptionPane.showMessageDialog(
                                this,
                                ResolveMessage.resolve("FINISHED_MSG"),
                                ResolveMessage.resolve("FINISHED_TITLE"),
                                JOptionPane.INFORMATION_MESSAGE
                        );
                    } else {
                        JOptionPane.showMessageDialog(
                                this,
                                ResolveMessage.resolve("CANCELED_MSG"),
                                ResolveMessage.resolve("CANCELED_TITLE"),
                                JOptionPane.WARNING_MESSAGE
                        );
                    }
                    return;
                } catch (Exception e) {
                    this.setCursor(Cursor.getDefaultCursor());
                    sb.setVisible(false);
                    e.printStackTrace(System.err);
                    // Option 0 is Retry and loops again. Choosing Cancel or closing the dialog
                    // (-1) ends run() without a Restart.
                    int result = JOptionPane.showOptionDialog(
                            null,
                            ResolveMessage.resolve("FATAL_ERROR_MSG",e.getClass().getName(),e.getMessage()),
                            ResolveMessage.resolve("FATAL_ERROR_TITLE"),
                            JOptionPane.DEFAULT_OPTION,
                            JOptionPane.ERROR_MESSAGE,
                            null,
                            new Object[]{ResolveMessage.resolve("RETRY"),ResolveMessage.resolve("CANCEL")},
                            ResolveMessage.resolve("RETRY")
                    );
                    if(result==0) {
                        continue;
                    }
                    return;
                }
            }
        }
        // Reached only when the summary was answered with false.
        throw new Restart();
    }

    private static String getFinalPath(Options option, String basePath) {
        final File f;
        switch (option) {
            case TLauncher -> {
                f = new File(
                        new File(basePath),
                        "Modded20");
                f.mkdir();
                return f.getAbsolutePath();
            }
            default -> {
                return basePath;
            }
        }
    }

    private static boolean install(
            final Options option,
            final String path,
            final JProgressBar bar,
            final CancelButton cancel,
            final JLabel main
    ) throws Exception {
        // The range is split in two: 0–100 covers the download and 100–200 covers extraction.
        bar.setMinimum(0);
        bar.setMaximum(200);
        bar.setValue(0);
        if (UpdateProperties.load()) {
            // The file name comes from the property keyed by the lowercase option name, for
            // example "tlauncher" or "other".
            URL url=new URL(UpdateProperties.URL_BASE+"/"+UpdateProperties.INSTANCE.getProperty(option.name().toLowerCase()));
            URLConnection connection = url.openConnection();
            // An unknown or zero length becomes -1. The writer then skips every progress update,
            // so the bar stays at 0 while downloading.
            final int contentLength = connection.getContentLength()<=0?-1:connection.getContentLength();
            // The prefix holds the option's first letter, for example "Modded20_MDPCK_T_" for
            // TLauncher.
            final Path tempFile = Files.createTempFile(
                    "Modded20_MDPCK_" + option.name().toUpperCase().charAt(0) + "_",
                    ".zip"
            );
            final int BUFFER_SIZE = 1024 * 1024;
            // At most 8 chunks of up to 1 MiB wait at a time; put() blocks the download whenever
            // the writer falls behind.
            final ArrayBlockingQueue<byte[]> queue = new ArrayBlockingQueue<>(8);
            // The end marker is matched by identity. Each real chunk is a fresh copy, so no chunk
            // can ever equal it.
            final byte[] POISON = new byte[0];
            final AtomicLong totalRead = new AtomicLong();
            final AtomicReference<Exception> writeError = new AtomicReference<>();
            // Writes chunks in queue order and is the only thread that adds to totalRead. It also
            // sends the download progress to the Swing thread.
            final Thread writer = new Thread(() -> {
                try (OutputStream os = Files.newOutputStream(tempFile)) {
                    Thread t = Thread.currentThread();
                    // An interrupt stops the loop either here or as an InterruptedException from
                    // take(). Either way the try-with-resources closes the temp file.
                    while (!t.isInterrupted()) {
                        byte[] data = queue.take();
                        if (data == POISON) { break; }
                        os.write(data);
                        long read = totalRead.addAndGet(data.length);
                        if(contentLength > 0) {
                            // Example: 25 MB read of a 50 MB download gives 50, shown as 50% on
                            // the first half of the bar.
                            final int progress = (int) ((read * 100) / contentLength);
                            SwingUtilities.invokeLater(()-> {
                                bar.setValue(progress);
                                main.setText(ResolveMessage.resolve(
                                        "DOWNLOADING",
                                        progress+"%",
                                        formatSize(read),
                                        formatSize(contentLength)
                                ));
                            });
                        }
                    }
                } catch (InterruptedException ignored) {
                } catch (Exception ex) {
                    writeError.set(ex); // the download stops and shows it
                    queue.clear(); // frees a download waiting on the full queue
                }
            });
            writer.start();

            try(final InputStream is = connection.getInputStream()) {
                byte[] buffer = new byte[BUFFER_SIZE];
                int len;
                while (writeError.get() == null && (len = is.read(buffer)) != -1) {
                    // Cancel is checked once per read. Joining the writer first ensures it has
                    // closed the temp file before the file is deleted.
                    if (cancel.isCanceled()) {
                        writer.interrupt();
                        writer.join();
                        Files.deleteIfExists(tempFile);
                        return false;
                    }
                    // The read buffer is reused on the next pass, so each queued chunk needs its
                    // own copy.
                    byte[] chunk = Arrays.copyOf(buffer, len);
                    queue.put(chunk);
                }
                // The end marker lets the writer drain the queue and exit. The join ensures the
                // file is complete before extraction opens it.
                queue.put(POISON);
                writer.join();
                // A writer failure is rethrown so that run() shows it in the retry dialog.
                if (writeError.get() != null) {
                    throw writeError.get();
                }
            } catch (Exception e) {
                writer.interrupt(); // a failed download leaves no writer waiting on the queue
                throw e;
            }

            // The first pass sums the uncompressed sizes of file entries, which is the divisor for
            // the extraction percentage.
            long totalExtracted = 0;
            long totalExtractSize = 0;
            try (ZipInputStream zipIn = new ZipInputStream(Files.newInputStream(tempFile))) {
                ZipEntry entry;
                while ((entry = zipIn.getNextEntry()) != null) {
                    zipIn.closeEntry(); // an entry's size may only be known once it is read
                    if (!entry.isDirectory()) {
                        totalExtractSize += entry.getSize();
                    }
                }
            }
            // The canonical target folder, against which every entry's resolved path is checked.
            final Path baseDir = new File(path).getCanonicalFile().toPath();
            try (ZipInputStream zipIn = new ZipInputStream(Files.newInputStream(tempFile))) {
                ZipEntry entry;
                while ((entry = zipIn.getNextEntry()) != null) {
                    if(cancel.isCanceled()) break; // the temp file is still deleted below
                    // Entry names are joined to the target path. A name such as "../x", whose
                    // canonical form leaves the folder, fails with an IOException.
                    File destFile = new File(path + File.separator + entry.getName());
                    if (!destFile.getCanonicalFile().toPath().startsWith(baseDir)) {
                        throw new IOException("Archive entry is outside of the target folder: " + entry.getName());
                    }
                    if (entry.isDirectory()) {
                        destFile.mkdirs();
                    } else {
                        // Create parent folders if they don't exist
                        File parentDir = destFile.getParentFile();
                        if (!parentDir.exists()) {
                            parentDir.mkdirs();
                        }
                        try (BufferedOutputStream bos = new BufferedOutputStream(Files.newOutputStream(destFile.toPath()))) {
                            byte[] bufferExtract = new byte[BUFFER_SIZE];
                            int len;
                            while ((len = zipIn.read(bufferExtract)) != -1) {
                                bos.write(bufferExtract, 0, len);
                                totalExtracted += len;
                                // Example: 30 MB written of 60 MB gives 50, shown as bar value
                                // 150.
                                int extractProgress = (int) ((totalExtracted * 100.0) / totalExtractSize);
                                int barProgress = 100 + extractProgress;
                                // The entry name is copied to a final local because the lambda
                                // runs later, after entry may already point elsewhere.
                                final String name = entry.getName();
                                SwingUtilities.invokeLater(()-> {
                                    bar.setValue(barProgress);
                                    main.setText(ResolveMessage.resolve(
                                            "EXTRACTING",
                                            name,
                                            extractProgress+"%"
                                    ));
                                });
                            }
                        }
                    }
                    zipIn.closeEntry();
                }
            }
            // The temp archive is deleted after a full or a canceled extraction. After a cancel
            // the result is false, and files written before it stay in place.
            Files.deleteIfExists(tempFile);
            return !cancel.isCanceled();
        } else {
            // Reached when the update properties fail to load, so no download is attempted.
            throw new RuntimeException("Unable to load "+UpdateProperties.URL);
        }
    }
    /**
     * Examples: 512 gives "512 B", 1536 gives "1.5 KB" and 3145728 gives "3.00 MB". String.format
     * uses the default locale's decimal separator.
     */
    private static String formatSize(long bytes) {
        if (bytes >= 1024 * 1024) {
            return String.format("%.2f MB", bytes / 1024.0 / 1024.0);
        } else if (bytes >= 1024) {
            return String.format("%.1f KB", bytes / 1024.0);
        } else {
            return bytes + " B";
        }
    }

    /**
     * Called by try-with-resources in Main, so each window is hidden and released before any
     * restart.
     */
    @Override
    public void close() {
        this.setVisible(false);
        this.dispose();
    }
}
