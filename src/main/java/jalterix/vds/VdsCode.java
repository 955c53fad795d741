/*
 * Integer constants shared by the VDS client: object status values, command codes, maintenance
 * operation codes, and health and transitional-state values. VdsMain writes a command code into a
 * pass-through buffer with Tool.setValue(cmd, code, 2, 2) before calling Agent.ndPassThrough.
 * Command codes cluster by object kind in numeric runs, with gaps between runs. Each group has its
 * own value space, so the same number recurs across groups and a value only means something next
 * to the field or command it came from.
 */
package jalterix.vds;

/**
 * Interface fields are implicitly public, static and final, so the written modifiers change
 * nothing, and any implementing class can use the names unqualified.
 */
public interface VdsCode {

    final static int STATUS_UNKNOWN = 0;	/* Provider has no knowledge of status. */
    final static int STATUS_ONLINE = 1;	/* Object is online and operational. */
    final static int STATUS_NOT_READY = 2;	/* Object is online, but not operational. */
    final static int STATUS_NO_MEDIA = 3;	/* Object is online, but has no media. */
    final static int STATUS_OFFLINE = 4;	/* Object is offline and not operational. */
    final static int STATUS_FAILED = 5;	/* Object has failed. */
    /**
     * Has no description; it closes the consecutive status run 0 to 6.
     */
    final static int STATUS_MISSING = 6;

    /**
     * Disk, pack, partition and drive-letter commands are 0x400 to 0x409 (1024 to 1033) and 0x410
     * to 0x419 (1040 to 1049), skipping the hex digits A to F; 1044 and 1045 are also unassigned.
     * VdsMain sends CMD_GET_SW_PROVIDER as a 4-byte command.
     */
    final static int CMD_GET_SW_PROVIDER = 1024;
    final static int CMD_GET_PACKS = 1025;
    final static int CMD_GET_DISKS = 1026;
    final static int CMD_DISK_CONVERT_STYLE = 1027;
    final static int CMD_GET_PARTITIONS = 1028;
    final static int CMD_CREATE_PARTITION = 1029;
    final static int CMD_DELETE_PARTITION = 1030;
    final static int CMD_FORMAT_PARTITION = 1031;
    final static int CMD_DISK_CLEAN = 1032;
    final static int CMD_GET_DISK_EXTENT = 1033;
    final static int CMD_DISK_SET_FLAGS = 1040;
    final static int CMD_DISK_CLEAR_FLAGS = 1041;
    final static int CMD_PACK_ADD_DISK = 1042;
    final static int CMD_PACK_MIGRATE_DISKS = 1043;
    final static int CMD_CREATE_PACK = 1046;
    final static int CMD_GET_DRIVE_LETTER = 1047;
    final static int CMD_ASSIGN_DRIVE_LETTER = 1048;
    final static int CMD_DELETE_DRIVE_LETTER = 1049;
    /**
     * Volume and plex commands are 0x500 to 0x509 and 0x510 to 0x512, so 1290 to 1295 are
     * unassigned.
     */
    final static int CMD_GET_VOLUME = 1280;
    final static int CMD_GET_VOLUME_PLEX = 1281;
    final static int CMD_QUERY_VOLUME_PLEX_EXTENT = 1282;
    final static int CMD_REPAIR_VOLUME_PLEX = 1283;
    final static int CMD_VOLUME_EXTEND = 1284;
    final static int CMD_VOLUME_ADD_PLEX = 1285;
    final static int CMD_VOLUME_BREAK_PLEX = 1286;
    final static int CMD_VOLUME_REMOVE_PLEX = 1287;
    final static int CMD_CREATE_VOLULME = 1288;
    final static int CMD_DELETE_VOLULME = 1289;
    final static int CMD_VOLUME_SHRINK = 1296;
    final static int CMD_VOLUME_SET_FLAGS = 1297;
    final static int CMD_VOLUME_CLEAR_FLAGS = 1298;
    /**
     * File-system and access-path commands run 0x600 to 0x609; 1540 (0x604) has no name here.
     */
    final static int CMD_GET_FILESYSTEM_PROPERTIES = 1536;
    final static int CMD_FORMAT_FILESYSTEM = 1537;
    final static int CMD_ADD_ACCESS_PATH = 1538;
    final static int CMD_QUERY_ACCESS_PATHS = 1539;
    final static int CMD_DELETE_ACCESS_PATH = 1541;
    final static int CMD_MOUNT_VOLUME = 1542;
    final static int CMD_DISMOUNT_VOLUME = 1543;
    final static int CMD_SET_FILESYSTEM_FLAGS = 1544;
    final static int CMD_CLEAR_FILESYSTEM_FLAGS = 1545;

