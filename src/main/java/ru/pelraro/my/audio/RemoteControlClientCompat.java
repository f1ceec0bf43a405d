package ru.pelraro.my.audio;

import android.app.PendingIntent;
import android.media.RemoteControlClient;

/**
 * Lock screen and remote controls of the music service over the platform RemoteControlClient. The
 * client is created from the media button PendingIntent; RemoteControlHelper registers it with the
 * AudioManager.
 */
@SuppressWarnings("deprecation")
public class RemoteControlClientCompat {

    private static final String CLIENT_CLASS = "android.media.RemoteControlClient";

    private final RemoteControlClient mActualRemoteControlClient;

    public RemoteControlClientCompat(PendingIntent mediaButtonIntent) {
        mActualRemoteControlClient = new RemoteControlClient(mediaButtonIntent);
    }

    /**
     * The platform client class, for looking up the AudioManager methods that take it.
     */
    public static Class<?> getActualRemoteControlClientClass(ClassLoader classLoader)
            throws ClassNotFoundException {
        return classLoader.loadClass(CLIENT_CLASS);
    }

    public Object getActualRemoteControlClientObject() {
        return mActualRemoteControlClient;
    }

    /**
     * One of the RemoteControlClient.PLAYSTATE_* values.
     */
    public void setPlaybackState(int state) {
        mActualRemoteControlClient.setPlaybackState(state);
    }

    /**
     * A combination of the RemoteControlClient.FLAG_KEY_MEDIA_* flags.
     */
    public void setTransportControlFlags(int transportControlFlags) {
        mActualRemoteControlClient.setTransportControlFlags(transportControlFlags);
    }

    /**
     * Starts an edit of the shown metadata; with startEmpty the old values are dropped. Nothing
     * changes until apply().
     */
    public MetadataEditorCompat editMetadata(boolean startEmpty) {
        return new MetadataEditorCompat(mActualRemoteControlClient.editMetadata(startEmpty));
    }

    /**
     * Collects metadata values (MediaMetadataRetriever.METADATA_KEY_* keys) for the remote
     * controls. Setters return the editor for chaining.
     */
    public static class MetadataEditorCompat {

        private final RemoteControlClient.MetadataEditor mActualMetadataEditor;

        private MetadataEditorCompat(RemoteControlClient.MetadataEditor actualMetadataEditor) {
            mActualMetadataEditor = actualMetadataEditor;
        }

        public MetadataEditorCompat putString(int key, String value) {
            mActualMetadataEditor.putString(key, value);
            return this;
        }

        public MetadataEditorCompat putLong(int key, long value) {
            mActualMetadataEditor.putLong(key, value);
            return this;
        }

        /**
         * Shows the collected values on the remote controls.
         */
        public void apply() {
            mActualMetadataEditor.apply();
        }
    }
}
