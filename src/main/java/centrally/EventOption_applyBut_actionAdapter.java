/*
 * Relays every ActionEvent it receives unchanged to applyBut_actionPerformed on the EventOption
 * given to its constructor.
 */
package centrally;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class EventOption_applyBut_actionAdapter implements ActionListener {
	EventOption adaptee;

	EventOption_applyBut_actionAdapter(EventOption adaptee) {
		this.adaptee = adaptee;
	}
	public void actionPerformed(ActionEvent e) {
		adaptee.applyBut_actionPerformed(e);
	}
}
