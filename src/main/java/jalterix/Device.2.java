/*
 * Drives one storage controller, chosen by deviceID, through an Agent. Each request is built as a
 * byte block or a CreateEICmd/CreateDataServiceCmd message, sent with ndPassThrough or
 * getControllerConfiguration, and its reply is passed to chkStatus. Create methods follow a fixed
 * order: send the create request, check status, read the new ID from the reply, fetch the full
 * record, wrap it in a data object, and append it to the matching list in the shared DataManager.
 * Delete methods remove the object from its list only after the status check. Most methods are
 * synchronized, so a Device's requests run one at a time.
 */
package jalterix;
import jalterix.data.AvOptimizationDescriptor;
import jalterix.data.Channel;
import jalterix.data.DataManager;
import jalterix.data.Disk;
import jalterix.data.LogicalDrive;
import jalterix.data.LogicalDrive342;
import jalterix.data.LogicalDrive347;
import jalterix.data.LogicalVolume;
import jalterix.data.PAGE00;
import jalterix.data.PAGE18;
import jalterix.dataService.BAS;
import jalterix.dataService.BAT;
import jalterix.dataService.BackupSchedule;
import jalterix.dataService.SAS;
import jalterix.event.Event;
import jalterix.message.CreateDataServiceCmd;
import jalterix.message.CreateEICmd;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import tool.Tool;

public class Device
{

    public int deviceID;

    Agent agent;

    CreateEICmd cmd;

    CreateDataServiceCmd dcmd;

    /**
     * Static, so every Device instance reads and appends to the same DataManager lists.
     */
    public static DataManager dataManager = new DataManager();

    int objInterfaceIdCode;

    /**
     * When set, getAndSetNewLogicalDrive fetches and parses the 347 record layout instead of the
     * 342 one.
     */
    public boolean support347FW = false;

    /**
     * When set, createAndGetLogicalVolume writes raidLev into byte 5; otherwise that byte is
     * always 0.
     */
    public boolean support351FW = false;

