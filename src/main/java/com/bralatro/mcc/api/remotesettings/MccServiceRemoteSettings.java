/*
 * Builds the XML request for remote settings and applies the XML answer. The caller sets the
 * external keys first, since they go into the request and also decide which extra names the answer
 * may store. parseSettingsXml then writes every accepted setting to the SDK preferences in one
 * edit and keeps a copy for toString. Each instance is one exchange; its only shared state is the
 * preferences file.
 */
package com.bralatro.mcc.api.remotesettings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Xml;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.tools.BralatroTools;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The remote settings exchange: the request names the app, the device and the external settings
 * keys; the answer, {@code <settings><setting name="NAME">VALUE</setting>...</settings>}, carries
 * the SDK's settings and the external ones.
 */
public class MccServiceRemoteSettings {
    private static final String TAG = "MccServiceRemoteSettings";

    private final Context context;
    /**
     * While this is empty, only the SDK's own settings are accepted from the answer.
     */
    private List<String> externalSettingsKeys = new ArrayList<>();
    /**
     * The settings the last successful parse stored, in answer order, shown by toString.
     */
    private final Map<String, String> lastStored = new LinkedHashMap<>();

    private MccServiceRemoteSettings(Context context) {
        this.context = context.getApplicationContext();
    }

    /** A new exchange; the settings themselves live in the preferences. */
    public static MccServiceRemoteSettings getInstance(Context context) {
        return new MccServiceRemoteSettings(context);
    }

    public void setExternalSettingsKeys(List<String> keys) {
        // Copied, so later changes to the caller's list don't alter this exchange.
        externalSettingsKeys = new ArrayList<>(keys);
    }

    public String xmlRequestString() throws IOException {
        XmlSerializer xml = Xml.newSerializer();
        StringWriter out = new StringWriter();
        xml.setOutput(out);
        xml.startDocument("UTF-8", true);
        xml.startTag(null, "settingsRequest");
        // Gives
        // <settingsRequest><app>…</app><device>…</device><model>…</model><osVersion>…</osVersion><externalKeys><key>…</key>…</externalKeys></settingsRequest>
        // after the XML declaration.
        element(xml, "app", context.getPackageName());
        element(xml, "device", MccServiceSettings.getDeviceId(context));
        element(xml, "model", Build.MODEL);
        element(xml, "osVersion", Build.VERSION.RELEASE);
        xml.startTag(null, "externalKeys");
        for (String key : externalSettingsKeys) {
            element(xml, "key", key);
        }
        xml.endTag(null, "externalKeys");
        xml.endTag(null, "settingsRequest");
        xml.endDocument();
        return out.toString();
    }

    private static void element(XmlSerializer xml, String name, String text) throws IOException {
        // String.valueOf turns a null value into the text "null" instead of handing null to the
        // serializer.
        xml.startTag(null, name).text(String.valueOf(text)).endTag(null, name);
    }

    /**
     * Stores the SDK settings and external settings that the answer carries; true when it stored
     * any. A malformed answer changes nothing.
     */
    public synchronized boolean parseSettingsXml(Context context, String xml) {
        Map<String, String> found = new LinkedHashMap<>();
        try {
            NodeList settings = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
                    .getElementsByTagName("setting");
            // getElementsByTagName finds setting elements at any depth, in document order.
            for (int i = 0; i < settings.getLength(); i++) {
                Element setting = (Element) settings.item(i);
                String name = setting.getAttribute("name");
                // Names outside both lists are ignored; a name repeated in the answer keeps its
                // last value.
                if (MccServiceSettings.SETTINGS.contains(name) || externalSettingsKeys.contains(name)) {
                    found.put(name, setting.getTextContent().trim());
                }
            }
        } catch (Exception e) {
            BralatroTools.logException(TAG, e);
            // Any failure, including null text, returns before the editor is opened, so nothing is
            // written.
            return false;
        }
        SharedPreferences.Editor editor = MccServiceSettings.preferences(context).edit();
        for (Map.Entry<String, String> setting : found.entrySet()) {
            editor.putString(setting.getKey(), setting.getValue());
        }
        // All values go out in one apply, so readers see either the whole answer or none of it.
        editor.apply();
        lastStored.clear();
        lastStored.putAll(found);
        // An answer with no accepted settings still clears lastStored and returns false.
        return !found.isEmpty();
    }

    @Override
    public synchronized String toString() {
        return "MccServiceRemoteSettings" + lastStored;
    }
}
