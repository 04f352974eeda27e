/*
 * Keeps a live list of the device's network connections, fed by Android connectivity broadcasts,
 * and notifies listeners when it changes. start registers a receiver for connectivity-change
 * broadcasts. Each broadcast is posted through HandlerExecutor to onConnectivityChanged, which
 * rebuilds the list, sends telemetry and notifies listeners. The rebuild and getConnections lock
 * the same instance, so readers never see a half-built list. The list stays empty until the first
 * broadcast is processed.
 */
package app.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.os.Bundle;

import app.config2.XpsConfig;
import app.context.AndroidFactory;
import app.context.Context2;
import app.diagnostics.Logger2;
import app.diagnostics.MapHelpers;
import app.diagnostics.TelemetryDispatcher;
import app.geo.Pair;
import app.network.ConnectionInfo.ConnectionSpeed;
import app.network.ConnectionInfo.ConnectionState;
import app.network.ConnectionInfo.ConnectionType;
import app.scheduler.HandlerExecutor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ConnectivityMonitorImpl extends ConnectivityMonitor {
    /**
     * onReceive only posts work through HandlerExecutor; the intent extras are read inside the
     * posted task and passed on as the update bundle.
     */
    private final BroadcastReceiver connectivityReceiver = new  BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent2) {
            HandlerExecutor.post(new Runnable() {
                @Override
                public void run() {
                    ConnectivityMonitorImpl.this.onConnectivityChanged(context, intent2.getExtras());
                }
            });
        }
    };
    private final Collection<ConnectionInfo> connections;
    private final Context context;
    private final ConnectivityManager connectivityManager;
    private final Logger2 logger = Logger2.create("WPS.SPI.ConnectivityStateMonitorImpl");
    private boolean registered = false;

    public ConnectivityMonitorImpl(Context2 contextProvider) {
        // Requires the Context2 to be an AndroidFactory; any other implementation fails here with
        // ClassCastException.
        this.context = ((AndroidFactory) contextProvider).getContext();
        this.connections = new ArrayList();
        this.connectivityManager = (ConnectivityManager) this.context.getSystemService("connectivity");
    }

    /**
     * Collapses Android's detailed states into four buckets: OBTAINING_IPADDR becomes CONNECTING
     * and SUSPENDED becomes IDLE, for example. Any state not listed, such as BLOCKED, maps to
     * UNKNOWN.
     */
    private ConnectionState toConnectionState(DetailedState detailedState) {
        switch (detailedState) {
            case CONNECTING:
            case AUTHENTICATING:
            case OBTAINING_IPADDR:
            case SCANNING:
                return ConnectionState.CONNECTING;
            case CONNECTED:
                return ConnectionState.CONNECTED;
            case SUSPENDED:
            case IDLE:
                return ConnectionState.IDLE;
            case DISCONNECTING:
            case DISCONNECTED:
            case FAILED:
                return ConnectionState.DISCONNECTED;
            default:
                return ConnectionState.UNKNOWN;
        }
    }

    /**
     * 0 and 1 are ConnectivityManager.TYPE_MOBILE and TYPE_WIFI; every other type, ethernet
     * included, becomes UNKNOWN.
     */
    private ConnectionType toConnectionType(int type) {
        switch (type) {
            case 0:
                // conexao de dados
                return ConnectionType.MOBILE;

            case 1:
                // conexao wifi
                return ConnectionType.WIRELESS;

            default:
                return ConnectionType.UNKNOWN;
        }
    }


    private synchronized void onConnectivityChanged(Context context, Bundle updateInfo){
        if (this.logger.isDebugEnabled()) {
            this.logger.debug("got connectivity event [%s]", updateInfo);
        }

        // Without ACCESS_NETWORK_STATE the event is dropped before the list is cleared, so the
        // previous snapshot stays and listeners are not called.
        if(context.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") != PackageManager.PERMISSION_GRANTED) {
            // nao autorizado, ai retorna
            this.logger.debug("network state access is not permitted, skipping event");
            return;
        }

        // The list is rebuilt from scratch on every event, so connections that have disappeared
        // are not carried over.
        this.connections.clear();

        // When XpsConfig overrides the state, real networks are ignored. A single CONNECTED entry
        // with a null id is recorded instead: WIRELESS if XpsConfig reports wifi, MOBILE
        // otherwise.
        if (!XpsConfig.isOverrideWifiConnected()) {
            for(NetworkInfo networkInfo : this.connectivityManager.getAllNetworkInfo()){
                // para cada conexao

                ConnectionType connectionType = toConnectionType(networkInfo.getType());
                DetailedState detailedState = networkInfo.getDetailedState();

                if(this.logger.isDebugEnabled()){
                    this.logger.debug("found network: %s (%s) | %s", networkInfo.getTypeName(), networkInfo.getSubtypeName(), detailedState.name());
                }

                // The id pairs the Android type and subtype; speed is always UNKNOWN.
                this.connections.add(new ConnectionInfo(Pair.of(networkInfo.getType(), networkInfo.getSubtype()), connectionType, toConnectionState(detailedState), ConnectionSpeed.UNKNOWN));
            }
        }else{
            this.connections.add(new ConnectionInfo(null, XpsConfig.isWifiConnected() ? ConnectionType.WIRELESS : ConnectionType.MOBILE, ConnectionState.CONNECTED, ConnectionSpeed.UNKNOWN ));
        }

        // Telemetry is sent before listeners run, and both happen while this instance's lock is
        // held. A listener calling getConnections on the same thread therefore sees the list just
        // built.
        reportConnectivity();

        notifyListener();
    }

    /**
     * Builds a map from type to state, e.g. {WIRELESS=CONNECTED, MOBILE=DISCONNECTED}. UNKNOWN
     * types are skipped, and a later entry of the same type overwrites an earlier one, so two
     * MOBILE networks report only the last one's state.
     */
    private void reportConnectivity() {
        if(!TelemetryDispatcher.isEnabled()){
            return;
        }

        //  mapa para colocar a propria conexao
        Map<String, String> connectionMap = new HashMap<String, String>();

        for(ConnectionInfo connectionInfo : this.connections){
            ConnectionType connectionType = connectionInfo.getType();

            if(connectionType != ConnectionType.UNKNOWN)
                connectionMap.put(connectionType.toString(), connectionInfo.getState().toString());
        }

        if(TelemetryDispatcher.isEnabled()){
            TelemetryDispatcher.dispatch(MapHelpers.timedEntry("connectivity", connectionMap));
        }
    }

    @Override
    protected ConnectivityMonitor newMonitor(Context2 context) {
        return new ConnectivityMonitorImpl(context);
    }

    @Override
    public synchronized Collection<ConnectionInfo> getConnections() {
        return new ArrayList(this.connections); // retorna uma copia da lista
    }

    @Override
    public void start() {
        // Without a ConnectivityManager no receiver is registered, and the list never fills.
        if(this.connectivityManager == null) {
            return;
        }

        if(!this.registered) {
            IntentFilter filter = new IntentFilter();

            // qndo a conexao mudar, por meio do android, chama esse connectivityReceiver
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");

            // faz o binding do connectivityReceiver
            this.context.registerReceiver(this.connectivityReceiver, filter);

            // atualzia a flag para que, ao fazer uma nova chamada nesse metodo, não tenha que fazer de novo o binding (registerReceiver) a função
            this.registered = true;
        }
    }

    @Override
    public void stop() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, hence the check. After stop, start can register again.
        if(this.registered) {
            // desconectar o connectivityReceiver
            this.context.unregisterReceiver(this.connectivityReceiver);

            // como a gente deu um enregister, muda o valor la pro original
            this.registered = false;
        }
    }
}
