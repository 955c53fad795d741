/*
 * Keeps every valid event received in the events list, and puts in the table only those whose
 * severity is at least minSeverity. notify filters each batch on the caller's thread and hands the
 * copy to the event thread, where the list and the table both grow. setMinSeverity, reached from
 * EventOption, clears the table and refills it from the list, so events hidden by a higher
 * threshold come back when it is lowered.
 */
package centrally;

import jalterix.event.Event;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * Lists the valid events of one controller, or of every controller of an agent, as they arrive
 * batch by batch. The table's popup opens EventOption, which sets the lowest severity shown.
 */
public class EvtPane extends JDialog {
    /**
     * Position 0 is empty so that severities 1 to 3 index their labels directly.
     */
    String[] severities;

    MainFrame mFrame;
    JTable evtTable = new JTable();
    /**
     * No cell can be edited; the table only shows events.
     */
    DefaultTableModel model = new DefaultTableModel() {
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };
    JPopupMenu popup = new JPopupMenu();
    /**
     * This holds all valid events in arrival order, whatever the current filter. It is changed
     * only on the event thread.
     */
    List events = new ArrayList();
    /** Events below this severity are not shown. */
    int minSeverity = 1;

    public EvtPane(MainFrame mFrame) {
        super(mFrame, mFrame.getProperty("EvtPaneTitle"), false);
        this.mFrame = mFrame;
        severities = new String[] { "", mFrame.getProperty("EvtPaneNotification"), mFrame.getProperty("EvtPaneWarning"),
                mFrame.getProperty("EvtPaneCritical") };
        model.setColumnIdentifiers(new Object[] { mFrame.getProperty("EvtPaneIndex"), mFrame.getProperty("EvtPaneTime"),
                mFrame.getProperty("EvtPaneSeverity"), mFrame.getProperty("EvtPaneEvent") });
        evtTable.setModel(model);
        evtTable.setBackground(MainFrame.tableRowBackground);
        evtTable.setForeground(MainFrame.tableRowForeground);
        evtTable.getTableHeader().setBackground(MainFrame.tableHeaderBackground);
        evtTable.getTableHeader().setForeground(MainFrame.tableHeaderForeground);
        evtTable.addMouseListener(new EvtPane_evtTable_mouseAdapter(this));
        JMenuItem option = new JMenuItem(mFrame.getProperty("EventOptionTitle"));
        option.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                new EventOption(EvtPane.this);
            }
        });
        popup.add(option);
        JScrollPane scroll = new JScrollPane(evtTable);
        // The same listener on the scroll pane lets the popup open from the empty area below the
        // last row.
        scroll.addMouseListener(new EvtPane_evtTable_mouseAdapter(this));
        getContentPane().add(scroll, BorderLayout.CENTER);
        setSize(new Dimension(640, 400));
        // Hiding rather than disposing keeps the collected events for the next time the pane is
        // shown.
        setDefaultCloseOperation(HIDE_ON_CLOSE);
    }

    /** Appends the valid events of the batch; the list is copied at once, since the caller reuses it. */
    public void notify(List batch) {
        // Filtering happens here, before the hand-off, so later changes to batch by its caller
        // cannot reach the rows added later.
        final List copy = new ArrayList();
        for (int i = 0; i < batch.size(); i++) {
            if (((Event) batch.get(i)).isValid()) {
                copy.add(batch.get(i));
            }
        }
        // Table model changes must run on the event thread, which also keeps events and the table
        // in step with setMinSeverity.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                events.addAll(copy);
                for (int i = 0; i < copy.size(); i++) {
                    addRow((Event) copy.get(i));
                }
            }
        });
    }

    /** Shows the events again with the lowest severity given. */
    void setMinSeverity(int severity) {
        minSeverity = severity;
        // setRowCount(0) removes all rows. The loop then re-adds the events that pass the new
        // threshold, in their original order.
        model.setRowCount(0);
        for (int i = 0; i < events.size(); i++) {
            addRow((Event) events.get(i));
        }
    }

    private void addRow(Event evt) {
        // With the default threshold of 1, events of severity 0 or below are never shown.
        if (evt.severity >= minSeverity) {
            // Severity 2 is shown with severities[2]. A value outside 1 to 3, such as 7, is shown
            // as the text "7".
            model.addRow(new Object[] { new Long(evt.index), evt.time,
                    evt.severity > 0 && evt.severity < severities.length ? severities[evt.severity] : "" + evt.severity,
                    evt.text });
        }
    }

    void evtTable_mousePressed(MouseEvent e) {
        // The popup is checked on both press and release, because which of the two is the popup
        // trigger depends on the platform.
        if (e.isPopupTrigger()) {
            popup.show(e.getComponent(), e.getX(), e.getY());
        }
    }

    void evtTable_mouseReleased(MouseEvent e) {
        if (e.isPopupTrigger()) {
            popup.show(e.getComponent(), e.getX(), e.getY());
        }
    }
}
