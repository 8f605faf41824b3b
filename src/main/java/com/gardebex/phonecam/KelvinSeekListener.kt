/*
 * Shows the white balance slider as progress plus 2500 kelvin, so progress 0 reads 2500 K and 3000
 * reads 5500 K.
 */
package com.gardebex.phonecam

import android.widget.SeekBar
import android.widget.TextView

internal class KelvinSeekListener(private val kelvinTitle: TextView): SeekBar.OnSeekBarChangeListener { override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) { kelvinTitle.text = "KELVIN  ${progress + 2500} K" }; override fun onStartTrackingTouch(seekBar: SeekBar?) {}; override fun onStopTrackingTouch(seekBar: SeekBar?) {} }
