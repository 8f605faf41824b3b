package com.gardebex.phonecam

import android.widget.SeekBar
import android.widget.TextView

/**
 * Only labels the slider: raw progress is shown as a near percentage.
 */
internal class ManualFocusSeekListener(private val caption: TextView): SeekBar.OnSeekBarChangeListener { override fun onProgressChanged(b: SeekBar?, progress: Int, u: Boolean) { caption.text = "$progress% near" }; override fun onStartTrackingTouch(b: SeekBar?) {}; override fun onStopTrackingTouch(b: SeekBar?) {} }
