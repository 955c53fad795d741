/*
 * Builds byte-array command frames for a data-service protocol: each frame method assembles a data
 * or id block, wraps it in a command header, and most put a caller-supplied four-byte head in
 * front. The header holds version, timeout, operation and object-type fields. The get…Struct and
 * get…IdStruct helpers build fixed-size payloads that the frame methods embed, and a switch on
 * object type 1, 2, 17 or 18 picks the id block that a get, delete or attribute request carries.
 * No state is kept between calls, so the methods can be called in any order, and every field is
 * written through Tool.setValue at a fixed offset and width.
 */
package jalterix.message;

import static tool.Tool.setValue;

import tool.Tool;

/**
 * Holds no fields; every method builds and returns a new array.
 */
public class CreateDataServiceCmd {

    public CreateDataServiceCmd() {
    } 

    //command block layout (offsets within rc)
    //major/minor version           (0-1)
    //timeout type                  (2-3)
    //DATA_SERVICE_OPERATOR TYPE    (4)
    //TARGET_OBJECT_TYPE            (5)
    //DATA_BUF_LENGTH               (8-9)
    //CMD_BUF_LENGTH(cmdBufStartPos)(10-11)

    //CreateBAS function
    public byte[] createBAS(byte[] head, long SASUid, long BASUid, int ldID, int partIdx, int dataBlkIndex, int maxBATBlocksForCreate) {
        //DATA
        byte[] dataBlock = getBASstruct(SASUid, BASUid, ldID, partIdx, dataBlkIndex, maxBATBlocksForCreate);
        //init
        byte maj = 0;
        byte min = 0;
        //DATA[SER_OP][OBJType][infor][dataBlock]

        byte op = 33;
        // Same frame shape as createBAT and createSASME; only objType and the data block differ
        // between the three.
        byte objType = 17;
        int timeout = 1;
        byte infor = 0;
        // rc is the 8-byte command header plus the data block, so with the 52-byte BAS block it is
        // 60 bytes long.
        byte[] rc = new byte[8 + dataBlock.length];
        rc[0] = maj;
        rc[1] = min;

        Tool.setValue(rc, timeout, 2, 2);

        Tool.setValue(rc, op, 4, 1);
        Tool.setValue(rc, objType, 5, 1);
        // Bytes 6-7 carry infor, zero here, and the data block starts right after them at offset
        // 8.
        Tool.setValue(rc, infor, 6, 2);
        Tool.setValue(rc, dataBlock, 8, dataBlock.length);

        // ret puts four head bytes ahead of rc: 4 + 60 = 64 for BAS, which equals 12 +
        // dataBlock.length; only four bytes of head are used.
        byte[] ret = new byte[12 + dataBlock.length];
        Tool.setValue(ret, head, 0, 4);
        Tool.setValue(ret, rc, 4, rc.length);

        return ret;
    }

    //CreateBAT function
    public byte[] createBAT(byte[] head, long BASUid, long BATUid) {

        //DATA
        byte[] dataBlock = getBATstruct(BASUid, BATUid);
        //init
        byte maj = 0;
        byte min = 0;
        //DATA[SER_OP][OBJType][infor][dataBlock]

        byte op = 33;
        byte objType = 18;
        int timeout = 1;
        int infor = 0;
        // With the 28-byte BAT block, rc is 36 bytes and the returned frame is 40.
        byte[] rc = new byte[8 + dataBlock.length];
        rc[0] = maj;
        rc[1] = min;

        Tool.setValue(rc, timeout, 2, 2);

        Tool.setValue(rc, op, 4, 1);
        Tool.setValue(rc, objType, 5, 1);
        Tool.setValue(rc, infor, 6, 2);
        Tool.setValue(rc, dataBlock, 8, dataBlock.length);

        byte[] ret = new byte[12 + dataBlock.length];
        Tool.setValue(ret, head, 0, 4);
        Tool.setValue(ret, rc, 4, rc.length);

        return ret;
    }

