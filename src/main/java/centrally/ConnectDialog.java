/*
 * A modal dialog for one device that asks for a user level and a password. Connect then launches a
 * separate Java process running newraidmgr.MainApp. That process receives the device's uid, ip,
 * deviceID, port and useSSL, the level index and the password as arguments. The launch runs inside
 * a SwingWorker while the dialog is disposed at once. Any exception is kept in the worker and
 * shown over the main frame when the worker finishes. On Windows, exec receives an argument array
 * directly. Elsewhere, a single command line is built with shellQuote and passed to nativeCmd,
 * which runs it through /bin/sh and drains the output.
 */
package centrally;

import jalterix.DeviceEntry;

import com.borland.jbcl.layout.VerticalFlowLayout;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import tool.SwingWorker;

/**
 *         Asks for user level and password, then starts the RAID manager for one device.
 */
public class ConnectDialog extends JDialog {

  MainFrame parent = null;
  JPanel panCenter = new JPanel();
  BorderLayout blayThis = new BorderLayout();
  JPanel panButton = new JPanel();
  FlowLayout flayButton = new FlowLayout();
  JButton butConnect = new JButton();
  JButton butCancel = new JButton();
  VerticalFlowLayout vlayCenter = new VerticalFlowLayout();
  JPanel panUsrLv = new JPanel();
  JPanel panPassword = new JPanel();
  JLabel labUsrLv = new JLabel();
  FlowLayout flayUserLv = new FlowLayout();
  FlowLayout flayPassword = new FlowLayout();
  JPasswordField txtPassword = new JPasswordField();
  JLabel labPassword = new JLabel();
  JComboBox cbxUsrLv = new JComboBox();
  DeviceEntry device = null;

