/*
 * Collects constants shared across the app: device flag and online-state values in string and int
 * form, direct-connection values, feature switches, default device name and password, network
 * endpoints and ports, broadcast names, log tags, point states and the names used for the TLS
 * keystores. Nothing here is computed; each value is a literal.
 */
package com.brilavel.smartknorns.commonutil;

public class CommonMap {

	public final static String DEVICEFLAG_OLD = "old";
	public final static String DEVICEFLAG_NEW = "new";
	public final static String DEVICEFLAG_OFF = "off";
	
	/**
	 * The string and int online states pair up, "open" with 1 and "close" with 0.
	 * DEVICESTATUS_OPEN is also "open", so an equals() test can't tell those two apart.
	 */
	public static final String DEVICEISONLINE_ONLINE_STR = "open";
	public static final String DEVICEISONLINE_OFFLINE_STR = "close";
	public static final int DEVICEISONLINE_ONLINE = 1;
	public static final int DEVICEISONLINE_OFFLINE = 0;
	
	
	public static final int DEVICEISDIRECT_NO = 0;
	public static final int DEVICEISDIRECT_YES = 1;
    
	/**
	 * Both switches are final false, so any branch they guard stays off unless the source is
	 * changed.
	 */
	public static final boolean ISTEST = false;
	public static final boolean ISLOCALWECHAT = false;
	public static final String DEVICEDEFAULTNAME = "加湿器";
	public static final String DEVICEDEFAULTPASSWORD = "nopassword";
	
	public static final String DEVICESTATUS_OPEN = "open";
	public static final String DEVICEIP_GENERATION_2 = "192.168.145.253";
	public static final String DEVICEIP_GENERATION_1 = "192.168.10.253";
	public static final String ENCONDING = "utf-8";
	public static final String AESSECRETKEY = "YOUR_AES_KEY_16B";
	public static final String UDPBROADCASTNAME = "ikonke.udpbroadcast";
	public static final String BASEBROADCASTNAME = "ikonke.basebroadcast";
	public static final String IKAIR_CLIENTID = "YOUR_CLIENT_ID";
	public static final String IKAIR_SECRET = "YOUR_CLIENT_SECRET";
	
	public static final String LOGTAG_EXCEPTION = "Exception";
	public static final String LOGTAG_DEBUG = "Debug";
	
	public static final String DEVICESTATUES_NONE = "none";
	public static final String DEVICESTATUES_CLOSED = "closed";
	
	public final static int POINT_STATE_NORMAL = 0;
    public final static int POINT_STATE_SELECTED = 1;
    public final static int POINT_STATE_WRONG = 2;
	
	/**
	 * isDirect and isMiniDirect in DataUtil test their own literal prefixes, not this value.
	 */
	public static final String SSID="0K_SP3IP"; 
	
	public static final String XMPPSERVERADDRESS = "device-server.example";
	public static final int XMPPSERVERPORT = 5222;
	
	public static final String MINAHOST = "device-server.example";
	public static final int MINAPORT = 9123;
	
	public static final String BAIDUINFO = "baiduinfo";
	

	//ssl
	public static final String SSLMINAIP="ssl-server.example";
	public static final int SSLMINAPORT=50003;
	public static final String CLIENT_KEY_KEYSTORE = "BKS";
	public static final String CLIENT_TRUST_KEYSTORE = "BKS";
	public static final String CLIENT_TRUST_PASSWORD = "YOUR_KEYSTORE_PASSWORD";
	public static final String CLIENT_KEY_MANAGER = "X509";
	public static final String CLIENT_TRUST_MANAGER = "X509";
	public static final String CLIENT_AGREEMENT = "TLS";
	public static final String CLIENT_KET_PASSWORD = "YOUR_KEYSTORE_PASSWORD";
}