    /**
     * 256 to 260 are 0x100 to 0x104.
     */
    final static int CMD_GET_CONTROLLER_PORT = 256;
    final static int CMD_GET_HW_PROVIDER_TYPE = 257;
    final static int CMD_SUBSYSTEM_SET_NAMING = 258;
    final static int CMD_GET_HOST_HBAPORTS = 259;
    final static int CMD_GET_UNALLOCATED_DISKS = 260;

    /**
     * Declared out of numeric order. With CMD_GET_HW_PROVIDER (145) and the controller and LUN
     * queries below, these fill 145 to 153, that is 0x91 to 0x99. VdsMain sends
     * CMD_GET_ALL_SUBSYSTEM as a 20-byte command with a 16-byte provider ID in bytes 4 to 19.
     */
    final static int CMD_GET_ALL_SUBSYSTEM = 146;
    final static int CMD_GET_DRIVE_EXTENT = 149;
    final static int CMD_GET_LUNS = 148;
    final static int CMD_GET_ALL_SUBSYSTEM_DRIVE = 147;

    final static int CMD_GET_CONTROLLERS = 150;
    final static int CMD_GET_LUN_PLEXS = 151;
    final static int CMD_GET_LUN_PLEX_EXTENTS = 152;
    final static int CMD_GET_CONTROLLER_LUN = 153;
    /**
     * LUN commands run 0x200 to 0x209 (512 to 521) and 0x210 to 0x219 (528 to 537), again skipping
     * A to F.
     */
    final static int CMD_LUNS_DELETE = 512;
    final static int CMD_ADD_LUN_PLEX = 513;
    final static int CMD_REMOVE_LUN_PLEX = 514;
    final static int CMD_QUERY_MAX_LUN_EXTEND_SIZE = 515;
    final static int CMD_LUN_EXTEND = 516;
    final static int CMD_LUN_QUERY_HINTS = 517;
    final static int CMD_LUN_APPLY_HINTS = 518;
    final static int CMD_LUN_SET_STATUS = 519;
    final static int CMD_LUN_SET_MASK = 520;
    final static int CMD_LUN_QUERY_ACTIVE_CTRL = 521;
    final static int CMD_LUN_ASSOCIATE_CTRL = 528;
    final static int CMD_LUN_GET_IDENTIFY_DATA = 529;
    final static int CMD_LUN_SHRINK = 530;
    final static int CMD_LUN_RECOVER = 531;
    final static int CMD_LUN_CTLR_PORT_QUERYACTIVECTLR_PORT = 532;
    final static int CMD_LUN_SET_NAME = 533;
    final static int CMD_LUN_MPIO_GET_LOAD_BALANCE_POLICY = 534;
    final static int CMD_LUN_MPIO_SET_LOAD_BALANCE_POLICY = 535;
    final static int CMD_LUN_MPIO_GET_PATH_INFO = 536;
    final static int CMD_LUN_MPIO_GET_SUPPORTED_LB_POLICIES = 537;

    /**
     * This group starts at 0 and the next starts at 1, so StopMaintenance and BlinkLight share a
     * value, as do PulseMaintenance and BeepAlarm.
     */
    final static int StartMaintenance = 0x00;
    final static int StopMaintenance = 0x01;
    final static int PulseMaintenance = 0x02;

    final static int BlinkLight = 0x01;
    final static int BeepAlarm = 0x02;
    final static int SpinDown = 0x03;
    final static int SpinUp = 0x04;
    final static int Ping = 0x05;

    /**
     * Lies between CMD_CTRL_PORT_QUERY_ASSOCIATED_LUNS (0x700) and CMD_CTRL_PORT_SET_STATUS
     * (0x702), which are declared further down.
     */
    final static int CMD_CTRL_PORT_RESET = 0x701;

    /**
     * Together with CMD_CREATE_LUN, CMD_SET_SUBSYSTEM_STATUS, CMD_MAINTENANCE and
     * CMD_SUBSYSTEM_GET_DRIVE, these fill 288 to 295, that is 0x120 to 0x127.
     */
    final static int CMD_SET_DRIVE_STATUS = 290;
    final static int CMD_SET_CONTROLLER_STATUS = 291;
    final static int CMD_REPLACE_DRIVE = 292;
    final static int CMD_RESET_CTRL = 293;

    /**
     * VdsMain sends CMD_GET_HW_PROVIDER as a 4-byte command. It sends CMD_HW_PROVIDER_REFRESH
     * (0x1000) once per hardware provider, as a 20-byte command carrying that provider's ID.
     */
    final static int CMD_GET_HW_PROVIDER = 145;
    final static int CMD_CREATE_LUN = 288;
    final static int CMD_SET_SUBSYSTEM_STATUS = 289;
    final static int CMD_HW_PROVIDER_REFRESH = 4096;
    final static int CMD_MAINTENANCE = 294;
    final static int CMD_SUBSYSTEM_GET_DRIVE = 295;