    public synchronized LogicalDrive347 createAndGetLogicalDrive347 (
            int raidLev, int raidVariation, int raidNLev, int stripeIdx,
            boolean mapLun, boolean mapSpare, boolean mapVolume,
            boolean initOnLine, int writePolicy, int assignCtlr, long drvSize,
            ArrayList disks, int spareCount, int reserve, int index)
            throws AgentException, EIException
    {
        byte[] outputData = new byte[12];
        // The fixed header is 60 bytes, with 4 more bytes per member disk; three disks give a
        // 72-byte block.
        byte[] dataBlock = new byte[60 + 4 * disks.size ()];

        Tool.setValue (dataBlock, 0, 0, 1);
        Tool.setValue (dataBlock, 1, 1, 1);
        Tool.setValue (dataBlock, 0, 2, 2);
        Tool.setValue (dataBlock, 0, 4, 4);
        Tool.setValue (dataBlock, (byte) stripeIdx, 8, 1);
        Tool.setValue (dataBlock, 0, 9, 1);

        int tolMemberDrvCount = disks.size ();
        Tool.setValue (dataBlock, tolMemberDrvCount, 10, 2);
        Tool.setValue (dataBlock, raidLev, 12, 1);
        Tool.setValue (dataBlock, raidVariation, 13, 1);
        Tool.setValue (dataBlock, raidNLev, 14, 2);

        // The size is shifted left by 11, which multiplies it by 2048 before it is written as an
        // 8-byte field; drvSize 3 becomes 6144.
        Tool.setValue (dataBlock, drvSize << 11, 16, 8);

        int flg = 0;
        int addflg = 0;
        int initLdflg = 0;
        if (initOnLine)
            flg |= 1;
        Tool.setValue (dataBlock, flg, 24, 2);

        if (mapLun)
            addflg |= 0x01;
        if (mapSpare)
            addflg |= 0x02;
        if (mapVolume)
            addflg |= 0x04;
        Tool.setValue (dataBlock, addflg, 26, 2);

        // writePolicy fills the low bits and assignCtlr starts at bit 2, so writePolicy must fit
        // in two bits to stay clear of it; writePolicy 1 with assignCtlr 1 gives 1 | 4 = 5.
        initLdflg |= writePolicy;
        initLdflg |= assignCtlr << 2;
        Tool.setValue (dataBlock, initLdflg, 28, 4);
        Tool.setValue (dataBlock, index, 32, 2);
        Tool.setValue (dataBlock, 0, 34, 2);
        Tool.setValue (dataBlock, spareCount, 36, 2);
        Tool.setValue (dataBlock, 0, 38, 1);
        Tool.setValue (dataBlock, reserve, 39, 1);
        Tool.setValue (dataBlock, 0, 40, 16);

        // This count adds spareCount to the member count, while the list at offset 60 holds only
        // the member disks.
        Tool.setValue (dataBlock, tolMemberDrvCount + spareCount, 56, 2);
        // Bytes 58 and 59 hold the start offset of the member list, which is the same 60 used by
        // the loop below.
        Tool.setValue (dataBlock, 60, 58, 2);
        // member drive list start offset
        int offset = 60;
        // Each disk takes 4 bytes: logical channel, SCSI ID, LUN, then a zero byte. Disk i starts
        // at 60 + 4i, so the third disk (i = 2) fills bytes 68 to 71.
        for (int i = 0; i < disks.size (); i++)
        {
            Disk disk = (Disk) disks.get (i);
            Tool.setValue (dataBlock, disk.getLogicalChannelNumber (), offset
                    + i * 4, 1);
            Tool.setValue (dataBlock, disk.getScsiID (), offset + 1 + i * 4, 1);
            Tool.setValue (dataBlock, disk.getByteValue ("SCSILUN"),
                    offset + 2 + i * 4, 1);
            Tool.setValue (dataBlock, 0, offset + 3 + i * 4, 1);
        }
        agent.ndPassThrough (cmd.setNewLogicalDrive347 (dataBlock),
                outputData, deviceID);
        chkStatus (outputData);
        // The controller returns the new drive's ID as 4 bytes at offset 8 of the 12-byte reply.
        long ldID = Tool.getLong (outputData, 8, 4);
        // A new 132-byte buffer receives the full record, and the record is taken from offset 8
        // when the LogicalDrive347 is built.
        outputData = new byte[132];
        getLogicalDrive347 (ldID, outputData);
        chkStatus (outputData);
        LogicalDrive347 logicaldrive =
                new LogicalDrive347 (Tool.shiftByte (outputData, 8), this);
        ArrayList logicalDrives =
                dataManager.getEIObjects (DataManager.LOGICAL_DRIVES);
        logicalDrives.add (logicaldrive);
        return logicaldrive;
    }

    public synchronized LogicalVolume createAndGetLogicalVolume (ArrayList lds,
            int writePolicy, int assign, int raidLev, int index)
            throws AgentException, EIException
    {
        // The block has an 8-byte header plus one 4-byte logical drive ID per member, so two
        // drives give 16 bytes.
        byte[] dataBlock = new byte[8 + 4 * lds.size ()];
        byte[] outputData = new byte[12];
        Tool.setValue (dataBlock, 0, 0, 4);
        Tool.setValue (dataBlock, lds.size (), 4, 1);
        if (!this.support351FW)
            Tool.setValue (dataBlock, 0, 5, 1);
        else
            Tool.setValue (dataBlock, raidLev, 5, 1);

        // writePolicy is shifted to bit 5 and assign to bit 7 of a single byte; writePolicy 2 with
        // assign 1 gives 0x40 | 0x80 = 0xC0.
        Tool.setValue (dataBlock, (writePolicy << 5) | (assign << 7), 6, 1);
        Tool.setValue (dataBlock, 0, 7, 1);
        for (int i = 0; i < lds.size (); i++)
        {
            LogicalDrive ld = (LogicalDrive) lds.get (i);
            Tool.setValue (dataBlock, ld.getLogicalDriveID (), 8 + 4 * i, 4);
        }
        agent.ndPassThrough (cmd.setLogicalVolume (dataBlock), outputData,
                deviceID);
        chkStatus (outputData);
        // The new volume ID is read from offset 8 of the reply and used to fetch the 108-byte
        // volume record.
        long id = Tool.getLong (outputData, 8, 4);

        byte[] data = new byte[108];
        getLogicalVolume (id, data);

        LogicalVolume lv = new LogicalVolume (Tool.shiftByte (data, 8), this);
        dataManager.getEIObjects (DataManager.LOGICAL_VOLUMES).add (lv);
        return lv;
    }