    //create SAS MEMAP Entry
    public byte[] createSASME(byte[] head, long SASUid, long MEUid, long ldID, int partIdx, long MEOffset, long MESize, int dataAreaSectionSize, int inodeTableEntrySize) {

        //DATA
        byte[] dataBlock = getSASMEstruct(SASUid, MEUid, ldID, partIdx, MEOffset, MESize, dataAreaSectionSize, inodeTableEntrySize);
        //init
        byte maj = 0;
        byte min = 0;
        //DATA[SER_OP][OBJType][infor][dataBlock]

        byte op = 33;
        // The SAS map-entry frame uses objType 1, the same code that selects the SAS id block in
        // the get and set switches.
        byte objType = 1;
        int timeout = 1;
        byte infor = 0;
        byte[] rc = new byte[8 + dataBlock.length];
        rc[0] = maj;
        rc[1] = min;

        Tool.setValue(rc, timeout, 2, 2);

        Tool.setValue(rc, op, 4, 1);
        Tool.setValue(rc, objType, 5, 1);
        Tool.setValue(rc, infor, 6, 2);
        Tool.setValue(rc, dataBlock, 8, dataBlock.length);

        // The 52-byte map-entry block gives a 60-byte rc and a 64-byte frame.
        byte[] ret = new byte[12 + dataBlock.length];
        Tool.setValue(ret, head, 0, 4);
        Tool.setValue(ret, rc, 4, rc.length);

        return ret;
    }

    //for create BAS DS
    public byte[] getBASstruct(long SASUid, long BASUid, int ldID, int partIdx, int dataBlkIndex, int maxBATBlocksForCreate) {
        byte[] rc = new byte[52];
        byte maj = 0;
        byte min = 0;

        rc[0] = maj;
        rc[1] = min;
        setValue(rc, 0, 2, 2);
        setValue(rc, SASUid, 4, 8);
        setValue(rc, BASUid, 12, 8);
        // SASUid is written a second time here, at bytes 20-27, after the BAS uid.
        setValue(rc, SASUid, 20, 8);
        setValue(rc, ldID, 28, 4);
        setValue(rc, partIdx, 32, 4);

        // Byte 36 is set from -1 and bytes 37-39 from 0, filling the gap before the four-byte
        // count at 40-43.
        setValue(rc, -1, 36, 1);
        setValue(rc, 0, 37, 3);

        setValue(rc, maxBATBlocksForCreate, 40, 4);
        // Bytes 44-51 are zeroed, which fills the array to its full 52 bytes.
        setValue(rc, 0, 44, 8);
        return rc;

    }

    //id block for a BAS object
    public byte[] getBASIdStruct(long SASUid, long BASUid) {
        // 16-byte id block used for type 17: the SAS uid, then the BAS uid.
        byte[] rc = new byte[16];
        setValue(rc, SASUid, 0, 8);
        setValue(rc, BASUid, 8, 8);

        return rc;
    }

    //for create BAT DS
    public byte[] getBATstruct(long BASUid, long BATUid) {

        byte[] rc = new byte[28];
        byte maj = 0;
        byte min = 0;

        rc[0] = maj;
        rc[1] = min;
        // Bytes 4-11 are never written and stay zero from array creation; only the two uids at
        // 12-27 follow.
        setValue(rc, 0, 2, 2);

        setValue(rc, BASUid, 12, 8);
        setValue(rc, BATUid, 20, 8);
        return rc;
    }//end getBATstruct

    //id block for a BAT object
    public byte[] getBATIdStruct(long SASUid, long BASUid, long BATUid) {

        // 24-byte id block used for type 18: the SAS, BAS and BAT uids, eight bytes each.
        byte[] rc = new byte[24];
        setValue(rc, SASUid, 0, 8);
        setValue(rc, BASUid, 8, 8);
        setValue(rc, BATUid, 16, 8);

        return rc;
    }//end getBATIdStruct

    //for create SAS MEMAP DS
    public byte[] getSASMEstruct(long SASUid, long MEUid, long ldID, int partIdx, long MEOffset, long MESize, int dataAreaSectionSize, int inodeTableEntrySize) {
        byte maj = 0;
        byte min = 0;
        byte[] rc = new byte[52];

        rc[0] = maj;
        rc[1] = min;
        setValue(rc, 0, 2, 2);
        setValue(rc, SASUid, 4, 8);
        setValue(rc, MEUid, 12, 8);
        // ldID is a long but gets a four-byte field, as partIdx does at 24-27.
        setValue(rc, ldID, 20, 4);
        setValue(rc, partIdx, 24, 4);
        setValue(rc, MEOffset, 28, 8);
        setValue(rc, MESize, 36, 8);
        // Each of the two sizes is given a single byte, at 44 and 45.
        setValue(rc, dataAreaSectionSize, 44, 1);
        setValue(rc, inodeTableEntrySize, 45, 1);
        // Bytes 46-51 are zeroed, ending the 52-byte block.
        setValue(rc, 0, 46, 2);
        setValue(rc, 0, 48, 4);

        return rc;
    }//getSASMEstruct

