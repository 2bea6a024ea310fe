/*
 * Base for sensors fed over MQTT: each sensor mode is a map with hostname, port, usewebsockets,
 * username, password, topic and name entries, and currentMode selects the broker in use.
 * connectAndRetry cycles through the modes and calls startConnecting, which builds a Paho Android
 * client, connects and then subscribes to the mode's topic. The sensor counts as connected only
 * once a message arrives; each message re-arms a five-second inactivity timer whose expiry
 * releases the session and reconnects the same mode. Payloads go to receivedMessage, which
 * subclasses override.
 */
package com.obrivik.gpslibrary.sensors;

import android.content.Context;
import android.util.Log;

import com.obrivik.gpslibrary.StringUtils;
import com.obrivik.gpslibrary.model.Timer;
import com.obrivik.gpslibrary.palmos.PoorMansPalmOS;
import com.obrivik.gpslibrary.utility.Tracing;
import com.obrivik.tripmaster.R;

import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

import unnamed.CountdownTimer;
import unnamed.MainThreadUtils;
import unnamed.SensorInfoBuilder;

public class MQTTSensor extends Sensor {
    /**
     * Per-mode configuration maps; while null, numSensorModes reports zero and connectAndRetry
     * does nothing beyond the base call.
     */
    private Vector sensorModes;
    /**
     * Created by the first message of a session and pushed back by each later one; releaseSession
     * and inactivityDetected clear it.
     */
    private CountdownTimer inactivityTimer = null;
    private boolean awaitingConnect;
    private MqttAndroidClient mqttClient;
    /**
     * Set by Timer.CurrentTicks at the end of each startConnecting, so connectAndRetry can tell an
     * ongoing attempt from a stale one.
     */
    private long connectStartTicks;

    public MQTTSensor(SensorsManager sensorsManager, Object trackingDelegate, Context context) {
        super(sensorsManager, trackingDelegate, context);
    }

    protected void setSensorModes (Vector modes) {
        sensorModes = modes;
    }

    public int numSensorModes() {
        return sensorModes != null ? sensorModes.size() : 0;
    }

    public boolean enabledWithMode (int sensorMode) {
        // Besides the base condition, the app preference kMQTTSensorsEnabled must be set, so
        // turning it off disables every mode.
        return super.enabledWithMode(sensorMode) && (PoorMansPalmOS.PrefGetAppBooleanPreference("kMQTTSensorsEnabled"));
    }

    public SensorInfoBuilder newSensorInformation(int sensorMode, int sensorType) {
        SensorInfoBuilder result = super.newSensorInformation(sensorMode, sensorType);
        if (result != null) {
            // Describes the broker of currentMode, not the sensorMode argument; a missing
            // usewebsockets entry counts as false and picks the plain text.
            Map                          sic = (Map) sensorModes.elementAt(currentMode);
            if (!(sic.containsKey("usewebsockets") && ((Boolean) sic.get("usewebsockets")).booleanValue())) {
                result.addItem(String.format(Locale.getDefault(),StringUtils.getFormattedResource(R.string.ls_connected_and_listening_to______), sic.get("hostname"), sic.get("port").toString()));
            } else {
                result.addItem(String.format(Locale.getDefault(),StringUtils.getFormattedResource(R.string.ls_connected_and_listening_to_______using_websockets), sic.get("hostname"), sic.get("port").toString()));
            }
        }
        return result;
    }

    protected void didConnect () {
        awaitingConnect = false;
        super.didConnect();
    }

    protected void didDisconnect () {
        awaitingConnect = false;
        super.didDisconnect ();
    }

    /**
     * Called by the timer after five seconds without messages. The field is cleared first so
     * releaseSession does not cancel the timer that is firing; the same mode is then reconnected
     * without advancing currentMode, and connectCount records the extra attempt.
     */
    private void inactivityDetected () {
        Tracing.TRACE(53,0,"call to MQTTSensor::inactivityDetected (.)");
        inactivityTimer = null;
        releaseSession ();
        startConnecting ();
        ++connectCount;
        Tracing.TRACE(53,1,"MQTTSensor::inactivityDetected () returns");
    }