    public synchronized byte[] createAndGetSAS (long SASUid, long ldID,
            int partIdx, long MEOffset, long MESize) throws AgentException,
            EIException
    {

        byte[] out = new byte[76];

        byte[] head = dcmd.getObjIdentifierKnow (objInterfaceIdCode);
        // Offset and size are both multiplied by 2048 before they are sent; MESize 10 becomes
        // 20480.
        MEOffset <<= 11;
        MESize <<= 11;

        getControllerConfiguration (1, 2, dcmd.createSASME (head, SASUid, 0L,
                ldID, partIdx, MEOffset, MESize, 9, 0), out);
        // The status area of the reply starts at offset 16, and the new object's ID is read from
        // its 8 bytes at offset 8.
        byte[] output = Tool.shiftByte (out, 16);
        chkStatus (output);
        byte[] data = new byte[68];
        // The new SAS is read back by that ID, and its record is taken from offset 24 of the
        // 68-byte reply.
        getControllerConfiguration (1, 2, dcmd.get_or_deleteObjById (head, 17,
                1, Tool.getByte (output, 8, 8)), data);
        SAS sas = new SAS (Tool.shiftByte (data, 24), this);
        dataManager.getEIObjects (DataManager.SASs).add (sas);
        chkStatus (Tool.shiftByte (data, 16));
        return Tool.shiftByte (data, 24);
    }

    public synchronized void deleteBAS (BAS bas) throws AgentException,
            EIException
    {

        byte[] out = new byte[40];
        byte[] head = dcmd.getObjIdentifierKnow (objInterfaceIdCode);
        // The -1L values fill the ID slots that do not apply; a BAS is named by its SAS ID and its
        // own BAS ID.
        getControllerConfiguration (1, 2, dcmd.get_or_delObj (head, 34, 17, bas
                .getSASId (), -1L, bas.getBASId (), -1L), out);
        Tool.shiftByte (out, 16);
        chkStatus (out);

        dataManager.getEIObjects (DataManager.BASs).remove (bas);
    }

    public synchronized void deleteBAT (BAT bat) throws AgentException,
            EIException
    {
        byte[] out = new byte[40];
        byte[] head = dcmd.getObjIdentifierKnow (objInterfaceIdCode);
        // Unlike deleteBAS, this fills all three ID slots: SAS, BAS and BAT.
        getControllerConfiguration (1, 2, dcmd.get_or_delObj (head, 34, 18, bat
                .getSASId (), -1L, bat.getBASId (), bat.getBATId ()), out);
        Tool.shiftByte (out, 16);
        chkStatus (out);

        dataManager.getEIObjects (DataManager.BATs).remove (bat);
    }

    public synchronized void deleteHostLun (int chlLogicalNum, int scsiId,
            int lunNum) throws AgentException, EIException
    {
        byte[] outputData = new byte[8];
        agent.ndPassThrough (cmd.deleteScsiLun (chlLogicalNum, scsiId, lunNum),
                outputData, deviceID);
        chkStatus (outputData);

    }

    public synchronized void deleteLogicalDrive (LogicalDrive LD)
            throws AgentException, EIException
    {
        byte[] outputData = new byte[8];

        agent.ndPassThrough (cmd.deleteLogicalDrive (LD.getLogicalDriveID ()),
                outputData, deviceID);
        chkStatus (outputData);
        dataManager.getEIObjects (DataManager.LOGICAL_DRIVES).remove (LD);
    }

