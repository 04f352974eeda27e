package app.location;

import android.content.Context;
import android.os.Build;

import app.probe2.ProbeCommands;
import app.model.RouterInfo;
import app.util.NetworkUtils;

import com.bradania.android.sdk.Public.EDebug;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Discovers UPnP devices, takes the WANCommonInterfaceConfig control URL of the first device that
 * has one, optionally polls the router's byte counters, and reports everything through the
 * listener.
 */
public class UpnpTrafficQuery extends Thread {
    public interface ResultListener {
        /**
         * Codes used: 200 carries the bytes-sent text, 100 the bytes-received text, and 300 the
         * accumulated error log.
         */
        void onResult(int code, Object response);
    }

    private Context context;
    private ResultListener listener;
    private String errorLog = "";
    private String controlUrl = "";
    private String networkIdAtStart = null;
    private long sampleDurationMillis = 1000;//1 second default
    private boolean withTrafficCounters = false;
    private volatile boolean finished = false;

    public UpnpTrafficQuery(Context context, ResultListener listener) {
        this.context = context;
        this.listener = listener;
    }

    //ищем controlURL сервиса WANCommonInterfaceConfig в описании устройства
    private boolean parseServiceUrl(RouterInfo ri) {
        try {
            String where_ServiceName = "WANCommonInterfaceConfig";
            String inside_Name = "controlURL";
            String response = ri.getDescription();
            String whereIndex = "";    //разные файлы сервисов
            String serviceName = "";
            serviceName = response.contains(where_ServiceName) ? where_ServiceName : serviceName;

            if (!serviceName.isEmpty()) {
                int sIdx = response.indexOf(serviceName);
                String tag = "<" + inside_Name + ">";
                // The search starts at the service name, so a controlURL belonging to an earlier
                // service is not picked.
                int kStart = response.indexOf(tag, sIdx);
                int kEnd = response.indexOf("</" + inside_Name + ">", kStart);
                if ((kStart >= 0) && (kEnd >= 0))
                    whereIndex = response.substring(kStart + tag.length(), kEnd);
            }

            if (whereIndex.isEmpty()) {
                errorLog += "[UPnPIS]" + inside_Name + ".isEmpty()" + ":" + ri.getDeviceName() + ";";
                return false;
            }

            //путь к сервису строится от адреса описания устройства
            controlUrl = new URL(new URL(ri.getLocation()), whereIndex.trim()).toString();

            return true;
        } catch (Throwable e) {
            errorLog += "[UPnPIS:1]" + e.getMessage() + ";";
        }

        return false;
    }

    //PRIMARY

