/*
 * Path step for the Other launcher. The user types a folder or picks one with the browse dialog.
 * Next checks the text and stores it in installer.path, and Back stores Options.Back there
 * instead. Both buttons first disable the whole panel, so no second answer is sent while run()
 * moves on.
 */
package com.lorbedex.installer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public final class OtherLauncherPanel extends JPanel {
    /**
     * The same holder as installer.path, which run() polls.
     */
    private final DynamicValue<Object> pathHolder;

    final Installer installer;
    final JPanel centerPanel = new JPanel(new BorderLayout(10, 10)); // Espacement de 10px
    final JPanel folderSelectionPanel = new JPanel(new BorderLayout(5, 0)); // Espacement horizontal de 5px
    final JTextField folderPathField; // Champ pour le chemin du dossier
    final TextArea instructionsLabel = new TextArea(); // Instructions
    final JButton browseButton = new JButton(ResolveMessage.resolve("BROWSE")); // Bouton pour parcourir
    final TitlePanel title = new TitlePanel(ResolveMessage.resolve("SELECT_MODPACK"));

    final SouthBar sb = new SouthBar();

    OtherLauncherPanel(Installer installer) {
        super(new BorderLayout());
        this.installer = installer;
        this.pathHolder = installer.path;
        this.centerPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20)); // Marge autour du panneau

        // Ajout du titre
        this.centerPanel.add(title, BorderLayout.NORTH);

        // Ajout des instructions
        this.centerPanel.add(instructionsLabel, BorderLayout.CENTER);
        instructionsLabel.setText(ResolveMessage.resolve("OTHER_LAUNCHER_INSTRUCTIONS"));

        // Panneau pour la sélection du dossier
        this.folderPathField = new JTextField(20);

        // Bouton "Browse"
        browseButton.addActionListener(e -> selectFolder());
        folderSelectionPanel.add(folderPathField, BorderLayout.CENTER);
        folderSelectionPanel.add(browseButton, BorderLayout.EAST);

        // Ajout du panneau de sélection de dossier en bas
        this.centerPanel.add(folderSelectionPanel, BorderLayout.SOUTH);

        // Ajout du panneau central au panneau principal
        this.add(centerPanel, BorderLayout.CENTER);

        // Sends Options.Back, which makes run() reset both holders and show the launcher choice
        // again.
        this.sb.backButton.addActionListener((i)->{
            setPanelEnabled(this,false);
            this.pathHolder.value= Options.Back;
            synchronized (pathHolder) {
                pathHolder.notifyAll();
            }
        });

        // Only text that passes isValid is stored; otherwise a warning shows and the panel stays
        // usable.
        this.sb.nextButton.addActionListener((i)->{
            String folderPath = folderPathField.getText();
            // isValid only checks that something exists at the path, so an existing file passes
            // just as a folder does.
            if(isValid(folderPath)) {
                setPanelEnabled(this,false);
                // The value is set before notifyAll. Because run() polls every 10 ms, it also sees
                // the value without the notify.
                this.pathHolder.value=folderPathField.getText();
                synchronized (pathHolder) {
                    pathHolder.notifyAll();
                }
            } else {
                JOptionPane.showMessageDialog(
                        installer,
                        ResolveMessage.resolve("INVALID_FILE_MESSAGE",folderPath),
                        ResolveMessage.resolve("INVALID_FILE_TITLE"),
                        JOptionPane.WARNING_MESSAGE
                );
            }
        });

        this.add(sb,BorderLayout.SOUTH);
    }

    /**
     * The text field changes only when the user approves a folder, so canceling the dialog keeps
     * any typed text.
     */
    private void selectFolder() {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY); // Permet uniquement de sélectionner des dossiers
        fileChooser.setDialogTitle(ResolveMessage.resolve("BROWSE"));

        int result = fileChooser.showOpenDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            File selectedFolder = fileChooser.getSelectedFile();
            folderPathField.setText(selectedFolder.getAbsolutePath()); // Définit le chemin dans le champ texte
        }
    }

    /**
     * Empty text fails before any File is built. Any exception while checking is logged and counts
     * as invalid.
     */
    static boolean isValid(String folderPath) {
        if(folderPath.isEmpty()) {
            return false;
        }
        try {
            File f = new File(folderPath);
            return f.exists();
        } catch (Exception e) {
            e.printStackTrace(System.err);
            return false;
        }
    }

    /**
     * Recurses into every nested container, so the south bar's buttons inside this panel are
     * disabled too.
     */
    static void setPanelEnabled(Container panel, boolean isEnabled) {
        for (Component component : panel.getComponents()) {
            component.setEnabled(isEnabled);
            if (component instanceof Container)
                setPanelEnabled((Container) component, isEnabled);
        }
    }
}
