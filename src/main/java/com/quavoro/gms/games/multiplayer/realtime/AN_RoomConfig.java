/*
 * Bridges the Google Play Games real-time multiplayer RoomConfig builder to Unity through integer
 * handles kept in AN_HashStorage. MakeBuilder creates a RoomConfig.Builder wired to four
 * room-update callbacks and returns its handle. SetRealTimeMessageReceivedListener and
 * RoomStatusUpdateCallback look that handle up and attach more listeners to the same builder.
 * BuildRoomConfig then applies JSON options, disposes the builder handle and returns a handle to
 * the built RoomConfig, so every configuration call must come before it. Each listener packs its
 * event data into an AN_RoomUpdate or AN_RealTimeMessage and forwards it to the matching Unity
 * handler through AN_UnityBridge.sendCallback.
 */
package com.quavoro.gms.games.multiplayer.realtime;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.games.multiplayer.realtime.OnRealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateCallback;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateCallback;
import com.quavoro.core.interfaces.AN_CallbackJsonHandler;
import com.quavoro.core.templates.AN_LinkedObject;
import com.quavoro.core.utility.AN_HashStorage;
import com.quavoro.core.utility.AN_UnityBridge;
import com.quavoro.gms.games.multiplayer.realtime.internal.AN_RoomUpdate;
import com.quavoro.gms.games.multiplayer.realtime.models.AN_RealTimeMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The Configure Room Builder class
 */
public class AN_RoomConfig {

    /**
     * method will return builder hash code used for
     * all Room config managers.
     */
    public static int MakeBuilder(
            final AN_CallbackJsonHandler roomCreated,
            final AN_CallbackJsonHandler joinedRoom,
            final AN_CallbackJsonHandler leftRoom,
            final AN_CallbackJsonHandler roomConnected
            ) {

        // Each room-update event gets its own handler from Unity, so the four callbacks reach
        // Unity separately. Rooms are not passed across directly; they are registered in
        // AN_HashStorage and referred to by the returned integer code.
        RoomConfig.Builder builder = RoomConfig.builder(new RoomUpdateCallback() {

            @Override
            public void onRoomCreated(int statusCode, @Nullable Room room) {
                AN_RoomUpdate result = new AN_RoomUpdate();
                // The status code is forwarded exactly as received and is not checked here, so
                // Unity must interpret it. The @Nullable room is still handed straight to
                // AN_HashStorage.add.
                result.m_StatusCode = statusCode;

                result.m_RoomHashCode = AN_HashStorage.add(room);
                AN_UnityBridge.sendCallback(roomCreated, result);
            }

            @Override
            public void onJoinedRoom(int statusCode, @Nullable Room room) {
                AN_RoomUpdate result = new AN_RoomUpdate();
                result.m_StatusCode = statusCode;

                result.m_RoomHashCode = AN_HashStorage.add(room);
                AN_UnityBridge.sendCallback(joinedRoom, result);
            }

            @Override
            public void onLeftRoom(int statusCode, @NonNull String roomId) {
                AN_RoomUpdate result = new AN_RoomUpdate();
                result.m_StatusCode = statusCode;

                // Leaving a room supplies only a room id rather than a Room, so this result
                // carries m_RoomId instead of a room hash code.
                result.m_RoomId = roomId;
                AN_UnityBridge.sendCallback(leftRoom, result);
            }

            @Override
            public void onRoomConnected(int statusCode, @Nullable Room room) {
                AN_RoomUpdate result = new AN_RoomUpdate();
                result.m_StatusCode = statusCode;

                result.m_RoomHashCode = AN_HashStorage.add(room);
                AN_UnityBridge.sendCallback(roomConnected, result);
            }
        });

        // The caller must keep this handle, because every later method in this class takes it as
        // builderHashCode.
        return AN_HashStorage.add(builder);
    }

