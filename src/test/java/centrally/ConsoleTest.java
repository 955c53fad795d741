/*
 * Drives the console end to end through its Swing UI, as a user would. Class setup clears the
 * console's files in the working folder, writes proxy.txt and cm_customize.sets, packs
 * MainApp.class into newRAIDMgr.jar, starts an AgentStandIn from a fixture, launches MainApp and
 * waits for its MainFrame. The tests run in name order and each relies on what earlier ones left
 * behind: agents added or removed, event filters, the fixture being served. Helpers poll with
 * waitFor instead of fixed sleeps. Clicks that open modal dialogs go through invokeLater, and
 * reads that must finish before an assertion go through invokeAndWait.
 */
package centrally;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import jalterix.Agent;
import jalterix.Code;
import jalterix.Device;
import jalterix.DeviceEntry;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.security.Permission;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JToolTip;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.AgentStandIn;
import tool.IftThread;

/**
 * The console started by MainApp in the working folder, watching the stand-in's
 * proxy agent, used through its menus, popups and dialogs in the order a user would.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConsoleTest {
    /**
     * Can be overridden with -Dfixture. c09b reads this file again and drops one section, so it
     * must be a text file whose controller sections each begin with a line starting "controller".
     */
    static final String FIXTURE = System.getProperty("fixture", "stubs/standin/fixture.txt");
    static AgentStandIn standIn;
    static MainFrame frame;

    /**
     * Runs once before every test, so the console under test and the AgentStandIn are shared by
     * all tests in order.
     */
    @BeforeClass
    public static void start() throws Exception {
        // Deleting these files keeps settings and logs of earlier runs from leaking in; c01 and
        // c10 search cm_log.txt for lines this run writes.
        for (String f : new String[] { "cm_cfg.sets", "cm_ctlrs.txt", "cm_log.txt" }) new File(f).delete();
        write("proxy.txt", "127.0.0.1\n");
        write("cm_customize.sets", "log=true\n");
        // Leaves a newRAIDMgr.jar in the working folder that holds MainApp.class under its package
        // path, copied from the test's classpath.
        JarOutputStream jar = new JarOutputStream(new FileOutputStream("newRAIDMgr.jar"));
        jar.putNextEntry(new JarEntry("newraidmgr/MainApp.class"));
        InputStream in = newraidmgr.MainApp.class.getResourceAsStream("MainApp.class");
        // Copies one byte at a time until read returns -1 at the end of the class file.
        for (int b; (b = in.read()) >= 0;) jar.write(b);
        jar.close();
        standIn = new AgentStandIn(FIXTURE, 0, RootAgentHandler.PROXY_PORT);
        MainApp.main(new String[0]);
        // Blocks until a MainFrame is showing, for 25 seconds at most. Every test reaches the
        // console through this frame.
        frame = waitFor(new Callable<MainFrame>() {
            public MainFrame call() {
                for (Frame f : Frame.getFrames()) if (f instanceof MainFrame && f.isShowing()) return (MainFrame) f;
                return null;
            }
        });
    }

    @AfterClass
    public static void stop() throws Exception {
        // Closes whichever AgentStandIn is current; after c09b that is the second one it created.
        standIn.close();
    }

    // ---- helpers ----

    static void write(String file, String text) throws Exception {
        // FileWriter replaces any earlier content, so proxy.txt holds exactly the text given.
        FileWriter w = new FileWriter(file);
        w.write(text);
        w.close();
    }

    static String read(String file) throws Exception {
        StringBuffer s = new StringBuffer();
        BufferedReader r = new BufferedReader(new FileReader(file));
        // Every line gets a '\n', even a last line without one. That is why c02 and c08 compare
        // proxy.txt against text ending in a newline.
        for (String l; (l = r.readLine()) != null;) s.append(l).append('\n');
        r.close();
        return s.toString();
    }

    /** Polls until the answer is neither null nor false, for 25 seconds at most. */
    static <T> T waitFor(Callable<T> c) throws Exception {
        // 250 tries with 100 ms sleeps gives about 25 seconds; time spent inside c.call comes on
        // top of that.
        for (int i = 0; i < 250; i++) {
            T t = c.call();
            // Treating Boolean.FALSE as "not yet" lets one helper poll both for conditions and for
            // objects such as a window once it is found.
            if (t != null && !Boolean.FALSE.equals(t)) return t;
            Thread.sleep(100);
        }
        throw new AssertionError("waited in vain");
    }

    static void edt(Runnable r) throws Exception {
        // Waits until r has run on the event thread. An exception thrown in r reaches the caller
        // wrapped in an InvocationTargetException.
        SwingUtilities.invokeAndWait(r);
    }

    static void later(Runnable r) {
        // Does not wait. Clicks that open a modal dialog must use this, because the dialog blocks
        // the event-thread call until it closes, and waiting for that call would hang the test.
        SwingUtilities.invokeLater(r);
    }

    /**
     * A null title matches any title; type narrows the match to dialogs of one class, such as
     * EventOption.
     */
    static JDialog dialog(final Class type, final String title) throws Exception {
        return waitFor(new Callable<JDialog>() {
            public JDialog call() {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing() && type.isInstance(w)
                            && (title == null || title.equals(((JDialog) w).getTitle()))) return (JDialog) w;
                }
                return null;
            }
        });
    }

    /**
     * Searches depth first through nested containers and appends every match to found. The list is
     * returned so calls can be chained.
     */
    static <T extends Component> List<T> find(Container c, Class<T> type, List<T> found) {
        for (Component x : c.getComponents()) {
            if (type.isInstance(x)) found.add(type.cast(x));
            if (x instanceof Container) find((Container) x, type, found);
        }
        return found;
    }

    /**
     * Clicks the first button whose text is exactly text, asynchronously. It returns before the
     * click has run, so callers then wait for its effect.
     */
    static void press(Container c, String text) throws Exception {
        for (final AbstractButton b : find(c, AbstractButton.class, new ArrayList<AbstractButton>())) {
            if (text.equals(b.getText())) {
                later(new Runnable() {
                    public void run() {
                        b.doClick();
                    }
                });
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** The message of the option pane the console shows next under title; it is closed with OK. */
    static String message(final String title) throws Exception {
        // The JOptionPane check makes the helper skip same-titled dialogs that hold no option
        // pane.
        JDialog d = waitFor(new Callable<JDialog>() {
            public JDialog call() {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())
                            && !find((JDialog) w, JOptionPane.class, new ArrayList<JOptionPane>()).isEmpty()) return (JDialog) w;
                }
                return null;
            }
        });
        JOptionPane pane = find(d, JOptionPane.class, new ArrayList<JOptionPane>()).get(0);
        // getMessage returns an Object, so it is turned into text before the pane goes away.
        String text = String.valueOf(pane.getMessage());
        press(d, "OK");
        // Waiting for the pane to close keeps the next lookup under the same title from finding
        // this one again.
        waitGone(d);
        return text;
    }

    static void waitGone(final Window w) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !w.isShowing();
            }
        });
    }

    static RootAgentHandler handler(final String ip) throws Exception {
        return waitFor(new Callable<RootAgentHandler>() {
            public RootAgentHandler call() {
                // Goes through the tabs by title and returns the handler of the RootAgentPanel on
                // the matching tab. It keeps polling until that tab exists.
                for (int i = 0; i < frame.tpanRootList.getTabCount(); i++) {
                    if (ip.equals(frame.tpanRootList.getTitleAt(i))) return ((RootAgentPanel) frame.tpanRootList.getComponentAt(i)).handler;
                }
                return null;
            }
        });
    }

    static DevicePanel tile(RootAgentHandler h, String name) {
        // Reads the components from the test thread and returns null when no DevicePanel has a
        // device whose ctlrName matches. tile therefore doubles as an absence check in c09b and
        // c09c.
        for (Component c : h.agentPanel.mainPanel2.getComponents()) {
            if (c instanceof DevicePanel && name.equals(((DevicePanel) c).device.ctlrName)) return (DevicePanel) c;
        }
        return null;
    }

    static DevicePanel waitTile(final RootAgentHandler h, final String name) throws Exception {
        return waitFor(new Callable<DevicePanel>() {
            public DevicePanel call() {
                return tile(h, name);
            }
        });
    }

    static void waitStatus(final RootAgentHandler h, final int status) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return h.getStatus() == status;
            }
        });
    }

    static String tabTip(String ip) {
        // The tab must exist: indexOfTab gives -1 otherwise, and getToolTipTextAt rejects that
        // index.
        return frame.tpanRootList.getToolTipTextAt(frame.tpanRootList.indexOfTab(ip));
    }

    /** Right click on the tab of ip: the console's popup; the item whose text starts so is chosen. */
    static void tabPopup(final String ip, String item) throws Exception {
        // Clicks 5 pixels inside the tab's bounds with BUTTON3 and popupTrigger false, so the
        // console's click handler must be reacting to the button number.
        final Rectangle r = frame.tpanRootList.getBoundsAt(frame.tpanRootList.indexOfTab(ip));
        edt(new Runnable() {
            public void run() {
                frame.tpanRootList_mouseClicked(new MouseEvent(frame.tpanRootList, MouseEvent.MOUSE_CLICKED,
                        System.currentTimeMillis(), 0, r.x + 5, r.y + 5, 1, false, MouseEvent.BUTTON3));
            }
        });
        // By the time edt returns, the handler has filled mnuPopup, so its items can be chosen at
        // once.
        choose(frame.mnuPopup.getComponents(), item);
    }

    static void choose(Component[] items, String text) {
        for (Component c : items) {
            final JMenuItem m = (JMenuItem) c;
            // Matches by prefix because some items carry the agent's name, e.g. "Remove root agent
            // localhost".
            if (m.getText().startsWith(text)) {
                later(new Runnable() {
                    public void run() {
                        m.doClick();
                    }
                });
                return;
            }
        }
        throw new AssertionError("no item " + text);
    }

    static void tilePopup(final DevicePanel p, String item) throws Exception {
        edt(new Runnable() {
            public void run() {
                // A single click on the tile's icon label at (5, 5). Once edt returns, the test
                // expects pmnu to hold the tile's items.
                p.mouseClicked(new MouseEvent(p.myIconLabel, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false));
            }
        });
        choose(p.pmnu.getComponents(), item);
    }

    // ---- what a user does, in order ----

    @Test
    public void c01Start() throws Exception {
        assertEquals("Central Management", frame.getTitle());
        assertEquals("System", frame.menuSys.getText());
        assertEquals("Add root agent...", frame.mitmAddRoot.getText());
        assertEquals("Exit", frame.mitmExit.getText());
        // The single tab comes from proxy.txt as written in start.
        assertEquals(1, frame.tpanRootList.getTabCount());
        assertEquals("127.0.0.1", frame.tpanRootList.getTitleAt(0));
        // Only red and green of the row colour are checked: 255 and 252.
        assertEquals(255, MainFrame.tableRowBackground.getRed());
        assertEquals(252, MainFrame.tableRowBackground.getGreen());
        // The line is in the log because start enabled logging with log=true in cm_customize.sets.
        assertTrue(read("cm_log.txt").contains("Polling Thread"));
    }

    @Test
    public void c02AddRootAgent() throws Exception {
        // Opening the Root agent dialog is modal, so the click must not be waited for.
        later(new Runnable() {
            public void run() {
                frame.mitmAddRoot.doClick();
            }
        });
        // Three answers in a row. After an unknown host and after a duplicate, the test expects a
        // message and then the same dialog again; the third answer is accepted.
        answerWith("no-such-host.invalid");
        assertEquals("This host cannot be found.", message("Root agent"));
        answerWith("127.0.0.1");
        assertEquals("This agent is already listed.", message("Root agent"));
        answerWith("localhost");
        // An accepted agent is appended to proxy.txt after the existing line.
        assertEquals("127.0.0.1\nlocalhost\n", read("proxy.txt"));
        assertEquals("localhost", frame.tpanRootList.getTitleAt(handlerIndex("localhost")));
    }

    static void answerWith(String input) throws Exception {
        final JDialog d = dialog(JDialog.class, "Root agent");
        final JTextField field = find(d, JTextField.class, new ArrayList<JTextField>()).get(0);
        final String text = input;
        edt(new Runnable() {
            public void run() {
                field.setText(text);
            }
        });
        press(d, "OK");
        waitGone(d);
    }

    static int handlerIndex(String ip) throws Exception {
        handler(ip);
        return frame.tpanRootList.indexOfTab(ip);
    }

    @Test
    public void c03Poll() throws Exception {
        RootAgentHandler h = handler("127.0.0.1");
        waitStatus(h, RootAgentHandler.STATUS_READY);
        waitTile(h, "ctl-a");
        assertNotNull(waitTile(h, "ctl-b"));
        // the controller with uid 0 is counted but gets no tile
        assertEquals(2, h.agentPanel.mainPanel2.getComponentCount());
        assertEquals("127.0.0.1: ready", tabTip("127.0.0.1"));
        // Row i holds the tab tooltip and the status label expected after setStatus(i). A null
        // label is not checked for that status.
        String[][] shown = { { "127.0.0.1: off line", "Cannot connect to 127.0.0.1" },
                { "127.0.0.1: connecting", "Connecting to 127.0.0.1..." }, { "127.0.0.1: ready", "127.0.0.1: 3 controllers" },
                { "127.0.0.1: querying", "Querying 127.0.0.1..." }, { "127.0.0.1: controller error", null },
                { "127.0.0.1: not supported", null } };
        // s runs from 5 down to 0 and is mapped so that 2 and 0 swap. The statuses set are
        // therefore 5, 4, 3, 0, 1, 2, ending with 2 ("ready"), which leaves the tab as later tests
        // expect.
        for (int s = 5; s >= 0; s--) {
            final int status = s == 0 ? 2 : s == 2 ? 0 : s;
            final RootAgentHandler x = h;
            edt(new Runnable() {
                public void run() {
                    x.setStatus(status);
                }
            });
            assertEquals(shown[status][0], tabTip("127.0.0.1"));
            if (shown[status][1] != null) assertEquals(shown[status][1], frame.labStatus.getText());
        }
    }

    @Test
    public void c04Errors() throws Exception {
        RootAgentHandler h = handler("127.0.0.1");
        final DevicePanel b = waitTile(h, "ctl-b");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waits until ctl-b's tile reaches status 4 before its error keys are read.
                return b.status == 4;
            }
        });
        // Copying into a TreeMap sorts the keys, so the string does not depend on the HashMap's
        // order.
        assertEquals("[202, 203, 204]", new java.util.TreeMap(b.errInforMap).keySet().toString());
        // Opens a connection of its own with Code.GUI on the AgentStandIn's port and mutes the
        // beeper there. The console should then notice this through its own polling: error 209 on
        // ctl-a and a "Beeper muted" event.
        Device d = new Device(null, "127.0.0.1", standIn.getPort(), Code.GUI, false);
        d.miscMuteBeeper();
        d.close();
        final DevicePanel a = tile(h, "ctl-a");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return a.errInforMap.containsKey(new Integer(209));
            }
        });
        // painting the tooltip of new events fetches them, off the event thread
        final long[] took = new long[1];
        edt(new Runnable() {
            public void run() {
                long start = System.currentTimeMillis();
                JToolTip tip = ((JLabel) a.myIconLabel).createToolTip();
                tip.setSize(tip.getPreferredSize());
                tip.paint(new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB).getGraphics());
                took[0] = System.currentTimeMillis() - start;
            }
        });
        // The paint, including the tooltip that lists new events, must finish on the event thread
        // within 500 ms.
        assertTrue(took[0] + " ms", took[0] < 500);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // evtList is read under the panel's lock, so the test never sees it while it is
                // being changed.
                synchronized (a) {
                    return a.evtList.size() > 0 && "Beeper muted".equals(((jalterix.event.Event) a.evtList.getLast()).text);
                }
            }
        });
    }

    @Test
    public void c05ViewEvents() throws Exception {
        final DevicePanel b = tile(handler("127.0.0.1"), "ctl-b");
        tilePopup(b, "View events");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // ctl-b's event window is expected to show two rows; column 3 holds the text and
                // column 2 the severity.
                return b.evtPane.isShowing() && b.evtPane.model.getRowCount() == 2;
            }
        });
        assertEquals("Drive 0.1 failed", b.evtPane.model.getValueAt(0, 3));
        assertEquals("Critical", b.evtPane.model.getValueAt(0, 2));
    }

    @Test
    public void c06EventOptions() throws Exception {
        final EvtPane pane = tile(handler("127.0.0.1"), "ctl-b").evtPane;
        edt(new Runnable() {
            public void run() {
                // A right-button press with popupTrigger true opens the table's popup, and it is
                // visible once edt returns.
                pane.evtTable_mousePressed(new MouseEvent(pane.evtTable, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                        0, 5, 5, 1, true, MouseEvent.BUTTON3));
            }
        });
        assertTrue(pane.popup.isVisible());
        choose(pane.popup.getComponents(), "Event options");
        final EventOption o = (EventOption) dialog(EventOption.class, null);
        edt(new Runnable() {
            public void run() {
                // Applying severity index 2 leaves one of the two rows.
                o.cbxSeverity.setSelectedIndex(2);
                o.applyBut.doClick();
            }
        });
        assertEquals(1, pane.model.getRowCount());
        edt(new Runnable() {
            public void run() {
                // Default only resets the dialog's controls: the combo box goes back to 0 while
                // the table keeps its filtered row until OK applies the setting.
                o.defBut.doClick();
            }
        });
        assertEquals(0, o.cbxSeverity.getSelectedIndex());
        assertEquals(1, pane.model.getRowCount());
        press(o, "OK");
        waitGone(o);
        assertEquals(2, pane.model.getRowCount());

        later(new Runnable() {
            public void run() {
                // Constructed on the event thread with invokeLater because the dialog is modal.
                new EventOption(pane);
            }
        });
        final EventOption p = (EventOption) dialog(EventOption.class, null);
        edt(new Runnable() {
            public void run() {
                p.cbxSeverity.setSelectedIndex(1);
                // Firing the root pane's "cancel" action closes the dialog. Since the table still
                // shows both rows, index 1 was thrown away.
                p.getRootPane().getActionMap().get("cancel").actionPerformed(null);
            }
        });
        waitGone(p);
        assertEquals(2, pane.model.getRowCount());
    }

    @Test
    public void c06bShowAgentLog() throws Exception {
        RootAgentHandler h = handler("127.0.0.1");
        final List<Window> panes = new ArrayList<Window>();
        // Records the tiles' own event windows so the search below finds only the new agent-wide
        // one.
        for (String name : new String[] { "ctl-a", "ctl-b" }) panes.add(tile(h, name).evtPane);
        tabPopup("127.0.0.1", "Show agent event log");
        final EvtPane pane = waitFor(new Callable<EvtPane>() {
            public EvtPane call() {
                for (Window w : Window.getWindows()) if (w instanceof EvtPane && w.isShowing() && !panes.contains(w)) return (EvtPane) w;
                return null;
            }
        });
        // ctl-a: two valid events of the fixture and "Beeper muted"; ctl-b: two
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return pane.model.getRowCount() == 5 && "Events".equals(pane.getTitle());
            }
        });
        edt(new Runnable() {
            public void run() {
                // Raising the minimum severity to 3 leaves just the critical drive failure, so the
                // filter works on this window alone.
                pane.setMinSeverity(3);
            }
        });
        assertEquals(1, pane.model.getRowCount());
        assertEquals("Drive 0.1 failed", pane.model.getValueAt(0, 3));
        // Disposed so that later window searches do not find it.
        pane.dispose();
    }

    @Test
    public void c07AddController() throws Exception {
        RootAgentHandler h = handler("127.0.0.1");
        // Each row holds the IP, the port text, the expected message and that message's title.
        // Only the last is expected to succeed, with 58633 as the new controller's port.
        String[][] tries = { { "", "58632", "The IP address is empty or cannot be found.", "Error" },
                { "127.0.0.1", "port", "The port must be a number.", "Error" },
                { "127.0.0.1", "1234", "The agent could not add the controller.", "Error" },
                { "127.0.0.1", "58633", "The controller was added.", "Add controller" } };
        for (final String[] t : tries) {
            tabPopup("127.0.0.1", "Add controller");
            final AddControllerDialog d = (AddControllerDialog) dialog(AddControllerDialog.class, "Add controller");
            edt(new Runnable() {
                public void run() {
                    d.input_Ip.setText(t[0]);
                    d.input_Port.setText(t[1]);
                }
            });
            press(d, "OK");
            assertEquals(t[2], message(t[3]));
            // After an error the dialog may still be open and is cancelled; after the success it
            // has already closed.
            if (d.isShowing()) {
                press(d, "Cancel");
                waitGone(d);
            }
        }
        assertNotNull(waitTile(h, "ctl-c"));
    }

    @Test
    public void c07bDropWhileQuerying() throws Exception {
        final RootAgentHandler h = handler("localhost");
        waitStatus(h, RootAgentHandler.STATUS_READY);
        final RootAgentPanel shown = h.agentPanel;
        // pollLock and queryThread are private, so reflection opens them.
        Field lock = MainFrame.class.getDeclaredField("pollLock"), thread = RootAgentHandler.class.getDeclaredField("queryThread");
        lock.setAccessible(true);
        thread.setAccessible(true);
        final Thread query = (Thread) thread.get(h);
        // no poll meanwhile; the connection drops while the pass hands on the controllers' errors
        synchronized (lock.get(frame)) {
            h.agentPanel = new RootAgentPanel(frame, h) {
                public void setDevicesStatus(DeviceEntry device, HashMap errInfo) {
                    h.agentPanel = shown;
                    h.notifyCall(Code.agent_connect_down, 0, 0);
                }
            };
            h.query();
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    // Done when the override has run and the query thread is parked in WAITING,
                    // i.e. the pass finished instead of hanging, all while pollLock is still held.
                    return h.agentPanel == shown && query.getState() == Thread.State.WAITING;
                }
            });
            assertEquals(RootAgentHandler.STATUS_OFFLINE, h.getStatus());
        }
        // the next poll connects again
        waitStatus(h, RootAgentHandler.STATUS_READY);
    }

    @Test
    public void c08RemoveRootAgent() throws Exception {
        final RootAgentHandler h = handler("localhost");
        // Removing the agent is expected to drop its tab, leave the handler offline and take its
        // line out of proxy.txt.
        tabPopup("localhost", "Remove root agent localhost");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return frame.tpanRootList.indexOfTab("localhost") < 0;
            }
        });
        assertEquals(RootAgentHandler.STATUS_OFFLINE, h.getStatus());
        assertEquals("127.0.0.1\n", read("proxy.txt"));
    }

    @Test
    public void c09Connect() throws Exception {
        tilePopup(tile(handler("127.0.0.1"), "ctl-a"), "Connect");
        final ConnectDialog d = (ConnectDialog) dialog(ConnectDialog.class, null);
        edt(new Runnable() {
            public void run() {
                d.cbxUsrLv.setSelectedIndex(1);
                // A password with a space, a quote and a dollar sign must reach the launched
                // program as one argument, unchanged, as the expected command line below shows.
                d.txtPassword.setText("pa ss'w$x");
            }
        });
        press(d, "Connect");
        String started = waitFor(new Callable<String>() {
            public String call() throws Exception {
                // ps lists pid and arguments. split(" ", 2) separates the pid from the rest,
                // /bin/sh wrappers are skipped, and the last matching java process wins.
                Process ps = Runtime.getRuntime().exec(new String[] { "ps", "-eo", "pid,args" });
                BufferedReader r = new BufferedReader(new InputStreamReader(ps.getInputStream()));
                String found = null;
                for (String l; (l = r.readLine()) != null;) {
                    String[] pidArgs = l.trim().split(" ", 2);
                    if (pidArgs[1].contains("java") && pidArgs[1].contains(" newraidmgr.MainApp ") && !pidArgs[1].startsWith("/bin/sh")) found = l.trim();
                }
                return found;
            }
        });
        // only the program this test started ends
        Runtime.getRuntime().exec(new String[] { "kill", started.split(" ")[0] }).waitFor();
        assertTrue(started, started.endsWith(" newraidmgr.MainApp 1715004 127.0.0.1 0 58632 false 1 pa ss'w$x"));
        // a program that prints more than a pipe holds does not stop the launch
        Thread launch = new Thread() {
            public void run() {
                d.nativeCmd("head -c 200000 /dev/zero");
            }
        };
        launch.start();
        // Waits at most 20 seconds, so a launch that stays blocked fails the test instead of
        // stalling it.
        launch.join(20000);
        assertFalse(launch.isAlive());
    }

    @Test
    public void c09bDroppedAgentAndItsControllers() throws Exception {
        RootAgentHandler h = handler("127.0.0.1");
        // Closing the AgentStandIn cuts the console off from its agent.
        standIn.close();
        waitStatus(h, RootAgentHandler.STATUS_OFFLINE);
        assertEquals("127.0.0.1: off line", tabTip("127.0.0.1"));
        // the agent comes back without ctl-b: the next poll reconnects and its tile goes
        StringBuffer fixture = new StringBuffer();
        boolean skip = false;
        for (String line : read(FIXTURE).split("\n")) {
            // skip is set at each line starting "controller" and stays the same until the next
            // one. Only the section whose controller line contains 0x2C3D4E is dropped; lines
            // before the first controller line are kept.
            if (line.startsWith("controller")) skip = line.contains("0x2C3D4E");
            if (!skip) fixture.append(line).append('\n');
        }
        write("fixture-without-b.txt", fixture.toString());
        // Replaces the static field, so stop closes this one.
        standIn = new AgentStandIn("fixture-without-b.txt", 0, RootAgentHandler.PROXY_PORT);
        waitStatus(h, RootAgentHandler.STATUS_READY);
        final RootAgentHandler x = h;
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return tile(x, "ctl-b") == null && tile(x, "ctl-a") != null;
            }
        });
    }

    @Test
    public void c09cRefresh() throws Exception {
        final RootAgentHandler h = handler("127.0.0.1");
        // no more polling: the thread is restarted, makes its pass and then waits ten minutes
        // and the query thread it woke has ended its pass and paused again
        Field time = MainFrame.class.getDeclaredField("poolingTime"), thread = MainFrame.class.getDeclaredField("pollingThread");
        final Field query = RootAgentHandler.class.getDeclaredField("queryThread"), pass = IftThread.class.getDeclaredField("status");
        time.setAccessible(true);
        thread.setAccessible(true);
        query.setAccessible(true);
        pass.setAccessible(true);
        // 600000 ms is ten minutes, longer than the rest of the run.
        time.setInt(frame, 600000);
        final Thread old = (Thread) thread.get(frame);
        old.interrupt();
        final Field t = thread;
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Thread polling = (Thread) t.get(frame);
                // Waits for a different thread object that has made its pass and is sleeping out
                // the new interval.
                if (polling == old || polling.getState() != Thread.State.TIMED_WAITING) return false;
                Object q = query.get(h);
                // IftThread changes status only in synchronized methods, so it is read under the
                // same lock.
                synchronized (q) {
                    return pass.getInt(q) == IftThread.STATUS_PAUSE && h.getStatus() == RootAgentHandler.STATUS_READY;
                }
            }
        });
        // A separate Agent connection adds the controller on port 58633 behind the console's back.
        Agent second = new Agent("127.0.0.1", RootAgentHandler.PROXY_PORT, (byte) 4, false);
        second.addPrimaryIP("127.0.0.1", 58633);
        second.close();
        Thread.sleep(500);
        // Half a second later the console still has no tile for ctl-c, since no poll is due; the
        // Refresh click that follows must bring it in.
        assertNull(tile(h, "ctl-c"));
        later(new Runnable() {
            public void run() {
                frame.mitmRefresh.doClick();
            }
        });
        assertNotNull(waitTile(h, "ctl-c"));
    }

    @Test
    public void c10Exit() throws Exception {
        final RootAgentHandler h = handler("127.0.0.1");
        // This manager allows everything except System.exit, which it turns into a
        // SecurityException carrying "exit " and the status. The test JVM survives the console's
        // exit.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission p) {
            }

            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        final String[] exit = new String[1];
        try {
            // The click runs on the event thread and the exception is caught there, because
            // invokeAndWait would hand it back wrapped.
            edt(new Runnable() {
                public void run() {
                    try {
                        frame.mitmExit.doClick();
                    } catch (SecurityException e) {
                        exit[0] = e.getMessage();
                    }
                }
            });
        } finally {
            // Removed in finally so that other code in the same JVM can exit normally again.
            System.setSecurityManager(null);
        }
        assertEquals("exit 0", exit[0]);
        assertEquals(RootAgentHandler.STATUS_OFFLINE, h.getStatus());
        // Expects the console to log its shutdown and take the agent offline before it calls exit.
        assertTrue(read("cm_log.txt").contains("Application closed!!"));
    }
}
