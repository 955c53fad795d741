package centrally;

import javax.swing.SwingUtilities;

/**
 * Starts the console: the main window, shown on the event thread. It is not closed by the
 * window system; Exit and the close button disconnect the agents and end the program.
 */
public class MainApp {
    public static void main(String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                MainFrame frame = new MainFrame();
                frame.validate();
                frame.setVisible(true);
            }
        });
    }
}
