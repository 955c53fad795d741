package jalterix.message;

import jalterix.AgentException;
import jalterix.Device;
import jalterix.EIException;
import jalterix.data.EIObject;

/**
 * A change of a configuration page: the page's new bytes, written whole (operation 0x02 with
 * page and subpage as parameters). The controller replies with the page as it now stands.
 */
public class SetPageData {
    EIObject page;
    byte[] dataBlock;
    int length;

    /** page: the loaded page object, read again after the write; specificBlock: its new bytes. */
    public SetPageData(EIObject page, int pageNum, int subpage, byte[] specificBlock) {
        this.page = page;
        this.length = specificBlock.length;
        this.dataBlock = CreateEICmd.cmd(0x02, specificBlock, pageNum, subpage);
    }

    public int getSpecificBlockLength() {
        return length;
    }

    public byte[] getDataBlock() {
        return dataBlock;
    }

    public void updatePageData(Device device) throws AgentException, EIException {
        device.refreshEIObjectData(page);
    }
}
