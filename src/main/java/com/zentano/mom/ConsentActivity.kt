/*
 * Shows a consent screen that reads aloud, in French, a helper's request to assist on the phone,
 * and sends the user's yes or no to HelperAccessibilityService. Speech starts once the
 * TextToSpeech engine reports success and can be replayed from the screen. The answered flag lets
 * only the first answer through, including the refusal sent from onDestroy.
 */
package com.zentano.mom

import android.os.Bundle
import android.speech.tts.TextToSpeech
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import java.util.Locale

class ConsentActivity : ComponentActivity(), TextToSpeech.OnInitListener {
    companion object {
        const val EXTRA_TASK = "task"
        const val EXTRA_HELPER = "helper"
    }

    private val helper by lazy { intent.getStringExtra(EXTRA_HELPER)?.takeIf { it.isNotBlank() } ?: "Ton proche" }
    private val message: String get() = "$helper veut t'aider sur ton téléphone. Si tu es d'accord, appuie sur le gros bouton vert."
    private var tts: TextToSpeech? = null
    private var answered = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tts = TextToSpeech(this, this)
        setContent {
            ConsentScreen(helper, { answer(true) }, { answer(false) }) { speak() }
        }
    }

    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            tts?.language = Locale.FRENCH
            speak()
        }
    }

    private fun speak() {
        // QUEUE_FLUSH drops any speech still playing, so repeated replays restart the message
        // instead of queuing copies.
        tts?.speak(message, TextToSpeech.QUEUE_FLUSH, null, "consent")
    }

    private fun answer(yes: Boolean) {
        if (answered) return
        answered = true
        // If no service instance exists, the answer is dropped but the screen still closes.
        HelperAccessibilityService.instance?.onConsent(yes)
        tts?.stop()
        finish()
    }

    override fun onDestroy() {
        // Leaving the screen without answering counts as a refusal.
        if (!answered && isFinishing && !isChangingConfigurations) {
            HelperAccessibilityService.instance?.onConsent(false)
        }
        tts?.shutdown()
        super.onDestroy()
    }
}
