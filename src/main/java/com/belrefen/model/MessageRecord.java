/*
 * Holds one message in the form it is shown or kept, after its texts are rendered; it has no
 * logic, and any field not set stays null or 0.
 */
package com.belrefen.model;

import androidx.annotation.Keep;

/**
 * A message as shown, scheduled or kept in the inbox: its rendered texts and times (epoch ms).
 */
@Keep
public class MessageRecord {

    public long id;
    public long triggerTime;
    public String channel;
    public String trackingId;
    public String title;
    public String content;
    public String payload;
    public String thumbnail;
    public long expirationTime;
    public int notificationId;
    public long inboxId;
    /**
     * The push command a record was built from; null for a stored message.
     */
    public String commandData;
}
