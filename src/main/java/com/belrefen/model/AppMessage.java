/*
 * Holds one server-defined message as Gson fills it, and turns its coded text fields into the
 * numbers the rest of the code compares. getMediaType and getPushType map one named code to its
 * number and otherwise read the field through TemplateUtils.parseInt with 0 as the fallback;
 * getIdmAssetUrl and isActionable combine those numbers. MessageStore keeps each instance as Gson
 * JSON keyed by SdkTrigId, so every public field is part of the stored form and its name must
 * match the JSON key.
 */
package com.belrefen.model;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import com.belrefen.util.TemplateUtils;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * One message of a settings file's SdkMessageList, read by Gson under these field names. Text
 * fields start empty, so a field missing from the JSON reads as "".
 */
@Keep
public class AppMessage {

    /**
     * The message id: MessageStore uses it as the row's primary key, so saving two messages with
     * the same value keeps only the later one.
     */
    public long SdkTrigId;
    public String AppId = "";
    public long ClientId;
    public long CampaignGroupId;
    public String GoalCode = "";
    public long GoalValidTimeInSec;
    public long LastUpdatedTimestamp;
    public String MediaTypeCode = "";
    public String TrackingId = "";

    public boolean MsgAllowedSeenBefore;
    public String MsgBigIconImageUrl = "";
    public String MsgChannel = "";
    public long MsgClickedBeforeMinTimePeriodInSeconds;
    public long MsgExpireEpoch;
    public boolean MsgExpireIsGmt;
    public boolean MsgInAppPushEnabled;
    public boolean MsgInboxEnabled;
    public boolean MsgInboxOnly;
    public String MsgInboxPayload = "";
    public String MsgIntelligentRoutingValue = "";
    public long MsgInteractiveDisplayId;
    public String MsgInteractiveDisplayMessage = "";
    public String MsgInteractiveDisplayTitle = "";
    public int MsgInteractiveDisplayTypeId;
    public String MsgInteractiveDisplayUrl = "";
    public long MsgPushId;
    public String MsgPushMessage = "";
    public long MsgPushMessageExpiryDurationInSeconds;
    public String MsgPushTitle = "";
    public String MsgPushType = "";
    public String MsgPushUrl = "";
    public long MsgSeenBeforeMaxNumberClicked;
    public long MsgSeenBeforeMaxNumberDisplay;
    public long MsgSeenBeforeMinTimePeriodInSeconds;

    public boolean TrigActivityEnabled;
    public boolean TrigBrightnessEnabled;
    public boolean TrigConnectivityEnabled;
    public String TrigWifiAvailableSsid = "";
    public ArrayList<String> TrigWifiAvailableSsids = new ArrayList<>();
    /**
     * Conditions keyed by custom segment number (1 to 10); each must equal that segment's value.
     */
    public boolean TrigCustomSegmentEnabled;
    public HashMap<Integer, String> TrigCustomSegments = new HashMap<>();
    public boolean TrigDelayEnabled;
    public long TrigDelayMinsAfterEvent;
    public boolean TrigDeviceOrientationEnabled;
    public boolean TrigEventTypeEnabled;
    public String TrigEventTypeName = "";
    public long TrigEventTypeDefaultDelay;
    public boolean TrigGyroscopeEnabled;
    public boolean TrigLinearAcceleratorEnabled;
    public boolean TrigLocationEnabled;
    public String TrigLocationType = "";
    public boolean TrigNoiseEnabled;
    public boolean TrigProximityEnabled;
    public boolean TrigWeatherEnabled;

    /**
     * 3 and 4 are pushes, 5 an in-app display. "ONLINE-PUSH", the code of a message built from a
     * push command, is a push.
     */
    public int getMediaType() {
        // Checked before parsing, because this code is not a number and would otherwise fall back
        // to 0, which is none of 3, 4 or 5.
        if ("ONLINE-PUSH".equalsIgnoreCase(MediaTypeCode)) {
            return 4;
        }
        // Example: "5" gives 5, while "" or any other non-numeric text gives the fallback 0.
        return TemplateUtils.parseInt(MediaTypeCode, 0);
    }

    /**
     * 1 opens MsgPushUrl, 2 hands MsgInboxPayload to the app, 0 ("MESSAGE") only shows the text.
     */
    public int getPushType() {
        if ("URL".equalsIgnoreCase(MsgPushType)) {
            return 1;
        }
        // Example: "URL" gives 1, "2" gives 2, and "MESSAGE" is not a number, so it falls back to
        // 0.
        return TemplateUtils.parseInt(MsgPushType, 0);
    }

    /**
     * 1 is a web page at MsgInteractiveDisplayUrl; any other type shows text and an image.
     */
    public int getIdmType() {
        return MsgInteractiveDisplayTypeId;
    }

    /**
     * The image of an in-app display that is not a web page, downloaded before it is shown.
     */
    @Nullable
    public String getIdmAssetUrl() {
        // Example: media type 5 with display type 2 returns the URL; display type 1 (a web page)
        // or any push returns null, so nothing is downloaded for it.
        return (getMediaType() == 5 && getIdmType() != 1) ? MsgInteractiveDisplayUrl : null;
    }

    public boolean isActionable() {
        // True for every in-app display, and for a push whose type is not 0, such as URL (1) or
        // payload (2); a text-only push gives false.
        return getMediaType() == 5 || getPushType() != 0;
    }

    /**
     * Renders each custom segment value as a template against data and writes the result back in
     * place; only values change, never keys, so setValue during the iteration is allowed.
     */
    public void applyMoustacheToCustomSegments(JsonObject data) {
        for (Map.Entry<Integer, String> entry : TrigCustomSegments.entrySet()) {
            entry.setValue(TemplateUtils.render(entry.getValue(), data));
        }
    }

    @Override
    public String toString() {
        // Shows only the id, media code and push title; payloads and the other fields are left
        // out.
        return "AppMessage{" + SdkTrigId + ", " + MediaTypeCode + ", " + MsgPushTitle + "}";
    }
}