    public synchronized void deleteLogicalVolume (LogicalVolume LV)
            throws AgentException, EIException
    {
        byte[] outputData = new byte[8];
        agent.ndPassThrough (cmd.deleteLogicalVolume (LV.getId ()), outputData,
                deviceID);
        chkStatus (outputData);
        dataManager.getEIObjects (DataManager.LOGICAL_VOLUMES).remove (LV);
    }

    public synchronized void deleteSAS (SAS sas) throws AgentException,
            EIException
    {

        byte[] out = new byte[32];
        byte[] head = dcmd.getObjIdentifierKnow (objInterfaceIdCode);
        // A SAS is identified by its SAS ID alone, so the other three ID slots are -1L.
        getControllerConfiguration (1, 2, dcmd.get_or_delObj (head, 34, 1, sas
                .getSASId (), -1L, -1L, -1L), out);
        byte[] output = Tool.shiftByte (out, 16);
        chkStatus (output);

        dataManager.getEIObjects (DataManager.SASs).remove (sas);
    }

    public synchronized void deleteWwn (int entryIndex) throws AgentException,
            EIException
    {
        byte[] outputData = new byte[8];
        agent.ndPassThrough (cmd.deleteWwn (entryIndex), outputData, deviceID);
        chkStatus (outputData);
    }

    public synchronized void driveFormatReadWriteOp (int logicalChannelNumber,
            int scsiId, int scisLun, int operation, int action)
            throws AgentException, EIException
    {
        byte[] outputData = new byte[16];
        agent.ndPassThrough (cmd.getFormatReadWriteTestStatus (
                logicalChannelNumber, scsiId, scisLun, operation, action),
                outputData, deviceID);
        chkStatus (outputData);
    }

    public byte[] fillATA_PassthroughCmdCDB (int dataLength)
    {
        // The 27-byte block starts zeroed, and only the bytes written below carry values.
        byte[] b = new byte[27];
        Arrays.fill (b, (byte) 0);
        b[2] = (byte) 0x02;
        b[4] = (byte) 0x07;
        b[5] = (byte) 0x07;

        b[7] = (byte) 0x07;
        // The length is split into a low byte at index 9 and a high byte at index 11, so only its
        // low 16 bits are kept; 512 gives b[9] = 0x00 and b[11] = 0x02.
        b[9] = (byte) (dataLength & 0xff);
        b[11] = (byte) ((dataLength >> 8) & 0xff);
        b[19] = (byte) 0x92;

        // The loop writes 1 to 7 into the even indexes 6 to 18 and into indexes 20 to 26. It never
        // touches the odd indexes 9 and 11 set above, or index 19.
        for (int i = 0; i < 7; i++)
        {
            b[6 + i * 2] = (byte) (i + 1);
            b[20 + i] = (byte) (i + 1);
        }
        return b;
    }

    public void forceClose ()
    {
        agent.close ();
    }

    public synchronized void forceLock (String pw, int pwIndex)
            throws AgentException
    {
        agent.forceLock (pw, pwIndex, deviceID);
    }

    public Agent getAgent ()
    {
        return this.agent;
    }

    /**
     * Events are read in requests of 1024, starting at the agent's earliest index and stopping
     * once the index reaches curEvtIndex. If the two indexes are already equal, an empty list is
     * returned with no request sent.
     */
    public synchronized List getAllEvents () throws AgentException
    {
        LinkedList evtList = new LinkedList ();
        long getIndex = agent.earliestEvtIndex;
        int addSize = 0;
        System.out.println ("cur index:" + agent.curEvtIndex);
        System.out.println ("getIndex " + getIndex);
        if (getIndex == agent.curEvtIndex)
            return evtList;
        try
        {
            while (getIndex < agent.curEvtIndex)
            {
                System.out.println ("get index:" + getIndex);
                long sIndex = agent.getEvent (getIndex, 1024, evtList, deviceID);
                // addSize first holds the list size from the previous pass and is turned into the
                // number of events just added. If a call returns sIndex 100 and grows the list
                // from 50 to 80, the next read starts at 130.
                addSize = evtList.size () - addSize;
                getIndex = sIndex + addSize;
                addSize = evtList.size ();
                System.out.println ("size:" + evtList.size ());
                System.out.println ("index:" + sIndex);
            }
        }
        catch (AgentException agE)
        {
            // With status 358, the events gathered before the exception are still returned.
            agE.printStackTrace ();
            // status 358 ends the read without an error
            if (agE.status != 358)
            {
                throw agE;
            }
        }

        return evtList;
    }

