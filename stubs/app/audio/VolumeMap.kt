// Stand-in for the export library's channel-mixing audio effect, named under app.* (not served
// here): for each input channel count, the curve that maps it to the output channels.
package app.audio

class VolumeCurve(val key: Int, val mode: Int, val gains: FloatArray) {
    companion object {
        /** [inputs] channels onto [outputs] channels at unit gain, channel i to channel i. */
        fun of(inputs: Int, outputs: Int) =
            VolumeCurve(inputs, outputs, FloatArray(inputs * outputs) { if (it / outputs == it % outputs) 1f else 0f })
    }
}

class VolumeMap {
    val curves = HashMap<Int, VolumeCurve>()
}
