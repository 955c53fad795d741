/*
 * Swing action that sends any trigger to the owning EventOption's cancel handler, passing null
 * instead of the event.
 */
package centrally;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class EventOption_cancelAction extends AbstractAction
{
  private final EventOption owner;

  EventOption_cancelAction(EventOption owner)
  {
    this.owner = owner;
  }

  public void actionPerformed(ActionEvent e)
  {
    owner.cancelBut_actionPerformed(null);
  }
}
