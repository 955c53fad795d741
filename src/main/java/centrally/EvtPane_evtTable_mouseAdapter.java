/*
 * Mouse adapter that passes press and release events on the event table to EvtPane's matching
 * handlers; other mouse callbacks do nothing.
 */
package centrally;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class EvtPane_evtTable_mouseAdapter extends MouseAdapter
{
  EvtPane adaptee;

  EvtPane_evtTable_mouseAdapter(EvtPane adaptee)
  {
    this.adaptee = adaptee;
  }

  public void mousePressed(MouseEvent e)
  {
    adaptee.evtTable_mousePressed(e);
  }

  public void mouseReleased(MouseEvent e)
  {
    adaptee.evtTable_mouseReleased(e);
  }
}
