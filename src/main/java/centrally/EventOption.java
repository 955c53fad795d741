/*
 * Lets the user pick the lowest event severity an EvtPane shows and hands the choice to the pane
 * through setMinSeverity. Combo positions are one less than severity numbers because the pane's
 * severities array keeps an empty label at position 0. The dialog is modal and is shown at the end
 * of its constructor, so `new EventOption(pane)` returns only after the dialog is disposed.
 */
package centrally;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * Options of an event pane: the lowest severity it shows. OK applies and closes, Apply applies,
 * Default sets the choice back to all events, Cancel and Escape close without applying.
 */
public class EventOption extends JDialog {
    EvtPane pane;
    JComboBox cbxSeverity = new JComboBox();
    JButton okBut = new JButton();
    JButton applyBut = new JButton();
    JButton defBut = new JButton();
    JButton cancelBut = new JButton();

    public EventOption(EvtPane pane) {
        super(pane, pane.mFrame.getProperty("EventOptionTitle"), true);
        this.pane = pane;
        MainFrame f = pane.mFrame;
        // Starting at 1 skips the empty label. With four entries the combo holds three items:
        // position 0 is severity 1, position 2 is severity 3.
        for (int i = 1; i < pane.severities.length; i++) {
            cbxSeverity.addItem(pane.severities[i]);
        }
        // This preselects the pane's current threshold. For example, minSeverity 3 selects
        // position 2. A minSeverity of 0 or below would give an invalid index.
        cbxSeverity.setSelectedIndex(pane.minSeverity - 1);
        JPanel panCenter = new JPanel(new FlowLayout(FlowLayout.LEFT));
        panCenter.add(new JLabel(f.getProperty("EventOptionSeverity")));
        panCenter.add(cbxSeverity);
        okBut.setText(f.getProperty("ButOk"));
        applyBut.setText(f.getProperty("ButApply"));
        defBut.setText(f.getProperty("ButDefault"));
        cancelBut.setText(f.getProperty("ButCancel"));
        okBut.addActionListener(new EventOption_okBut_actionAdapter(this));
        applyBut.addActionListener(new EventOption_applyBut_actionAdapter(this));
        defBut.addActionListener(new EventOption_defBut_actionAdapter(this));
        cancelBut.addActionListener(new EventOption_cancelBut_actionAdapter(this));
        JPanel panButton = new JPanel();
        panButton.add(okBut);
        panButton.add(applyBut);
        panButton.add(defBut);
        panButton.add(cancelBut);
        getContentPane().add(panCenter, BorderLayout.CENTER);
        getContentPane().add(panButton, BorderLayout.SOUTH);
        // Escape is bound on the root pane for the whole focused window, so it cancels whichever
        // control has focus.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
        getRootPane().getActionMap().put("cancel", new EventOption_cancelAction(this));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        setLocationRelativeTo(pane);
        // This call blocks, because the dialog is modal. Everything the dialog needs must be set
        // up before it.
        setVisible(true);
    }

    void okBut_actionPerformed(ActionEvent e) {
        // Apply runs before dispose so the pane is updated while the combo still holds the choice.
        applyBut_actionPerformed(e);
        dispose();
    }

    void applyBut_actionPerformed(ActionEvent e) {
        // This converts the combo position back to a severity. For example, position 1 becomes 2,
        // and the pane rebuilds its table at once.
        pane.setMinSeverity(cbxSeverity.getSelectedIndex() + 1);
    }

    void defBut_actionPerformed(ActionEvent e) {
        // This only moves the combo to severity 1. The pane is unchanged until Apply or OK.
        cbxSeverity.setSelectedIndex(0);
    }

    void cancelBut_actionPerformed(ActionEvent e) {
        dispose();
    }
}
