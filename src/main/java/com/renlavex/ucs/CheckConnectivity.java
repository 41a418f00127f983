/*
 * Static helpers that report network state and control the eth0 interface. The connectivity checks
 * read the active network from ConnectivityManager, and isConnected also falls back to isEthOn,
 * which scans netcfg output for eth0. The eth0 toggles and connectToStaticSettingsViaIfconfig
 * start ifconfig and route as shell processes without waiting for them.
 * connectToStaticSettingsViaIfconfig reads the static fields type, ip, netmask and gateway, which
 * must be set before it is called.
 */
package com.renlavex.ucs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class CheckConnectivity {
    /**
     * Inputs for connectToStaticSettingsViaIfconfig: type selects DHCP or static, and ip, netmask
     * and gateway are spliced into the static commands.
     */
    public static String ip;
    public static String netmask;
    public static String gateway;
    public static String dns;
    public static String type;
    public static String mac;

    private static String TAG = "UCS Connectivity";
    
    /**
     * get the info of the recent network connection status
     * 
     * @param _context
     *            the context of the caller
     * @return NetworkInfo
     */
    public static NetworkInfo getNetworkInfo(Context _context) {
        ConnectivityManager _c = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns null when there is no active network, and each caller in this class checks for
        // that.
        return _c.getActiveNetworkInfo();
    }
    
    /**
     * judge whether there is an available network connection
     * 
     * @param _context
     *            the context of the caller
     * @return boolean
     */
    public static boolean isConnected(Context _context) {
    	boolean _r = true;

    	NetworkInfo _info = CheckConnectivity.getNetworkInfo(_context);
    	// Reports no connection only when there is no connected active network and eth0 is not up;
    	// short-circuit evaluation means isEthOn, and so netcfg, runs only in the first case.
    	if( (_info == null || !_info.isConnected()) && !isEthOn()) {
    		Log.e(TAG, "no network connection");
    		_r = false;
    	}

    	return _r;
    }
    
    /**
	 * Indicates whether a wifi connection exists and is connected.
	 * 
	 * @param context
	 * @return `true` if wifi is connected, `false` otherwise
	 */
    public static boolean isConnectedWifi(final Context context) {
        final NetworkInfo info = getNetworkInfo(context);
		return (info != null && info.isConnected() &&
				info.getType() == ConnectivityManager.TYPE_WIFI);
    }

	/**
	*判断网络是否是移动网络
	*@param context
	*@return boolean
	*/
    public static boolean isConnectedMobile(final Context context) {
    	final NetworkInfo info = getNetworkInfo(context);
    	return (info != null && info.isConnected() &&
    			info.getType() == ConnectivityManager.TYPE_MOBILE);
    }
    
    public static boolean isConnectedEthernet(final Context context) {
    	final NetworkInfo info = getNetworkInfo(context);
    	return (info != null && info.isConnected() &&
    			info.getType() == ConnectivityManager.TYPE_ETHERNET);
    }
    
    /**
     * 判断网络是否为快速网络
     * @param context
     * @return boolean
     */
	public static boolean isConnectedFast(final Context context) {
        final NetworkInfo info = getNetworkInfo(context);
        // Requires a connected active network, then passes its type and subtype to
        // isConnectionFast for the speed judgement.
        return (info != null && info.isConnected() && isConnectionFast(info.getType(), info.getSubtype()));
    }
    
    
    /**
     * Ethernet and Wi-Fi count as fast. For mobile, only EHRPD, EVDO_B and HSPAP return true;
     * every other subtype, listed or not, returns false, as does any other network type. Apart
     * from the log line, the listed slow cases act like the default.
     */
    public static boolean isConnectionFast(final int type, final int subType) {
    	boolean result = false;
        if (type == ConnectivityManager.TYPE_ETHERNET) {
            Log.d(TAG, "High -- TYPE_ETHERNET ");
            result = true;
        } else if (type == ConnectivityManager.TYPE_WIFI) {
        	Log.d(TAG, "High -- TYPE_WIFI ");
            result = true;
        } else if (type == ConnectivityManager.TYPE_MOBILE) {
        	switch (subType) {
        	case TelephonyManager.NETWORK_TYPE_1xRTT:
        		Log.d(TAG, "Low -- NETWORK_TYPE_1xRTT ");
                result = false;
        		break;
        	case TelephonyManager.NETWORK_TYPE_CDMA:
        		Log.d(TAG, "Low -- NETWORK_TYPE_CDMA ");
                result = false;
        		break;
        	case TelephonyManager.NETWORK_TYPE_EDGE:
        		Log.d(TAG, "Low -- NETWORK_TYPE_EDGE ");
                result = false;
        		break;
        	case TelephonyManager.NETWORK_TYPE_EVDO_0:
        		Log.d(TAG, "Low -- NETWORK_TYPE_EVDO_0 ");
                result = false;
        		break;
        	case TelephonyManager.NETWORK_TYPE_EVDO_A:
        		Log.d(TAG, "Low -- NETWORK_TYPE_EVDO_A ");
                result = false;
        		break;
        	case TelephonyManager.NETWORK_TYPE_GPRS:
        		Log.d(TAG, "Low -- NETWORK_TYPE_GPRS ");
                result = false;
        		break;
        	case TelephonyManager.NETWORK_TYPE_HSDPA:
        		Log.d(TAG, "Low -- NETWORK_TYPE_HSDPA ");
                Log.d(TAG, "T.B.D Shenzhen Yi Dong 3G");
                result = false;
        		break;
        	case TelephonyManager.NETWORK_TYPE_HSPA:
        		Log.d(TAG, "Low -- NETWORK_TYPE_HSPA ");
                result = false;
        		break;
        	case TelephonyManager.NETWORK_TYPE_HSUPA:
        		Log.d(TAG, "Low -- NETWORK_TYPE_HSUPA ");
                result = false;
        		break;
        	case TelephonyManager.NETWORK_TYPE_UMTS:
        		Log.d(TAG, "Low -- NETWORK_TYPE_UMTS ");
                result = false;
        		break;
        	case TelephonyManager.NETWORK_TYPE_EHRPD:
        		Log.d(TAG, "High -- NETWORK_TYPE_EHRPD ");
                result = true;
        		break;
        	case TelephonyManager.NETWORK_TYPE_EVDO_B:
        		Log.d(TAG, "High -- NETWORK_TYPE_EVDO_B ");
                result = true;
        		break;
        	case TelephonyManager.NETWORK_TYPE_HSPAP:
        		Log.d(TAG, "High -- NETWORK_TYPE_HSPAP ");
                result = true;
        		break;
        	case TelephonyManager.NETWORK_TYPE_LTE:
        		Log.d(TAG, "Low -- NETWORK_TYPE_LTE ");
                result = false;
        		break;
        	case TelephonyManager.NETWORK_TYPE_IDEN:
        		Log.d(TAG, "Low -- NETWORK_TYPE_IDEN ");
                result = false;
        		break;
        	default:
                result = false;
        		break;
        	}
        	
        } else {
        	result = false;
        }
        return result;
    }
    
    public static boolean doesEthExist() {
    	boolean ethExists = false;
    	
    	List<String> interfaces = getListOfNetworkInterfaces();
    	
		// A null list, which comes from a SocketException, counts as no eth0; the name must match
		// eth0 exactly.
		if(interfaces != null && interfaces.contains("eth0"))
		{
			ethExists = true;
		}
		else
		{
			ethExists = false;
		}
    	
    	return ethExists;
    }
    
    /**
     * Returns the interface names, or null rather than an empty list when enumeration throws a
     * SocketException.
     */
    public static List<String> getListOfNetworkInterfaces() {
    	List<String> list = new ArrayList<String>();
    	
    	Enumeration<NetworkInterface> nets;
		try {
			nets = NetworkInterface.getNetworkInterfaces();
			for (NetworkInterface netint : Collections.list(nets))
				list.add(netint.getName());
			
		} catch (SocketException e) {
			e.printStackTrace();
			return null;
		}
		
		return list;
    }
    
    public static boolean isEthOn() {
    	boolean isEthOn = false;
    	
    	Process process;
		try {
			process = Runtime.getRuntime().exec("netcfg");
			BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()));
	    	
	    	String line = null;
	    	// Each line mentioning eth0 overwrites the flag with whether that line contains UP, so
	    	// the last such line decides; with no such line the flag stays false.
	    	while ((line = input.readLine()) != null) {
	    		if (line.contains("eth0")) {
	    			if (line.contains("UP")) {
	    				isEthOn = true;
	    			}
	    			else {
	    				isEthOn = false;
	    			}
	    		}
	    	}
	    	
	    	input.close();
	    	Log.e(TAG, "isEthOn: " + isEthOn);
	    	
		} catch (IOException e) {
			Log.e(TAG, "Runtime Error: " + e.getMessage());
			e.printStackTrace();
			return false;
		}
		
    	
    	return isEthOn;
    }
    
    public static void turnEthOnOrOff()
    {
		try {
    		// Flips eth0 based on isEthOn, which runs netcfg first; exec does not wait for
    		// ifconfig, so the new state may not hold yet when this returns.
    		if(isEthOn())
    		{
    			Runtime.getRuntime().exec("ifconfig eth0 down");
    		}
    		else
    		{
    			Runtime.getRuntime().exec("ifconfig eth0 up");
    		}
			
		} catch (IOException e) {
			Log.e(TAG, "Runtime Error: " + e.getMessage());
			e.printStackTrace();
		}
    }
    
    public static void turnEthOn()
    {
		try {
    		// Runs ifconfig directly, without su, unlike the static settings commands.
    		String cmd = "ifconfig eth0 up";
    		Log.d(TAG, cmd);
    		Runtime.getRuntime().exec(cmd);
			
		} catch (IOException e) {
			Log.e(TAG, "Runtime Error: " + e.getMessage());
			e.printStackTrace();
		}
    }
	
	public static boolean connectToStaticSettingsViaIfconfig()
	{

		boolean retval = false;
		
		try 
		{
			// type is compared ignoring case; any value other than dhcp takes the static path.
			if(type.equalsIgnoreCase("dhcp"))
			{
				String cmd = "ifconfig eth0 dhcp start";
				Log.d(TAG, cmd);
				Runtime.getRuntime().exec(cmd);
			}
			else
			{
			
				// su takes the whole command line as the one argument after -c.
				String cmd1 = "ifconfig eth0 " + ip + " netmask " + netmask;
				Log.d(TAG, "su -c " + cmd1);								
				Runtime.getRuntime().exec(new String[] {"su", "-c", cmd1});
				
				
				String cmd2 = "route add default gw " + gateway + " dev eth0";
				Log.d(TAG, "su -c " + cmd2);
				Runtime.getRuntime().exec(new String[] {"su", "-c", cmd2});

			}
			
			// true only means the processes were started; their exit status is never checked.
			retval = true;
			
		} 
		catch (IOException e) 
		{
			Log.e(TAG, "Runtime Error: " + e.getMessage());
			e.printStackTrace();
		}

		return retval;
	}

}
