/*
 * Puts the phone's audio into call mode for the length of a call and routes it to the speakerphone
 * or the earpiece. start() saves the mode, speakerphone and mute settings, sets communication mode
 * with the microphone unmuted, and applies the default device. stop() restores those three values
 * and drops the listener. A start() while already running only replaces the listener, and stop()
 * when not running does nothing.
 */
package com.britevan.oni.WebRtcUtils;

import android.content.Context;
import android.media.AudioManager;

import java.util.EnumSet;
import java.util.Set;

/**
 * Audio routing for a call: puts the phone in communication mode while it runs and plays the call
 * on the speakerphone or the earpiece. stop() gives back the settings found at start().
 */
public class AppRTCAudioManager {

    public enum AudioDevice {
        SPEAKER_PHONE, EARPIECE
    }

    public interface AudioManagerEvents {
        void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
    }

    private final AudioManager audioManager;
    private AudioManagerEvents audioManagerEvents;
    /**
     * Applied at start(), and again at once whenever setDefaultAudioDevice changes it during a
     * call.
     */
    private AudioDevice defaultAudioDevice = AudioDevice.SPEAKER_PHONE;
    private boolean running;
    private int savedAudioMode;
    private boolean savedIsSpeakerPhoneOn;
    private boolean savedIsMicrophoneMute;

    public static AppRTCAudioManager create(Context context) {
        return new AppRTCAudioManager(context);
    }

    private AppRTCAudioManager(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void start(AudioManagerEvents audioManagerEvents) {
        this.audioManagerEvents = audioManagerEvents;
        if (running) {
            return;
        }
        running = true;
        // The running check above keeps a second start() from saving the call settings over these
        // originals.
        savedAudioMode = audioManager.getMode();
        savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
        savedIsMicrophoneMute = audioManager.isMicrophoneMute();
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setMicrophoneMute(false);
        selectAudioDevice(defaultAudioDevice);
    }

    public void stop() {
        if (!running) {
            return;
        }
        // Cleared first, so a later start() saves the settings afresh.
        running = false;
        audioManager.setSpeakerphoneOn(savedIsSpeakerPhoneOn);
        audioManager.setMicrophoneMute(savedIsMicrophoneMute);
        audioManager.setMode(savedAudioMode);
        audioManagerEvents = null;
    }

    public void setDefaultAudioDevice(AudioDevice defaultDevice) {
        defaultAudioDevice = defaultDevice;
        if (running) {
            selectAudioDevice(defaultDevice);
        }
    }

    private void selectAudioDevice(AudioDevice device) {
        // Only the speakerphone flag is set, so EARPIECE simply means the speakerphone is off.
        audioManager.setSpeakerphoneOn(device == AudioDevice.SPEAKER_PHONE);
        if (audioManagerEvents != null) {
            // Both devices are always reported as available.
            audioManagerEvents.onAudioDeviceChanged(device, EnumSet.allOf(AudioDevice.class));
        }
    }
}
