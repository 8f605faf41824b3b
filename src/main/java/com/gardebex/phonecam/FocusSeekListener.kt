package com.gardebex.phonecam

import android.widget.SeekBar
import android.widget.TextView

/**
 * Only labels the slider: progress is shown as a near percentage.
 */
internal class FocusSeekListener(private val focusTitle: TextView): SeekBar.OnSeekBarChangeListener { override fun onProgressChanged(b: SeekBar?, v: Int, u: Boolean) { focusTitle.text = "FOCUS  $v% near" }; override fun onStartTrackingTouch(b: SeekBar?) {}; override fun onStopTrackingTouch(b: SeekBar?) {} }
