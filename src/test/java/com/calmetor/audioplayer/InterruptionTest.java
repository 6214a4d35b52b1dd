/*
 * Checks how playback reacts to outside interruptions: audio focus changes, the becoming-noisy
 * broadcast, a Bluetooth bond removal, loss and return of the network, and the wifi-only setting
 * on mobile data. playing() captures the MediaPlayer the app creates, through ShadowMediaPlayer's
 * create listener, so volume can be read from its shadow. Focus changes go straight to the
 * listener of the last focus request AudioManager recorded, so the app must already have requested
 * focus before focusChange is called.
 */
package com.calmetor.audioplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import harness.AndroidHost;
import harness.JavaScriptSide;

@RunWith(RobolectricTestRunner.class)
public class InterruptionTest {
    /**
     * A single track object without brackets; playing wraps it into the argument array.
     */
    private static final String LIVE = "{'contentId':'live','trackTitle':'QUB radio','mount':'QUB','isLive':true}";
    private final Context context = RuntimeEnvironment.getApplication();
    private MediaPlayer player;

    private JavaScriptSide playing(String track) {
        // Set before launch so the player created by playContent is captured; if several are
        // created, the field keeps the last.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
        JavaScriptSide js = AndroidHost.launch();
        js.call("playContent", "[" + track + "]");
        assertTrue(js.runUntilState("Playing"));
        return js;
    }

    private void focusChange(int change) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Fails if the app has made no focus request yet, so only call this once playback has
        // started.
        shadowOf(audioManager).getLastAudioFocusRequest().listener.onAudioFocusChange(change);
    }

    @Test
    public void audioFocusChangesStopPauseDuckAndResume() {
        JavaScriptSide js = playing(PlayerTest.PODCAST);
        focusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // Ducking is expected to lower the volume to 0.3, checked within 0.01 on the left channel.
        assertEquals(0.3f, shadowOf(player).getLeftVolume(), 0.01);
        focusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(js.runUntilState("Paused"));
        focusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(js.runUntilState("Playing"));
        assertEquals(1f, shadowOf(player).getLeftVolume(), 0.01);
        // A permanent loss stops the podcast, yet a later gain is still expected to start it
        // playing.
        focusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(js.runUntilState("Stopped"));
        focusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(js.runUntilState("Playing"));

        js.call("playContent", "[" + LIVE + "]");
        assertTrue(js.runUntilState("Playing"));
        // For a live track, a transient loss is expected to stop rather than pause, unlike the
        // podcast above.
        focusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(js.runUntilState("Stopped"));
    }

    @Test
    public void becomingNoisyOrAnUnbondedHeadsetPauses() {
        JavaScriptSide js = playing(PlayerTest.PODCAST);
        context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertTrue(js.runUntilState("Paused"));
        js.call("play", "[]");
        assertTrue(js.runUntilState("Playing"));
        // A bond dropping from BONDED to NONE is treated like a headset going away, pausing
        // playback.
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDED)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE));
        assertTrue(js.runUntilState("Paused"));
    }

    @Test
    public void losingTheNetworkStopsAndItsReturnPlaysAgain() {
        JavaScriptSide js = playing(LIVE);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Clearing the active network and broadcasting the change stops the live track; restoring
        // the original network info is expected to play it again.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(js.runUntilState("Stopped"));
        shadowOf(connectivity).setActiveNetworkInfo(network);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(js.runUntilState("Playing"));
    }

    @Test
    public void wifiOnlyOnMobileDataPausesAndHidesTheNotification() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Mobile data is set before playback, so turning wifi-only on afterwards is expected to
        // pause and drop the player service out of the foreground.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        JavaScriptSide js = playing(PlayerTest.PODCAST);
        js.call("setWifiOnly", "[true]");
        assertTrue(js.runUntilState("Paused"));
        assertTrue(shadowOf(AndroidHost.service(OSDPlayerService.class)).isForegroundStopped());
    }
}
