/*
 * Shows the focus slider's progress in its title as a percent toward near, so progress 40 reads
 * "FOCUS  40% near".
 */
package com.gardebex.phonecam

import android.widget.SeekBar
import android.widget.TextView

internal class FocusSeekListener(private val focusTitle: TextView): SeekBar.OnSeekBarChangeListener { override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) { focusTitle.text = "FOCUS  $progress% near" }; override fun onStartTrackingTouch(seekBar: SeekBar?) {}; override fun onStopTrackingTouch(seekBar: SeekBar?) {} }
