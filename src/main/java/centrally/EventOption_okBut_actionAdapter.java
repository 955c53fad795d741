/*
 * Relays every ActionEvent it receives unchanged to okBut_actionPerformed on the EventOption given
 * to its constructor.
 */
package centrally;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class EventOption_okBut_actionAdapter implements ActionListener {
	EventOption adaptee;

	EventOption_okBut_actionAdapter(EventOption adaptee) {
		this.adaptee = adaptee;
	}
	public void actionPerformed(ActionEvent e) {
		adaptee.okBut_actionPerformed(e);
	}
}
