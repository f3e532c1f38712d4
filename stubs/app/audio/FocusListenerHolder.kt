// Stand-in for a player internal named under app.audio (not served here); no job reaches it.
package app.audio

import android.media.AudioManager

class FocusListenerHolder(val listener: AudioManager.OnAudioFocusChangeListener)