    /**
     * The message callback for all the incoming messages
     */
    public static void SetRealTimeMessageReceivedListener(int builderHashCode, final AN_CallbackJsonHandler messageReceivedListener) {
        // The cast assumes builderHashCode came from MakeBuilder and has not yet been passed to
        // BuildRoomConfig, which disposes it.
        RoomConfig.Builder builder = (RoomConfig.Builder) AN_HashStorage.get(builderHashCode);
        builder.setOnMessageReceivedListener(new OnRealTimeMessageReceivedListener() {

            @Override
            public void onRealTimeMessageReceived(@NonNull RealTimeMessage message) {
                // The library message is wrapped in AN_RealTimeMessage before sending, because
                // AN_UnityBridge.sendCallback is given that model rather than the raw
                // RealTimeMessage.
                AN_RealTimeMessage result = new AN_RealTimeMessage(message);
                AN_UnityBridge.sendCallback(messageReceivedListener, result);
            }
        });
    }

    /**
     * Call backs associated with the Room
     */
    public static void RoomStatusUpdateCallback(
        int builderHashCode,
        final AN_CallbackJsonHandler onRoomConnecting,
        final AN_CallbackJsonHandler onRoomAutoMatching,
        final AN_CallbackJsonHandler onPeerInvitedToRoom,
        final AN_CallbackJsonHandler onPeerDeclined,
        final AN_CallbackJsonHandler onPeerJoined,
        final AN_CallbackJsonHandler onPeerLeft,
        final AN_CallbackJsonHandler onConnectedToRoom,
        final AN_CallbackJsonHandler onDisconnectedFromRoom,
        final AN_CallbackJsonHandler onPeersConnected,
        final AN_CallbackJsonHandler onPeersDisconnected,
        final AN_CallbackJsonHandler onP2PConnected,
        final AN_CallbackJsonHandler onP2PDisconnected
    ) {

        // This uses the same handle lookup as the message listener. All twelve status events are
        // attached at once, each to its own Unity handler.
        RoomConfig.Builder builder = (RoomConfig.Builder) AN_HashStorage.get(builderHashCode);
        builder.setRoomStatusUpdateCallback(new RoomStatusUpdateCallback() {

            @Override
            public void onRoomConnecting(@Nullable Room room) {
                AN_RoomUpdate result = new AN_RoomUpdate();
                // Events that carry only a room leave the status code and participant fields unset
                // in the AN_RoomUpdate.
                result.m_RoomHashCode = AN_HashStorage.add(room);
                AN_UnityBridge.sendCallback(onRoomConnecting, result);
            }

            @Override
            public void onRoomAutoMatching(@Nullable Room room) {
                AN_RoomUpdate result = new AN_RoomUpdate();
                result.m_RoomHashCode = AN_HashStorage.add(room);
                AN_UnityBridge.sendCallback(onRoomAutoMatching, result);
            }

            @Override
            public void onPeerInvitedToRoom(@Nullable Room room, @NonNull List<String> participantIds) {
                AN_RoomUpdate result = new AN_RoomUpdate();
                result.m_RoomHashCode = AN_HashStorage.add(room);
                // Peer events pass the library's id list object to the result as it is, alongside
                // the room hash code.
                result.m_ParticipantIds = participantIds;
                AN_UnityBridge.sendCallback(onPeerInvitedToRoom, result);
            }

            @Override
            public void onPeerDeclined(@Nullable Room room, @NonNull List<String> participantIds) {
                AN_RoomUpdate result = new AN_RoomUpdate();
                result.m_RoomHashCode = AN_HashStorage.add(room);
                result.m_ParticipantIds = participantIds;
                AN_UnityBridge.sendCallback(onPeerDeclined, result);
            }

            @Override
            public void onPeerJoined(@Nullable Room room, @NonNull List<String> participantIds) {
                AN_RoomUpdate result = new AN_RoomUpdate();
                result.m_RoomHashCode = AN_HashStorage.add(room);
                result.m_ParticipantIds = participantIds;
                AN_UnityBridge.sendCallback(onPeerJoined, result);
            }

            @Override
            public void onPeerLeft(@Nullable Room room, @NonNull List<String> participantIds) {
                AN_RoomUpdate result = new AN_RoomUpdate();
                result.m_RoomHashCode = AN_HashStorage.add(room);
                result.m_ParticipantIds = participantIds;
                AN_UnityBridge.sendCallback(onPeerLeft, result);
            }

            @Override
            public void onConnectedToRoom(@Nullable Room room) {
                AN_RoomUpdate result = new AN_RoomUpdate();
                result.m_RoomHashCode = AN_HashStorage.add(room);
                AN_UnityBridge.sendCallback(onConnectedToRoom, result);
            }

            @Override
            public void onDisconnectedFromRoom(@Nullable Room room) {
                AN_RoomUpdate result = new AN_RoomUpdate();
                result.m_RoomHashCode = AN_HashStorage.add(room);
                AN_UnityBridge.sendCallback(onDisconnectedFromRoom, result);
            }

            @Override
            public void onPeersConnected(@Nullable Room room, @NonNull List<String> participantIds) {
                AN_RoomUpdate result = new AN_RoomUpdate();
                result.m_RoomHashCode = AN_HashStorage.add(room);
                result.m_ParticipantIds = participantIds;
                AN_UnityBridge.sendCallback(onPeersConnected, result);
            }

            @Override
            public void onPeersDisconnected(@Nullable Room room, @NonNull List<String> participantIds) {
                AN_RoomUpdate result = new AN_RoomUpdate();
                result.m_RoomHashCode = AN_HashStorage.add(room);
                result.m_ParticipantIds = participantIds;
                AN_UnityBridge.sendCallback(onPeersDisconnected, result);
            }

            @Override
            public void onP2PConnected(@NonNull String participantId) {
                AN_RoomUpdate result = new AN_RoomUpdate();
                // P2P events carry a single participant id and no room, so only m_ParticipantId is
                // set.
                result.m_ParticipantId = participantId;
                AN_UnityBridge.sendCallback(onP2PConnected, result);
            }

            @Override
            public void onP2PDisconnected(@NonNull String participantId) {
                AN_RoomUpdate result = new AN_RoomUpdate();
                result.m_ParticipantId = participantId;
                AN_UnityBridge.sendCallback(onP2PDisconnected, result);
            }
        });
    }

