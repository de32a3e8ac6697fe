// Stand-in for the LiveKit Android SDK's audio route handler: a thin holder over the real Twilio
// AudioSwitch, started while its room is connected.
package io.livekit.android.audio

import android.content.Context
import com.twilio.audioswitch.AudioDevice
import com.twilio.audioswitch.AudioDeviceChangeListener
import com.twilio.audioswitch.AudioSwitch

class AudioSwitchHandler internal constructor(context: Context) {
    private val audioSwitch = AudioSwitch(context)
    var audioDeviceChangeListener: AudioDeviceChangeListener? = null
    val availableAudioDevices: List<AudioDevice> get() = audioSwitch.availableAudioDevices
    val selectedAudioDevice: AudioDevice? get() = audioSwitch.selectedAudioDevice

    fun selectDevice(device: AudioDevice?) = audioSwitch.selectDevice(device)

    internal fun start() {
        audioSwitch.start { devices, selected -> audioDeviceChangeListener?.invoke(devices, selected) }
        audioSwitch.activate()
    }

    internal fun stop() = audioSwitch.stop()
}
