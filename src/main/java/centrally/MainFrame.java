/*
 * Builds the main window, which shows one tab per root agent listed in proxy.txt and keeps those
 * agents polled. The constructor starts a memory monitor, then loads settings, language strings
 * and colors, then reads the agent and controller lists and creates a RootAgentHandler for each
 * agent, then builds the Swing layout and starts a polling thread. Polling runs from that thread
 * every poolingTime milliseconds and from the Refresh item, with pollLock keeping the two apart.
 * Each pass adds handlers and tabs for new entries, connects offline handlers and queries ready
 * ones. Tabs are matched to agents by their title, which is the agent's ip string.
 */
package centrally;

import jalterix.AgentException;
import jalterix.DeviceEntry;
import jalterix.IPEntry;
import jalterix.event.Event;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

import tool.SwingWorker;
import tool.UnicodeProperties;

public class MainFrame extends JFrame implements SetTextCall, Runnable {
    /**
     * Language constants index the language array set in the constructor: 0 is "en", 1 is "jp" and
     * 2 is "de".
     */
    static final int LANG_DEUTSCH = 2;

    static final int LANG_ENGLISH = 0;

    static final int LANG_JAPAN = 1;

    /**
     * Maps each IPEntry object taken from agentList to its RootAgentHandler. Lookups pass those
     * same entry objects, usually found through getRootAgent.
     */
    private Map agentHandlerList;

    /**
     * Agent entries read from proxy.txt, kept in file order. Tabs are built in this order, and
     * saveAgentList writes it back.
     */
    private List agentList;

    public static final String agentListFile = "proxy.txt";

    BorderLayout blayList;

    BorderLayout blayThis;

    public static Color buttonColor;

    public Properties cfg = new Properties();

    JPanel contentPane;

    private static Color defaultColor = new Color(255, 255, 255);

    public static Color errColor;

    FlowLayout flayStatus;

    public static Color frontViewBackground;

    /**
     * Cache of loaded icons, keyed by the path that was finally used to load them.
     */
    private Map imageMap;

    public JLabel labStatus;

    public UnicodeProperties lang;

    public UnicodeProperties langDef;

    /**
     * Index into language; it picks the language code put in place of #LANG# in the LangFile
     * setting.
     */
    int langType;

    String[] language;

    public static Color listSelectedForeground;

    PrintStream log;

    public static Color mainBackground;

    public static Color mainForeground;

    /**
     * Started first in initValue, before any settings are read, so it runs for the whole life of
     * the frame.
     */
    private MemoryMonitorThread memThread;

    JMenu menuSys;

    JMenuBar menubar;

    JMenuItem mitmAddRoot;

    JMenuItem mitmExit;

    JMenuItem mitmRefresh;

    JPopupMenu mnuPopup;

    JScrollPane panRootList;

    JPanel panStatus;

    /**
     * Created in the constructor and started at the end of jbInit. run replaces it with a fresh
     * thread when the running one is interrupted.
     */
    private Thread pollingThread;
    /**
     * A private lock taken by pollAgents, so a Refresh pass and a timed pass never overlap.
     */
    private final Object pollLock = new Object();

    /**
     * Pause in milliseconds between polling passes; 10000 gives one pass about every ten seconds,
     * plus the time the pass itself takes.
     */
    private int poolingTime;

    public static Color secondBackground;

    /**
     * After initProperty this may be the same object as setsDef, so entries loaded into it also
     * show through setsDef.
     */
    public Properties sets = new Properties();

    /**
     * Built-in defaults loaded from the default.sets resource. getSets and getCfg fall back to it
     * for keys missing from sets or cfg.
     */
    public Properties setsDef = new Properties();

    public static Color selectedBackground;

    public static Color selectedForeground;

    public static Color tableHeaderBackground;

    public static Color tableHeaderForeground;

    public static Color tableRowBackground;

    public static Color tableRowForeground;

    public static Color titleBackground;

    public static Color titleForeground;

    JTabbedPane tpanRootList;

    /**
     * Entries read from cm_ctlrs.txt in the same format as the agent list.
     */
    private List userCtlrList;

    public static final String userCtlrListFile = "cm_ctlrs.txt";

