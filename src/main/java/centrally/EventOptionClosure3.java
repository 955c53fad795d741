package centrally;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Bound action that runs the same path as the Cancel button; null stands in for the event.
 */
class EventOptionClosure3 extends AbstractAction
{
  private final EventOption owner;

  EventOptionClosure3(EventOption owner)
  {
    this.owner = owner;
  }

  public void actionPerformed(ActionEvent e)
  {
    owner.cancelBut_actionPerformed(null);
  }
}
