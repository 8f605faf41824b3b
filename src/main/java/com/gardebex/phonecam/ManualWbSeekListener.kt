package com.gardebex.phonecam

import android.widget.SeekBar
import android.widget.TextView

/**
 * Progress is an offset from 2500 K, so progress 3000 reads as 5500 K.
 */
internal class ManualWbSeekListener(private val caption: TextView): SeekBar.OnSeekBarChangeListener { override fun onProgressChanged(b: SeekBar?, progress: Int, u: Boolean) { caption.text = "${progress + 2500} K" }; override fun onStartTrackingTouch(b: SeekBar?) {}; override fun onStopTrackingTouch(b: SeekBar?) {} }
