/*
 * Finds cameras on the local network in two stages. An SsdpDiscovery search reports device
 * description URLs through onDeviceFound, and each description is fetched and read with an
 * XmlPullParser whose start, text and end events drive a small state machine that fills
 * SonyDeviceInfo records. Only devices that list a camera service are kept in devices, and the
 * listener receives them on the main thread. When the search stops with no device found, onStopped
 * schedules a new discover after 20 seconds; stop cancels both that timer and the search.
 */
package unnamed;

import android.content.Context;

import com.obrivik.gpslibrary.utility.Tracing;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SonyDeviceDiscovery implements SsdpDiscovery.DiscoveryListener {
    /**
     * Camera devices gathered over every parse; nothing here clears it, and while it is non-empty
     * discover reports it instead of searching.
     */
    private Vector devices;
    private DiscoveryListener listener;
    /**
     * Record being filled between a device start tag and its end tag.
     */
    private SonyDeviceInfo currentDevice;
    /**
     * Type of the service element being parsed; the action-list URL that follows is stored under
     * this name.
     */
    private String currentServiceName;
    /**
     * Set when the current device lists a service of type camera; at the device end tag it decides
     * whether the record is kept.
     */
    private boolean isCameraDevice;
    private SsdpDiscovery discoverer;
    /**
     * True between the service start and end tags; service type and URL text count only inside it.
     */
    private boolean inServiceElement;
    private boolean parseFailed;
    private Context appContext;
    /**
     * Selects which field the next text event fills; start tags set it and end tags reset it to
     * undefined.
     */
    private DiscoveryParserStatus parserStatus;
    /**
     * Pending restart; a non-null value means one is already scheduled.
     */
    private CountdownTimer restartTimer;


    /**
     * Stores the listener, then either reports the devices already found straight away on the
     * calling thread, or starts a search. If the search cannot start, the listener gets null and
     * the searcher is dropped, so the next call builds a new one.
     */
    public void discover(DiscoveryListener handler) {
        Tracing.TRACE(20, 0, "call to SonyDeviceDiscovery::discover (.)");
        listener = handler;
        if ((devices == null) || (devices.size() <= 0)) {
            if (discoverer == null) {
                discoverer = new SsdpDiscovery();
            }

            if (discoverer.search(this)) {
                Tracing.TRACE(20, 4, "discovery started!");
            } else {
                Tracing.TRACE(20, 4, "ignored, discovery is still ongoing or couldn\'t be started...");
                if (listener != null) {
                    listener.onDevicesFound(null);
                }
                discoverer.stop();
                discoverer = null;
            }
        } else {
            Tracing.TRACE(20, 4, "ignored, reporting back existing devices");
            if (listener != null) {
                listener.onDevicesFound(devices);
            }
        }
        Tracing.TRACE(20, 1, "SonyDeviceDiscovery::discover () returns");
    }

    /**
     * Cancels a pending restart and stops the search; clearing both fields lets discover start
     * over later.
     */
    public void stop() {
        if (restartTimer != null) {
            restartTimer.cancel();
            restartTimer = null;
        }
        if (discoverer != null) {
            discoverer.stop();
            discoverer = null;
        }
    }

    /**
     * Keeps the application context rather than the one passed in, and starts with no parser field
     * selected.
     */
    public SonyDeviceDiscovery(Context context) {
        appContext = context.getApplicationContext();
        parserStatus = DiscoveryParserStatus.DiscoveryParserStatusUndefined;
    }

    /**
     * Stops the search and the timer if the object is collected while still running.
     */
    @Override
    protected void finalize() throws Throwable {
        stop();
        super.finalize();
    }

    /**
     * The special fake marker yields a one-device list from createFakeDevice, delivered on the
     * main thread. A real URL is fetched and parsed synchronously on the calling thread, and null
     * is reported to the listener as no devices.
     */
    @Override
    public void onDeviceFound(String definitionUrl) {
        if (definitionUrl != null) {
            Tracing.TRACE(20, 4, "received Sony device definition URL: " + definitionUrl);
            if (definitionUrl.equals("FAKESONYDEVICEDEFINITION")) {
                MainThreadUtils.MainThreadTask fakeDeviceTask = new MainThreadUtils.MainThreadTask() {
                    @Override
                    public void execute() {
                        Tracing.TRACE(20, 4, "reporting fake device list to delegate...");
                        if (listener != null) {
                            Vector fakeDevices = new Vector();
                            fakeDevices.add(SonyDeviceInfo.createFakeDevice());
                            listener.onDevicesFound(fakeDevices);
                        }

                    }
                };
                MainThreadUtils.runOnMainThread(fakeDeviceTask);
            } else {
                parseDefinitionUrl(definitionUrl);
            }
        } else {
            Tracing.TRACE(20, 4, "unexpected return of nil device definition");
            if (listener != null) {
                listener.onDevicesFound(null);
            }
        }
    }

    /**
     * Clears the timer field first so a later onStopped can schedule again, then repeats discover
     * with the same listener.
     */
    private void restartDiscovery(CountdownTimer timer) {
        restartTimer = null;
        discover(listener);
    }

    /**
     * Called when the search ends. With no devices yet it arms a single restart after 20000 ms,
     * and a timer already pending stops a second one from being armed. Once any device has been
     * found, nothing is restarted.
     */
    @Override
    public void onStopped() {
        if ((devices == null) || (devices.size() == 0)) {
            if (restartTimer == null) {
                Tracing.TRACE(20, 4, "restarting discovery in 20 seconds...");
                restartTimer = new CountdownTimer(20000L, null, false) {
                    @Override
                    protected void timerFired(Object forObject) {
                        restartDiscovery(this);
                    }
                };
            } else {
                Tracing.TRACE(20, 4, "restartDiscovery ongoing, skipping");
            }
        } else {
            Tracing.TRACE(20, 4, "devices found, no restart of descovery");
        }
    }

    /**
     * Fetches the description XML and feeds each event to the handlers until END_DOCUMENT. It then
     * posts the device list to the listener on the main thread; the list is still null if no
     * camera has been seen yet. A fetch or parse error sets parseFailed and reports nothing, and
     * devices added before the error stay in the list.
     */
    private void parseDefinitionUrl(String url) {
        Tracing.TRACE(20, 0, "call to SonyDeviceDicovery::parseXMLFileAtURL (url: " + url + ")");
        parseFailed = false;
        parserStatus = DiscoveryParserStatus.DiscoveryParserStatusUndefined;

        try (BufferedInputStream stream = new BufferedInputStream(new URL(url).openStream())) {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // With namespaces off, prefixed names such as av:X_ScalarWebAPI_Service arrive as the
            // literal strings the handlers compare against.
            factory.setNamespaceAware(false);
            XmlPullParser parser = factory.newPullParser();
            // A null encoding lets the parser detect it from the document.
            parser.setInput(stream, null);

            int eventType;
            do {
                // next() also reports whitespace between tags as TEXT; handleCharacters ignores it
                // while no field is selected.
                eventType = parser.next();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        handleStartElement(parser.getName());
                        break;
                    case XmlPullParser.END_TAG:
                        handleEndElement(parser.getName());
                        break;
                    case XmlPullParser.TEXT:
                        handleCharacters(parser.getText());
                }
            } while (eventType != XmlPullParser.END_DOCUMENT);

            MainThreadUtils.MainThreadTask mtt = new MainThreadUtils.MainThreadTask() {
                @Override
                public void execute() {
                    Tracing.TRACE(20, 4, "reporting device list to delegate...");
                    listener.onDevicesFound(devices);
                }
            };

            MainThreadUtils.runOnMainThread(mtt);
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
            parseFailed = true;
        } catch (IOException ex) {
            ex.printStackTrace();
            parseFailed = true;
        } catch (XmlPullParserException ex) {
            ex.printStackTrace();
            parseFailed = true;
        }

        Tracing.TRACE(20, 1, "SonyDeviceDicovery::parseXMLFileAtURL () returns");
    }

    /**
     * A device start tag begins a new record and clears the camera flag. The other tags select
     * which field the next text fills, and the service tag opens the scope in which type and URL
     * are accepted.
     */
    private void handleStartElement(String elementName) {
        Tracing.TRACE(20, 2, "parserDidStartElement (" + elementName + ")");
        if (elementName.equals("device")) {
            currentDevice = new SonyDeviceInfo();
            isCameraDevice = false;
        } else if (elementName.equals("friendlyName")) {
            parserStatus = DiscoveryParserStatus.DiscoveryParserStatusFriendlyName;
        } else if (elementName.equals("av:X_ScalarWebAPI_Version")) {
            parserStatus = DiscoveryParserStatus.DiscoveryParserStatusFriendlyVersion;
        } else if (elementName.equals("av:X_ScalarWebAPI_Service")) {
            inServiceElement = true;
        } else if (elementName.equals("av:X_ScalarWebAPI_ServiceType")) {
            parserStatus = DiscoveryParserStatus.DiscoveryParserStatusFriendlyServiceType;
        } else if (elementName.equals("av:X_ScalarWebAPI_ActionList_URL")) {
            parserStatus = DiscoveryParserStatus.DiscoveryParserStatusFriendlyActionListURL;
        }
    }

    /**
     * A service is recorded only when its type text comes before its URL text: the URL is filed
     * under currentServiceName, and that name is then cleared. Example: type camera followed by
     * URL base adds service camera at base/camera and marks the device as a camera.
     */
    private void handleCharacters(String string) {
        Tracing.TRACE(20, 4, "parserFoundCharacters (" + string + ")");
        if (parserStatus == DiscoveryParserStatus.DiscoveryParserStatusFriendlyName) {
            currentDevice.friendlyName = string;
            Tracing.TRACE(20, 4, "deviceInfo.friendlyName set to \'" + currentDevice.friendlyName + "\'");
        } else if (parserStatus == DiscoveryParserStatus.DiscoveryParserStatusFriendlyVersion) {
            currentDevice.version = string;
            Tracing.TRACE(20, 4, "deviceInfo.version set to \'" + currentDevice.version + "\'");
        } else if ((parserStatus == DiscoveryParserStatus.DiscoveryParserStatusFriendlyServiceType) && (inServiceElement)) {
            currentServiceName = string;
            if ("camera".equals(currentServiceName)) {
                isCameraDevice = true;
            }

            Tracing.TRACE(20, 4, "currentServiceName set to \'" + currentServiceName + "\'");
            Tracing.TRACE(20, 4, "isCameraDevice set to " + isCameraDevice);
        } else if ((parserStatus == DiscoveryParserStatus.DiscoveryParserStatusFriendlyActionListURL) && (inServiceElement)) {
            Tracing.TRACE(20, 4, "discovered service \'" + currentServiceName + "\' accessible by URL: " + string);
            currentDevice.addService(currentServiceName, string);
            currentServiceName = null;
        }
    }

    /**
     * At a device end tag the record joins devices only if a camera service was seen; any other
     * record is left for the next device start tag to replace. Other end tags deselect the field
     * or close the service scope.
     */
    private void handleEndElement(String elementName) {
        Tracing.TRACE(20, 3, "parserDidEndElement (" + elementName + ")");
        if (elementName.equals("device")) {
            if (isCameraDevice) {
                if (devices == null) {
                    devices = new Vector(10);
                }

                devices.add(currentDevice);
                currentDevice = null;
            }

            isCameraDevice = false;
        } else {
            if (elementName.equals("friendlyName")) {
                parserStatus = DiscoveryParserStatus.DiscoveryParserStatusUndefined;
                return;
            } else if (elementName.equals("av:X_ScalarWebAPI_Version")) {
                parserStatus = DiscoveryParserStatus.DiscoveryParserStatusUndefined;
                return;
            } else if (elementName.equals("av:X_ScalarWebAPI_Service")) {
                inServiceElement = false;
            } else if (elementName.equals("av:X_ScalarWebAPI_ServiceType")) {
                parserStatus = DiscoveryParserStatus.DiscoveryParserStatusUndefined;
            } else if (elementName.equals("av:X_ScalarWebAPI_ActionList_URL")) {
                parserStatus = DiscoveryParserStatus.DiscoveryParserStatusUndefined;
            }
        }
    }

    /**
     * Which text field handleCharacters fills next.
     */
    public enum DiscoveryParserStatus {
        DiscoveryParserStatusUndefined,
        DiscoveryParserStatusFriendlyName,
        DiscoveryParserStatusFriendlyVersion,
        DiscoveryParserStatusFriendlyServiceType,
        DiscoveryParserStatusFriendlyActionListURL
    }

    public interface DiscoveryListener {
        public void onDevicesFound(Vector vector);
    }
}