  /**
   * constructure.
   * @param parent parent of device main frame
   * @param device device to connect to
   */
  public ConnectDialog(MainFrame parent, DeviceEntry device) {

    // The dialog is modal, and jbInit calls show, so the constructor returns only after the dialog
    // closes.
    super(parent, true);
    try {
      // parent and device must be set before jbInit, which reads captions from parent and takes
      // the title from device.
      this.parent = parent;
      this.device = device;
      jbInit();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }


  void butCancel_actionPerformed(ActionEvent e) {
    dispose();
  }

  void butConnect_actionPerformed(ActionEvent e) {

    new SwingWorker() {
      // Carries an exception from construct to finished; null means the launch raised nothing.
      Exception failure = null;

      public Object construct() {
        try {
          String osname = System.getProperty("os.name");
          // The platform check picks the launch path; os.name values starting with "WIN" in any
          // case take the argument-array branch.
          if (osname.toUpperCase().startsWith("WIN")) {

            String jvmdir = "\"" + System.getProperty("java.home") + "/bin/javaw\"";
            // The console line replaces the password with asterisks; only the real exec call
            // receives the typed text.
            System.out.println(jvmdir + " -classpath " + "\"newRAIDMgr.jar;jh.jar\" newraidmgr.MainApp " + device.uid +
                               " " +
                               device.ip + " " + device.deviceID + " " +
                               device.port + " " +
                               device.useSSL + " " +
                               cbxUsrLv.getSelectedIndex() + " " +
                               "****");

            // With an argument array, each value reaches the child unchanged and needs no quoting.
            // Windows uses ";" as the classpath separator.
            Process raidwatch = Runtime.getRuntime().exec(new String[] {System.getProperty("java.home") + "/bin/javaw", "-classpath",
                "newRAIDMgr.jar;jh.jar", "newraidmgr.MainApp", "" + device.uid,
                device.ip, "" + device.deviceID,
                "" + device.port,
                "" + device.useSSL,
                "" + cbxUsrLv.getSelectedIndex(),
                txtPassword.getText()});
            InputStream input = raidwatch.getInputStream();
            byte[] buffer = new byte[512];
            int read = 0;
        int times = 0;
            // The loop keeps reading until the child closes its output, at which point read
            // returns -1. The worker therefore stays in construct for the child's whole life;
            // times only counts chunks.
            while ( (read = input.read(buffer)) > 0) {
              times ++;
            }
            // The child has already closed its output here, so destroy only cleans up what is left
            // of the process.
            raidwatch.destroy();

            return this;

          }
          else {
            //Liunx NetBSD...
            String jvmdir = "\"" + System.getProperty("java.home") + "/bin/java\"";

            // Every device value is single-quoted for the shell, while the level index is a plain
            // int and needs no quoting. The classpath uses ":" as the separator here.
            nativeCmd(jvmdir + " -classpath " +
                      "\"newRAIDMgr.jar:jh.jar\" newraidmgr.MainApp " +
                      shellQuote(String.valueOf(device.uid)) + " " +
                      shellQuote(String.valueOf(device.ip)) + " " +
                      shellQuote(String.valueOf(device.deviceID)) + " " +
                      shellQuote(String.valueOf(device.port)) + " " +
                      shellQuote(String.valueOf(device.useSSL)) + " " +
                      cbxUsrLv.getSelectedIndex() + " " +
                      shellQuote(txtPassword.getText()));

            return this;

          }

        }
        catch (Exception ex) {
          failure = ex;
          interrupt();
        }
        return this;
      }

      public void finished() {
        // The dialog is gone by now, so a failed start is told over the main frame.
        if (failure != null) {
          JOptionPane.showMessageDialog(parent, failure.toString(), parent.getProperty("MessageTitleError"),
                                        JOptionPane.ERROR_MESSAGE);
        }

      }
    }.start();

    // The dialog closes right after the worker starts, without waiting for the launch; any error
    // appears later over the main frame.
    dispose();
  }

  // Wraps a value in single quotes so /bin/sh passes it on unchanged.
  static String shellQuote(String value) {
    // Example: it's becomes 'it'\''s'. The embedded quote closes the string, is added escaped, and
    // the quoting then reopens.
    return "'" + value.replace("'", "'\\''") + "'";
  }


  private void jbInit() throws Exception {
    this.getContentPane().setLayout(blayThis);
    panButton.setLayout(flayButton);
    butConnect.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        butConnect_actionPerformed(e);
      }
    });
    butCancel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        butCancel_actionPerformed(e);
      }
    });
    panCenter.setLayout(vlayCenter);
    panUsrLv.setLayout(flayUserLv);
    flayUserLv.setAlignment(FlowLayout.LEFT);
    panPassword.setLayout(flayPassword);
    flayPassword.setAlignment(FlowLayout.LEFT);
    txtPassword.setPreferredSize(new Dimension(96, 25));
    
    // Closing the window disposes it, just as Cancel does.
    setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    this.getContentPane().add(panCenter, BorderLayout.CENTER);
    this.getContentPane().add(panButton, BorderLayout.SOUTH);
    panButton.add(butConnect, null);
    panButton.add(butCancel, null);

    panCenter.add(this.panUsrLv, null);
    panCenter.add(this.panPassword, null);
    panUsrLv.add(this.labUsrLv, null);

    panPassword.add(this.labPassword, null);
    panPassword.add(this.txtPassword, null);
    panUsrLv.add(this.cbxUsrLv, null);

     butConnect.setText(parent.getProperty("devicePanel_butConnect"));
     butCancel.setText(parent.getProperty("devicePanel_butCancel"));
     labUsrLv.setText(parent.getProperty("devicePanel_connectUserName") + ": ");
     labPassword.setText(parent.getProperty("devicePanel_connectUserPassword") + ": ");

    // The order of the items fixes the index passed as the level argument: 0 configuration, 1
    // maintenance, 2 information.
    cbxUsrLv.removeAllItems();
    cbxUsrLv.addItem(parent.getProperty("devicePanel_connectConfiguration"));
    cbxUsrLv.addItem(parent.getProperty("devicePanel_connectMaintenance"));
    cbxUsrLv.addItem(parent.getProperty("devicePanel_connectInformation"));

    this.setTitle(device.toString());


    // pack then resets the size to the preferred size, so this fixed size does not last.
    this.setSize(new Dimension(200, 200));
    pack();
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension frameSize = this.getSize();
    // The size is clamped to the screen before centring. Example: a 1024x768 screen and a 300x150
    // dialog give a location of (362, 309).
    if (frameSize.height > screenSize.height) {
      frameSize.height = screenSize.height;
    }
    if (frameSize.width > screenSize.width) {
      frameSize.width = screenSize.width;
    }
    setLocation( (screenSize.width - frameSize.width) / 2,
                (screenSize.height - frameSize.height) / 2);
    this.show();

  }


    /**
     * Runs cmd and waits for it to end. Off Windows, the command goes through /bin/sh -c with
     * stderr merged into stdout. On Windows, exec splits the string on whitespace instead.
     * Failures are only printed to stderr.
     */
    void nativeCmd(String cmd) {
      String[] cmd1 = {
          "/bin/sh", "-c", cmd};
      String outputString = null;
      try {
        Process p = null;
        String osname = System.getProperty("os.name");
        if (osname.toUpperCase().startsWith("WIN")) {
          p = Runtime.getRuntime().exec(cmd);
        }
        else {
          p = new ProcessBuilder(cmd1).redirectErrorStream(true).start();
        }

        // The output is read to its end before waiting, so the program never stops on a full pipe.
        DataInputStream dis = new DataInputStream(p.getInputStream());
        byte[] b = new byte[100];
        // Keeps at most the first 100 bytes from one read, which may return fewer; later reads
        // discard their data.
        dis.read(b);
        while (dis.read(new byte[512]) > 0) {
        }
        p.waitFor();

        // trim also strips the zero bytes left over in the unused part of b, since they count as
        // whitespace-range characters.
        outputString = new String(b).trim();
        p.destroy();
        p = null;
      }
      catch (IOException e) {
        System.err.println("IOException found");
      }
      catch (SecurityException e) {
        System.err.println("securityException");
      }
      catch (InterruptedException e) {
        System.err.println("InterruptedException (" + outputString + ")");
      }
      catch (NumberFormatException e) {
        System.err.println("NumberFormatException e");
      }
    }



}