    static {
        // Every shared color starts white, except errColor. initProperty replaces all of them
        // except errColor with values from the settings.
        mainBackground = defaultColor;
        secondBackground = defaultColor;
        mainForeground = defaultColor;
        buttonColor = defaultColor;
        errColor = new Color(245, 152, 167);
        selectedBackground = defaultColor;
        selectedForeground = defaultColor;
        listSelectedForeground = defaultColor;
        tableHeaderBackground = defaultColor;
        tableHeaderForeground = defaultColor;
        tableRowBackground = defaultColor;
        tableRowForeground = defaultColor;
        titleBackground = defaultColor;
        titleForeground = defaultColor;
        frontViewBackground = defaultColor;
    }

    public MainFrame() {
        lang = new UnicodeProperties();
        langDef = new UnicodeProperties();
        // The collections are wrapped because the event thread, the polling thread and SwingWorker
        // threads all use them.
        imageMap = Collections.synchronizedMap(new HashMap());
        langType = LANG_ENGLISH;
        language = new String[] { "en", "jp", "de" };
        agentList = Collections.synchronizedList(new ArrayList());
        agentHandlerList = Collections.synchronizedMap(new HashMap());
        userCtlrList = Collections.synchronizedList(new ArrayList());
        poolingTime = 10000;
        // The polling thread runs this frame's run method. It is only started at the end of
        // jbInit, once the tabs exist.
        pollingThread = new Thread(this);
        memThread = new MemoryMonitorThread(this);
        blayThis = new BorderLayout();
        panRootList = new JScrollPane();
        panStatus = new JPanel();
        blayList = new BorderLayout();
        tpanRootList = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.WRAP_TAB_LAYOUT);
        menubar = new JMenuBar();
        menuSys = new JMenu();
        mitmAddRoot = new JMenuItem();
        mitmRefresh = new JMenuItem();
        mitmExit = new JMenuItem();
        mnuPopup = new JPopupMenu();
        labStatus = new JLabel();
        flayStatus = new FlowLayout();
        // Window events must be enabled so that processWindowEvent sees the close request and can
        // route it to the exit path.
        super.enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        // The order matters: initValue loads the colors and handlers that jbInit uses, and setText
        // needs the components jbInit lays out. An exception in any step is printed, and the steps
        // after it are skipped.
        try {
            initValue();
            jbInit();
            setText();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getCfg(String propName) {
        // Lookup goes from cfg to setsDef and then to the literal "not-defined", so the result is
        // never null. #P# is replaced before #BR#. For example "a#BR#b#P#c" becomes "a", newline,
        // "b", two newlines, "c".
        String tempProperty = cfg.getProperty(propName, setsDef.getProperty(propName, "not-defined"));
        String defLab = tempProperty.replaceAll("#P#", "\n\n");
        return defLab.replaceAll("#BR#", "\n");
    }

    public ImageIcon getImageIcon(String propName, String iconPath) {
        // Search order: an explicit path, or else the sets value for propName; then a file on
        // disk; then a classpath resource under images/. If none of these gives an icon with a
        // positive width, the default set's value under images/ is tried.
        ImageIcon icon = null;
        if (iconPath == null) {
            iconPath = getSets(propName);
        }
        if (iconPath != null) {
            // A cache hit returns at once, with no file or resource access.
            if (imageMap.containsKey(iconPath)) {
                icon = (ImageIcon) imageMap.get(iconPath);
            } else {
                try {
                    if (new File(iconPath).isFile()) {
                        icon = new ImageIcon(iconPath);
                    } else {
                        icon = new ImageIcon(MainFrame.class.getResource("images/" + iconPath));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (propName != null) {
                        System.err.println("icon (" + propName + ") not found: " + iconPath);
                    } else {
                        System.err.println("icon not found: " + iconPath);
                    }
                }
                // A null icon or a non-positive width means the first attempt did not load an
                // image. The fallback then uses the default set's value for propName, or, with no
                // propName, the same path under images/.
                if (icon == null || icon.getIconWidth() <= 0) {
                    if (propName != null) {
                        iconPath = "images/" + setsDef.getProperty(propName);
                    } else {
                        iconPath = "images/" + iconPath;
                    }
                    try {
                        icon = new ImageIcon(MainFrame.class.getResource(iconPath));
                    } catch (Exception ex) {
                        if (propName != null) {
                            System.err.println("icon (" + propName + ") not found in default sets: " + iconPath);
                        } else {
                            System.err.println("icon not found in default sets: " + iconPath);
                        }
                    }
                }
                // The icon is cached under iconPath as it now stands, which after the fallback is
                // the images/ resource path.
                if (icon != null) {
                    imageMap.put(iconPath, icon);
                }
            }
        }
        return icon;
    }

    public ImageIcon getImageIcon(String propName) {
        return getImageIcon(propName, null);
    }

    private void getListEntry(String fileName, List list) {
        list.clear();
        try (BufferedReader in = new BufferedReader(new FileReader(fileName))) {
            String s;
            while ((s = in.readLine()) != null) {
                String line = s.trim();
                if (!line.startsWith("//") && line.length() != 0) {
                    StringTokenizer token = new StringTokenizer(line);
                    String ip = token.nextToken().trim();
                    list.add(new IPEntry(ip));
                }
            }
        } catch (IOException e) {
            System.err.println("Cannot read the " + fileName);
        }
    }

    public String getProperty(String propName) {
        // Looks in the loaded language strings, then in the defaults, then returns "not-defined".
        // Unlike getSets, no #P# or #BR# markers are expanded.
        return lang.getProperty(propName, langDef.getProperty(propName, "not-defined"));
    }

    /**
     * A linear search that compares ip strings exactly. It returns the first matching entry, or
     * null when none matches.
     */
    private IPEntry getRootAgent(String ip) {
        Iterator i = agentList.iterator();
        while (i.hasNext()) {
            IPEntry entry = (IPEntry) i.next();
            if (entry.ip.equals(ip)) {
                return entry;
            }
        }
        return null;
    }

    public String getSets(String propName) {
        String tempProperty = sets.getProperty(propName, setsDef.getProperty(propName, "not-defined"));
        String defLab = tempProperty.replaceAll("#P#", "\n\n");
        return defLab.replaceAll("#BR#", "\n");
    }

    /**
     * When the "log" setting is exactly "true", standard out and standard error both go to
     * cm_log.txt, which is overwritten on each start. It runs after initProperty because it reads
     * that setting.
     */
    private void initLog() {
        
        if (getSets("log").equals("true")) {
            try {
                log = new PrintStream(new FileOutputStream("cm_log.txt"));
                System.setOut(log);
                System.setErr(log);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void initProperty() {
        try {
            // After the two assignments below, sets and cfg are the same object as setsDef, so the
            // later loads add entries into that one object.
            setsDef.load(MainFrame.class.getResourceAsStream("default.sets"));
            
            sets = setsDef;
            cfg = setsDef;
            // The LangFile setting has #LANG# replaced by the code for langType, for example "en"
            // for LANG_ENGLISH. The resource is read with the UTF-16 encoding argument.
            langDef.load(MainFrame.class.getResourceAsStream(getSets("LangFile").replaceAll("#LANG#", language[langType])), "UTF-16");
            lang = langDef;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Each optional file in the working directory is loaded over the current sets or cfg. If
        // it is missing or cannot be read, the field is set back to setsDef.
        try (FileInputStream in = new FileInputStream(new File("cm_customize.sets"))) {
            sets.load(in);
            System.out.println("customized-set file found.");
        } catch (Exception ex) {
            sets = setsDef;
        }
        try (FileInputStream in = new FileInputStream(new File("cm_cfg.sets"))) {
            cfg.load(in);
            System.out.println("customized-cfg file found.");
        } catch (Exception ex) {
            cfg = setsDef;
        }
        // Each channel is parsed with Integer.parseInt. A key that is absent from every set reads
        // as "not-defined" and makes parseInt throw. Color throws for values outside 0 to 255.
        // Either exception leaves initProperty and reaches the constructor's catch, which skips
        // the rest of the setup.
        mainBackground = new Color(Integer.parseInt(getSets("mainBackgroundColor_R")), Integer.parseInt(getSets("mainBackgroundColor_G")),
                Integer.parseInt(getSets("mainBackgroundColor_B")));
        secondBackground = new Color(Integer.parseInt(getSets("secondBackgroundColor_R")), Integer.parseInt(getSets("secondBackgroundColor_G")),
                Integer.parseInt(getSets("secondBackgroundColor_B")));
        mainForeground = new Color(Integer.parseInt(getSets("mainForegroundColor_R")), Integer.parseInt(getSets("mainForegroundColor_G")),
                Integer.parseInt(getSets("mainForegroundColor_B")));
        buttonColor = new Color(Integer.parseInt(getSets("buttonColor_R")), Integer.parseInt(getSets("buttonColor_G")), Integer.parseInt(getSets("buttonColor_B")));
        selectedBackground = new Color(Integer.parseInt(getSets("SelectedBackgroundColor_R")), Integer.parseInt(getSets("SelectedBackgroundColor_G")),
                Integer.parseInt(getSets("SelectedBackgroundColor_B")));
        selectedForeground = new Color(Integer.parseInt(getSets("SelectedForegroundColor_R")), Integer.parseInt(getSets("SelectedForegroundColor_G")),
                Integer.parseInt(getSets("SelectedForegroundColor_B")));
        listSelectedForeground = new Color(Integer.parseInt(getSets("listSelectedForegroundColor_R")), Integer.parseInt(getSets("listSelectedForegroundColor_G")),
                Integer.parseInt(getSets("listSelectedForegroundColor_B")));
        tableHeaderBackground = new Color(Integer.parseInt(getSets("tableHeaderBackgroundColor_R")), Integer.parseInt(getSets("tableHeaderBackgroundColor_G")),
                Integer.parseInt(getSets("tableHeaderBackgroundColor_B")));
        tableHeaderForeground = new Color(Integer.parseInt(getSets("tableHeaderForegroundColor_R")), Integer.parseInt(getSets("tableHeaderForegroundColor_G")),
                Integer.parseInt(getSets("tableHeaderForegroundColor_B")));
        tableRowBackground = new Color(Integer.parseInt(getSets("tableRowBackgroundColor_R")), Integer.parseInt(getSets("tableRowBackgroundColor_G")),
                Integer.parseInt(getSets("tableRowBackgroundColor_B")));
        tableRowForeground = new Color(Integer.parseInt(getSets("tableRowForegroundColor_R")), Integer.parseInt(getSets("tableRowForegroundColor_G")),
                Integer.parseInt(getSets("tableRowForegroundColor_B")));
        titleBackground = new Color(Integer.parseInt(getSets("titleBackgroundColor_R")), Integer.parseInt(getSets("titleBackgroundColor_G")),
                Integer.parseInt(getSets("titleBackgroundColor_B")));
        titleForeground = new Color(Integer.parseInt(getSets("titleForegroundColor_R")), Integer.parseInt(getSets("titleForegroundColor_G")),
                Integer.parseInt(getSets("titleForegroundColor_B")));
        frontViewBackground = new Color(Integer.parseInt(getSets("frontViewBackgroundColor_R")), Integer.parseInt(getSets("frontViewBackgroundColor_G")),
                Integer.parseInt(getSets("frontViewBackgroundColor_B")));
    }

    private void initRootAgentList() {
        getListEntry(agentListFile, agentList);
    }

    private void initUserCtlrList() {
        getListEntry(userCtlrListFile, userCtlrList);
    }

    /**
     * Properties come before initLog, which reads the "log" setting. Both lists are read before
     * any handlers exist. Every entry in agentList gets its handler here, and jbInit relies on
     * that when it adds each handler's panel as a tab.
     */
    private void initValue() {
        memThread.start();
        initProperty();
        initLog();
        initUserCtlrList();
        initRootAgentList();
        for (int i = 0; i < agentList.size(); i++) {
            IPEntry ip = (IPEntry) agentList.get(i);
            RootAgentHandler agentHandler = new RootAgentHandler(this, ip);
            agentHandlerList.put(ip, agentHandler);
        }
    }

    private void jbInit() throws Exception {
        // The 400x300 size set below applies once the window is restored.
        super.setExtendedState(MAXIMIZED_BOTH);
        contentPane = (JPanel) getContentPane();
        contentPane.setBackground(mainBackground);
        contentPane.setLayout(blayThis);
        setSize(new Dimension(400, 300));
        panStatus.setBorder(BorderFactory.createEtchedBorder());
        panStatus.setDebugGraphicsOptions(0);
        panStatus.setDoubleBuffered(true);
        panStatus.setLayout(flayStatus);
        mitmExit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                MainFrame.this.mitmExit_actionPerformed(e);
            }
        });
        mitmAddRoot.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                MainFrame.this.mitmAddRoot_actionPerformed(e);
            }
        });
        mitmRefresh.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                MainFrame.this.mitmRefresh_actionPerformed(e);
            }
        });
        tpanRootList.addMouseListener(new MainFrame_tpanRootList_mouseAdapter(this));
        labStatus.setText(" ");
        flayStatus.setAlignment(FlowLayout.LEFT);
        flayStatus.setHgap(0);
        flayStatus.setVgap(0);
        panRootList.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        contentPane.add(panRootList, BorderLayout.CENTER);
        this.panRootList.getViewport().add(tpanRootList);
        contentPane.add(panStatus, BorderLayout.SOUTH);
        panStatus.add(labStatus, null);
        setJMenuBar(menubar);
        menubar.add(menuSys);
        menuSys.add(mitmAddRoot);
        menuSys.add(mitmRefresh);
        menuSys.add(mitmExit);
        // Each initial tab starts with the connecting icon until setJTabbedPaneInfo is called with
        // the handler's status.
        ImageIcon icon = getImageIcon("icon_connecting");
        int j = 0;
        Iterator i = agentList.iterator();
        while (i.hasNext()) {
            IPEntry ip = (IPEntry) i.next();
            RootAgentHandler handler = (RootAgentHandler) agentHandlerList.get(ip);
            // Tabs follow the order of agentList, and the index j is kept in step with it. The
            // title must be exactly ip.ip, because later lookups find tabs and entries by this
            // title.
            tpanRootList.add(handler.agentPanel, j);
            tpanRootList.setIconAt(j, icon);
            tpanRootList.setTitleAt(j, ip.ip);
            tpanRootList.setBackgroundAt(j, mainBackground);
            j++;
        }
        pollingThread.setName("Main-Polling");
        // Started last, so the first polling pass finds every initial tab already in place.
        pollingThread.start();
    }

    private void mitmAddController_ActionPerformed(ActionEvent e, String ip) {
        if (ip == null) {
            return;
        }
        // The handler is found through the entry object, because the map is keyed by IPEntry and
        // not by the string.
        IPEntry entry = getRootAgent(ip);
        RootAgentHandler handler = (RootAgentHandler) agentHandlerList.get(entry);
        new AddControllerDialog(this, handler);
    }

    /**
     * Starts with pass set to true, so a cancelled dialog (null) leaves the loop. A name that does
     * not resolve, or an ip already in agentList, shows a warning and asks again.
     */
    void mitmAddRoot_actionPerformed(ActionEvent e) {
        boolean pass = true;
        String ip = null;
        do {
            pass = true;
            // The loop asks again until the input is accepted or the dialog is cancelled, which
            // returns null.
            ip = JOptionPane.showInputDialog(this, getProperty("msgRequestRootIp"), getProperty("titleRequestRootIp"), JOptionPane.QUESTION_MESSAGE);
            if (ip != null) {
                try {
                    // Only checks that the host name resolves; the InetAddress result itself is
                    // not used.
                    InetAddress.getByName(ip);
                } catch (UnknownHostException e1) {
                    JOptionPane.showMessageDialog(this, getProperty("msgRootIpInvalid"), getProperty("titleRequestRootIp"), JOptionPane.WARNING_MESSAGE);
                    pass = false;
                }
                Iterator i = agentList.iterator();
                while (i.hasNext()) {
                    IPEntry entry = (IPEntry) i.next();
                    if (entry == null) {
                        continue;
                    }
                    if (entry.ip.equals(ip)) {
                        JOptionPane.showMessageDialog(this, getProperty("msgRootIpExists"), getProperty("titleRequestRootIp"), JOptionPane.WARNING_MESSAGE);
                        pass = false;
                    }
                }
                // Only the list and proxy.txt are updated here. The next pollAgents pass creates
                // the handler and the tab for the new entry.
                if (pass) {
                    agentList.add(new IPEntry(ip));
                    saveAgentList();
                }
            }
        } while (!pass);
    }

    void mitmExit_actionPerformed(ActionEvent e) {
        // Disconnects each agent that has a handler before the process ends. Entries added since
        // the last polling pass may have none yet.
        for (int i = 0; i < agentList.size(); i++) {
            IPEntry ip = (IPEntry) agentList.get(i);
            RootAgentHandler agentHandler = (RootAgentHandler) agentHandlerList.get(ip);
            if (agentHandler != null) {
                agentHandler.disconnect();
            }
        }
        System.out.println("Application closed!!");
        // The log stream exists only when the "log" setting was "true" at startup, so this test
        // matches the one in initLog.
        if (getSets("log").equals("true")) {
            log.flush();
            log.close();
        }
        System.exit(0);
    }

    /** One polling pass over every agent at once, off the event thread. */
    void mitmRefresh_actionPerformed(ActionEvent e) {
        new SwingWorker() {
            public Object construct() {
                pollAgents();
                return null;
            }
        }.start();
    }

    private void mitmRemoveAgent_ActionPerformed(ActionEvent e, String ip) {
        if (ip == null) {
            return;
        }
        // Removes the handler, the list entry and the map entry, then rewrites proxy.txt so the
        // agent does not return on the next start.
        IPEntry entry = getRootAgent(ip);
        RootAgentHandler handler = (RootAgentHandler) agentHandlerList.get(entry);
        if (handler != null) {
            handler.remove();
        }
        agentList.remove(entry);
        agentHandlerList.remove(entry);
        saveAgentList();
    }

    /**
     * Opens an event pane with the events of every controller of the agent at ip, fetched in
     * batches until the handler returns an empty one.
     */
    private void mitmShowAgentLog_ActionPerformed(ActionEvent e, String ip) {
        final RootAgentHandler handler = (RootAgentHandler) agentHandlerList.get(getRootAgent(ip));
        final EvtPane pane = new EvtPane(this);
        new SwingWorker() {
            public Object construct() {
                pane.setTitle(getProperty("EvtPaneTitleGetting"));
                List evtGet = new ArrayList();
                Iterator it = handler.ctlrList.keySet().iterator();
                try {
                    while (it.hasNext()) {
                        DeviceEntry dev = (DeviceEntry) it.next();
                        // index holds the highest event index seen for this device. Each request
                        // starts one past it. If the first batch holds indices 1 to 50, the next
                        // call asks from 51, and the loop ends when a batch comes back empty.
                        long index = 0;
                        do {
                            evtGet.clear();
                            // The long index is cast to int before the request.
                            handler.getEvents(dev.uid, (int) index + 1, evtGet);
                            for (int i = 0; i < evtGet.size(); i++) {
                                index = Math.max(index, ((Event) evtGet.get(i)).index);
                            }
                            // Each batch, including the final empty one, is passed to the pane.
                            // evtGet is cleared and reused for the next request.
                            pane.notify(evtGet);
                        } while (evtGet.size() > 0);
                    }
                } catch (AgentException agE) {
                    agE.printStackTrace();
                }
                pane.setTitle(getProperty("EvtPaneTitle"));
                return null;
            }
        }.start();
        // The pane is shown at once while the worker is still fetching. The title tells the user
        // whether the fetch has finished.
        pane.show();
    }

    protected void processWindowEvent(WindowEvent e) {
        super.processWindowEvent(e);
        // Closing the window takes the same path as the Exit menu item.
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            mitmExit_actionPerformed(null);
        }
    }

    /**
     * Every poolingTime milliseconds, this makes one pass of pollAgents.
     */
    public void run() {
        System.out.println("Polling Thread(" + Thread.currentThread() + ") Start");
        try {
            while (true) {
                pollAgents();
                Thread.sleep(poolingTime);
            }
        } catch (InterruptedException ex) {
            // On interrupt, a new thread running this same method is started and this one returns,
            // so timed polling goes on with a fresh thread. The last message names the old thread.
            ex.printStackTrace();
            System.err.println("Polling Thread(" + Thread.currentThread() + ") has Exception, new Polling Thread restarting");
            pollingThread = new Thread(this);
            pollingThread.start();
            System.out.println("Polling Thread(" + Thread.currentThread() + ") Stop");
            return;
        }
    }

    /**
     * One pass of the polling: creates a handler and tab for any new entry, then connects handlers
     * that are offline and queries those that are ready. An exception is printed and the pass
     * ends. The polling thread and Refresh take turns on their own lock, not the frame's, which
     * Swing also takes.
     */
    void pollAgents() {
        synchronized (pollLock) {
            try {
                // Uses an index loop over the synchronized list, so entries added by mitmAddRoot
                // between passes are picked up by size.
                for (int i = 0; i < agentList.size(); i++) {
                    IPEntry ip = (IPEntry) agentList.get(i);
                    RootAgentHandler handler = (RootAgentHandler) agentHandlerList.get(ip);
                    // Entries with no handler yet, such as ones added from the menu, get a handler
                    // and a tab at the end of the tab row.
                    if (handler == null) {
                        handler = new RootAgentHandler(this, ip);
                        agentHandlerList.put(ip, handler);
                        int j = tpanRootList.getTabCount();
                        tpanRootList.add(handler.agentPanel, j);
                        tpanRootList.setTitleAt(j, ip.ip);
                        // Called after setTitleAt, because setJTabbedPaneInfo finds the tab by its
                        // title.
                        setJTabbedPaneInfo(handler.ip, handler.getStatus());
                        tpanRootList.setBackgroundAt(j, mainBackground);
                    }
                    // Status is read again after connect, so a connect that gets ready at once
                    // is queried in the same pass.
                    if (handler.getStatus() == RootAgentHandler.STATUS_OFFLINE) {
                        handler.connect();
                    }
                    if (handler.getStatus() == RootAgentHandler.STATUS_READY) {
                        handler.query();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void saveAgentList() {
        // Creates the file if it is missing, then overwrites it with one ip per line in agentList
        // order. Comment lines in the old file are not kept.
        if (!new File(agentListFile).exists()) {
            try {
                new File(agentListFile).createNewFile();
            } catch (IOException exIo) {
                exIo.printStackTrace();
            }
        }
        try (BufferedWriter out = new BufferedWriter(new FileWriter(agentListFile))) {
            Iterator i = this.agentList.iterator();
            while (i.hasNext()) {
                IPEntry ipEntry = (IPEntry) i.next();
                out.write(ipEntry.ip + "\n");
            }
        } catch (Exception ex) {
            // A write failure only shows an error dialog. The list in memory keeps the change.
            JOptionPane.showMessageDialog(this, getProperty("msgRootSaveFail"), getProperty("titleRequestRootIp"), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Finds the first tab whose title equals the ip and sets its icon and tooltip for the status.
     * Each status of RootAgentHandler is mapped below. Any other status clears both. If no tab
     * matches, nothing changes.
     */
    public void setJTabbedPaneInfo(IPEntry ip, int status) {
        // Hides any open popup first, since it may refer to a tab whose state is changing.
        mnuPopup.setVisible(false);
        int i = 0;
        // Compares each tab title with the entry's ip string and stops after the first match.
        while (i < tpanRootList.getTabCount()) {
            if (!ip.ip.equals(tpanRootList.getTitleAt(i))) {
                i++;
                continue;
            }
            ImageIcon icon = null;
            String tip = "";
            switch (status) {
                case RootAgentHandler.STATUS_OFFLINE:
                    icon = getImageIcon("icon_offline");
                    tip = getProperty("agentOffline").replaceAll("#IP#", ip.ip);
                    break;
                case RootAgentHandler.STATUS_CONNECTING:
                    icon = getImageIcon("icon_connecting");
                    tip = getProperty("agentConnecting").replaceAll("#IP#", ip.ip);
                    break;
                case RootAgentHandler.STATUS_READY:
                    icon = getImageIcon("icon_ready");
                    tip = getProperty("agentReady").replaceAll("#IP#", ip.ip);
                    break;
                case RootAgentHandler.STATUS_QUERYING:
                    icon = getImageIcon("icon_querying");
                    tip = getProperty("agentQuerying").replaceAll("#IP#", ip.ip);
                    break;
                case RootAgentHandler.STATUS_DEVICE_ERROR:
                    icon = getImageIcon("icon_error");
                    tip = getProperty("agentDeviceError").replaceAll("#IP#", ip.ip);
                    break;
                // Not supported reuses the offline icon with its own tooltip.
                case RootAgentHandler.STATUS_NOT_SUPPORT:
                    icon = getImageIcon("icon_offline");
                    tip = getProperty("agentNotSupport").replaceAll("#IP#", ip.ip);
                    break;
                default:
                    break;
            }
            tpanRootList.setIconAt(i, icon);
            tpanRootList.setToolTipTextAt(i, tip);
            break;
        }
    }

    public void setText() {
        setBackground(mainBackground);
        tpanRootList.setBackground(mainBackground);
        panRootList.getViewport().setBackground(mainBackground);
        // Applies the loaded colors, the product name from settings and the menu texts for the
        // current language, then lays out and repaints the window.
        setIconImage(getImageIcon("icon_title").getImage());
        setTitle(getSets("productName"));
        menuSys.setText(getProperty("menuSystem"));
        mitmAddRoot.setText(getProperty("menuAddRootAgent"));
        mitmRefresh.setText(getProperty("menuRefresh"));
        mitmExit.setText(getProperty("menuSysExit"));
        validate();
        repaint();
    }

    void tpanRootList_mouseClicked(MouseEvent e) {
        // indexAtLocation returns -1 when the click is not on a tab, so clicks on empty space are
        // ignored.
        int tabIdx = tpanRootList.indexAtLocation(e.getX(), e.getY());
        // The right mouse button opens the popup. It is rebuilt on every click, and the event-log
        // item is offered only when the handler is ready.
        if (tabIdx >= 0 && e.getButton() == MouseEvent.BUTTON3) {
            String tabIp = tpanRootList.getTitleAt(tabIdx);
            // The tab title is mapped back to its entry. A title with no matching entry closes
            // nothing and shows no popup.
            IPEntry ip = getRootAgent(tabIp);
            if (ip == null) {
                return;
            }
            RootAgentHandler handler = (RootAgentHandler) agentHandlerList.get(ip);
            // The final copy of the ip is captured by the listeners below. It is looked up again
            // when an item is chosen, so a stale entry makes that action find nothing.
            final String strIp = ip.ip;
            this.mnuPopup.removeAll();
            if (handler.getStatus() == RootAgentHandler.STATUS_READY) {
                JMenuItem mnuItem = new JMenuItem(getProperty("menuShowAgentEventLog"));
                mnuItem.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        MainFrame.this.mitmShowAgentLog_ActionPerformed(e, strIp);
                    }
                });
                mnuPopup.add(mnuItem);
            }
            // The #IP# marker in the remove label is replaced with the tab's title.
            JMenuItem mnuItem = new JMenuItem(getProperty("menuRemoveRootAgent").replaceAll("#IP#", tabIp));
            mnuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    MainFrame.this.mitmRemoveAgent_ActionPerformed(e, strIp);
                }
            });
            mnuPopup.add(mnuItem);
            mnuItem = new JMenuItem(getProperty("menuAddController"));
            mnuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    MainFrame.this.mitmAddController_ActionPerformed(e, strIp);
                }
            });
            mnuPopup.add(mnuItem);
            mnuPopup.show(tpanRootList, e.getX(), e.getY());
        }
    }

    /**
     * Every five seconds, compares free memory with the total the JVM currently holds. When less
     * than a tenth is free and more than ten seconds have passed since the last forced collection,
     * it runs finalization and garbage collection and prints the new free memory.
     */
    static class MemoryMonitorThread extends Thread {
    	long lastGcTime;
        private final MainFrame owner;

        MemoryMonitorThread(MainFrame owner) {
            this.owner = owner;
            lastGcTime = 0L;
        }

        public void run() {
            double maxMem = 0.0;
            double totalMem = 0.0;
            double freeMem = 0.0;
            try {
                while (true) {
                    maxMem = Runtime.getRuntime().maxMemory();
                    freeMem = Runtime.getRuntime().freeMemory();
                    totalMem = Runtime.getRuntime().totalMemory();
                    long current = new Date().getTime();
                    // For example, 15 MB free out of 200 MB total gives 0.075, which is below 0.1.
                    // If the previous forced collection was 11 seconds ago, a new one runs.
                    if (freeMem / totalMem < 0.1 && current - lastGcTime > 10000L) {
                        System.runFinalization();
                        System.gc();
                        lastGcTime = current;
                        freeMem = Runtime.getRuntime().freeMemory();
                        // Dividing by 1048576, which is 1024 times 1024, prints the free memory in
                        // mebibytes.
                        System.out.println("GC: F=" + freeMem / 1048576.0);
                    }
                    Thread.sleep(5000L);
                }
            } catch (Exception ex) {
            }
        }
    }
}