    final static int CMD_CTRL_PORT_QUERY_ASSOCIATED_LUNS = 0x700;
    final static int CMD_CTRL_PORT_SET_STATUS = 0x702;


    final static int CMD_DRV_SET_FLAGS = 0x300;
    final static int CMD_DRV_CLEAR_FLAGS = 0x301;

    /**
     * With CMD_HW_PROVIDER_REFRESH these form 0x1000 to 0x1002; VdsMain sends CMD_REENUMERATE as a
     * 4-byte command and checks only the reply status.
     */
    final static int CMD_GET_VOLUME_FREE_SPACE = 0x1001;
    final static int CMD_REENUMERATE = 0x1002;

    /**
     * iSCSI commands group by hex prefix: 0x800, then 0x900 for portals, 0x950 for portal groups
     * and 0x980 for the TARGE commands.
     */
    final static int CMD_ISCSI_CREATE_TARGET = 0x800;
    final static int CMD_ISCSI_QUERY_PORTALS = 0x801;
    final static int CMD_ISCSI_QUERY_TARGET = 0x802;
    final static int CMD_ISCSI_SET_GROUP_PRESHARED_KEY = 0x803;
    final static int CMD_ISCSI_CLEAR_GROUP_PRESHARED_KEY = 0x804;

    final static int CMD_ISCSI_PORTAL_GET_SUBSYSTEM_BELONG = 0x900;
    final static int CMD_ISCSI_QUERY_ASSOCIATED_PORTAL_GROUPS = 0x901;
    final static int CMD_ISCSI_PORTAL_SET_STATUS = 0x902;
    final static int CMD_ISCSI_PORTAL_SET_IPSEC_TUNNEL_ADDRESS = 0x903;
    final static int CMD_ISCSI_PORTAL_GET_IPSEC_SECURITY = 0x904;
    final static int CMD_ISCSI_PORTAL_SET_IPSEC_SECURITY = 0x905;

    final static int CMD_ISCSI_TARGE_GET_SUBSYSTEM_BELONG = 0x980;
    final static int CMD_ISCSI_TARGE_QUERY_PORTAL_GROUPS = 0x981;
    final static int CMD_ISCSI_TARGE_CREATE_PORTAL_GROUP = 0x982;
    final static int CMD_ISCSI_TARGE_QUERY_ASSOCIATED_LUNS = 0x983;
    final static int CMD_ISCSI_TARGE_DELETE = 0x984;
    final static int CMD_ISCSI_TARGE_SET_FRIENDLYNAME = 0x985;
    final static int CMD_ISCSI_TARGE_SET_SHARED_SECRET = 0x986;
    final static int CMD_ISCSI_TARGE_REMEMBER_INIT_SHARED_SECRET= 0x987;

    /**
     * Declared out of order; the values form the run 0x950 to 0x954.
     */
    final static int CMD_ISCSI_PORTAL_GRP_ADD_PORTAL = 0x952;
    final static int CMD_ISCSI_PORTAL_GRP_DELETE = 0x954;
    final static int CMD_ISCSI_PORTAL_GRP_GET_TARGET = 0x950;
    final static int CMD_ISCSI_PORTAL_GRP_QUERY_ASSOCIATED_PORTALS = 0x951;
    final static int CMD_ISCSI_PORTAL_GRP_REMOVE_PORTAL = 0x953;

    /**
     * One declaration with several declarators, each final static int; the health values run
     * consecutively from 0 to 8.
     */
    final static int VDS_H_UNKNOWN = 0x00000000,

    VDS_H_HEALTHY = 0x00000001,

    VDS_H_REBUILDING = 0x00000002,

    VDS_H_STALE = 0x00000003,

    VDS_H_FAILING = 0x00000004,

    VDS_H_FAILING_REDUNDANCY = 0x00000005,

    VDS_H_FAILED_REDUNDANCY = 0x00000006,

    VDS_H_FAILED_REDUNDANCY_FAILING = 0x00000007,

    VDS_H_FAILED = 0x00000008;

    /**
     * Values 0 to 4 overlap the health codes, so only the field holding a value tells the two
     * apart.
     */
    final static int VDS_TS_UNKNOWN = 0x00000000,

    VDS_TS_STABLE = 0x00000001,

    VDS_TS_EXTENDING = 0x00000002,

    VDS_TS_SHRINKING = 0x00000003,

    VDS_TS_RECONFIGING = 0x00000004;
}
