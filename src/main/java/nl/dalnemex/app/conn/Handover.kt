package nl.dalnemex.app.conn

import org.json.JSONObject

/**
 * Decisions about frames buffered by the hub: which to replay after a reconnect, how to resume a session and
 * what a single frame should cause on this device. Free of Android, so every decision is a plain function.
 */
object Handover {

    /** A buffered call_invite older than this (measured as `now - recvAt`) is not replayed. */
    const val CALL_INVITE_MAX_AGE_MS = 45_000L

    /**
     * Identity of a frame for de-duplication: type, id, sender, recipient, conversation, timestamp, mids and the
     * first 200 characters of the event, joined with `|`.
     */
    fun key(o: JSONObject): String {
        val type = o.optString("t")
        // Each optString fallback applies only when the key is absent, so the first present of
        // mid, fid, call, id is used, else "".
        val id = o.optString("mid", o.optString("fid", o.optString("call", o.optString("id", ""))))
        // conv may be an object whose id is used, or a plain string.
        val conv = o.optJSONObject("conv")?.optString("id") ?: o.optString("conv", "")
        val event = o.optJSONObject("event")?.toString().orEmpty()
        // toString makes a numeric ts and the same digits as a string yield the same key.
        val ts = o.opt("ts")?.toString().orEmpty()
        val mids = o.optJSONArray("mids")?.toString().orEmpty()
        return listOf(type, id, o.optString("from"), o.optString("to"), conv, ts, mids, event.take(200))
            .joinToString("|")
    }

    /** Frame types a reconnect may replay. */
    private val KEEP = setOf(
        "msg", "gmsg", "nudge", "wink", "file",
        "file_declined", "msg_edit", "read", "read_echo", "msg_echo", "delivered",
        "delivery_failed", "conv_info",
        "conv_removed", "contact_removed",
        "call_invite", "call_end", "call_taken"
    )

    fun keep(type: String) = type in KEEP

    /**
     * The buffered frames worth replaying, in `seq` order and without any whose [key] is already in [alreadySeen]
     * or repeated in the buffer.
     *
     * A `call_invite` is dropped once it is older than [CALL_INVITE_MAX_AGE_MS] or when the buffer also holds its
     * `call_end`/`call_taken`. A `call_end`/`call_taken` is only replayed when the buffer holds its invite.
     */
    fun select(
        buffered: List<Frame>,
        alreadySeen: Set<String>,
        now: Long
    ): List<Frame> {
        // Built from the whole buffer regardless of seq, so an invite is dropped even when its end
        // has a later seq.
        val ended = buffered.mapNotNull { f ->
            val o = f.obj
            val t = o?.optString("t")
            if (t == "call_end" || t == "call_taken") o?.optString("call") else null
        }.toHashSet()
        // A copy, so alreadySeen itself is never modified.
        val claimed = HashSet(alreadySeen)
        val out = ArrayList<Frame>()
        // sortedBy is stable, so frames with equal seq keep their buffer order.
        for (f in buffered.sortedBy { it.seq }) {
            val o = f.obj ?: continue
            val type = o.optString("t")
            if (!keep(type)) continue
            if (type == "call_invite") {
                // Age is now minus recvAt, and only strictly older invites are dropped. With
                // recvAt 10_000, now 56_000 gives 46_000 and is dropped, while exactly 45_000 is
                // kept.
                if (now - f.recvAt > CALL_INVITE_MAX_AGE_MS) continue
                if (o.optString("call") in ended) continue
            }
            if (type == "call_end" || type == "call_taken") {
                // Any buffered invite counts, even one dropped above as too old or ended, so its
                // end is still replayed.
                val hasInvite = buffered.any { p ->
                    val po = p.obj
                    po != null && po.optString("t") == "call_invite" &&
                        po.optString("call") == o.optString("call")
                }
                if (!hasInvite) continue
            }
            // add returns false for a key already seen or already taken, so the earliest frame in
            // seq order wins.
            if (claimed.add(key(o))) out += f
        }
        return out
    }

