/*
 * Captions the manual focus slider with its progress as a percent toward near, so progress 25
 * shows "25% near".
 */
package com.gardebex.phonecam

import android.widget.SeekBar
import android.widget.TextView

internal class ManualFocusSeekListener(private val caption: TextView): SeekBar.OnSeekBarChangeListener { override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) { caption.text = "$progress% near" }; override fun onStartTrackingTouch(seekBar: SeekBar?) {}; override fun onStopTrackingTouch(seekBar: SeekBar?) {} }
