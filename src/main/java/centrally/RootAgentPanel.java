/*
 * Shows the controllers of one RootAgentHandler as a grid of DevicePanel tiles. The handler passes
 * its controller map through setControllers, which keeps that map and calls refresh. refresh
 * appends tiles for new devices, and when a device has left the map it rebuilds the whole grid
 * with initViewAfterRemove. ctlrPanels links each DeviceEntry to its tile, and setDevicesStatus
 * walks it to apply error info. Devices with uid 0 get no tile.
 */
package centrally;

import jalterix.DeviceEntry;
import jalterix.concurrent.ConcurrentHashMap;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JPanel;

public class RootAgentPanel extends JPanel implements SetTextCall{
	MainFrame mFrame;
	RootAgentHandler handler;
	/**
	 * Set in jbInit from the default screen size and divided by 86 to get the column count.
	 */
	int screenWidth;
	
	BorderLayout borderThis = new BorderLayout();
	FlowLayout flayThis = new FlowLayout();
	GridBagLayout gblayThis = new GridBagLayout();
	GridBagConstraints c = new GridBagConstraints();
	
	JPanel mainPanel1 = new JPanel();
	JPanel mainPanel2 = new JPanel();
	
	private ConcurrentHashMap ctlrPanels = new ConcurrentHashMap();			// 控制器面板的列表
	/**
	 * Same object as the handler's ctlrList. It is null until the first setControllers, so refresh
	 * and initViewAfterRemove need that call first.
	 */
	private ConcurrentHashMap ctlrs;										// 控制器信息的视图
	
	public RootAgentPanel(MainFrame mFrame, RootAgentHandler handler) {
		this.mFrame = mFrame;
		this.handler = handler;
		try {
			initValues();
			jbInit();
			setText();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void initValues() {
	}
	
	/**
	 * 移除控制器后重新初始化界面
	 */
	void initViewAfterRemove() {
		// Column count is screenWidth/86 but at least 11. For example, 1920 gives 22 columns,
		// while 1024 and 800 both give 11.
		int gridx = 0, gridy = 0, colCount = screenWidth/86 <= 11 ? 11 : screenWidth/86;
		mainPanel2.removeAll();
		
		Iterator it = ctlrs.keySet().iterator();
		
		while(it.hasNext()) {
			DeviceEntry device = (DeviceEntry) it.next();
			if (device.uid == 0)
				continue;
			// Every tile is rebuilt from scratch and replaces any old entry in ctlrPanels.
			DevicePanel dPanel = new DevicePanel(mFrame, device, handler);
			this.ctlrPanels.put(device, dPanel);
			c.gridx = GridBagConstraints.RELATIVE;
			c.gridy = GridBagConstraints.RELATIVE;
			// The tile at the last column index takes REMAINDER width, which closes the GridBag
			// row. With 11 columns, the 11th and 22nd tiles end their rows.
			if (gridx%colCount == colCount - 1){
				c.gridwidth = GridBagConstraints.REMAINDER;
			}
			else
				c.gridwidth = 1;
			gridx ++;
			c.insets=new Insets(2,0,8,10);
			mainPanel2.add(dPanel, c);
		}
	}
	private void jbInit() throws Exception {
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		screenWidth = (int) screenSize.getWidth();
		flayThis.setAlignment(FlowLayout.LEFT);
		this.setLayout(borderThis);
		this.add(mainPanel1, BorderLayout.NORTH);
		mainPanel1.setLayout(flayThis);
		flayThis.setAlignment(FlowLayout.LEFT);
		// The grid sits in a left-aligned FlowLayout inside NORTH, so it keeps its preferred size
		// at the top left instead of stretching.
		mainPanel1.add(mainPanel2, 0);
		mainPanel2.setLayout(gblayThis);
		mainPanel2.setSize(screenSize);
		
		mainPanel1.setBackground(MainFrame.mainBackground);
		mainPanel2.setBackground(MainFrame.mainBackground);
		this.setBackground(MainFrame.mainBackground);
	}

	/**
	 * 刷新当前窗口
	 */
	public void refresh() {
		// gridx starts at the number of tiles already placed, so new tiles carry on the row
		// pattern where the last row stopped.
		int gridx = mainPanel2.getComponentCount(), gridy = 0, colCount = screenWidth/86 <= 11 ? 11 : screenWidth/86;
		try {
//			刷新所有控制器
			Iterator it = ctlrs.keySet().iterator();
			while(it.hasNext()) {
				DeviceEntry device = (DeviceEntry) it.next();
				if(!this.ctlrPanels.containsKey(device) && device.uid != 0){
					DevicePanel dPanel = new DevicePanel(mFrame, device, handler);
					ctlrPanels.put(device, dPanel);
					c.gridx = GridBagConstraints.RELATIVE; 
					c.gridy = GridBagConstraints.RELATIVE;
					if (gridx%colCount == colCount-1){
						c.gridwidth = GridBagConstraints.REMAINDER;
					}
					else
						c.gridwidth = 1;
					gridx ++;
					c.insets=new Insets(2,0,8,10);
					mainPanel2.add(dPanel, c);
				}
			}
			it = this.ctlrPanels.keySet().iterator();
			while(it.hasNext()) {
				try {
					DeviceEntry device = (DeviceEntry) it.next();
					// A device gone from the map loses its tile, and the grid is re-laid from
					// column 0 so the remaining tiles close the gap.
					if (!ctlrs.containsKey(device)) {
						ctlrPanels.remove(device);
						this.initViewAfterRemove();
					}
				} catch (ConcurrentModificationException ex) {
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}		
	}
	/**
	 * Also clears the handler's map, since ctlrs is the same object. The grid panels stay, so
	 * later controllers show again.
	 */
	public void removeAll(){
		ctlrs.clear();
		ctlrPanels.clear();
		mainPanel2.removeAll();
	}
	
	/**
	 * 设置控制器列表
	 */
	public void setControllers(ConcurrentHashMap ctlrs) {
		this.ctlrs = ctlrs;
		this.refresh();
	}
	
	/**
	 * 设置控制器的状态
	 */
	public void setDevicesStatus(DeviceEntry device, HashMap errInfo) {
		// Every tile is visited: the matching one gets the error map, and every other tile is
		// reset through setDevInfo.
		Iterator it = this.ctlrPanels.keySet().iterator();
		while(it.hasNext()) {
			DeviceEntry myDev = (DeviceEntry)it.next();
			DevicePanel dPanel = (DevicePanel) ctlrPanels.get(myDev);
			if(myDev.equals(device)){
				dPanel.setErrInfo(errInfo);
			}
			else{
				dPanel.setDevInfo();
			}
		}
	}
	
	/**
	 * Required by SetTextCall and called from the constructor; it changes nothing here.
	 */
	public void setText() {

	}
}