    public synchronized Event getAnEvent (long index) throws AgentException
    {
        ArrayList evtList = new ArrayList ();
        // Only the first event the agent adds is returned; null means the agent added nothing.
        agent.getEvent (index, 200, evtList, deviceID);
        if (evtList.size () > 0)
            return (Event) evtList.get (0);
        return null;
    }

    public synchronized Disk getAndSetNewDisk (int logicalChlNum, int scsiid,
            int lun) throws AgentException, EIException
    {
        byte[] data = new byte[132];
        getSCSIDriveDevice (logicalChlNum, scsiid, lun, data);
        Disk dsk = new Disk (Tool.shiftByte (data, 8), this);
        dataManager.getEIObjects (DataManager.DISKS).add (dsk);
        return dsk;
    }

    public synchronized LogicalDrive getAndSetNewLogicalDrive (int logicalID)
            throws AgentException, EIException
    {
        byte[] data = new byte[132];
        LogicalDrive ld;
        // Both record layouts use the same 132-byte buffer and start at offset 8; the flag decides
        // which fetch and which class is used.
        if (this.support347FW)
        {
            getLogicalDrive347 (logicalID, data);
            ld = new LogicalDrive347 (Tool.shiftByte (data, 8), this);

        }
        else
        {
            getLogicalDrive342 (logicalID, data);
            ld = new LogicalDrive342 (Tool.shiftByte (data, 8), this);
        }
        dataManager.getEIObjects (DataManager.LOGICAL_DRIVES).add (ld);
        return ld;
    }

    public synchronized LogicalVolume getAndSetNewLogicalVolume (int logicalID)
            throws AgentException, EIException
    {
        byte[] data = new byte[108];
        getLogicalVolume (logicalID, data);
        LogicalVolume lv = new LogicalVolume (Tool.shiftByte (data, 8), this);
        dataManager.getEIObjects (DataManager.LOGICAL_VOLUMES).add (lv);
        return lv;
    }

    public AvOptimizationDescriptor getAvOptDescriptor (int page, int subpage,
            int index) throws AgentException, EIException
    {
        // The descriptor is taken from offset 16 of the 104-byte reply, after chkStatus has run.
        byte[] outputData = new byte[104];
        agent.ndPassThrough (cmd.getPageValidValueList (page, subpage, index),
                outputData, deviceID);
        chkStatus (outputData);

        AvOptimizationDescriptor rc =
                new AvOptimizationDescriptor (Tool
                        .shiftByte (outputData, 16), this);
        return rc;
    }

    public String getBRVersion ()
    {
        // PAGE00 must already be loaded in the DataManager; if getEIObject returns null, this
        // throws NullPointerException. getControllerName handles that case instead.
        PAGE00 p00 = (PAGE00) dataManager.getEIObject (DataManager.PAGE00);
        return p00.getBRVersion ();
    }

