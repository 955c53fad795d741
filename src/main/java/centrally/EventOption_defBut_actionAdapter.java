/*
 * Relays every ActionEvent it receives unchanged to defBut_actionPerformed on the EventOption
 * given to its constructor.
 */
package centrally;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class EventOption_defBut_actionAdapter implements ActionListener {
	EventOption adaptee;

	EventOption_defBut_actionAdapter(EventOption adaptee) {
		this.adaptee = adaptee;
	}
	public void actionPerformed(ActionEvent e) {
		adaptee.defBut_actionPerformed(e);
	}
}