    private void queryTotalBytesSent() {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(controlUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            conn.setRequestProperty("Connection", "Close");
            conn.setRequestProperty("User-Agent", "Android/" + Build.VERSION.SDK_INT + " UPnP/1.1 UPnPTool/1.5.1");
            conn.setRequestProperty("Cache-Control", "no-cache");
            conn.setRequestProperty("Pragma", "no-cache");
            conn.setRequestProperty("SOAPACTION", "\"urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1#GetTotalBytesSent\"");
            // Each request may wait up to 3 s to connect and 3 s to read.
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            conn.setDoOutput(true);

            DataOutputStream writer = new DataOutputStream(conn.getOutputStream());
            String sentXml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:GetTotalBytesSent xmlns:u=\"urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1\"></u:GetTotalBytesSent></s:Body></s:Envelope>";
            writer.writeBytes(sentXml);
            writer.flush();
            writer.close();

            // On a non-200 status the error body is read instead. It normally lacks the value tag,
            // so an empty string is reported.
            InputStream xmlStream = (conn.getResponseCode() == HttpURLConnection.HTTP_OK) ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            int i;
            byte[] data = new byte[1024];
            while ((i = xmlStream.read(data)) != -1) {
                bo.write(data, 0, i);
            }
            String response = bo.toString("UTF-8");

            String where_ServiceName = "<NewTotalBytesSent>";
            String inside_Name = "</NewTotalBytesSent>";
            String whereIndex = "";
            // If the tag is absent, the indexes stay -1 and the listener still receives "" with
            // code 200.
            int sIdx = response.indexOf(where_ServiceName);
            String tag = where_ServiceName;
            int kStart = response.indexOf(tag, sIdx);
            int kEnd = response.indexOf(inside_Name, kStart);

            if ((kStart >= 0) && (kEnd >= 0))
                whereIndex = response.substring(kStart + tag.length(), kEnd);

            if (listener != null)
                listener.onResult(HttpURLConnection.HTTP_OK, whereIndex);

        } catch (Throwable e) {
            errorLog += "[UPnPIS:3]" + e.getMessage() + ";";

        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void queryTotalBytesReceived() {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(controlUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            conn.setRequestProperty("Connection", "Close");
            conn.setRequestProperty("User-Agent", "Android/" + Build.VERSION.SDK_INT + " UPnP/1.1 UPnPTool/1.5.1");
            conn.setRequestProperty("Cache-Control", "no-cache");
            conn.setRequestProperty("Pragma", "no-cache");
            conn.setRequestProperty("SOAPACTION", "\"urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1#GetTotalBytesReceived\"");
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            conn.setDoOutput(true);

            DataOutputStream writer = new DataOutputStream(conn.getOutputStream());
            String sentXml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:GetTotalBytesReceived xmlns:u=\"urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1\"></u:GetTotalBytesReceived></s:Body></s:Envelope>";
            writer.writeBytes(sentXml);
            writer.flush();
            writer.close();

            InputStream xmlStream = (conn.getResponseCode() == HttpURLConnection.HTTP_OK) ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            int i;
            byte[] data = new byte[1024];
            while ((i = xmlStream.read(data)) != -1) {
                bo.write(data, 0, i);
            }
            String response = bo.toString("UTF-8");

            String where_ServiceName = "<NewTotalBytesReceived>";
            String inside_Name = "</NewTotalBytesReceived>";
            String whereIndex = "";
            int sIdx = response.indexOf(where_ServiceName);
            String tag = where_ServiceName;
            int kStart = response.indexOf(tag, sIdx);
            int kEnd = response.indexOf(inside_Name, kStart);

            if ((kStart >= 0) && (kEnd >= 0))
                whereIndex = response.substring(kStart + tag.length(), kEnd);

            // Code 100 tells the listener this value is bytes received, not bytes sent.
            if (listener != null)
                listener.onResult(100, whereIndex);

        } catch (Throwable e) {
            errorLog += "[UPnPIS:4]" + e.getMessage() + ";";

        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    //SECONDARY

    public boolean isResultUsable() {
        try {
            String networkId = ProbeCommands.getSafeValue(context);
            // Usable only after run() has recorded the network id, while the current id is
            // non-empty and free of "ERROR", still equals the recorded one, and a control URL was
            // found.
            if (networkIdAtStart == null) return false;
            if (networkId.isEmpty() || networkId.contains("ERROR")) return false;
            if (!networkIdAtStart.contentEquals(networkId)) return false;//Сеть изменилась
            return controlUrl != null && !controlUrl.isEmpty();
        } catch (Exception e) {
            EDebug.log(e);
            return false;
        }
    }

    public boolean isFinished() { return finished; }

    /**
     * Blocks the caller until polling ends. Both queries run before the time check, so with the 1
     * s default there is usually one round, and the last round can overrun the limit by the
     * request time plus 1 s.
     */
    public void pollTrafficLoop()
    {
        final Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                long timeLimit = System.currentTimeMillis() + sampleDurationMillis;
                while (System.currentTimeMillis() < timeLimit)
                {
                    queryTotalBytesSent();
                    queryTotalBytesReceived();
                    NetworkUtils.sleep(1000);
                }
            }
        });
        thread.start();

        try {
            thread.join();
        } catch(Exception e) {
            errorLog += "[UPnPIS:2]" + e.getMessage() + ";";
        }
    }

    // Не запускаем здесь отдельный поток, т.к. наследование от Thread дает нужный результат
    @Override
    public void run()
    {
        try {
            // The network id is recorded before discovery so that isResultUsable can detect a
            // network change during the run.
            networkIdAtStart = ProbeCommands.getSafeValue(context);

            UpnpGatewayFinder lookup = new UpnpGatewayFinder(context);
            lookup.start();
            lookup.join(); //ждем окончания Lookup

            if (!lookup.getStatus().isEmpty()) errorLog += lookup.getStatus();

            if (!lookup.getDevices().isEmpty()) {
                for (RouterInfo ri : lookup.getDevices()) {
                    //Только для одного устройства, с которым будем работать в дальнейшем
                    if (parseServiceUrl(ri)) {
                        EDebug.log("mainRouter::Location: " + ri.getLocation());
                        break;
                    }
                }

                if (withTrafficCounters) {
                    pollTrafficLoop();
                }
            } else {
                errorLog += "[UPnPIS]Devices not found;";
                if (listener != null) {
                    listener.onResult(HttpURLConnection.HTTP_MULT_CHOICE, errorLog);
                }
                // The early return skips the final error report, so this log is sent only once.
                // The finally block still marks the query finished.
                return;
            }
        }
        catch (Exception e) {
            if (listener != null)
                listener.onResult(HttpURLConnection.HTTP_MULT_CHOICE, errorLog + ";[UPnPIS:0]" + e.getMessage() + ";");
        }
        finally
        {
            // Set on every exit path, before the final error report, so isFinished can be true
            // before the listener has received errors.
            finished = true;
        }

        // Errors from parsing, queries or discovery status are collected and reported once here
        // with code 300.
        if (!errorLog.isEmpty()) { //Если возникли ошибки, отправим слушателю
            if (listener != null) {
                listener.onResult(HttpURLConnection.HTTP_MULT_CHOICE, errorLog);
            }
        }
    }
}