    private void startConnecting () {
        if (Tracing.isClassEnabled(26)) Tracing.TRACE(26,0,"call to MQTTSensor::startConnecting ()");
        if (mqttClient != null) Log.w("WARNING","MQTTSensor::startConnecting () called with session set");
        Map    sensorCfg = (Map)sensorModes.elementAt (currentMode);
        String    scheme = "tcp";
        if (sensorCfg.containsKey("usewebsockets") && (Boolean)sensorCfg.get("usewebsockets")) scheme = "wss"; else scheme = "tcp";
        String    mqttUrl = scheme + "://" + sensorCfg.get ("hostname") + ":" + sensorCfg.get ("port");
        if (Tracing.isClassEnabled(53)) Tracing.TRACE(53,4,"creating MQTT session for url " + mqttUrl);
        // A fresh random client id is generated for each session.
        mqttClient = new MqttAndroidClient (context, mqttUrl, MqttClient.generateClientId());
        mqttClient.setCallback(new MqttCallback() {
            public void connectionLost(Throwable cause) {
                if (Tracing.isClassEnabled(53)) Tracing.TRACE(53,4,"MQTTSensor::connectionClosed (.): " + cause.getMessage ());
                closeAndReconnect();
            }

            public void messageArrived(String topic, MqttMessage message) {
                final MqttMessage _message = message;
                MainThreadUtils.runOnMainThread(new MainThreadUtils.MainThreadTask() {
                    public void execute() {
                        if (Tracing.isClassEnabled(53)) Tracing.TRACE(53, 4, "MQTTSensor::newMessage:data:onTopic:qos:retained:mid: ()");
                        if (inactivityTimer == null) {
                            // The first message of a session creates a 5000 ms countdown; later
                            // ones move its fire time 5000 ms past now, so it fires only after
                            // five quiet seconds.
                            inactivityTimer = new CountdownTimer(5000L, null, false) {
                                public void timerFired(Object userData) {
                                    inactivityDetected();
                                }
                            };
                        } else {
                            inactivityTimer.setFireTime(System.currentTimeMillis() + 5000L);
                        }
                        // The first message, not the connect callback, marks the sensor connected;
                        // didConnect also clears awaitingConnect.
                        if (!connected()) didConnect();
                        receivedMessage (_message.getPayload ());
                    }
                });
            }

            public void deliveryComplete(IMqttDeliveryToken token) {
                if (Tracing.isClassEnabled(53)) Tracing.TRACE(53,4,"MQTTSensor::deliveryComplete (token: " + token + ")");
            }
        });
        try {
            MqttConnectOptions options = new MqttConnectOptions ();
            options.setPassword (((String)sensorCfg.get ("password")).toCharArray ());
            options.setUserName ((String)sensorCfg.get ("username"));
            // Credentials come straight from the mode map, and cleanSession false asks the broker
            // to keep the session between connects.
            options.setCleanSession (false);
            if (Tracing.isClassEnabled(53)) Tracing.TRACE(53,4,"starting connect to MQTT service...");
            mqttClient.connect (options, null, new IMqttActionListener() {
                public void onSuccess(IMqttToken iMqttToken) {
                    if (Tracing.isClassEnabled(53)) Tracing.TRACE(53, 4, "MQTTSensor::connected (.), subscribing now");
                    // The client may have been released between starting the connect and this
                    // callback, so subscribing is skipped when it is null; the topic is read from
                    // currentMode at callback time.
                    if (mqttClient != null) {
                        final String topic = (String)((Map)sensorModes.elementAt(currentMode)).get("topic");
                        try {
                            // Subscribes with quality of service 2; success and failure are only
                            // traced, with no retry from here.
                            mqttClient.subscribe (topic, 2, null, new IMqttActionListener() {
                                public void onSuccess(IMqttToken mqttMessage) {
                                    if (Tracing.isClassEnabled(53)) Tracing.TRACE(53,4,"subscribing to " + topic + " succeeded");
                                }

                                public void onFailure(IMqttToken mqttMessage, Throwable exception) {
                                    if (Tracing.isClassEnabled(53)) Tracing.TRACEE(53,4,"subscription to topic " + topic + " failed: " + (exception != null ? exception.getMessage () : "unknown exception"));
                                }
                            });
                        } catch (MqttException exc) {
                            exc.printStackTrace();
                        }
                    } else if (Tracing.isClassEnabled(53)) Tracing.TRACE(53,4,"probably a race condition: session closed!");
                }

                // Connect failures are only traced; recovery relies on a later connectAndRetry,
                // which replaces the client once the attempt has aged.
                public void onFailure(IMqttToken iMqttToken, Throwable cause) {
                    if (Tracing.isClassEnabled(53)) Tracing.TRACE(53, 4, "MQTTSensor::connectionError:error: (., error: " + cause.getMessage() + ")");
                }
            });
        } catch (MqttException exc) {
            if (Tracing.isClassEnabled(53)) Tracing.TRACE(53,4,"caught MqttException: " + exc.getMessage());
        }
        // Stamped even when connect threw, so connectAndRetry still waits out the same window
        // before discarding this client.
        connectStartTicks = Timer.CurrentTicks();
        if (Tracing.isClassEnabled(26)) Tracing.TRACE(26,1,"MQTTSensor::startConnecting () returns");
    }

