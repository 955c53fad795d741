/*
 * Relays every ActionEvent it receives unchanged to cancelBut_actionPerformed on the EventOption
 * given to its constructor.
 */
package centrally;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class EventOption_cancelBut_actionAdapter implements ActionListener {
	EventOption adaptee;

	EventOption_cancelBut_actionAdapter(EventOption adaptee) {
		this.adaptee = adaptee;
	}
	public void actionPerformed(ActionEvent e) {
		adaptee.cancelBut_actionPerformed(e);
	}
}