    //for const, ds identifier datablock
    public byte[] initObjInterfaceIdentifierStruc() {
        String identifier_String = "Infortrend Data Services";
        int OIIL = identifier_String.length();
        final int ObjInterfaceId = 0;
        // Layout: a 2-byte interface id of 0, a 2-byte length, then the string bytes, so a string
        // of OIIL characters gives a block of 4 + OIIL bytes.
        byte[] rc = new byte[4 + OIIL];
        setValue(rc, ObjInterfaceId, 0, 2);
        setValue(rc, OIIL, 2, 2);
        setValue(rc, identifier_String.getBytes(), 4, OIIL);
        return rc;
    }

    //[CID(0-3)][version(4-5)][status(6-7)][data buf length(8-9)][data start pos(10-11)][data]
    public byte[] getInitObjInterfaceIdentifier() {

        byte maj = 0;
        byte min = 0;

        byte[] dataBlock = initObjInterfaceIdentifierStruc();
        // This frame takes no caller head: bytes 0-3 hold a zero CID, and the header carries
        // explicit data-length and start fields, so its total size is 12 + 4 + OIIL.
        byte[] rc = new byte[12 + dataBlock.length];
        setValue(rc, 0, 0, 4); //CID = 0
        setValue(rc, maj, 4, 1);
        setValue(rc, min, 5, 1);
        setValue(rc, 0, 6, 2);
        setValue(rc, dataBlock.length, 8, 2);
        setValue(rc, 0 + 12, 10, 2); //data starts after the 12 byte header

        setValue(rc, dataBlock, 12, dataBlock.length);

        return rc;
    }

    //id block for a SAS MEMAP entry object
    public byte[] getMEIdStruct(long SASUid, long MEUid) {
        // 16-byte id block used for type 2: the SAS uid, then the map-entry uid.
        byte[] rc = new byte[16];
        setValue(rc, SASUid, 0, 8);
        setValue(rc, MEUid, 8, 8);

        return rc;
    }

    //id block for a SAS object
    public byte[] getSASIdStruct(long SASUid) {
        // 8-byte id block used for type 1, holding only the SAS uid.
        byte[] rc = new byte[8];
        setValue(rc, SASUid, 0, 8);
        return rc;
    }

    //read object attribute use DS protocol
    public byte[] getObjAttribute(byte[] head, int type, long SASUid, long MEUid, long BASUid, long BATUid, String key) {
        byte maj = 0;
        byte min = 0;
        byte[] idBlock = null;
        byte[] rc = null;
        byte[] ret = null;

        //DATA
        switch (type) {
            // Any type other than 2, 1, 17 or 18 leaves idBlock null, and the idBlock.length read
            // below then throws NullPointerException.
            case 2:
                idBlock = getMEIdStruct(SASUid, MEUid);
                break;
            case 1:
                idBlock = getSASIdStruct(SASUid);
                break;
            case 17:
                idBlock = getBASIdStruct(SASUid, BASUid);
                break;
            case 18:
                idBlock = getBATIdStruct(SASUid, BASUid, BATUid);
                break;
        }

        int op = 19;
        int timeout = 1;
        // bufLen 1024 goes into bytes 12-13 and infor into 14-15, so the id block starts at 16.
        short bufLen = 1024;
        byte infor = 0;
        // Example: type 17 with key "abc" gives 8 + 16 + 3 + 8 = 35 bytes; the id block sits at
        // 16-31 and the key at 32-34.
        rc = new byte[8 + idBlock.length + key.length() + 8];

        rc[0] = maj;
        rc[1] = min;

        setValue(rc, timeout, 2, 2);

        setValue(rc, op, 4, 1);
        setValue(rc, type, 5, 1);
        setValue(rc, key.length(), 8, 2);
        // The key offset is the 16-byte header plus the id block, which is 32 in the type 17
        // example.
        setValue(rc, 16 + idBlock.length, 10, 2);
        setValue(rc, bufLen, 12, 2);
        setValue(rc, infor, 14, 2);
        setValue(rc, idBlock, 16, idBlock.length);
        setValue(rc, key.getBytes(), 16 + idBlock.length, key.length());

        //send 
        ret = new byte[4 + rc.length];
        setValue(ret, head, 0, 4);
        setValue(ret, rc, 4, rc.length);
        Tool.printHexBytes(ret, "getObjAttr ds");


        return ret;
    }

