/*
 * Maps the phone's audio devices to four route keys (earpiece, speaker, wired, bluetooth), lists
 * the available ones with localized labels and the current one as JSON, and switches the call
 * output. On API 31 and up both directions use the communication-device API. Below that, routes
 * are inferred from headset and SCO flags and switched by toggling speakerphone and Bluetooth SCO.
 * The two public methods share only these string keys. "auto" means the normal, non-communication
 * mode in both of them.
 */
package nl.dalnemex.app.call

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import nl.dalnemex.app.R
import org.json.JSONArray
import org.json.JSONObject
import java.util.LinkedHashSet

/**
 * Audio-routering voor gesprekken: ontdek welke uitvoer-apparaten er
 * zijn (oortje, luidspreker, bedraad headset, Bluetooth) en stel een
 * keuze in. Vóór API 31 blijven we bij luidspreker/telefoonmodus.
 */
object CallAudio {

    /**
     * Several hardware types share one key, e.g. a USB headset and wired headphones both become
     * "wired". Unlisted types give null, so callers skip them.
     */
    private fun type(d: AudioDeviceInfo): String? = when (d.type) {
        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "earpiece"
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "speaker"
        AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
        AudioDeviceInfo.TYPE_USB_HEADSET -> "wired"
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLE_HEADSET -> "bluetooth"
        else -> null
    }

    /**
     * Any key other than speaker, earpiece or bluetooth gets the wired label.
     */
    private fun label(c: Context, t: String) = c.getString(
        when (t) {
            "speaker" -> R.string.route_speaker
            "earpiece" -> R.string.route_earpiece
            "bluetooth" -> R.string.route_bluetooth
            else -> R.string.route_wired
        },
    )

    /** {"routes":[{"type":..,"label":..}],"current":"auto"|type} */
    fun routes(c: Context): JSONObject {
        val am = c.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Two wired devices yield one "wired" entry, and discovery order is kept.
        val types = LinkedHashSet<String>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            for (d in am.availableCommunicationDevices) type(d)?.let(types::add)
        } else {
            // Before API 31, earpiece and speaker are listed unconditionally.
            types.add("earpiece")
            types.add("speaker")
            if (am.isWiredHeadsetOn) types.add("wired")
            if (am.isBluetoothScoAvailableOffCall) types.add("bluetooth")
        }
        val arr = JSONArray().also { list ->
            for (t in types) list.put(JSONObject().put("type", t).put("label", label(c, t)))
        }
        val current = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            // With no communication device set, the method returns early with "auto". A set device
            // still reports "auto" when the mode is not MODE_IN_COMMUNICATION or its type maps to
            // null.
            type(am.communicationDevice ?: return JSONObject().put("routes", arr).put("current", "auto"))
                ?.takeIf { am.mode == AudioManager.MODE_IN_COMMUNICATION } ?: "auto"
        else when {
            // Order decides the result: speakerphone wins over SCO and wired, and earpiece is the
            // fallback in communication mode.
            am.mode != AudioManager.MODE_IN_COMMUNICATION -> "auto"
            am.isSpeakerphoneOn -> "speaker"
            am.isBluetoothScoOn -> "bluetooth"
            am.isWiredHeadsetOn -> "wired"
            else -> "earpiece"
        }
        return JSONObject().put("routes", arr).put("current", current)
    }

    /** Stel de uitvoer in op [t] (key uit [routes]) of "auto". Geeft terug of het lukte. */
    fun setRoute(c: Context, t: String): Boolean {
        val am = c.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Clearing the route and restoring MODE_NORMAL makes routes report "auto" again.
        if (t == "auto") {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) am.clearCommunicationDevice()
            else {
                am.isSpeakerphoneOn = false
                try { am.stopBluetoothSco() } catch (_: Exception) {}
            }
            am.mode = AudioManager.MODE_NORMAL
            return true
        }
        // The mode is set before the device lookup, so on API 31 and up an unknown key returns
        // false but leaves communication mode on.
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val dev = am.availableCommunicationDevices.find { type(it) == t } ?: return false
            return am.setCommunicationDevice(dev)
        }
        // Elke andere route dan Bluetooth zet SCO weer uit, net als "auto".
        if (t != "bluetooth") try { am.isBluetoothScoOn = false; am.stopBluetoothSco() } catch (_: Exception) {}
        // Wired and earpiece share the else branch and only turn speakerphone off.
        when (t) {
            "speaker" -> am.isSpeakerphoneOn = true
            "bluetooth" -> { am.startBluetoothSco(); am.isBluetoothScoOn = true; am.isSpeakerphoneOn = false }
            else -> am.isSpeakerphoneOn = false
        }
        // Below API 31 this is true for any key, including unknown ones.
        return true
    }
}
