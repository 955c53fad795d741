/*
 * Holds the shared numeric codes of the agent protocol as interface constants: client role bytes,
 * update kinds, command and message identifiers, agent configuration requests, proxy requests, and
 * status or error results. A class can implement the interface to use the names unqualified, or it
 * can refer to them as Code.X. Every field of an interface is implicitly public, static and final,
 * so each value is a compile-time constant inlined into the classes that use it. Changing a number
 * here therefore means recompiling those classes too.
 */
package jalterix;

public interface Code {
	public static final int	Magic_Code 	= 0xaefa;

	/**
	 * Role codes held as bytes, using each value from 0 to 7 once. GUI is 4 and EVENTMONITOR is 5,
	 * so the order of declaration is not the numeric order.
	 */
	public static final byte UNKNOWN	= 0;
	public static final byte PRIMARY	= 1;
	public static final byte SECONDARY	= 2;
	public static final byte NPC		= 3;
	public static final byte EVENTMONITOR= 5;
	public static final byte GUI		= 4;
	public static final byte OTHER		= 6;
	public static final byte VDS		= 7;
	
	/**
	 * Update kinds numbered 0 to 6 without gaps. These values overlap with the command codes
	 * below, so the two groups must not be mixed in one switch.
	 */
	public static final int PAGE_UPDATE = 0;
	public static final int CHANNEL_UPDATE = 1;
	public static final int LDLV_UPDATE = 2;
	public static final int PARTITION_UPDATE = 3;
	public static final int MAPPING_UPDATE = 4;
	public static final int DISK_UPDATE = 5;
	public static final int CONTROLLER_DOWN = 6;
	
	//Pass-Through command
    public static final int PassThroug					= 3;
    public static final int GetAllComm					= 5;
    public static final int NdPassThrough				= 4;
    public static final int Register					= 8;
    /**
     * GetEvent shares the value 9 with PROXY_GET_EVENT_LOG, so code that switches over both groups
     * at once cannot tell them apart.
     */
    public static final int GetEvent					= 9;
    public static final int GetAllCommCount				= 10;
    public static final int UnRegister					= 11;
    public static final int EventNotification			= 52;
    public static final int Alive						= 53;
	/**
	 * 0x00010001 is 65537, which is the value 1 in both the upper and the lower 16 bits. It lies
	 * far outside the small command numbers above.
	 */
	public static final int SES_UPDATE					= 0x00010001;
	
	/**
	 * The success result 350 sits inside the error range 344 to 371, between invalid_device_id and
	 * bad_header. A status test must therefore compare against ok, not against a numeric bound.
	 */
	public static final int	ok				= 350;				

	
	/**
	 * Agent request codes use values from 97 to 133 with gaps. The second block, starting at
	 * Agent_SSL, holds the lower numbers 97 to 99 and a few between 113 and 118.
	 */
	public static final int	Agent_AutoDiscovery_IP_Port			= 100;		//auto discovery ip port information
	public static final int	Agent_Pull_Event_Period				= 101;		//event pull period
	public static final int	Agent_Get_Config_Infor				= 102;		//Get configuration information
	public static final int	Agent_Save_Config_Infor				= 103;		//save configuration information
	public static final int	Agent_Authenticate					= 104;		//authenticate agent
	public static final int	Agent_Set_Password					= 105;		//set authenticate password
	public static final int	Agent_Data_Update_Notify			= 114;		
	public static final int	Agent_Get_Host_Device_List			= 129;		//get host device list
	public static final int	Agent_Get_Host_Device_Infor			= 130;		//get host device information
	public static final int	Agent_Get_Host_Name					= 131;		//get host-name
	public static final int	Agent_VDS_Support					= 133;		//check vds support
	
	public static final int	Agent_SSL					= 98;		//SSL
	public static final int	Agent_PORT					= 99;		//PORT
	public static final int	Agent_Reset_Shutdown_Notify	= 113;		//reset/shutdown notification
	public static final int Agent_Get_Host_Directory_View	= 118;
	public static final int	Agent_Reset_Shutdown		= 97;
	public static final int	Agent_Proxy_Key_Authenticate= 117;		//authenticate key of agent proxy
	
	//Raid Management Server Message 
    public static final int LogIn						= 50;
    public static final int Lock						= 54;
    public static final int UnLock					= 55;
    public static final int ReadFile					= 56;
    public static final int WriteFile					= 57;
    
    public static final int ForceLock					= 58;
    public static final int LockHolderChange			= 59;
    public static final int QueryMode					= 60;
    public static final int ModeChange				= 61;
    public static final int NotificationAck			= 62;
    public static final int NewRegister				= 63;
    public static final int NewUnRegister				= 64;
   
    public static final int HostUp					= 67;
    public static final int HostDown					= 68;
    public static final int GetAllHosts				= 69;
    public static final int GetHostInfo				= 70;
    public static final int GetEventIdx				= 71;
    public static final int Authenticate				= 72;
    public static final int ClearLog					= 73;
    public static final int MiscRequest				= 74;
    public static final int LogOut					= 51;
    
    //Error Code
    public static final	int	locked				= 344;				
    public static final	int	password_mismatch	= 345;				
    public static final	int	not_authenticated	= 346;				
    public static final	int	unsupported_protocol_version	= 347;				
    public static final	int	invalid_command		= 348;				
    public static final	int	invalid_device_id	= 349;				
    public static final	int	bad_header			= 351;				
    public static final	int	invalid_client		= 352;				
    public static final	int	not_logged_in		= 353;				
    public static final	int	agent_init			= 354;				
    public static final	int	agent_busy			= 355;				
    public static final	int	invalid_data		= 357;				
    public static final	int	file_not_exist		= 358;				
    public static final	int	cannot_create_file	= 359;				
    public static final	int	not_locked			= 360;				
    public static final	int	not_lock_holder		= 361;				
    public static final	int	agent_not_in_active_mode= 362;			
    
    public static final	int	redundant_npc			= 363;			
	public static final	int	event_operation_disabled= 364;		
	public static final	int	guest_not_permit		= 365;		
    
    public static final	int	agent_not_authenticated	= 370;				
    public static final	int	not_supported_platform	= 371;				
    
    //ProxyAgent 
    public static final int PROXY_GET_ALL_DEVICE           	= 80;
    /**
     * Reuses 9, the same value as GetEvent.
     */
    public static final int PROXY_GET_EVENT_LOG            	= 9;
	public static final int PROXY_GET_EVENT_LOG_SIZE        = 81;	
    public static final int PROXY_ADD_PRIMARY_IP            = 83;
    public static final int PROXY_ADD_PROXY_IP              = 84;
    public static final int PROXY_GET_AUTHENTICATE_KEY      = 85;
	public static final int PROXY_SET_PASSWORD            	= 86;
    public static final int PROXY_GET_DEVICE_PAGE			= 87;
    public static final int PROXY_GET_DEVICE_ERROR_INFO     = 88;
	
	/**
	 * Codes 900 to 902 stand apart from the 344 to 371 server results. user_interrupted (901) is
	 * declared after agent_connect_down (902).
	 */
	public static final int agent_response_timeout			= 900;	
	public static final int agent_connect_down				= 902;	
	public static final int user_interrupted				= 901;	
}
