/*
 * Mouse adapter that passes each click on the root list to MainFrame's tpanRootList_mouseClicked;
 * other mouse callbacks do nothing.
 */
package centrally;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class MainFrame_tpanRootList_mouseAdapter extends MouseAdapter
{
  private final MainFrame owner;

  MainFrame_tpanRootList_mouseAdapter(MainFrame owner)
  {
    this.owner = owner;
  }

  public void mouseClicked(MouseEvent e)
  {
    owner.tpanRootList_mouseClicked(e);
  }
}
