/*
 * Manages the connection to one agent at ip on PROXY_PORT and keeps the map of controllers under
 * it, shown through a RootAgentPanel. connect creates the Agent, registers this handler for its
 * notifications and asks the background QueryThread for a pass. Each pass fetches all devices,
 * syncs the map through setControllers, hands error info to the panel and ends with a status
 * update. Every status change goes through setStatus, which updates the main frame's tab and
 * status label. disconnect and setReadyUnlessOffline both lock the handler, so a disconnect that
 * arrives during a pass is not overwritten by READY.
 */
package centrally;

import jalterix.Agent;
import jalterix.AgentException;
import jalterix.Code;
import jalterix.DeviceEntry;
import jalterix.IPEntry;
import jalterix.NotifyHandler;
import jalterix.concurrent.ConcurrentHashMap;
import jalterix.concurrent.CopyOnWriteArrayList;
import jalterix.data.ProxyErrInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import tool.IftThread;

public class RootAgentHandler implements NotifyHandler{
	public static final int PROXY_PORT = 58699;			// 代理服务的端口
	public static final int STATUS_OFFLINE = 0;		// 代理服务没有连接
	public static final int STATUS_CONNECTING = 1;		// 正在连接
	public static final int STATUS_READY = 2;			// 代理服务正常连接
	public static final int STATUS_QUERYING = 3;		// 正在查询
	public static final int STATUS_DEVICE_ERROR = 4; 	// 设备信息提取异常
	public static final int STATUS_NOT_SUPPORT = 5;	// 不支持此功能
	
	public  RootAgentPanel agentPanel;
	/**
	 * Written from the UI side, from the query thread and from the agent's notify callback; only
	 * disconnect and setReadyUnlessOffline hold the handler lock while changing it.
	 */
	private int myStatus = STATUS_OFFLINE;						// 代理服务的状态
	private QueryThread queryThread = null;
	/**
	 * Keys are DeviceEntry controllers. setControllers stores 1 for a newly seen one, and query
	 * stores 0 for all of them when offline. The panel is handed this same map object, so changes
	 * made through either side are seen by both.
	 */
	ConcurrentHashMap ctlrList = new ConcurrentHashMap(new HashMap());
	private Agent rootAgent = null;
	
	IPEntry ip;
	MainFrame mFrame;
	ProxyErrInfo proxyInfo;
	
	public RootAgentHandler(MainFrame mFrame, IPEntry ip) {
		this.mFrame = mFrame;
		this.ip = ip;
		this.agentPanel = new RootAgentPanel(mFrame, this);
		// The thread starts here, but a pass needs rootAgent, which only connect creates.
		queryThread = new QueryThread(this);
		queryThread.setName("RootAgentHandler-" + ip);
		queryThread.start();
	}
	
	
	/**
	 * 向代理服务添加新的加入的控制器
	 */
	public void addController(String ctlrIP, int ctlrPort) throws AgentException {
		// Needs rootAgent, so connect must have run first.
		rootAgent.addPrimaryIP(ctlrIP, ctlrPort);
	}
	
	/**
	 * 连接代理服务
	 * 连接成功后，查询该代理服务下的控制器
	 */
	public void connect() {
		// Acts only when offline, so repeated calls while connecting or connected do nothing.
		if (myStatus == STATUS_OFFLINE) {
			try {
				System.out.println("connecting " + ip);
				// The status must leave OFFLINE before query() below runs; otherwise query would
				// reset the map instead of asking the query thread for a pass.
				setStatus(STATUS_CONNECTING);
				rootAgent = new Agent(ip.ip, PROXY_PORT, Code.GUI, false);
				rootAgent.setNotifyHandler(this);
				query();
			} catch (IOException ex) {
				// Failing to reach the agent drops back to OFFLINE, so a later connect can try
				// again.
				setStatus(STATUS_OFFLINE);
			}
		}
	}