    /**
     * The data class to host more complex options object
     */
    @SuppressWarnings("FieldCanBeLocal")
    public class Builder {
        /**
         * This nested Builder only holds options filled from JSON in BuildRoomConfig and is
         * separate from RoomConfig.Builder. This field is the AN_HashStorage handle of the
         * auto-match Bundle.
         */
        private int m_BundleHashCode;
        /**
         * Passed unchanged to RoomConfig.Builder.setVariant.
         */
        private int m_Variant;
        /**
         * Player ids handed to addPlayersToInvite.
         */
        private ArrayList<String> m_PlayersToInvite;

        /**
         * Invitation id handed to setInvitationIdToAccept.
         */
        private String m_InvitationIdToAccept;
    }




    /**
     * The message to build a new config
     */
    public static int BuildRoomConfig(int builderHashCode, String buildJSON) {

        // The builder reference is taken before its handle is disposed, so this local keeps it
        // usable for the rest of the method.
        RoomConfig.Builder builder = (RoomConfig.Builder) AN_HashStorage.get(builderHashCode);

        //we don't need a hash code anymore
        AN_HashStorage.Dispose(builderHashCode);

        // The options from buildJSON are read into the nested Builder, and its four fields are
        // applied to the library builder in the steps below.
        Builder options = AN_UnityBridge.fromJson(buildJSON, Builder.class);

        builder.setVariant(options.m_Variant);
        builder.addPlayersToInvite(options.m_PlayersToInvite);
        builder.setInvitationIdToAccept(options.m_InvitationIdToAccept);
        // The Bundle comes from a second handle, m_BundleHashCode, rather than from the JSON
        // itself.
        builder.setAutoMatchCriteria((Bundle) AN_HashStorage.get(options.m_BundleHashCode));

        // The built RoomConfig is stored and its new handle returned; it takes the place of the
        // disposed builder handle as what the caller holds.
        return AN_HashStorage.add(builder.build());
    }

    /**
     * Wraps RoomConfig.createAutoMatchCriteria for Unity. The min and max player counts and the
     * bit mask go straight to the library, and the resulting Bundle is returned as the JSON of an
     * AN_LinkedObject built around it.
     */
    public static String CreateAutoMatchCriteria(int minAutoMatchPlayers, int maxAutoMatchPlayers, final long exclusiveBitMask) {
        Bundle bundle =  RoomConfig.createAutoMatchCriteria(minAutoMatchPlayers, maxAutoMatchPlayers, exclusiveBitMask);
        return new AN_LinkedObject(bundle).toJson();
    }

}