    /**
     * Variant of get_or_delObj where the caller supplies the operation code and a ready-made id
     * block; the frame is 12 + dataBlock.length bytes.
     */
    public byte[] get_or_deleteObjById(byte[] head, int op, int type, byte[] dataBlock) {
        byte maj = 0;
        byte min = 0;

        byte[] rc = null;

        int timeout = 1;
        int infor = 0;
        rc = new byte[8 + dataBlock.length];
        rc[0] = maj;
        rc[1] = min;

        setValue(rc, timeout, 2, 2);

        setValue(rc, op, 4, 1);
        setValue(rc, type, 5, 1);
        setValue(rc, infor, 6, 2);
        setValue(rc, dataBlock, 8, dataBlock.length);

        byte[] ret = new byte[4 + rc.length];
        setValue(ret, head, 0, 4);
        setValue(ret, rc, 4, rc.length);

        return ret;
    }

    public byte[] get_or_delObj(byte[] head, int op, int type, long SASUid, long MEUid, long BASUid, long BATUid) {
        byte maj = 0;
        byte min = 0;

        byte[] dataBlock = null;
        byte[] rc = null;
        // Same type-to-id-block mapping as getObjAttribute; an unmatched type leaves dataBlock
        // null and fails at the length read.
        switch (type) {
            case 2:
                dataBlock = getMEIdStruct(SASUid, MEUid);
                break;
            case 1:
                dataBlock = getSASIdStruct(SASUid);
                break;
            case 17:
                dataBlock = getBASIdStruct(SASUid, BASUid);
                break;
            case 18:
                dataBlock = getBATIdStruct(SASUid, BASUid, BATUid);
                break;
        }

        int timeout = 1;
        int infor = 0;
        rc = new byte[8 + dataBlock.length];
        rc[0] = maj;
        rc[1] = min;

        setValue(rc, timeout, 2, 2);

        setValue(rc, op, 4, 1);
        setValue(rc, type, 5, 1);
        setValue(rc, infor, 6, 2);
        setValue(rc, dataBlock, 8, dataBlock.length);

        // 12 + dataBlock.length equals the four head bytes plus the 8 + dataBlock.length of rc, so
        // rc fits exactly at offset 4.
        byte[] ret = new byte[12 + dataBlock.length];
        setValue(ret, head, 0, 4);
        setValue(ret, rc, 4, rc.length);

        return ret;
    }

    /**
     * Returns four bytes: the given code in 0-1 and zeros in 2-3; unlike
     * initObjInterfaceIdentifierStruc, it carries no string.
     */
    public byte[] getObjIdentifierKnow(int objInterfaceIdCode) {
        byte[] rc;
        rc = new byte[4];
        setValue(rc, objInterfaceIdCode, 0, 2); //object interface id
        setValue(rc, 0, 2, 2);

        return rc;
    }

    //write object attribute use DS protocol
    public byte[] setObjAttribute(byte[] head, int type, long SASUid, long MEUid, long BASUid, long BATUid, String key, byte[] attriData) {
        byte maj = 0;
        byte min = 0;
        byte[] idBlock = null;
        byte[] rc = null;
        byte[] ret = null;

        //DATA
        switch (type) {
            case 2:
                idBlock = getMEIdStruct(SASUid, MEUid);
                break;
            case 1:
                idBlock = getSASIdStruct(SASUid);
                break;
            case 17:
                idBlock = getBASIdStruct(SASUid, BASUid);
                break;
            case 18:
                idBlock = getBATIdStruct(SASUid, BASUid, BATUid);
                break;
        }

        int op = 20;
        int timeout = 1;

        // Example: type 1 (8-byte id), a 4-character key and 10 data bytes give 8 + 8 + 4 + 10 + 8
        // = 38 bytes.
        rc = new byte[8 + idBlock.length + key.length() + attriData.length + 8];

        rc[0] = maj;
        rc[1] = min;

        setValue(rc, timeout, 2, 2);

        setValue(rc, op, 4, 1);
        setValue(rc, type, 5, 1);
        setValue(rc, 0, 6, 2);
        // Bytes 8-15 hold two length/offset pairs: the key length and key offset, then the data
        // length and data offset.
        setValue(rc, key.length(), 8, 2);
        setValue(rc, 16 + idBlock.length, 10, 2);
        setValue(rc, attriData.length, 12, 2);
        // The attribute data follows the key directly; in the 38-byte example the key sits at
        // 24-27 and the data at 28-37.
        setValue(rc, 16 + idBlock.length + key.length(), 14, 2);

        setValue(rc, idBlock, 16, idBlock.length);
        setValue(rc, key.getBytes(), 16 + idBlock.length, key.length());
        setValue(rc, attriData, 16 + idBlock.length + key.length(), attriData.length);

        //send 
        ret = new byte[4 + rc.length];
        setValue(ret, head, 0, 4);
        setValue(ret, rc, 4, rc.length);

        Tool.printHexBytes(ret, "setObjAttr ds");
        return ret;
    }
}
