/*
 * Shows one device as a small panel: its model name above a status icon, with a popup menu to
 * connect to the device or view its events. getAllEvents pulls events from the RootAgentHandler in
 * batches, keeps the highest index seen in getIndex, and collects the valid events in evtList,
 * which is the same list given to the EvtPane at build time. The constructor runs setText, which
 * fills the devInfor lines. setErrInfo later swaps in a label whose ImageToolTipUI paints those
 * lines plus one icon row per error code, using the images that getAllImages loaded. Painting a
 * tooltip that holds code 209 starts another event fetch in the background.
 */
package centrally;

import jalterix.AgentException;
import jalterix.DeviceEntry;
import jalterix.event.Event;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolTip;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.plaf.metal.MetalToolTipUI;
import tool.SwingWorker;

public class DevicePanel extends JPanel implements MouseListener, SetTextCall
{
  MainFrame mFrame = null;
  DeviceEntry device = null;
  RootAgentHandler handler = null;
  /**
   * Status code: 2 selects the good controller icon and 4 selects the error icon in setErrInfo.
   * setStatus reacts only to 4.
   */
  int status = 2;
  /**
   * Valid events gathered by getAllEvents; jbInit passes this same list instance to evtPane.
   */
  LinkedList evtList = new LinkedList();
  /**
   * Highest event index received so far; each fetch asks the handler for events from getIndex + 1
   * on.
   */
  int getIndex = 0;

  /**
   * Icon names in the order paint indexes m_errImages: positions 0 to 7 serve codes 201 to 208,
   * and position 8 serves code 210.
   */
  String m_errs[] = { "icon_channel", "icon_disk", "icon_ld", "icon_fan",
      "icon_power", "icon_temperature", "icon_voltage", "icon_redundant",
      "icon_battery" };
  Image m_errIcons[];
  Image m_errImages[];