	/**
	 * 关闭与代理服务的连接，清空控制器列表
	 */
	public synchronized void disconnect() {
		if (myStatus != STATUS_OFFLINE) {
			// OFFLINE is set first and under the lock, so a pass that finishes later sees it in
			// setReadyUnlessOffline and does not report READY.
			setStatus(STATUS_OFFLINE);
			ctlrList.clear();
			agentPanel.mainPanel2.removeAll();
			if (rootAgent != null) {
				rootAgent.close();
			}
			System.out.println("disconnect " + ip);
		}
	}

	public void getEvents(int uid, int startIdx, List evts) throws AgentException{
		rootAgent.getEvent(startIdx, 1024, evts, uid);
	}

	public int getStatus() {
		return myStatus;
	}
	/**
	 * Registered in connect as the agent's notify handler. Only the connection-down code is acted
	 * on; any other code is just logged.
	 */
	public void notifyCall(int c, int t, int u) {
		System.err.println("get a notify: C=" + c + ", T=" + t + ", U=" + u);
		switch (c) {
		// The agent sends agent_connect_down when the connection drops; the query thread treats it
		// the same way.
		case Code.agent_connect_down:	// 连接中断
			this.disconnect();
			break;
		}
	}
	
	/**
	 * 查询设备，可以查看所有设备的状态
	 */
	public void query() {
		// When offline, no pass is requested: every known controller is stored again with 0, and
		// the panel is redrawn from that map.
		if (queryThread == null || myStatus == STATUS_OFFLINE) {
			Iterator i = this.ctlrList.keySet().iterator();
			while (i.hasNext()) {
				DeviceEntry dev = (DeviceEntry) i.next();
				this.ctlrList.remove(dev);
				this.ctlrList.put(dev, new Integer(0));
			}
		} else {
			this.queryThread.setContinue();
		}
		agentPanel.setControllers(ctlrList);
	}

	/**
	 * 断开连接，并从标签页中移除视图。
	 */
	public void remove() {
		// Disconnect comes first. The interrupt then wakes the query thread out of wait, so its
		// run method returns, and the panel tab is dropped from the frame.
		disconnect();
		queryThread.interrupt();
		this.mFrame.tpanRootList.remove(agentPanel);
	}