    /**
     * A `resume` frame built from a `login` or `resume` frame and [token]; null for any other frame or an empty
     * token.
     */
    fun resumeTemplate(loginFrame: JSONObject, token: String): JSONObject? {
        // A resume frame is accepted too, so a resume can be rebuilt from an earlier one.
        if (loginFrame.optString("t") !in listOf("login", "resume") || token.isEmpty()) return null
        val out = JSONObject()
        out.put("t", "resume")
        out.put("email", loginFrame.optString("email"))
        out.put("token", token)
        // Optional login fields are carried over when present and not null.
        for (f in listOf("status", "device", "dev", "ver", "cam", "dname")) {
            if (loginFrame.has(f) && !loginFrame.isNull(f)) out.put(f, loginFrame.get(f))
        }
        return out
    }

    /** What a single frame should cause on this device. */
    sealed class Effect {
        /** [conv] is set for group messages only; [text] is null for end-to-end encrypted ones. */
        data class Message(val from: String, val conv: String?, val text: String?, val encrypted: Boolean) : Effect()
        data class CallInvite(val call: String, val from: String, val video: Boolean) : Effect()
        data class CallGone(val call: String) : Effect()
        data class Wink(val from: String) : Effect()
        data class Nudge(val from: String) : Effect()
        data class FileOffer(val from: String, val name: String) : Effect()
        data class UpdateAvailable(val delayMs: Long) : Effect()
        data class Kicked(val reason: String) : Effect()
        object None : Effect()
    }

    fun effectOf(o: JSONObject): Effect = when (o.optString("t")) {
        "msg" -> if (o.optBoolean("self")) Effect.None
        else Effect.Message(o.optString("from"), null, plainText(o), o.has("e2e"))
        "gmsg" -> Effect.Message(o.optString("from"), o.optString("conv"), plainText(o), o.has("e2e"))
        "call_invite" -> Effect.CallInvite(o.optString("call"), o.optString("from"), o.optBoolean("video"))
        "call_end", "call_taken" -> Effect.CallGone(o.optString("call"))
        "wink" -> if (o.optBoolean("self")) Effect.None else Effect.Wink(o.optString("from"))
        "nudge" -> Effect.Nudge(o.optString("from"))
        "file" -> Effect.FileOffer(o.optString("from"), o.optString("name"))
        "update_available" -> Effect.UpdateAvailable(o.optLong("delay", 0))
        "kicked" -> Effect.Kicked(o.optString("reason"))
        else -> Effect.None
    }

    /**
     * Text for a notification: null for an end-to-end message, an emoji for a voice or ink message without text,
     * otherwise the text with its formatting tags stripped and capped at 300 characters.
     */
    fun plainText(o: JSONObject): String? {
        if (o.has("e2e")) return null
        val t = o.optString("text", "")
        // Text without voice or ink gives "", not null.
        if (t.isEmpty()) return if (o.has("voice")) "🎤" else if (o.has("ink")) "✏️" else ""
        // Strips tags such as [b], [/i] or [c=4], in any case, so "[B]hi[/b]" becomes "hi". The
        // 300 cap counts characters after stripping.
        return t.replace(Regex("\\[(/?)(b|i|u|s|c|a)(=[^\\]]*)?]", RegexOption.IGNORE_CASE), "")
            .take(300)
    }

    /** A raw frame as buffered, parsed lazily; [obj] is null when [text] is not a JSON object. */
    data class Frame(val seq: Long, val recvAt: Long, val text: String) {
        /**
         * Parsed at most once; invalid JSON gives null, and select skips such frames.
         */
        val obj: JSONObject? by lazy {
            try {
                JSONObject(text)
            } catch (e: Exception) {
                null
            }
        }

        val type: String
            get() = obj?.optString("t", "") ?: ""
    }
}
