/*
 * Lets the user pick a target directory, either a fixed per-platform default or a folder typed in
 * or browsed to, and hands the result to the installer through installer.path. Back stores
 * Options.Back and Next stores the chosen path string; each first disables the panel and then
 * calls notifyAll on installer.path, so a thread waiting there resumes. If the path is invalid,
 * the panel stays active and a warning dialog appears instead. The two radio buttons share one
 * group, and updateFieldsState keeps the fields in step with the selection.
 */
package com.lorbedex.installer;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public final class TLauncherPanel extends JPanel {
    final Installer installer;
    private JRadioButton defaultDirRadio;
    private JRadioButton otherDirRadio;
    private JTextField defaultDirField;
    private JTextField otherDirField;
    private JButton browseButton;
    private ButtonGroup dirButtonGroup;

    final TitlePanel title = new TitlePanel(ResolveMessage.resolve("SELECT_MODPACK_DIR"));
    final SouthBar sb = new SouthBar();

    TLauncherPanel(Installer installer) {
        super(new BorderLayout());
        this.installer = installer;
        add(title, BorderLayout.NORTH);
        add(createCentralPanel(), BorderLayout.CENTER);
        add(sb, BorderLayout.SOUTH);
        // Back stores the Options.Back constant rather than a path string, which is how its answer
        // differs from Next's.
        sb.backButton.addActionListener(e -> {
            OtherLauncherPanel.setPanelEnabled(this, false);
            installer.path.value = Options.Back;
            synchronized (installer.path) {
                installer.path.notifyAll();
            }
        });
        sb.nextButton.addActionListener(e -> {
            // The path is checked with OtherLauncherPanel.isValid before anything is disabled, and
            // on failure the warning text includes the rejected path.
            String s = getSelectedPath();
            if(OtherLauncherPanel.isValid(s)) {
                OtherLauncherPanel.setPanelEnabled(this, false);
                installer.path.value = s;
                synchronized (installer.path) {
                    installer.path.notifyAll();
                }
            } else {
                JOptionPane.showMessageDialog(installer,
                        ResolveMessage.resolve("INVALID_FILE_MESSAGE", s),
                        ResolveMessage.resolve("INVALID_FILE_TITLE"),
                        JOptionPane.WARNING_MESSAGE);
            }
        });
    }

    private JPanel createCentralPanel() {
        JPanel centralPanel = new JPanel(new GridBagLayout());
        centralPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        GridBagConstraints gbc = new GridBagConstraints();
        // These constraints are shared by all rows: each row spans the full width and stretches
        // horizontally.
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.weightx = 1.0;

        dirButtonGroup = new ButtonGroup();

        JPanel defaultDirPanel = new JPanel(new BorderLayout(0, 10));
        defaultDirRadio = new JRadioButton(ResolveMessage.resolve("DEFAULT_DIRECTORY"));
        defaultDirRadio.addActionListener(e -> updateFieldsState());
        dirButtonGroup.add(defaultDirRadio);
        defaultDirField = new JTextField();
        defaultDirField.setEditable(false);
        defaultDirPanel.add(defaultDirRadio, BorderLayout.NORTH);
        defaultDirPanel.add(defaultDirField, BorderLayout.CENTER);
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        centralPanel.add(defaultDirPanel, gbc);

        gbc.gridy = 1;
        gbc.weighty = 1.0;
        // Only this strut row has weighty 1.0, so it absorbs the spare height and pushes the
        // default row up and the other row down.
        centralPanel.add(Box.createVerticalStrut(30), gbc);

        gbc.weighty = 0;
        JPanel otherDirPanel = new JPanel(new BorderLayout(0, 10));
        otherDirRadio = new JRadioButton(ResolveMessage.resolve("OTHER_DIRECTORY"));
        otherDirRadio.addActionListener(e -> updateFieldsState());
        dirButtonGroup.add(otherDirRadio);
        JPanel otherDirInputPanel = new JPanel(new BorderLayout(5, 0));
        otherDirField = new JTextField();
        browseButton = new JButton(ResolveMessage.resolve("BROWSE"));
        browseButton.addActionListener(e -> selectFolder());
        otherDirInputPanel.add(otherDirField, BorderLayout.CENTER);
        otherDirInputPanel.add(browseButton, BorderLayout.EAST);
        otherDirPanel.add(otherDirRadio, BorderLayout.NORTH);
        otherDirPanel.add(otherDirInputPanel, BorderLayout.CENTER);
        gbc.gridy = 2;
        centralPanel.add(otherDirPanel, gbc);

        // Calling setSelected fires no action event, so updateFieldsState is called directly to
        // fill and enable the fields at start.
        defaultDirRadio.setSelected(true);
        updateFieldsState();

        return centralPanel;
    }

    /**
     * When the default radio is on, enables the read-only default field; otherwise enables the
     * editable field and the Browse button. The default text is recomputed each time the default
     * is chosen.
     */
    private void updateFieldsState() {
        boolean isDefaultSelected = defaultDirRadio.isSelected();
        defaultDirField.setEnabled(isDefaultSelected);
        otherDirField.setEnabled(!isDefaultSelected);
        browseButton.setEnabled(!isDefaultSelected);

        if (isDefaultSelected) {
            defaultDirField.setText(getDefaultModpackPath());
        }
    }

    /**
     * The OS name is lowercased and win is checked before mac, so any name containing win takes
     * the AppData Roaming layout. Names containing mac get the Library Application Support layout,
     * and all others a hidden folder directly in user.home.
     */
    private String getDefaultModpackPath() {
        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("win")) {
            return System.getProperty("user.home") + File.separator + "AppData" + File.separator + "Roaming" + File.separator + ".minecraft" + File.separator + "versions";
        } else if (os.contains("mac")) {
            return System.getProperty("user.home") + File.separator + "Library" + File.separator + "Application Support" + File.separator + "minecraft" + File.separator + "versions";
        } else {
            return System.getProperty("user.home") + File.separator + ".minecraft" + File.separator + "versions";
        }
    }

    private void selectFolder() {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fileChooser.setDialogTitle(ResolveMessage.resolve("BROWSE"));

        // A non-empty field becomes the chooser's starting directory; an empty field leaves the
        // chooser's own default.
        if (!otherDirField.getText().isEmpty()) {
            fileChooser.setCurrentDirectory(new File(otherDirField.getText()));
        }

        int result = fileChooser.showOpenDialog(this);
        // Cancel or closing the dialog leaves the field unchanged.
        if (result == JFileChooser.APPROVE_OPTION) {
            File selectedFolder = fileChooser.getSelectedFile();
            otherDirField.setText(selectedFolder.getAbsolutePath());
        }
    }

    /**
     * Returns the text of the field that matches the selected radio, without checking it here.
     */
    public String getSelectedPath() {
        if (defaultDirRadio.isSelected()) {
            return defaultDirField.getText();
        } else {
            return otherDirField.getText();
        }
    }
}
