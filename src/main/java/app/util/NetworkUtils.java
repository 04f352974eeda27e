package app.util;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;

import com.bradania.android.sdk.Public.EDebug;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

import app.cell.CellEntry;
import app.config.Command;
import app.config.Config;
import app.module.TelephonyProvider;
import permission.PermissionChecker;
import app.probe2.ProbeCommandsManager;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

public class NetworkUtils {
	
	public static boolean isWifiConnected(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			if (cm == null) {
				return false;
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				Network activeNet = cm.getActiveNetwork();
				if (activeNet != null) {
					NetworkCapabilities caps = cm.getNetworkCapabilities(activeNet);
					return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);

				} else {
					WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
					if (wifiManager.isWifiEnabled()) {
						WifiInfo wifiInfo = wifiManager.getConnectionInfo();
						SupplicantState supState = wifiInfo.getSupplicantState();
						return wifiInfo.getNetworkId() != -1 || isConnectedState(supState);
					}
					return false;
				}
			} else {
				NetworkInfo ni = cm.getActiveNetworkInfo();
				if (ni != null) {
					return ni.getType() == ConnectivityManager.TYPE_WIFI;
				} else {
					WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
					if (wifiManager.isWifiEnabled()) {
						WifiInfo wifiInfo = wifiManager.getConnectionInfo();
						SupplicantState supState = wifiInfo.getSupplicantState();
						return wifiInfo.getNetworkId() != -1 || isConnectedState(supState);
					}
					return false;
				}
			}

		} catch (Exception ex) {
			EDebug.log(ex);
			return false;
		}
	}
	public static Boolean isCharging2(Context context) {
		Boolean result = null;
		try {
			IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			Intent battIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
					context.registerReceiver(null,
							ifilter, Context.RECEIVER_EXPORTED) : context
					.registerReceiver(null, ifilter);


			int status = battIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
			boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
					status == BatteryManager.BATTERY_STATUS_FULL;

			result = isCharging;

		} catch (Exception ex) {
			EDebug.log(ex);
		}
		try {
			if (result == null && Build.VERSION.SDK_INT > 23) {
				BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);

				boolean isCharging = bm.isCharging();
				result = isCharging;
			}

		} catch (Exception ex) {
			EDebug.log(ex);
		}
		return result;
	}
	
	public static boolean isNetworkAllowed(Context context) {
		Config config = ConfigUtils.getConfig2(context, null);
		try {
			if (config.getSettings().getSendingResults().wifiOnly) {
				boolean isWiFi = NetworkUtils.isWifiConnected(context);
				if (!isWiFi) {
					return false;
				}
			}
		}catch (Exception ex) { }
		return true;
	}

	public static boolean is5gNetwork(Context context, TelephonyManager tManager) {
		if (context == null) return false;
		boolean result = false;
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connManager == null) return false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			Network network = connManager.getActiveNetwork();
			NetworkCapabilities networkCapabilities = connManager.getNetworkCapabilities(network);
			if (networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
				Integer type = getDataNetworkType(context, tManager);
				if (type != null && NetworkUtils.is5gNetwork(type)) {
					result = true;
				}
			}
		} else {
			NetworkInfo info = connManager.getActiveNetworkInfo();
			result = info != null && is5gNetwork(info.getSubtype());
		}

		return result;
	}
	
	public static boolean isConnectedState(SupplicantState supState) {
		switch (supState) {
			case COMPLETED:
			case ASSOCIATED:
			case ASSOCIATING:
			case AUTHENTICATING:
			case GROUP_HANDSHAKE:
			case FOUR_WAY_HANDSHAKE:
				return true;
			default:
				return false;
		}
	}
	
	public static boolean isWorkRunning(Context context, String tag) {
		try {
			List<WorkInfo> wi = WorkManager.getInstance(context).getWorkInfosByTag(tag).get();
			boolean isRunning = false;
			for (int i=0;i<wi.size();i++) {
				isRunning = isRunning || wi.get(i).getState() == WorkInfo.State.RUNNING;
				EDebug.log("CommonUtils::isWorkRunning: " + tag +
						" -> RUNNING = " + (wi.get(i).getState() == WorkInfo.State.RUNNING) +
						" |  ENQUEUED = " + (wi.get(i).getState() == WorkInfo.State.ENQUEUED));
			}
			return isRunning;
		} catch (Exception ex) {
			EDebug.log(ex);
			return false;
		}
	}

	/** The id the Wi-Fi care server knows this device by: the SDK's unique id. */
	public static String getCustomerDeviceId(Context context) {
		return SettingsStore.getInstance(context).getUniqueId();
	}

	public static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm != null ? cm.getActiveNetworkInfo() : null;
		return ni != null && ni.isConnected();
	}

	public static String getNetworkTypeName(Context context, TelephonyManager tMng) {
		if (context==null || tMng==null) return "-";

		Integer networkType = null;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			if (NetworkUtils.isWifiConnected(context)) {
				return "WIFI";
			}
			networkType = getDataNetworkType(context, tMng);
		}
		else {
			ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

			if (conMan == null) {
				return "-";
			}

			NetworkInfo networkInfo = conMan.getActiveNetworkInfo();
			if (networkInfo == null) {
				return "-";
			}
			else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				return "WIFI";
			}
			else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				networkType = networkInfo.getSubtype();
			}

			if (networkType == null || networkType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
				networkType = getDataNetworkType(context, tMng);
			}
		}

		if (networkType == null) return "-";


		if (networkType == TelephonyManager.NETWORK_TYPE_LTE || networkType == TelephonyManager.NETWORK_TYPE_LTE_CA) {
			Integer nrNetworkType = getNrNetworkType(context, tMng);
			if (nrNetworkType != null && (nrNetworkType == 100 || nrNetworkType == 101))
				return "5G";
		}

		if (is2g(networkType)) {
			return "2G";
		}
		else if (is3g(networkType)) {
			return "3G";
		}
		else if (is4g(networkType)) {
			return "4G";
		}
		else if (is5gNetwork(networkType)) {
			return "5G";
		}
		else if (networkType == TelephonyManager.NETWORK_TYPE_IWLAN) {
			return "IWLAN";
		}
		else {
			return "?";
		}
    }

	/**
	 * Returns 100 when NR (NSA) is connected, 101 when NR is only available, otherwise null.
	 */
	public static Integer getNrNetworkType(Context context, TelephonyManager tMng ) {
		if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
			return null;

		final Integer[] networkType = new Integer[]{null};
		final android.os.Looper[] mLooper = {null};

		Thread mSignalStrengthsThread = new Thread(new Runnable() {
			public void run() {
				try {
					Looper.prepare();
					mLooper[0] = Looper.myLooper();

					PhoneStateListener phoneStateListener = new PhoneStateListener() {
						@Override
						public void onServiceStateChanged(ServiceState serviceState) {
							try {
								super.onServiceStateChanged(serviceState);

								String trimmedState = serviceState.toString();

								boolean v = trimmedState.contains("nrState=CONNECTED") || trimmedState.contains("nsaState=5")
										|| trimmedState.contains("EnDc=true") && trimmedState.contains("5G Allocated=true");
									
								boolean v2 = trimmedState.contains("isNrAvailable=true") || trimmedState.contains("isNrAvailable = true");

								boolean is5gActive = false;
								try {
									// Hidden NR status getters, looked up by name
									for (Method m: serviceState.getClass().getMethods()) {
										if (m.getName().contentEquals("getNrStatus") ||
												m.getName().contentEquals("getNrState")) {
											
											Object nrStatusInt = m.invoke(serviceState);

											if ((Integer)nrStatusInt == 0x00000003) {
												is5gActive = true;
											}
										}
									}
								} catch (Exception ex) {
									EDebug.log(ex);
								}	


								if (v) {
									EDebug.log("onServiceStateChanged:: NSA (is5gActive)");
									networkType[0] = 100;
								} else if (is5gActive) {
									EDebug.log("onServiceStateChanged:: NSA (getNrStatus || getNrState)");
									networkType[0] = 100;
								} else if (v2) {
									EDebug.log("onServiceStateChanged:: is5gAvailable");
									networkType[0] = 101;
									
									// ONLY AVAILABLE
								} else {
									networkType[0] = Integer.MAX_VALUE;
								}

								
							} catch (Exception ex) {
								EDebug.log(ex);
								networkType[0] = Integer.MAX_VALUE;
							}
							tMng.listen(this, PhoneStateListener.LISTEN_NONE);
						}
					};
					tMng.listen(phoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);
					Looper.loop();

				} catch (Exception ex) {
					EDebug.log(ex);
				}
			}
		});
		
		mSignalStrengthsThread.start();
		
		int cnt = 0;
		while (cnt < 200) {
			try {
				Thread.sleep(10);
				if (networkType[0] != null) break;
			} catch (Exception ex) {
				EDebug.log(ex);
				break;
			}
			cnt++;
		}
		try {
			mLooper[0].quit();
			mSignalStrengthsThread.interrupt();
		}catch (Exception ex) {
			EDebug.log(ex);
		}

		if (networkType[0]!=null && networkType[0] == Integer.MAX_VALUE)
			networkType[0] = null;

		return networkType[0];
	}

	public static String getNrModeLabel(int networkType) {
		if (networkType == TelephonyManager.NETWORK_TYPE_NR) return "SA";
		if (networkType == 100 || networkType == 101) return "NSA";

		return "-";
	}

	public static Integer getDataNetworkType(Context context, TelephonyManager tMng ) {
		final Integer[] networkType = new Integer[]{null};
		new Thread(new Runnable() {
			public void run() {
				try {
					Looper.prepare();
					PhoneStateListener phoneStateListener = new PhoneStateListener() {
						@Override
						public void onDataConnectionStateChanged(int result, int network) {
							super.onDataConnectionStateChanged(result, network);
							try {
								networkType[0] = network;
								tMng.listen(this, PhoneStateListener.LISTEN_NONE);
							} catch (Exception ex) {
								EDebug.log(ex);
							} finally {
								if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
                                    if (Looper.myLooper() != null) {
                                    	Looper.myLooper().quit();
									}
                                }
							}
						}
					};
					tMng.listen(phoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
					Looper.loop();
				} catch (Exception ex) {
					EDebug.log(ex);
				}
				
			}
		}).start();

		int cnt = 0;
		while (cnt < 30) {
			try {
				Thread.sleep(100);
				if (networkType[0] != null) break;
			} catch (Exception ex) {
				EDebug.log(ex);
				break;
			}
			cnt++;
		}
		
		if (networkType[0]!=null && networkType[0] == Integer.MAX_VALUE)
			networkType[0] = null;


		if (networkType[0]!=null && (networkType[0] == TelephonyManager.NETWORK_TYPE_LTE || networkType[0] == TelephonyManager.NETWORK_TYPE_LTE_CA)) {
			Integer nrNetworkType = getNrNetworkType(context, tMng);
			if (nrNetworkType != null) return nrNetworkType;
		}

		return networkType[0];
	}
	

    public static boolean is4g(int networkType) {
		return networkType == TelephonyManager.NETWORK_TYPE_LTE
				|| networkType == TelephonyManager.NETWORK_TYPE_LTE_CA;
	}

	public static boolean is3g(int networkType) {
		return networkType == TelephonyManager.NETWORK_TYPE_UMTS
				|| networkType == TelephonyManager.NETWORK_TYPE_EVDO_0
				|| networkType == TelephonyManager.NETWORK_TYPE_EVDO_A
				|| networkType == TelephonyManager.NETWORK_TYPE_HSUPA
				|| networkType == TelephonyManager.NETWORK_TYPE_HSDPA
				|| networkType == TelephonyManager.NETWORK_TYPE_EVDO_B
				|| networkType == TelephonyManager.NETWORK_TYPE_EHRPD
				|| networkType == TelephonyManager.NETWORK_TYPE_HSPAP
				|| networkType == TelephonyManager.NETWORK_TYPE_HSPA
				|| networkType == TelephonyManager.NETWORK_TYPE_TD_SCDMA;
	}

	public static boolean is2g(int networkType) {
    	return networkType == TelephonyManager.NETWORK_TYPE_GPRS
				|| networkType == TelephonyManager.NETWORK_TYPE_EDGE
    			|| networkType == TelephonyManager.NETWORK_TYPE_CDMA
				|| networkType == TelephonyManager.NETWORK_TYPE_1xRTT
				|| networkType == TelephonyManager.NETWORK_TYPE_IDEN
				|| networkType == TelephonyManager.NETWORK_TYPE_GSM;
	}

	public static boolean is5gNetwork(int networkType) {
    	return networkType == TelephonyManager.NETWORK_TYPE_NR ||
				networkType == 100 ||
				networkType == 101;
	}	

	public static boolean isDriveTestsApp(Context context) {
		return ProbeCommandsManager.getAppPackageName(context).contentEquals("com.bradania.drivetests");
	}

	public static boolean isProbeApiApp(Context context) {
		return ProbeCommandsManager.getAppPackageName(context).contentEquals("com.bradania.android.probeapitestapp");
	}

    public static String networkTypeName(int type) {
		if (type==TelephonyManager.NETWORK_TYPE_GPRS) return "GPRS";
		if (type==TelephonyManager.NETWORK_TYPE_EDGE) return "EDGE";
		if (type==TelephonyManager.NETWORK_TYPE_UMTS) return "UMTS";
		if (type==TelephonyManager.NETWORK_TYPE_HSDPA) return "HSDPA";
		if (type==TelephonyManager.NETWORK_TYPE_HSUPA) return "HSUPA";
		if (type==TelephonyManager.NETWORK_TYPE_HSPA) return "HSPA";
		if (type==TelephonyManager.NETWORK_TYPE_CDMA) return "CDMA";
		if (type==TelephonyManager.NETWORK_TYPE_EVDO_0) return "EVDO_0";
		if (type==TelephonyManager.NETWORK_TYPE_EVDO_A) return "EVDO_A";
		if (type==TelephonyManager.NETWORK_TYPE_EVDO_B) return "EVDO_B";
		if (type==TelephonyManager.NETWORK_TYPE_1xRTT) return "1xRTT";
		if (type==TelephonyManager.NETWORK_TYPE_LTE) return "LTE";
		if (type==TelephonyManager.NETWORK_TYPE_EHRPD) return "EHRPD";
		if (type==TelephonyManager.NETWORK_TYPE_HSPAP) return "HSPAP";
		if (type==TelephonyManager.NETWORK_TYPE_TD_SCDMA) return "TD_SCDMA";
		if (type==TelephonyManager.NETWORK_TYPE_LTE_CA) return "LTE_CA";

		if (type==TelephonyManager.NETWORK_TYPE_NR) return "NR";
		if (type==100) return "NR";
		if (type==101) return "NR";

		if (type==TelephonyManager.NETWORK_TYPE_IDEN) return "IDEN";
		if (type==TelephonyManager.NETWORK_TYPE_IWLAN) return "IWLAN";
		if (type==TelephonyManager.NETWORK_TYPE_GSM) return "GSM";
		
		return "UNKNOWN_" + type;
	}
    
    public static String getGeneration(int networkType) {
    	String generation = "UNKNOWN_" + networkType;
        
        if (is2g(networkType)) {
        	generation = "2G";
        } else if (is3g(networkType)) {
        	generation = "3G";
        } else if (is4g(networkType)) {
        	generation = "4G";
        } else if (is5gNetwork(networkType)) {
        	generation = "5G";
        } else if (networkType == TelephonyManager.NETWORK_TYPE_IWLAN) {
        	generation = "IWLAN";
        }
        
		return generation;
    }
	
	public static boolean isRoaming(Context context, TelephonyManager tManager) {
		boolean result = false;

		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		if (connManager != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				try {
					Network network = connManager.getActiveNetwork();
					NetworkCapabilities networkCapabilities = connManager.getNetworkCapabilities(network);
					if (networkCapabilities == null)
						result = false;
					else
						result = !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING);
				} catch (Exception ex) {
					EDebug.log(ex);
				}
			} else {
				try {
					NetworkInfo info = connManager.getActiveNetworkInfo();
					result = info != null && info.isRoaming();
				} catch (Exception ex) {
					EDebug.log(ex);
				}
			}
		}
		

		
		if (PermissionChecker.status == 130) return false;
		
		if (tManager != null) {
			boolean r2 = tManager.isNetworkRoaming();
			if (!result) result = r2;
		}
		
		return result;
	}
	
	public static String getRouterMac(Context context) {
		try {
			String macAddress = null;

			if (!NetworkUtils.isWifiConnected(context)) {
				return null;
			}

			try {
				WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

				DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
				// Convert int IP to String (e.g., "192.168.1.1")
				String routerIP = Formatter.formatIpAddress(dhcpInfo.gateway);

				if (routerIP != null && !routerIP.isEmpty()) {
					// Execute a command to read the ARP table
					java.lang.Process process = java.lang.Runtime.getRuntime().exec("ip neigh");
					BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
					try {
						long startTime = System.currentTimeMillis();
						long timeout = 2000;  // 2 seconds timeout

						String line;

						// Read the ARP entries and find the router IP
						while ((line = bufferedReader.readLine()) != null) {
							if (System.currentTimeMillis() >= startTime + timeout) {
								break;
							}

							try {
								if (line.contains(routerIP)) {
									// Use a regular expression to find MAC address in the same line
									Pattern pattern = Pattern.compile("([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})");
									Matcher matcher = pattern.matcher(line);
									if (matcher.find()) {
										macAddress = matcher.group();
										return macAddress;
									}
								}
							} catch (Exception ex) {
								EDebug.log(ex);
							}
						}
					} finally {
						try {
							bufferedReader.close();
						} catch (Exception ex) {
							EDebug.log(ex);
						}
						process.destroy();
					}
				} else {
					return null;
				}
			} catch (Exception ex) {
				EDebug.log(ex);
			}

			// Fall back to the BSSID of the current connection
			WifiInfo wifiInfo = getWifiInfo(context);
			if (wifiInfo != null && wifiInfo.getBSSID() != null && !wifiInfo.getBSSID().isEmpty() && !wifiInfo.getBSSID().toUpperCase().contentEquals("02:00:00:00:00:00"))
				return wifiInfo.getBSSID();

			return null;
		} catch (Exception ex) {
			EDebug.log(ex);
			return null;
		}
	}

	/**
	 * Retrieves and returns a WifiInfo object for the current Wi-Fi connection.
	 *
	 * @param c Context object
	 * @return WifiInfo object for the connected Wi-Fi connection or null
	 */
	public static WifiInfo getWifiInfo(Context c) {
		WifiManager wifiMan = (WifiManager) c.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);

		if (wifiMan != null) {
			WifiInfo wifiInfo = wifiMan.getConnectionInfo();
			return wifiInfo;
		} else {
			return null;
		}
	}

	public static String formatDouble2(double value) {
		return String.format(Locale.US,"%.2f", value);
	}

	public static int isIgnoringBatteryOptimizations2(Context context) {
		if (context == null) return 0;
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		boolean isIgnoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
		return isIgnoringBatteryOptimizations ? 1 : 0;
	}
	
	public static double roundDouble(double value, int places) {
		try {
			String s = "#.";
			for (int i=0;i<places;i++)
				s += "#";
			
			DecimalFormat df = new DecimalFormat(s,new DecimalFormatSymbols(Locale.US));
			
			return Double.parseDouble(df.format(value));
		} catch (Exception ex) {
			EDebug.log(ex);
			return value;
		}
	}
	
	public static float roundFloat(float value, int places) {
		try {
			String s = "#.";
			for (int i=0;i<places;i++)
				s += "#";
			
			DecimalFormat df = new DecimalFormat(s,new DecimalFormatSymbols(Locale.US));
			
			return Float.parseFloat(df.format(value));
		} catch (Exception ex) {
			EDebug.log(ex);
			return value;
		}
	}
	
	public static String md5Hex (String message) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] b = md.digest((message + "[DEFAULT]").getBytes());
            String bi = new BigInteger(1, b).toString(16);
            while (bi.length() < 32) {
                bi = "0" + bi;
            }
            return bi;
        } catch (NoSuchAlgorithmException e) {
			EDebug.log(e);
        }
        return "";
    }
 
    public static String sha256Hex(String string) {

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            
            // SHA-256
            byte[] resultbyteArray;
            resultbyteArray = digest.digest(string.getBytes(Charset.forName("UTF-8")));
 
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < resultbyteArray.length; i++) {
            	String s = Integer.toHexString(resultbyteArray[i] & 0xff);
            	if (s.length()==1) sb.append('0');
                sb.append(s);
            }
            return sb.toString();
        } catch (Exception ex) {
            EDebug.log(ex);
        }
        return null;
    }
    
   private static String trimTrailing(String ts, String trimChars) {
       int lts = NetworkUtils.lengthOrZero(ts);
       if (lts == 0) {
           return ts;
       }

       int len = lts;
       if (trimChars == null) {
           while (len != 0 && Character.isWhitespace(ts.charAt(len - 1))) {
               --len;
           }
       } else if (trimChars.isEmpty()) {
           return ts;
       } else {
           while (len != 0 && trimChars.indexOf(ts.charAt(len - 1)) != -1) {
               --len;
           }
       }
       return ts.substring(0, len);
   }
   
   private static String trimLeading(String ts, String trimChars) {
       int lts = NetworkUtils.lengthOrZero(ts);
       if (lts == 0) {
           return ts;
       }

       int start = 0;
       if (trimChars == null) {
           while (start != lts && Character.isWhitespace(ts.charAt(start))) {
               ++start;
           }
       } else if (trimChars.isEmpty()) {
           return ts;
       } else {
           while (start != lts && trimChars.indexOf(ts.charAt(start)) != -1) {
               ++start;
           }
       }
       return ts.substring(start);

   }
   
   public static String trimString(String s, String trimChars) {
       return trimTrailing(trimLeading(s, trimChars), trimChars);
   }

   private static int lengthOrZero(CharSequence s) {
       return s == null ? 0 : s.length();
   }

	// The bit helpers below pass Integer.MAX_VALUE through as "unavailable".
	public static int getLow8Bits(long aValue) {
		if (aValue == 2147483647) return Integer.MAX_VALUE;
		return (int) (aValue & 0xFFL);
	}
   
   	public static int getBitsFrom8(long aValue) {
   		if (aValue == 2147483647) return Integer.MAX_VALUE;
   		return (int) (aValue >> 8);
   	}
	
	public static int getLow16Bits(long aValue) {
		if (aValue == 2147483647) return Integer.MAX_VALUE;
		return (int) (aValue & 0xFFFFL);
	}

	public static int getBits16To31(long aValue) {
		if (aValue == 2147483647) return Integer.MAX_VALUE;
		return (int) ((aValue >> 16) & 0xFFFFL);
	}
	
	public static int getLow14Bits(long aValue) {
		if (aValue == 2147483647) return Integer.MAX_VALUE;
		return (int) (aValue & 0x3FFFL);
	}
	
	public static int getBitsFrom14(long aValue) {
		if (aValue == 2147483647) return Integer.MAX_VALUE;
		return (int) (aValue >> 14);
	}	

	public static Long getAvailableMemory(Context context) {
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (activityManager != null) {
			activityManager.getMemoryInfo(mi);
		}
		return mi.availMem;
	}

	public static String escapeUnicode(String string) {
		try {
			if (string == null) return "";
			if (string.isEmpty()) return "";
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < string.length(); i++) {
				char c = string.charAt(i);

				if (c < 128) {
					builder.append(c);
				}
				else {

					if (c < 0x10) {
						builder.append("\\u000");
					}
					else if (c < 0x100) {
						builder.append("\\u00");
					}
					else if (c < 0x1000) {
						builder.append("\\u0");
					}
					else {
						builder.append("\\u");
					}
					builder.append(Integer.toHexString(c));
				}
			}
			return builder.toString();
		}
		catch (Exception ex) {
			EDebug.log(ex);
			return "";
		}
	}

	public static String getOsVersion() {
		String osVersion = Build.VERSION.RELEASE;
		String productId = Build.ID;
		if (productId.startsWith("HUAWEI")) {
			osVersion = "HarmonyOS";
		} else {
			osVersion += "-" + Build.VERSION.SECURITY_PATCH;
		}
		return osVersion;
	}

	public static String getCallerName(int stackTraceIndex) {
		String callerName = "";
		try {
			callerName = Thread.currentThread().getStackTrace()[stackTraceIndex].getClassName() + " | ";
			callerName += Thread.currentThread().getStackTrace()[stackTraceIndex].getMethodName();
		} catch (Exception ex) {
		}
		return callerName;
	}

	public static int getBatteryCapacity(Context context) {
		BatteryManager mBatteryManager =
				(BatteryManager)context.getSystemService(Context.BATTERY_SERVICE);
		int result = mBatteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
		return result;
	}

	public static List<Long> trimOutliers(List<Long> sampleSet) {
		List<Long> listCopy = new ArrayList<>(sampleSet);

		Collections.sort(listCopy);

		int from = (int) Math.round(listCopy.size() / 6.6f);
		int to = listCopy.size() / 20;
		if (from>=1) listCopy.subList(0, from).clear();
		if (to>=1) listCopy.subList(listCopy.size() - to, listCopy.size()).clear();

		return listCopy;
	}

	public static String getNetworkTypeFromInfo(CellEntry currentChannelEntry, Context context, TelephonyManager tManager) {
		if (currentChannelEntry != null && currentChannelEntry.getCellType() != null) {
			String type = currentChannelEntry.getCellType();
			int networkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
			if (type.contentEquals("Gsm")) networkType = TelephonyManager.NETWORK_TYPE_GPRS;
			else if (type.contentEquals("Cdma")) networkType = TelephonyManager.NETWORK_TYPE_CDMA;
			else if (type.contentEquals("Tdscdma")) networkType = TelephonyManager.NETWORK_TYPE_TD_SCDMA;
			else if (type.contentEquals("Wcdma")) networkType = TelephonyManager.NETWORK_TYPE_UMTS;
			else if (type.contentEquals("Lte")) {
				Integer nrNetworkType = getNrNetworkType(context, tManager);
				if (nrNetworkType == null) networkType = TelephonyManager.NETWORK_TYPE_LTE;
				else networkType = 20;

			}
			else if (type.contentEquals("Nr")) networkType = 20;

			return getGeneration(networkType);
		}

		if (tManager != null) {
			int networkType = 0;
			try {
				networkType = tManager.getNetworkType();
			}catch (Exception ex) {}
			if (networkType == 0) {
				Integer networkTypeXt = getDataNetworkType(context, tManager);
				if (networkTypeXt != null) {
					if (networkTypeXt == 100 || networkTypeXt == 101 || networkTypeXt == 20)
						networkTypeXt = 20;
				}
				return getGeneration(networkTypeXt != null ? networkTypeXt : networkType);
			}
			return getGeneration(networkType);
		}

		return null;
	}

	public static JSONObject sparseToJson(android.util.SparseIntArray sparseArray) {
		JSONObject result = new JSONObject();
		for (int i=0;i<sparseArray.size();i++) {
			int key = sparseArray.keyAt(i);
			int val = sparseArray.get(key);
			try {
				result.put(String.valueOf(key), val);
			} catch (Exception ex) {
				EDebug.log(ex);
			}
		}
		return result;
	}

	public static JSONObject mapToJson(Map<Object,Object> map) {
		JSONObject result = new JSONObject();
		Set<Object> keys = map.keySet();
		Iterator it = keys.iterator();

		while (it.hasNext()) {
			Object key = it.next();
			Object val = map.get(key);
			try {
				result.put(String.valueOf(key), val);
			} catch (Exception ex) {
				EDebug.log(ex);
			}
		}
		return result;
	}

	public static void addClientName(Context context, JSONObject json) {
		try {
			String clientName = SettingsStore.getInstance(context).getClientName();
			if (!clientName.isEmpty()) {
				json.put("ClientName", clientName);
			}
		}catch (Throwable ex) {
			throw sneakyThrow(ex);
		}
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
	public static void sleep(long duration) {
		try {
			Thread.sleep(duration);
		} catch (InterruptedException e) {
			EDebug.log(e, "Sleep");
		}
	}

	/**
	 * @param duration timeout
	 */
	public static void acquireWakeLock(Context context, long duration) {
		try {
			if (Build.MANUFACTURER.equalsIgnoreCase("huawei")) {
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LocationManagerService").acquire(duration);
			}
		} catch (Throwable e) {
			EDebug.log(new Exception(e));
		}
	}

	/** send BROADCAST
	 * @param context context
	 * @param bundle data to send
	 */
	public static void sendStateBroadcast(Context context, Bundle bundle) {
		Intent mStatusIntent = new Intent("com.bradania.android.sdk.STATE");
		mStatusIntent.putExtras(bundle);
		context.getApplicationContext().sendBroadcast(mStatusIntent);
	}

	/**
	 * Drops the services that are neither this app's nor signed with its key, so that no other
	 * app's service is picked for the passive measurements.
	 */
	public static void keepOwnServices(Context context, List<ResolveInfo> services) {
		for (Iterator<ResolveInfo> it = services.iterator(); it.hasNext(); ) {
			String owner = it.next().serviceInfo.packageName;
			if (!owner.equals(context.getPackageName()) && context.getPackageManager().checkSignatures(context.getPackageName(), owner) != PackageManager.SIGNATURE_MATCH)
				it.remove();
		}
	}

	/**
	 * Registers a receiver that only this app's broadcasts reach. Below Android 13, which ignores
	 * RECEIVER_NOT_EXPORTED, the app's signature permission keeps other apps out.
	 */
	public static void registerPrivateReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter, context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}
	}

	public static void sendMessageToPMService2(Context context, final String action, final Bundle contentBundle) {
		if (context == null) {
			return;
		}
		final Context contextx = context.getApplicationContext();
		try {
			Intent intent = new Intent("com.bradania.android.sdk.passive.START_SERVICE");
			List<ResolveInfo> inf = contextx.getPackageManager().queryIntentServices(intent,
					PackageManager.GET_META_DATA);
			keepOwnServices(contextx, inf);
			ResolveInfo info = null;
			if (!inf.isEmpty()) {
				// Pick the service that declares the highest "version" in its meta-data
				int version = 0;
				for (int i = 0; i < inf.size(); i++) {
					if (inf.get(i).serviceInfo.metaData != null) {
						if (inf.get(i).serviceInfo.metaData.containsKey("version")) {
							if (inf.get(i).serviceInfo.metaData.getInt("version") > version) {
								version = inf.get(i).serviceInfo.metaData.getInt("version");
								info = inf.get(i);
							}
						}
					}
				}
			}

			if (info == null && !inf.isEmpty()) {
				info = inf.get(0);
			}

			if (info != null) {
				Intent mIntent = new Intent(action);
				mIntent.setPackage(info.serviceInfo.packageName);
				mIntent.putExtras(contentBundle);
				contextx.sendBroadcast(mIntent);
			} else {
				EDebug.log("@ sendMessageToPMService(): FAILED");
			}
		} catch (Exception e) {
			EDebug.log(e);
		}
	}

	public static void listenServiceState(Context context, ServiceStateCallback stateCallback) {
		new Thread(new Runnable() {
			public void run() {
				try {
					Looper.prepare();
					TelephonyManager manager = TelephonyProvider.getInstance().getTelephonyManager(context);
					PhoneStateListener phoneStateListener = new PhoneStateListener() {
						@Override
						public void onServiceStateChanged(ServiceState newState) {
							try {
								super.onServiceStateChanged(newState);
								stateCallback.onServiceState(newState);
							} catch (Exception ex) {
								EDebug.log(ex);
								if (stateCallback != null) {
									stateCallback.onServiceState(null);
								}
							}
							manager.listen(this, PhoneStateListener.LISTEN_NONE);
							if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
								if (Looper.myLooper() != null) {
									Looper.myLooper().quit();
								}
							}
						}
					};
					manager.listen(phoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);
					Looper.loop();
				} catch (Exception ex) {
					if (stateCallback != null) {
						stateCallback.onServiceState(null);
					}
					EDebug.log(ex);
				}
			}
		}).start();
	}

	public static void sendActiveTestState(Context context, boolean isStart) {
		sendMessageToPMService2(context, isStart ? "com.bradania.android.sdk.ACTIVE_TEST_IS_WORKING_ACTION" : "com.bradania.android.sdk.ACTIVE_TEST_FINISHED_ACTION", new Bundle());
	}

	public static void trustAllCertificates(HttpURLConnection urlConnection) {
		/**
		 * Certificates are checked against the platform trust store
		 */
		try {
			if (urlConnection instanceof HttpsURLConnection) {
				final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
				((HttpsURLConnection) urlConnection)
						.setHostnameVerifier(new HostnameVerifier() {
							public boolean verify(String arg0, SSLSession arg1) {
								if (arg0.equalsIgnoreCase("www.null.com")) return false;
								return defaultVerifier.verify(arg0, arg1);
							}
						});

				// Install a socket factory backed by the platform trust managers
				SSLContext sc = SSLContext.getInstance("TLS");
				sc.init(null, null, new java.security.SecureRandom());
				HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
			}

		} catch (Exception ex) {
			EDebug.log(ex);
		}
	}
	public static boolean hasPermission(Context context, String permission) {
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	public static JSONObject escapeJsonStrings(JSONObject response) {
		try {
			JSONObject json = new JSONObject();
			if (response == null) return null;
			Iterator<String> keys = response.keys();
			while( keys.hasNext() ){
				String key = keys.next();
				if (response.get(key) instanceof String) {
					json.put(key, NetworkUtils.escapeUnicode(response.getString(key)));
				} else {
					json.put(key, response.get(key));
				}
			}
			return json;
		} catch (Exception ex) {
			EDebug.log(ex);
		}
		return response;
	}

	public static boolean isAllowedNow(ArrayList<Command.HourRange> excludedRangeList) {
		Integer nowHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		Integer nowMin = Calendar.getInstance().get(Calendar.MINUTE);
		return isAllowedAtTime(excludedRangeList, nowHour, nowMin);
	}

	public static boolean isInRangeString(ArrayList<Command.HourRange> excludedRangeList, String time) {
		try {
			String[] split = time.split(":");
			Integer nowHour = Integer.parseInt(split[0]);
			Integer nowMin = Integer.parseInt(split[1]);
			return isAllowedAtTime(excludedRangeList, nowHour, nowMin);
		}catch (Exception ex) { }
		return true;
	}

	public static boolean isAllowedAtTime(ArrayList<Command.HourRange> excludedRangeList, Integer hour, Integer minute) {
		if (excludedRangeList != null && !excludedRangeList.isEmpty()) {
			for (Command.HourRange hourRange : excludedRangeList) {
				String splitFrom[], splitTo[];
				splitFrom = hourRange.from.split(":");
				splitTo = hourRange.to.split(":");
				Integer fromHour = Integer.parseInt(splitFrom[0]);
				Integer fromMin = Integer.parseInt(splitFrom[1]);
				Integer toHour = Integer.parseInt(splitTo[0]);
				Integer toMin = Integer.parseInt(splitTo[1]);
				Integer from = fromHour * 60 + fromMin;
				Integer to = toHour * 60 + toMin;
				Integer timeNow = hour * 60 + minute;
				EDebug.log("ConfigJobHelper::prepareGridTest()::User time: " + hour + ":" + minute + ", Excluded range: " + fromHour + ":" + fromMin +
						" to " + toHour + ":" + toMin);

				if (toHour < fromHour) { // Excluded range overlaps midnight
					if (timeNow < from && timeNow >= to) {
						continue;
					} else {
						EDebug.log("ConfigJobHelper::prepareGridTest()::Command skipped by hour range");
						return false;
					}
				} else { // Excluded range does not overlap midnight
					if (timeNow < from || timeNow >= to) {
						continue;
					} else {
						EDebug.log("ConfigJobHelper::prepareGridTest()::Command skipped by hour range");
						return false;
					}
				}
			}
		}

		return true;
	}

	public interface ServiceStateCallback {
		void onServiceState(ServiceState serviceState);
	}

}