	/**
	 * 设置控制器列表，此时将新加入的控制器的状态设置为“连接中”
	 */
	public void setControllers(CopyOnWriteArrayList ctlrs) {
		try {
			// Example: the map holds {A, B} and ctlrs is [B, C]. This loop adds C with 1, and the
			// next one removes A, leaving {B, C}. B keeps its old value.
			for (int i = 0; i < ctlrs.size(); i++) {
				DeviceEntry dev = (DeviceEntry) ctlrs.get(i);
				if (!this.ctlrList.containsKey(dev)) {
					System.out.println("new ctlr " + dev.ip);
					this.ctlrList.put(dev, new Integer(1));
				}
			}
			// The removal loop walks this copy of the keys, so removing from the live map cannot
			// disturb the iteration.
			CopyOnWriteArrayList oldCtlrs = new CopyOnWriteArrayList(ctlrList.keySet()); // 先拿到控制器list的一个快照
			for (int i = 0; i < oldCtlrs.size(); i++) {
				DeviceEntry dev = (DeviceEntry) oldCtlrs.get(i);
				if (!ctlrs.contains(dev)) {
					System.err.println("remove ctlr " + dev.ip);
					this.ctlrList.remove(dev);
				}
			}
			oldCtlrs = null;
			agentPanel.setControllers(ctlrList);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 根据查询到的控制器状态信息，设置控制器列表的状态（此时有“控制器异常”的状态）。
	 */
	public void setControllersErrInfo(ProxyErrInfo proxyInfo) {
		this.proxyInfo = proxyInfo;
		// Each key is a controller whose HashMap goes to the panel. Each call touches every tile
		// there, and an empty error map updates no tile.
		Iterator it = proxyInfo.getErrInfo().keySet().iterator();
		
		while(it.hasNext()){
			DeviceEntry ctlr= (DeviceEntry)it.next();
			HashMap hash =(HashMap)proxyInfo.getErrInfo().get(ctlr);
			agentPanel.setDevicesStatus(ctlr, hash);
		}
	}

	/**
	 * 将代理服务的状态设置为指定的状态
	 * @param status
	 */
	public void setStatus(int status) {
		this.myStatus = status;
		// The tab is updated for every status. The label changes only for the four cases below, so
		// DEVICE_ERROR and NOT_SUPPORT leave the old label text.
		this.mFrame.setJTabbedPaneInfo(ip, myStatus);
		switch (status) {
		case STATUS_OFFLINE:
			mFrame.labStatus.setText(mFrame.getProperty("statusConnectFail").replaceAll("#IP#", ip.ip));
			break;
		case STATUS_CONNECTING:
			mFrame.labStatus.setText(mFrame.getProperty("statusConnecting").replaceAll("#IP#", ip.ip));
			break;
		case STATUS_READY:
			// #NUM# takes the current map size, so READY should come after setControllers has
			// synced the map.
			mFrame.labStatus.setText(mFrame.getProperty("statusQueried").replaceAll("#IP#", ip.ip).replaceAll("#NUM#", String.valueOf(ctlrList.size())));
			break;
		case STATUS_QUERYING:
			mFrame.labStatus.setText(mFrame.getProperty("statusQuerying").replaceAll("#IP#", ip.ip));
			break;
		}
	}

	/**
	 * The end of a query pass: ready, unless a disconnect came during the pass, so that the next
	 * poll connects again.
	 */
	synchronized void setReadyUnlessOffline() {
		if (myStatus != STATUS_OFFLINE) {
			setStatus(STATUS_READY);
		}
	}

	/**
	 * 查询的自动机
	 */
	static class QueryThread extends IftThread {
		private final RootAgentHandler handler;
		
		QueryThread(RootAgentHandler handler) {
			this.handler = handler;
		}
		
		/**
		 * Synchronized on the thread itself so that wait() is legal. The loop waits while paused,
		 * returns on stop, and runs one pass while in the run state.
		 */
		public synchronized void run() {
			System.out.println("query thread start " + hashCode());
			try {
				while (true) {
					if (status == STATUS_PAUSE) wait();
					if (status == STATUS_STOP) return;
					if (status == STATUS_RUN) {
						CopyOnWriteArrayList list = new CopyOnWriteArrayList();
						try {
							// Steps of a pass: QUERYING, fetch all devices, sync the map, apply
							// error info, then READY. An exception at any step skips the steps
							// after it.
							handler.setStatus(RootAgentHandler.STATUS_QUERYING);
							ArrayList ctlrs = handler.rootAgent.getAllDevices(0);
							list.addAll(ctlrs);
							handler.setControllers(list);
							handler.setControllersErrInfo(handler.rootAgent.getDeviceErrInfo(0, 0, 0));
							handler.setReadyUnlessOffline();
						} catch (AgentException ex) {
							ex.printStackTrace();
							// An interrupt or a dropped connection means the agent is gone; any other
							// failure leaves the handler ready, unless it was disconnected meanwhile.
							if(ex.status== Code.user_interrupted || ex.status== Code.agent_connect_down){
								System.out.println("agent off line " + handler.ip);
								handler.setStatus(RootAgentHandler.STATUS_OFFLINE);
							} else {
								handler.setReadyUnlessOffline();
							}
						} catch (Exception ex) {
							ex.printStackTrace();
							handler.setReadyUnlessOffline();
						}
						// The thread pauses after success and after failure alike, so a failed
						// pass is not retried until another pass is requested.
						setPause();
					}
				}
			} catch (InterruptedException ex) {
				// Do nothing
			}
		}
	}
}
