/*
 * Keeps the app's phrases and its emergency, cast, calibration and line settings in one JSON file.
 * Every public method reads the whole file through loadRaw, which fills missing top-level sections
 * from defaultData. Each save method replaces one section and writes the whole object back through
 * saveRaw. Getters turn sections into value objects, using opt defaults for fields missing inside
 * a section.
 */
package org.ralvavia.gazecomm.core

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

class DataStore(context: Context) {
    private val file = File(context.filesDir, "app_data.json")
    /**
     * Seed phrases used by defaultData, which gives them ids 1 to 9 in list order.
     */
    private val defaultPhrases = listOf(
        "トイレに行きたいです",
        "痛いところがあります",
        "喉が渇きました",
        "お腹が空きました",
        "テレビをつけてください",
        "エアコンの温度を変えてください",
        "少し休みたいです",
        "ありがとうございます",
        "呼んでください",
    )

    @Synchronized
    private fun loadRaw(): JSONObject {
        // With no file, defaults are returned but not written, so they reach disk only on the
        // first save.
        if (!file.exists()) return defaultData()
        return try {
            val obj = JSONObject(file.readText())
            val defaults = defaultData()
            // Only top-level keys are merged: a file missing the whole calibration object gains
            // the default one, but one missing just x_min stays without it, and getCalibration
            // falls back to its opt default.
            defaults.keys().forEach { key ->
                if (!obj.has(key)) obj.put(key, defaults.get(key))
            }
            obj
        } catch (_: Exception) {
            // Invalid JSON yields fresh defaults, and the next save replaces the file with them
            // plus that change.
            defaultData()
        }
    }

    private fun defaultData(): JSONObject {
        val phrases = JSONArray()
        defaultPhrases.forEachIndexed { i, t ->
            phrases.put(JSONObject().apply {
                put("id", i + 1)
                put("text", t)
            })
        }
        return JSONObject().apply {
            put("phrases", phrases)
            // With nine seed phrases this is 10, the id addPhrase hands out next.
            put("next_phrase_id", defaultPhrases.size + 1)
            put("emergency", JSONObject().apply {
                put("contact_name", "")
                put("phone_number", "")
                put("sound_enabled", true)
            })
            put("cast", JSONObject().apply {
                put("auto_start", false)
                put("port", 8765)
            })
            put("calibration", JSONObject().apply {
                put("calibrated", false)
                put("x_min", -0.35)
                put("x_max", 0.35)
                put("y_min", -0.30)
                put("y_max", 0.30)
            })
            put("line", JSONObject().apply {
                put("enabled", false)
                put("message_prefix", "")
                put("channel_access_token", "")
            })
        }
    }

    @Synchronized
    private fun saveRaw(data: JSONObject) {
        // New content goes to app_data.json.tmp and is then renamed over the main file, so the
        // main file is only touched by the rename.
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(data.toString(2))
        tmp.renameTo(file)
    }

    fun getPhrases(): List<Phrase> {
        val arr = loadRaw().getJSONArray("phrases")
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            Phrase(o.getInt("id"), o.getString("text"))
        }
    }

    /**
     * Blank input returns null. Otherwise the trimmed text is stored under next_phrase_id and the
     * counter is bumped. For example, on defaults "  hi " is saved as "hi" with id 10, and the
     * counter becomes 11.
     */
    fun addPhrase(text: String): Int? {
        val t = text.trim()
        if (t.isEmpty()) return null
        val data = loadRaw()
        val newId = data.optInt("next_phrase_id", 1)
        data.getJSONArray("phrases").put(JSONObject().apply {
            put("id", newId)
            put("text", t)
        })
        data.put("next_phrase_id", newId + 1)
        saveRaw(data)
        return newId
    }

    /**
     * Replaces the text of the first entry with this id and saves. Blank text or an unknown id
     * returns false without writing.
     */
    fun editPhrase(id: Int, newText: String): Boolean {
        val t = newText.trim()
        if (t.isEmpty()) return false
        val data = loadRaw()
        val arr = data.getJSONArray("phrases")
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            if (o.getInt("id") == id) {
                o.put("text", t)
                saveRaw(data)
                return true
            }
        }
        return false
    }

    /**
     * Rebuilds the array without any entry of this id and writes only if one was found.
     * next_phrase_id is untouched, so deleting id 9 never lets a later add reuse 9.
     */
    fun deletePhrase(id: Int): Boolean {
        val data = loadRaw()
        val arr = data.getJSONArray("phrases")
        val newArr = JSONArray()
        var removed = false
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            if (o.getInt("id") == id) removed = true else newArr.put(o)
        }
        if (removed) {
            data.put("phrases", newArr)
            saveRaw(data)
        }
        return removed
    }

    fun getEmergencySettings(): EmergencySettings {
        val o = loadRaw().getJSONObject("emergency")
        return EmergencySettings(
            o.optString("contact_name", ""),
            o.optString("phone_number", ""),
            o.optBoolean("sound_enabled", true),
        )
    }

    fun saveEmergencySettings(contactName: String, phoneNumber: String, soundEnabled: Boolean) {
        val data = loadRaw()
        // The section is replaced whole, with trimmed strings, so " 123 " is stored as "123".
        data.put("emergency", JSONObject().apply {
            put("contact_name", contactName.trim())
            put("phone_number", phoneNumber.trim())
            put("sound_enabled", soundEnabled)
        })
        saveRaw(data)
    }

    fun getCastSettings(): CastSettings {
        val o = loadRaw().getJSONObject("cast")
        // 8765 is both the stored default and the fallback for a missing port.
        return CastSettings(o.optBoolean("auto_start", false), o.optInt("port", 8765))
    }

    fun saveCastSettings(autoStart: Boolean, port: Int) {
        val data = loadRaw()
        data.put("cast", JSONObject().apply {
            put("auto_start", autoStart)
            put("port", port)
        })
        saveRaw(data)
    }

    fun getCalibration(): CalibrationData {
        val o = loadRaw().getJSONObject("calibration")
        return CalibrationData(
            o.optBoolean("calibrated", false),
            o.optDouble("x_min", -0.35).toFloat(),
            o.optDouble("x_max", 0.35).toFloat(),
            o.optDouble("y_min", -0.30).toFloat(),
            o.optDouble("y_max", 0.30).toFloat(),
        )
    }

    fun saveCalibration(xMin: Float, xMax: Float, yMin: Float, yMax: Float) {
        val data = loadRaw()
        data.put("calibration", JSONObject().apply {
            put("calibrated", true)
            put("x_min", xMin)
            put("x_max", xMax)
            put("y_min", yMin)
            put("y_max", yMax)
        })
        saveRaw(data)
    }

    fun getLineSettings(): LineSettings {
        val o = loadRaw().getJSONObject("line")
        return LineSettings(
            o.optBoolean("enabled", false),
            o.optString("message_prefix", ""),
            o.optString("channel_access_token", ""),
        )
    }

    fun saveLineSettings(enabled: Boolean, messagePrefix: String, channelAccessToken: String) {
        val data = loadRaw()
        data.put("line", JSONObject().apply {
            put("enabled", enabled)
            // Prefix and token are trimmed before storing, as the emergency fields are.
            put("message_prefix", messagePrefix.trim())
            put("channel_access_token", channelAccessToken.trim())
        })
        saveRaw(data)
    }
}
