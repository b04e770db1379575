package my.alrilix.app

import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale

/**
 * Speech output for [NavSession].
 *
 * [Recorded] cuts a cue into recorded clips (the hak and yue voices) and text; the text is made
 * speakable by [SpeechText] and split by [VoiceParts], so place names are read by the Malay voice
 * and Thai runs by the Thai one (with the name-voice setting at "none", the cue's own voice reads
 * it whole). The engine can't open the app's assets, so clips play here, and
 * the pieces of a cue go out one at a time from [queue], each once the one before has finished.
 */
object Voice {
    /** The engine's language for each voice. hak has no synthesiser: what its clips don't cover is
     *  read in Mandarin, the language [Recorded]'s phrases are written in. */
    private val TAGS = mapOf("zh" to "zh-CN", "yue" to "zh-HK", "hak" to "zh-CN", "ms" to "ms-MY", "th" to "th-TH")
    private val MALAY = Locale.forLanguageTag("ms-MY")
    private val THAI = Locale.forLanguageTag("th-TH")

    private var app: Context? = null
    private var tts: TextToSpeech? = null
    /** Null until the engine has answered, then whether it started. */
    private var ready: Boolean? = null
    /** Answers to [use] held until the engine has started. */
    private val waiting = mutableListOf<() -> Unit>()
    private var voice = "en"
    private var muted = false
    private var names: List<String> = emptyList()
    /** The chosen voice's clip lines, e.g. "017" for voice/hak/p017.webm. */
    private var clips: Set<String> = emptySet()
    /** Pieces still to go: a clip's asset path, or a [VoiceParts.Part] to speak. */
    private val queue = ArrayDeque<Any>()
    private var player: MediaPlayer? = null
    private var busy = false
    /** The next text piece replaces whatever the engine still has. */
    private var flush = false
    /** Numbers the pieces, so a late callback for an earlier one moves nothing on. */
    private var current = 0

    private val progress = object : UtteranceProgressListener() {
        override fun onStart(id: String) {}
        override fun onDone(id: String) = after(id)
        override fun onError(id: String) = after(id)
    }

    /** Engine callbacks come on a binder thread; the queue lives on the main one. */
    private fun after(id: String) {
        Handler(Looper.getMainLooper()).post { if (id == "$current") next() }
    }

    /** Street, exit and place names of the route, read by the Malay voice inside other languages. */
    fun setRouteNames(names: List<String>) {
        this.names = names
    }

    /**
     * Switches to [voice] and tells [done] whether it can be had: a recorded voice when its clips
     * are in the assets, any other when the engine has its language. The answer waits for the
     * engine to start, and is false if it doesn't.
     */
    fun use(context: Context, voice: String, done: (Boolean) -> Unit) {
        val app = context.applicationContext
        this.voice = voice
        clips = Recorded.VOICES[voice]?.let { app.assets.list(it) }.orEmpty()
            .map { it.removePrefix("p").substringBeforeLast('.') }.toSet()
        // The app keeps its first engine; a new application (as in tests) gets its own.
        if (tts == null || app !== this.app) {
            tts?.shutdown()
            this.app = app
            ready = null
            waiting.clear()
            tts = TextToSpeech(app) { status ->
                ready = status == TextToSpeech.SUCCESS
                waiting.toList().also { waiting.clear() }.forEach { it() }
            }.apply { setOnUtteranceProgressListener(progress) }
        }
        val answer = {
            done(ready == true && if (voice in Recorded.VOICES) clips.isNotEmpty()
                else tts!!.isLanguageAvailable(localeOf(voice)) >= TextToSpeech.LANG_AVAILABLE)
        }
        if (ready == null) waiting += answer else answer()
    }

    /** Muting also cuts off what is being said. */
    fun setMuted(muted: Boolean) {
        this.muted = muted
        if (muted) hush()
    }

    /** True once the engine has started, while not muted. */
    fun canSpeak(): Boolean = ready == true && !muted

    /** Speaks [text] after what is still going out; [first] drops that instead. */
    fun say(text: String, first: Boolean) {
        if (!canSpeak()) return
        if (first) hush()
        flush = flush || first
        val known = names.map { SpeechText.forVoice(it, voice) }
        val whole = app?.let { Saved(it).getNameVoice() } == "none"
        for (piece in Recorded.split(text, voice) { it in clips }) {
            if (piece.clip != null) queue += piece.clip
            else if (whole) queue += VoiceParts.Part(SpeechText.forVoice(piece.text, voice), false)
            else queue.addAll(VoiceParts.split(SpeechText.forVoice(piece.text, voice), voice, known))
        }
        if (!busy) next()
    }

    private fun localeOf(voice: String): Locale = Locale.forLanguageTag(TAGS[voice] ?: voice)

    /** Drops what is queued and cuts off what is playing. */
    private fun hush() {
        queue.clear()
        player?.release()
        player = null
        tts?.stop()
        busy = false
    }

    /** Sends the next piece out, or leaves the queue idle when there is none. */
    private fun next() {
        val piece = queue.removeFirstOrNull()
        busy = piece != null
        val id = ++current
        when (piece) {
            is String -> play(piece, id)
            is VoiceParts.Part -> {
                val t = tts ?: return
                t.setLanguage(if (piece.thai) THAI else if (piece.malay) MALAY else localeOf(voice))
                val mode = if (flush) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD
                flush = false
                // No callback follows a refused piece, so the queue moves on at once.
                if (t.speak(piece.text, mode, null, "$id") != TextToSpeech.SUCCESS) next()
            }
        }
    }

    /** Plays a clip from the assets; one that won't play is skipped. */
    private fun play(path: String, id: Int) {
        val mp = MediaPlayer()
        player = mp
        mp.setOnCompletionListener {
            mp.release()
            if (id == current) { player = null; next() }
        }
        runCatching {
            app!!.assets.openFd(path).use { mp.setDataSource(it.fileDescriptor, it.startOffset, it.length) }
            mp.prepare()
            mp.start()
        }.onFailure {
            mp.release()
            player = null
            next()
        }
    }
}
