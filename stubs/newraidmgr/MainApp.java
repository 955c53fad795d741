/*
 * Stand-in for the RAID manager program that the console starts for a controller: it only shows
 * the arguments it was started with (the password hidden) in a small window and ends when that
 * window is closed.
 */
package newraidmgr;

import java.awt.GridLayout;

import javax.swing.JFrame;
import javax.swing.JLabel;

public class MainApp {
    static final String[] NAMES = { "uid", "ip", "device id", "port", "ssl", "user level", "password" };

    public static void main(String[] args) {
        JFrame frame = new JFrame("RAID manager (stand-in)");
        frame.getContentPane().setLayout(new GridLayout(0, 1));
        for (int i = 0; i < args.length && i < NAMES.length; i++) {
            String value = i == 6 ? args[i].replaceAll(".", "*") : args[i];
            frame.getContentPane().add(new JLabel(" " + NAMES[i] + ": " + value));
        }
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.pack();
        frame.setVisible(true);
    }
}