    public ArrayList getBackupSchedule (BAS bas) throws AgentException,
            EIException
    {
        ArrayList rc = new ArrayList ();
        byte[] head = dcmd.getObjIdentifierKnow (objInterfaceIdCode);

        // Both IDs start at -1L and are then replaced by the BAS's own SAS and BAS IDs.
        long SASUid = -1L;
        long BASUid = -1L;
        int idlen = 16;
        int type = 17;
        {
            SASUid = bas.getSASId ();
            BASUid = bas.getBASId ();
        }

        String key = "BASBackupSchedule";
        // The buffer covers the reply header, the 16-byte ID and the key, plus 1024 bytes of
        // attribute data. With this 17-character key it is 1093 bytes.
        byte[] out = new byte[36 + idlen + key.length () + 1024];

        getControllerConfiguration (1, 2, dcmd.getObjAttribute (head, type,
                SASUid, -1L, BASUid, -1L, key), out);
        Tool.printHexBytes (out, "getBackupSchedule: ");
        byte[] output = Tool.shiftByte (out, 16);
        chkStatus (output);
        // These offsets are read from the status area, which starts at byte 16 of the reply:
        // available length at 12, attribute length at 16, attribute offset at 18.
        int actualLen = Tool.getInt (output, 12, 2);
        int attriLen = Tool.getInt (output, 16, 2);
        int attriOff = Tool.getInt (output, 18, 2);
        System.out.println ("getBackupSchedule: actual avaiable len:"
                + actualLen + " attribute data len:" + attriLen
                + " attribute data offset:" + attriOff);
        // Each schedule descriptor holds its own length in 2 bytes at offset 2. That length is
        // used to slice out the descriptor and to step to the next one, until the attribute length
        // is used up.
        while (attriLen > 0)
        {
            int desLen = Tool.getInt (output, attriOff + 2, 2);
            BackupSchedule sche = new BackupSchedule (Tool
                    .getByte (output, attriOff, desLen));
            rc.add (sche);
            attriLen -= desLen;
            attriOff += desLen;
        }
        return rc;
    }

    public String getCPUType ()
    {
        PAGE00 p00 = (PAGE00) dataManager.getEIObject (DataManager.PAGE00);
        return p00.getCPUType ();
    }

    public int getCachesize ()
    {
        PAGE00 p00 = (PAGE00) dataManager.getEIObject (DataManager.PAGE00);
        return p00.getCacheSize ();
    }

    public synchronized void getChannelData (int logicalChannelNum, int type,
            int proMajVer, int proMinVer, byte[] outputData)
            throws AgentException, EIException
    {
        agent.ndPassThrough (cmd.getChannelData (logicalChannelNum, type,
                proMajVer, proMinVer), outputData, deviceID);
        chkStatus (outputData);
    }

    public Channel getChannelObject (int logicalID, int driveOrhostMode)
    {
        // Returns the first channel whose logical number matches and which is not a Network
        // channel. The low bit of its mode must equal driveOrhostMode, so only 0 or 1 can match.
        // Returns null when no channel qualifies.
        Channel chl = null;
        ArrayList chls = dataManager.getEIObjects (DataManager.CHANNELS);
        for (Iterator i = chls.iterator (); i.hasNext ();)
        {
            Channel tt = (Channel) i.next ();
            if (tt.getLogicalChannelNumber () == logicalID)
            {
                if (tt.getChannelType () != Channel.Network
                        && ((tt.getChannelMode () & 1) == driveOrhostMode))
                {
                    chl = tt;
                    break;
                }
            }
        }
        return chl;
    }

    public synchronized void getControllerConfiguration (int page, int subpage,
            byte[] outputData) throws AgentException, EIException
    {
        // Sends only the page and subpage, with no input block; callers read the reply from
        // outputData after chkStatus.
        agent.ndPassThrough (cmd.getControllerConfig (page, subpage),
                outputData, deviceID);
        chkStatus (outputData);
    }

    public synchronized void getControllerConfiguration (int page, int subpage,
            byte[] inputData, byte[] outputData) throws AgentException,
            EIException
    {
        // This overload also sends inputData with the request. The SAS, BAS, BAT and backup
        // schedule methods use it with page 1, subpage 2.
        agent.ndPassThrough (cmd.getControllerConfig (page, subpage, inputData),
                outputData, deviceID);
        chkStatus (outputData);
    }

    public String getControllerName ()
    {
        PAGE18 p18 = (PAGE18) dataManager.getEIObject (DataManager.PAGE18);
        // Returns an empty string rather than failing when PAGE18 has not been loaded.
        if (p18 != null)
        {
            return p18.getControllerName ();
        }
        else
            return "";
    }

}