    public void connectAndRetry(boolean force) {
        if (Tracing.isClassEnabled(26)) Tracing.TRACE(26,0,"call to MQTTSensor::connectAndRetryIfNotSuccessful (reconnect: " + force + ")");
        super.connectAndRetry(force);
        if (!connected() && numSensorModes() > 0) {
            boolean startConnect = true;
            if (mqttClient != null) {
                // skip connect if a connect is already attempted and it's not being exceedingly long
                if ((Timer.TimePassedSince(connectStartTicks)) <= 100) {
                    if (Tracing.isClassEnabled(26)) Tracing.TRACE(26,4,"skipping connect as another one is ongoing...");
                    startConnect = false;
                } else {
                    if (Tracing.isClassEnabled(26)) Tracing.TRACE(26,4,"removing existing MQTT session");
                    // An attempt older than that window is abandoned and its client released
                    // before a new one starts.
                    releaseSession();
                    startConnect = true;
                }
            }
            if (startConnect) {
                // Modes are tried round robin: with three modes and currentMode 2, the next
                // attempt uses mode 0. A mode not supported in this app edition is skipped for
                // this call only, and the next call moves on again.
                currentMode = (currentMode + 1) % numSensorModes();
                if (sensorSupportedInAppEditionWithMode(currentMode)) {
                    if (Tracing.isClassEnabled(26)) Tracing.TRACE(26,4,"trying to connect mode #" + currentMode + ": " + nameWithModeAndSensorType(currentMode,0));
                    startConnecting();
                } else {
                    if (Tracing.isClassEnabled(26)) Tracing.TRACE(26,4,"sensor mode not supported in app edition, skipping current...");
                }
            }
        }
        if (Tracing.isClassEnabled(26)) Tracing.TRACE(26,1,"MQTTSensor::connectAndRetryIfNotSuccessful () returns");
    }

    /**
     * Cancels the timer, then detaches the callback before disconnecting so the closing client
     * cannot report connection loss or messages back into this sensor; disconnect errors are
     * traced and cleanup continues with unregisterResources and close.
     */
    private void releaseSession () {
        if (inactivityTimer != null) {
            inactivityTimer.cancel();
            inactivityTimer = null;
        }
        if (mqttClient != null) {
            mqttClient.setCallback(null);
            try {
                if (mqttClient.isConnected()) mqttClient.disconnect();
            } catch (MqttException exc) {
                if (Tracing.isClassEnabled(53)) Tracing.TRACE(53,4,"caught MqttException: " + exc.getMessage());
            }
            mqttClient.unregisterResources();
            mqttClient.close();
            mqttClient = null;
        }
    }

    public void closeAndReconnect (boolean force) {
        releaseSession ();
        super.closeAndReconnect(force);
    }

    public void releaseResources() {
        super.releaseResources();
        // Runs the base release first, then closeAndReconnect(false), which also drops the MQTT
        // session.
        closeAndReconnect(false);
    }

    public String nameWithModeAndSensorType(int sensorMode, int sensorType) {
        // Type 0 gives the bare mode name and types 1 to 3 add a suffix; any other type, or a mode
        // index beyond the vector, falls through to the localized Unknown text.
        if (sensorMode < numSensorModes()) {
            String sensorName = (String)((Map)sensorModes.elementAt(sensorMode)).get("name");
            if (sensorType == 0) {
                return sensorName;
            } else if (sensorType == 1) return sensorName + " GPS";
            else if (sensorType == 2) return sensorName + " " + StringUtils.LOCSTR(R.string.ls_Acceleration);
            else if (sensorType == 3) return sensorName + " " + StringUtils.LOCSTR(R.string.ls_Engine);
        }
        return StringUtils.LOCSTR(R.string.ls_Unknown);
    }

    public boolean external() {
        return true;
    }

    protected void receivedMessage (byte[] data) {
        // Default only logs an error; subclasses override it to decode each payload, which always
        // arrives on the main thread.
        Log.e("ERROR","MQTTSensor::receivedMessage () not overriden in subclass");
    }
}
