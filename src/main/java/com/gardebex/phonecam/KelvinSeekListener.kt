package com.gardebex.phonecam

import android.widget.SeekBar
import android.widget.TextView

/**
 * Progress is an offset from 2500 K, so 500 reads as 3000 K.
 */
internal class KelvinSeekListener(private val kelvinTitle: TextView): SeekBar.OnSeekBarChangeListener { override fun onProgressChanged(b: SeekBar?, v: Int, u: Boolean) { kelvinTitle.text = "KELVIN  ${v + 2500} K" }; override fun onStartTrackingTouch(b: SeekBar?) {}; override fun onStopTrackingTouch(b: SeekBar?) {} }