  /**
   * Builds in a fixed order: jbInit creates the labels and the EvtPane, then setText builds the
   * label strings. Any exception is printed and the constructor returns with the later steps
   * undone.
   */
  DevicePanel(MainFrame mainFrame, DeviceEntry device,
      RootAgentHandler rootAgentHandler)
  {
    mFrame = mainFrame;
    this.device = device;
    this.handler = rootAgentHandler;
    try
    {
      initValues();
      jbInit();
      setText();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Emptied and refilled by showPopMenu on each click.
   */
  JPopupMenu pmnu = new JPopupMenu();
  JLabel myIcon = null;
  JLabel myIconLabel = null;
  JLabel myLabel = null;
  EvtPane evtPane = null;

  void actionPerformed_MnuConnect(ActionEvent e)
  {
    new ConnectDialog(mFrame, device);
  }

  /**
   * The fetch runs on a SwingWorker so that the 500 ms pauses in getAllEvents do not block the
   * event thread. It only fetches when evtList is still empty, so later views reuse the stored
   * list. The pane is shown at once, before the fetch ends.
   */
  void actionPerformed_MnuViewEvent(ActionEvent e)
  {
    new SwingWorker()
    {
      public Object construct()
      {
        if (evtList.size() == 0)
          getAllEvents();
        return this;
      }
    }.start();

    evtPane.show();
  }

  /**
   * Pulls events in batches until the handler returns an empty one, so there is always at least
   * one 500 ms pause. Only valid events are kept, but invalid ones still move getIndex forward.
   * One fetch runs at a time, so a second one starts after the events the first one got.
   */
  public synchronized void getAllEvents()
  {
    try
    {
      LinkedList evtGet = null;
      evtGet = new LinkedList();
      if (evtPane != null)
        evtPane.setTitle(mFrame.getProperty("EvtPaneTitleGetting"));
      do
      {
        evtGet.clear();
        handler.getEvents(device.uid, getIndex + 1, evtGet);
        for (int i = 0; i < evtGet.size(); i++)
        {
          Event evt = (Event) evtGet.get(i);
          if (getIndex < evt.index)
            getIndex = (int) evt.index;
          if (evt.isValid())
            evtList.add(evt);
        }
        if (this.evtPane != null)
        {
          evtPane.setTitle(mFrame.getProperty("EvtPaneTitle"));
          evtPane.notify(evtGet);
        }
        try
        {
          Thread.sleep(500);
        }
        catch (InterruptedException ex)
        {
          break;
        }
      }
      while (evtGet.size() > 0);
    }
    catch (AgentException agE)
    {
      agE.printStackTrace();
      // The pane shows that the list stopped short instead of still getting.
      if (evtPane != null)
        evtPane.setTitle(mFrame.getProperty("MessageTitleError"));
    }
  }

  /**
   * Each name is turned into two separate Image objects, registered with MediaTracker ids 100+idx
   * and 200+idx. waitForAll blocks until they load, so paint draws loaded images. If the wait is
   * interrupted, the exception is printed and the images may be incomplete.
   */
  private void getAllImages()
  {
    m_errIcons = new Image[m_errs.length];
    m_errImages = new Image[m_errs.length];

    MediaTracker mt = new MediaTracker(this);

    for (int idx = 0; idx < m_errs.length; idx++)
    {
      m_errIcons[idx] = mFrame.getImageIcon(m_errs[idx]).getImage();
      m_errImages[idx] = mFrame.getImageIcon(m_errs[idx]).getImage();
      mt.addImage(m_errIcons[idx], 100 + idx);
      mt.addImage(m_errImages[idx], 200 + idx);
    }

    try
    {
      mt.waitForAll();
    }
    catch (InterruptedException e)
    {
      e.printStackTrace();
    }

  }

  private void initValues()
  {
  }

  BorderLayout blayThis = new BorderLayout();
  JPanel panComponent = new JPanel();
  FlowLayout flayComponent = new FlowLayout(FlowLayout.LEFT, 5, 5);

  /**
   * Images load first because the tooltip UI reads m_errImages. The centered/top text positions
   * and the -7 gap place the model name over the icon, slightly overlapping it.
   */
  private void jbInit() throws Exception
  {
    getAllImages();
    myIconLabel = new JLabel(device.modelName, mFrame
        .getImageIcon("devicePanel_ctlrGood"), SwingConstants.LEFT);
    myIconLabel.setHorizontalTextPosition(SwingConstants.CENTER);
    myIconLabel.setVerticalTextPosition(SwingConstants.TOP);
    myIconLabel.setIconTextGap(-7);

    this.setLayout(blayThis);
    blayThis.setHgap(4);
    blayThis.setVgap(3);
    this.setBackground(MainFrame.mainBackground);
    this.setDebugGraphicsOptions(0);
    this.setPreferredSize(new Dimension(80, 44));
    myIcon = new JLabel();
    myLabel = new JLabel("");
    // The listener sits on myIconLabel, so only that label reacts to hover and clicks. setErrInfo
    // must re-add it to the replacement label.
    myIconLabel.addMouseListener(this);
    panComponent.setLayout(flayComponent);
    panComponent.setBackground(MainFrame.buttonColor);
    flayComponent.setAlignment(FlowLayout.LEFT);
    this.add(myLabel, BorderLayout.CENTER);
    this.add(myIconLabel, BorderLayout.NORTH);

    // evtPane is built here, so later getAllEvents calls can update its title and rows.
    evtPane = new EvtPane(mFrame);
    evtPane.notify(evtList);
  }

  /**
   * Any click, with any button, opens the popup menu.
   */
  public void mouseClicked(MouseEvent e)
  {
    showPopMenu(e);
  }

  public void mouseEntered(MouseEvent e)
  {
    myLabel.setForeground(Color.RED);
  }

  public void mouseExited(MouseEvent e)
  {
    myLabel.setForeground(Color.BLACK);
  }

  public void mousePressed(MouseEvent e)
  {
  }

  public void mouseReleased(MouseEvent e)
  {
  }

  /**
   * setText appends to these with +=, so each extra call adds another html block after the first.
   */
  String strLabel = "";
  String shortStrLabel = "";
  /**
   * Error code to count, both Integer, as the casts in ImageToolTipUI require. Set by setErrInfo.
   */
  HashMap errInforMap = new HashMap();

  public void setDevInfo()
  {
    myIconLabel.setToolTipText(strLabel);
  }

  /**
   * Device lines drawn at the top of the error tooltip. setText clears and refills it.
   */
  ArrayList devInfor = new ArrayList();

  /**
   * The map is kept by reference, so later changes to it show up the next time the tooltip is
   * painted.
   */
  public void setErrInfo(HashMap errInfo)
  {
    errInforMap = errInfo;
    ImageIcon img = null;

    setStatus(4);
    panComponent.removeAll();
    String tip = "", evt = "";
    JLabel labIcon = null;

    tip += "had been found some errors";

    if (!evt.equals(""))
      tip += "\n" + evt;

    // setStatus(4) above has just made status 4, so the error controller icon is chosen here.
    switch (status)
    {
    case 2:
      img = mFrame.getImageIcon("devicePanel_ctlrGood");
      break;
    case 4:
      img = mFrame.getImageIcon("devicePanel_ctlrErr");
      break;
    }

    // The label is replaced rather than updated because only a new anonymous subclass can override
    // createToolTip. Removing the old label also drops its mouse listener.
    this.remove(this.myIconLabel);
    this.myIconLabel = null;
    // Swing calls createToolTip when it shows the tooltip, so each display gets an ImageToolTip
    // bound to the current errInforMap and devInfor.
    this.myIconLabel = new JLabel(device.modelName, img, SwingConstants.LEFT)
    {
      public JToolTip createToolTip()
      {
        return new ImageToolTip(DevicePanel.this, errInforMap, devInfor);
      }
    };

    // keep the text above the icon
    myIconLabel.setHorizontalTextPosition(SwingConstants.CENTER);
    myIconLabel.setVerticalTextPosition(SwingConstants.TOP);
    myIconLabel.setIconTextGap(-7);

    // Setting non-null tooltip text registers the label with Swing's ToolTipManager. The text
    // itself is not drawn, because ImageToolTipUI.paint draws only devInfor and the error rows.
    myIconLabel.setToolTipText(shortStrLabel);
    this.add(myIconLabel, BorderLayout.NORTH);
    myIconLabel.addMouseListener(this);
    // The component tree changed, so layout and painting must be redone for the new label to
    // appear.
    this.revalidate();
    this.repaint();
  }

  public void setStatus(int status)
  {
    this.status = status;
    switch (status)
    {
    case 4:
      myIcon.setIcon(mFrame.getImageIcon("devicePanel_ctlrErr"));
      break;
    }
  }

  /**
   * The uid is printed in upper-case hex; for example, uid 255 gives "ID:FF". A Name line appears
   * only when ctlrName is non-empty, and a Model line only when modelName is non-empty. An extra
   * trailing <br> is added only when there is no name.
   */
  public void setText()
  {
    strLabel += "<html>";
    if (!device.ctlrName.equals(""))
    {
      strLabel += "Name:" + device.ctlrName + "<br>";
      if (device.modelName.equals(""))
      {
        strLabel += "ID:";
        strLabel += Integer.toHexString(device.uid).toUpperCase() + "<br>";
        strLabel += "IP:" + device.ip;
      }
      else
      {
        strLabel += "ID:";
        strLabel += Integer.toHexString(device.uid).toUpperCase() + "<br>";
        strLabel += "Model:" + device.modelName + "<br>";
        strLabel += "IP:" + device.ip;
      }
    }
    else
    {
      if (device.modelName.equals(""))
      {
        strLabel += "ID:";
        strLabel += Integer.toHexString(device.uid).toUpperCase() + "<br>";
        strLabel += "IP:" + device.ip;
      }
      else
      {
        strLabel += "ID:";
        strLabel += Integer.toHexString(device.uid).toUpperCase() + "<br>";
        strLabel += "Model:" + device.modelName + "<br>";
        strLabel += "IP:" + device.ip;
      }
      strLabel += "<br>";
    }
    strLabel += "</html>";
    shortStrLabel += "<html>";
    shortStrLabel += device.modelName;
    shortStrLabel += "</html>";
    setStatus(status);

    // devInfor never has a Model line: it holds three lines when a controller name exists and two
    // otherwise.
    devInfor.clear();
    if (!device.ctlrName.equals(""))
    {
      devInfor.add(new String("Name:" + device.ctlrName));
      devInfor.add(new String("ID:" + Integer.toHexString(device.uid)
          .toUpperCase()));
      devInfor.add(new String("IP:" + device.ip));
    }
    else
    {
      devInfor.add(new String("ID:" + Integer.toHexString(device.uid)
          .toUpperCase()));
      devInfor.add(new String("IP:" + device.ip));
    }
  }

  /**
   * Applies one tooltip to myLabel, myIcon and the panel itself.
   */
  public void setToolTip(String toolTip)
  {
    myLabel.setToolTipText(toolTip);
    myIcon.setToolTipText(toolTip);
    this.setToolTipText(toolTip);
  }

  /**
   * A click while the menu is open is ignored. Otherwise the menu is emptied and rebuilt with
   * fresh items, so listeners do not pile up across clicks. Item texts come from MainFrame
   * properties.
   */
  private void showPopMenu(MouseEvent e)
  {
    if (pmnu.isVisible())
      return;
    pmnu.removeAll();

    JMenuItem mnuConnect = new JMenuItem();
    mnuConnect.setText(mFrame.getProperty("devicePanel_menuConnect"));
    pmnu.add(mnuConnect);
    mnuConnect.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        actionPerformed_MnuConnect(e);
      }
    });
    JMenuItem mnuViewEvent = new JMenuItem();
    mnuViewEvent.setText(mFrame.getProperty("devicePanel_menuViewEvent"));
    pmnu.add(mnuViewEvent);
    mnuViewEvent.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        actionPerformed_MnuViewEvent(e);
      }
    });

    // The menu opens at the click point, relative to the component that was clicked.
    pmnu.show(e.getComponent(), e.getX(), e.getY());
  }

  /**
   * Installs ImageToolTipUI, so this tooltip is drawn by that UI rather than as plain text.
   */
  public static class ImageToolTip extends JToolTip
  {
    private final DevicePanel owner;

    public ImageToolTip(DevicePanel owner, HashMap errInfo, ArrayList devInfo)
    {
      this.owner = owner;
      setUI(new ImageToolTipUI(this.owner, errInfo, devInfo));
    }
  }

  public static class ImageToolTipUI extends MetalToolTipUI
  {
    private ArrayList devInfo;
    private HashMap errInfo;
    private final DevicePanel owner;
    /**
     * Holds the last "new events" message built for code 209.
     */
    String evt;

    private Image m_image;

    public ImageToolTipUI(DevicePanel owner, HashMap errInfo,
        ArrayList deviceInfo)
    {

      this.owner = owner;
      this.evt = "";
      this.errInfo = errInfo;
      devInfo = deviceInfo;
    }

    /**
     * Must match paint: 8 px of padding, 32 px per error entry and 13 px per device line. Width is
     * the longest line plus 50 for the icon column, or plus 20 with no errors, and never less than a
     * device line plus 20. For example, with 3 device lines and 2 errors: 8 + 64 + 39 = 111.
     */
    public Dimension getPreferredSize(JComponent c)
    {

      int gap = 8;
      FontMetrics metrics = c.getFontMetrics(c.getFont());
      String maxTipText = "";

      String tmpStr = "";
      int errType;
      int errCount;
      // Picks the longest error message by character count, not by pixel width. Code 209 and any
      // unlisted code add no text, but they still count in errInfo.size() below.
      for (Iterator itt = errInfo.keySet().iterator(); itt.hasNext();)
      {
        Object key = itt.next();
        errType = ((Integer) key).intValue();
        errCount = ((Integer) errInfo.get(key)).intValue();
        switch (errType)
        {
        case 201:
          tmpStr = errCount + " Channels has error";
          if (tmpStr.length() > maxTipText.length())
            maxTipText = tmpStr;
          break;
        case 202:
          tmpStr = errCount + " Disks has error";
          if (tmpStr.length() > maxTipText.length())
            maxTipText = tmpStr;
          break;
        case 203:
          tmpStr = errCount + " LDs has error";
          if (tmpStr.length() > maxTipText.length())
            maxTipText = tmpStr;
          break;
        case 204:
          tmpStr = errCount + " Fans has error";
          if (tmpStr.length() > maxTipText.length())
            maxTipText = tmpStr;
          break;
        case 205:
          tmpStr = errCount + " Powers has error";
          if (tmpStr.length() > maxTipText.length())
            maxTipText = tmpStr;
          break;
        case 206:
          tmpStr = errCount + " Temperature-Sensors has error/exceed limitation";
          if (tmpStr.length() > maxTipText.length())
            maxTipText = tmpStr;
          break;
        case 207:
          tmpStr = errCount + " Voltage-Sensors has error/exceed limitation";
          if (tmpStr.length() > maxTipText.length())
            maxTipText = tmpStr;
          break;
        case 208:
          tmpStr = "Redundant had failed";
          if (tmpStr.length() > maxTipText.length())
            maxTipText = tmpStr;
          break;
        case 210:
          tmpStr = "BBU had failed";
          if (tmpStr.length() > maxTipText.length())
            maxTipText = tmpStr;
          break;
        }
      }

      // With no error text, the longest device line by character count sets the base width.
      if (maxTipText.length() == 0)
      {
        maxTipText = "";
        for (int j = 0; j < devInfo.size(); j++)
          if (devInfo.get(j).toString().length() > maxTipText.length())
            maxTipText = devInfo.get(j).toString();
      }

      int width = 0;
      if (errInfo.size() != 0)
        width = SwingUtilities.computeStringWidth(metrics, maxTipText) + 50;
      else
        width = SwingUtilities.computeStringWidth(metrics, maxTipText) + 20;
      for (int j = 0; j < devInfo.size(); j++)
        width = Math.max(width, SwingUtilities.computeStringWidth(metrics, devInfo.get(j).toString()) + 20);

      int height = gap + 32 * (errInfo.size()) + 13 * devInfo.size();

      return new Dimension(width, height);
    }

    /**
     * Device lines are drawn first, at baselines 15, 30, 45 and so on. Error rows follow, with
     * icons at x 0 and text at x 35. For example, with 3 device lines the first icon top is at 4 +
     * 45 = 49 and its text baseline at 66, and each later row sits 30 px lower.
     */
    public void paint(Graphics g, JComponent c)
    {
      int gap = 4;
      int dev_x = 3;
      int dev_y = 15;
      int devIncrement = 15;
      int increment = 30;
      int img_x = 0;
      int img_y = gap + devIncrement * devInfo.size();
      int str_x = 35;
      int str_y = gap + 15 + 2 + devIncrement * devInfo.size();

      FontMetrics metrics = c.getFontMetrics(g.getFont());
      g.setColor(c.getForeground());
      for (int i = 0; i < devInfo.size(); i++)
      {
        g.drawString((devInfo.get(i)).toString(), dev_x, dev_y);
        dev_y += devIncrement;
      }

      int errType;
      int errCount;

      // HashMap iteration order is unspecified, so error rows follow the map's order, not the
      // numeric order of the codes.
      for (Iterator itt = errInfo.keySet().iterator(); itt.hasNext();)
      {
        Object key = itt.next();
        errType = ((Integer) key).intValue();
        errCount = ((Integer) errInfo.get(key)).intValue();

        switch (errType)
        {
        case 201:
          g.drawImage(owner.m_errImages[0], img_x, img_y, c);
          g.drawString(errCount + " Channels has error", str_x, str_y);
          img_y += increment;
          str_y += increment;
          break;
        case 202:
          g.drawImage(owner.m_errImages[1], img_x, img_y, c);
          g.drawString(errCount + " Disks has error", str_x, str_y);
          img_y += increment;
          str_y += increment;
          break;
        case 203:
          g.drawImage(owner.m_errImages[2], img_x, img_y, c);
          g.drawString(errCount + " LDs has error", str_x, str_y);
          img_y += increment;
          str_y += increment;
          break;
        case 204:
          g.drawImage(owner.m_errImages[3], img_x, img_y, c);
          g.drawString(errCount + " Fans has error", str_x, str_y);
          img_y += increment;
          str_y += increment;
          break;
        case 205:
          g.drawImage(owner.m_errImages[4], img_x, img_y, c);
          g.drawString(errCount + " Powers has error", str_x, str_y);
          img_y += increment;
          str_y += increment;
          break;
        case 206:
          g.drawImage(owner.m_errImages[5], img_x, img_y, c);
          g.drawString(errCount
              + " Temperature-Sensors has error/exceed limitation", str_x, str_y);
          img_y += increment;
          str_y += increment;
          break;
        case 207:
          g.drawImage(owner.m_errImages[6], img_x, img_y, c);
          g.drawString(errCount
              + " Voltage-Sensors has error/exceed limitation", str_x, str_y);
          img_y += increment;
          str_y += increment;
          break;
        case 208:
          g.drawImage(owner.m_errImages[7], img_x, img_y, c);
          g.drawString("Redundant had failed", str_x, str_y);
          img_y += increment;
          str_y += increment;
          break;
        case 210:
          g.drawImage(owner.m_errImages[8], img_x, img_y, c);
          g.drawString("BBU had failed", str_x, str_y);
          img_y += increment;
          str_y += increment;
          break;
        // Code 209 draws nothing. Each time the tooltip is painted, it fetches new events off the
        // painting thread, since the fetch pauses 500 ms a batch.
        case 209:
          evt = "has " + errCount + " new events";
          System.err.println(evt);
          new SwingWorker()
          {
            public Object construct()
            {
              owner.getAllEvents();
              return this;
            }
          }.start();
          break;
        }
      }
    }
  }
}
