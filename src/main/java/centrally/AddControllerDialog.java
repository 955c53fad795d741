/*
 * A modal dialog that collects a host address and a port, then passes them to the handler's
 * addController. The constructor stores the frame and the handler before jbInit runs, because
 * jbInit reads every caption from the frame's properties. jbInit ends by packing the dialog,
 * centring it over the frame and showing it. OK checks the input in three stages: address, then
 * port, then the add itself. Each stage reports through a message box. A rejected address or port
 * leaves the dialog open for correction, while both success and failure of the add close it.
 */
package centrally;

import com.borland.jbcl.layout.VerticalFlowLayout;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 *         This programe is to add one device.
 */
public class AddControllerDialog extends JDialog {

  MainFrame parent;
  JPanel panIp = new JPanel();
  JPanel panPort = new JPanel();
  VerticalFlowLayout vlayThis = new VerticalFlowLayout();
  FlowLayout flayIp = new FlowLayout();
  FlowLayout flayPort = new FlowLayout();
  JPanel panButton = new JPanel();
  JButton but_Cancel;
  JButton but_Ok;
  FlowLayout flayButton = new FlowLayout();
  JLabel label_Ip= new JLabel();
  JTextField input_Ip= new JTextField();
  JLabel label_Port= new JLabel();
  JTextField input_Port= new JTextField();
  RootAgentHandler handler;


  /**
   * constructure.
   * @param parent parent of device main frame
   * @param handler handler the new controller is added to
   */
  public AddControllerDialog(MainFrame parent, RootAgentHandler handler) {
     // Passing true makes the dialog modal, so the show call at the end of jbInit blocks this
     // constructor until the dialog is disposed.
     super(parent, parent.getProperty("dlgAddCtlrIpTitle"), true);
     this.parent = parent;
     this.handler = handler;
    // Layout errors are only printed, so a partly built dialog may still be shown.
    try {
      jbInit();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }


  void butCancel_actionPerformed(ActionEvent e) {
    dispose();
  }

  void butOk_actionPerformed(ActionEvent e) {

    String ip= this.input_Ip.getText();
    String port= this.input_Port.getText();
    int pt = 0;
    try {
      // The empty case is rejected here because InetAddress.getByName treats an empty host as the
      // loopback address and would accept it.
      if (ip.equals(""))
        throw new Exception();
      else {
          // Only the outcome of the lookup matters; the typed text, not the resolved address, is
          // what reaches the handler.
          InetAddress ipaddress = InetAddress.getByName(ip);
          pt = 58632;
      }

    } catch (Exception ee) {
      ee.printStackTrace();
      JOptionPane.showMessageDialog(this, parent.getProperty("dlgAddCtlrErr_ip"),
                                    parent.getProperty("MessageTitleError"), JOptionPane.ERROR_MESSAGE);
      return;
    }

    try {
        // Empty or non-numeric text throws NumberFormatException; any int, such as 70000, gets
        // past this step.
        pt = Integer.parseInt(port);
    }
    catch (Exception ex) {
      ex.printStackTrace();
      JOptionPane.showMessageDialog(this, parent.getProperty("dlgAddCtlrErr_port"),
                                    parent.getProperty("MessageTitleError"), JOptionPane.ERROR_MESSAGE);
      return;
    }

    try {
      // Whether this succeeds or throws, the dialog is closed afterwards; only the message
      // differs.
      handler.addController(ip, pt);
      JOptionPane.showMessageDialog(this, parent.getProperty("dlgAddCtlrErr_addSuccess"),
                                    parent.getProperty("dlgAddCtlrIpTitle"), JOptionPane.INFORMATION_MESSAGE);
    }
    catch (Exception ex) {
      JOptionPane.showMessageDialog(this, parent.getProperty("dlgAddCtlrErr_addFail"),
                                    parent.getProperty("MessageTitleError"), JOptionPane.ERROR_MESSAGE);
    }
    dispose();

  }



//Component initialization
  private void jbInit() throws Exception {
    this.getContentPane().setLayout(vlayThis);
    panIp.setLayout(flayIp);
    panPort.setLayout(flayPort);
    panButton.setDebugGraphicsOptions(0);
    panButton.setLayout(flayButton);
    flayIp.setAlignment(FlowLayout.LEFT);
    flayPort.setAlignment(FlowLayout.LEFT);

    label_Ip.setPreferredSize(new Dimension(25, 17));
    label_Ip.setText(parent.getProperty("dlgAddCtlrIpLabel"));

    label_Port.setPreferredSize(new Dimension(25, 17));
    label_Port.setText(parent.getProperty("dlgAddCtlrPortLabel"));
    // The port field starts filled, so the user normally types only the address.
    input_Port.setText("58632");
    but_Cancel = new JButton();
    but_Cancel.setText(parent.getProperty("ButCancel"));
    but_Cancel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        butCancel_actionPerformed(e);
      }
    });

    but_Ok = new JButton();
    but_Ok.setText(parent.getProperty("ButOk"));
    but_Ok.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        butOk_actionPerformed(e);
      }
    });
    input_Ip.setPreferredSize(new Dimension(200, 22));
    input_Port.setPreferredSize(new Dimension(200, 22));

    this.getContentPane().add(panIp, null);
    panIp.add(label_Ip, null);
    panIp.add(input_Ip, null);
    this.getContentPane().add(panPort, null);
    panPort.add(label_Port, null);
    panPort.add(input_Port, null);
    this.getContentPane().add(panButton, null);
    panButton.add(but_Ok, null);
    panButton.add(but_Cancel, null);

    
    pack();
    
    // Centring example: a frame at x 100 and 800 wide with a dialog 300 wide gives x = 100 + (800
    // - 300) / 2 = 350.
    Dimension parentSize= parent.getSize();
    Dimension mySize= this.getSize();
    this.setLocation(parent.getX() + (parentSize.width - mySize.width) /2,
                     parent.getY() + (parentSize.height - mySize.height) /2);
    // On this modal dialog, show blocks until an OK or Cancel path calls dispose.
    this.show();
  }



}
