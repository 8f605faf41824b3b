/*
 * Captions the manual white balance slider with progress plus 2500 kelvin, so progress 1000 shows
 * "3500 K".
 */
package com.gardebex.phonecam

import android.widget.SeekBar
import android.widget.TextView

internal class ManualWbSeekListener(private val caption: TextView): SeekBar.OnSeekBarChangeListener { override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) { caption.text = "${progress + 2500} K" }; override fun onStartTrackingTouch(seekBar: SeekBar?) {}; override fun onStopTrackingTouch(seekBar: SeekBar?) {} }
