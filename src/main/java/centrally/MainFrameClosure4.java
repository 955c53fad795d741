package centrally;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Sends clicks on the root list to MainFrame.tpanRootList_mouseClicked.
 */
class MainFrameClosure4 extends MouseAdapter
{
  private final MainFrame owner;

  MainFrameClosure4(MainFrame owner)
  {
    this.owner = owner;
  }

  public void mouseClicked(MouseEvent e)
  {
    owner.tpanRootList_mouseClicked(e);
  }
}
