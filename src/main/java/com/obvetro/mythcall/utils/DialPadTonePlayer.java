/*
 * Plays a short sound and a brief vibration for each dial pad key press, using a tone set chosen
 * by an integer stored in the default shared preferences. The constructor calls reloadSettings,
 * which can be called again later; it picks the resource array from toneMap, gets the selection
 * mode from modeForPosition and fills a new SoundPool on a background thread. playForKey then
 * vibrates according to the haptic setting and the ringer mode, and asks playTone for an index
 * into the current array. playTone uses the SoundPool once every sample has loaded, and until then
 * creates a fresh MediaPlayer for each press, so presses make sound before loading finishes.
 */
package com.obvetro.mythcall.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.ui.SetToneActivity;
import com.obvetro.mythcall.widget.WarningDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * Each instance owns one SoundPool and one MediaPlayer, and no method is synchronized:
 * reloadSettings builds the pool on a new thread while playForKey runs on the caller's thread,
 * with the volatile soundsLoaded flag deciding which player a press uses.
 */
public class DialPadTonePlayer {
	/**
	 * Twelve raw resource ids, used at position 2 in one2one mode, where the caller's index
	 * selects an entry directly, so valid indices run from 0 to 11.
	 */
	private static final int[] melodyRingtones = new int[] { R.raw.melodies_11,
			R.raw.melodies_12, R.raw.melodies_13, R.raw.melodies_14,
			R.raw.melodies_15, R.raw.melodies_16, R.raw.melodies_17,
			R.raw.melodies_21, R.raw.melodies_22, R.raw.melodies_23,
			R.raw.melodies_24, R.raw.melodies_25, };
	/**
	 * Single-entry sets like this one are mapped only to all2one positions (3, 4, 5 and 10), so
	 * index 0 is the only entry ever played.
	 */
	private static final int[] waterDropTone = new int[] { R.raw.waterdrop };
	/**
	 * Used at position 6 in bylength mode; bird_6 sits at index 0, so any which that is a multiple
	 * of 6 plays it, while which 1 to 5 play bird_1 to bird_5 in order.
	 */
	private static final int[] birdTones = new int[] { R.raw.bird_6,
			R.raw.bird_1, R.raw.bird_2, R.raw.bird_3,
			R.raw.bird_4, R.raw.bird_5 };
	private static final int[] duanTone = new int[] { R.raw.duan };
	/**
	 * Same twelve-entry order as dialPadVoiceTones (digits, then _s and _p), used at position 7 in
	 * one2one mode, so the caller's index picks the same slot in either set.
	 */
	private static final int[] musicBoxTones = new int[] { R.raw.musicbox_0,
			R.raw.musicbox_1, R.raw.musicbox_2, R.raw.musicbox_3,
			R.raw.musicbox_4, R.raw.musicbox_5, R.raw.musicbox_6,
			R.raw.musicbox_7, R.raw.musicbox_8, R.raw.musicbox_9,
			R.raw.musicbox_s, R.raw.musicbox_p };
	private static final int[] superMarioTone = new int[] { R.raw.supermario };
	private static final int[] boxingTone = new int[] { R.raw.boxing };
	/**
	 * Same layout as birdTones with eight entries: which 0, 8 or 16 plays fighting_8, and which 3
	 * plays fighting_3.
	 */
	private static final int[] fightingTones = new int[] { R.raw.fighting_8,
			R.raw.fighting_1, R.raw.fighting_2, R.raw.fighting_3,
			R.raw.fighting_4, R.raw.fighting_5, R.raw.fighting_6,
			R.raw.fighting_7 };
	/**
	 * Six entries rotated like birdTones, so softgirl_6 plays whenever which is a multiple of 6.
	 */
	private static final int[] softGirlTones = new int[] { R.raw.softgirl_6,
			R.raw.softgirl_1, R.raw.softgirl_2, R.raw.softgirl_3,
			R.raw.softgirl_4, R.raw.softgirl_5 };
	/**
	 * Twelve entries ordered _0 to _9, then _s at index 10 and _p at index 11; position 1 uses
	 * one2one mode, so the index passed to playForKey must follow this order.
	 */
	private static final int[] dialPadVoiceTones = new int[] {
			R.raw.dialpadvoice_0, R.raw.dialpadvoice_1, R.raw.dialpadvoice_2,
			R.raw.dialpadvoice_3, R.raw.dialpadvoice_4, R.raw.dialpadvoice_5,
			R.raw.dialpadvoice_6, R.raw.dialpadvoice_7, R.raw.dialpadvoice_8,
			R.raw.dialpadvoice_9, R.raw.dialpadvoice_s, R.raw.dialpadvoice_p };
	/**
	 * Note sequences built from melodies_ resources, one array per position from 12 to 31, all in
	 * bylength mode: each press plays entry which % length, so consecutive values of which step
	 * through the sequence and wrap back to its start, and a repeated id simply plays the same
	 * sample again.
	 */
	private static final int[] melodyTrack12 = new int[] { R.raw.melodies_23,
			R.raw.melodies_21, R.raw.melodies_22, R.raw.melodies_16,
			R.raw.melodies_23, R.raw.melodies_22, R.raw.melodies_21,
			R.raw.melodies_22, R.raw.melodies_16, R.raw.melodies_23,
			R.raw.melodies_21, R.raw.melodies_22, R.raw.melodies_22,
			R.raw.melodies_22, R.raw.melodies_25, R.raw.melodies_23,
			R.raw.melodies_17, R.raw.melodies_21, R.raw.melodies_21,
			R.raw.melodies_17, R.raw.melodies_16, R.raw.melodies_17,
			R.raw.melodies_21, R.raw.melodies_22, R.raw.melodies_15,
			R.raw.melodies_26, R.raw.melodies_25, R.raw.melodies_23,
			R.raw.melodies_23, R.raw.melodies_22, R.raw.melodies_21,
			R.raw.melodies_22, R.raw.melodies_23, R.raw.melodies_22,
			R.raw.melodies_15, R.raw.melodies_16, R.raw.melodies_16,
			R.raw.melodies_21, R.raw.melodies_16 };
	private static final int[] melodyTrack13 = new int[] { R.raw.melodies_11,
			R.raw.melodies_12, R.raw.melodies_15, R.raw.melodies_13,
			R.raw.melodies_13, R.raw.melodies_14, R.raw.melodies_15,
			R.raw.melodies_16, R.raw.melodies_12, R.raw.melodies_12,
			R.raw.melodies_14, R.raw.melodies_13, R.raw.melodies_12,
			R.raw.melodies_11, R.raw.melodies_3, R.raw.melodies_12,
			R.raw.melodies_11, R.raw.melodies_7, R.raw.melodies_11,
			R.raw.melodies_6, R.raw.melodies_11, R.raw.melodies_7,
			R.raw.melodies_6, R.raw.melodies_7, R.raw.melodies_14,
			R.raw.melodies_13, R.raw.melodies_12, R.raw.melodies_7,
			R.raw.melodies_11, R.raw.melodies_11, R.raw.melodies_12,
			R.raw.melodies_13, R.raw.melodies_16, R.raw.melodies_13,
			R.raw.melodies_14, R.raw.melodies_15, R.raw.melodies_13,
			R.raw.melodies_12, R.raw.melodies_11, R.raw.melodies_12,
			R.raw.melodies_15, R.raw.melodies_13, R.raw.melodies_13,
			R.raw.melodies_14, R.raw.melodies_15, R.raw.melodies_16,
			R.raw.melodies_12, R.raw.melodies_12, R.raw.melodies_14,
			R.raw.melodies_13, R.raw.melodies_12, R.raw.melodies_11,
			R.raw.melodies_3, R.raw.melodies_12, R.raw.melodies_11,
			R.raw.melodies_7, R.raw.melodies_11, R.raw.melodies_6,
			R.raw.melodies_11, R.raw.melodies_7, R.raw.melodies_6,
			R.raw.melodies_7, R.raw.melodies_14, R.raw.melodies_13,
			R.raw.melodies_12, R.raw.melodies_13, R.raw.melodies_12,
			R.raw.melodies_11, R.raw.melodies_11, R.raw.melodies_12,
			R.raw.melodies_13, R.raw.melodies_16, R.raw.melodies_16,
			R.raw.melodies_13, R.raw.melodies_11, R.raw.melodies_12,
			R.raw.melodies_11, R.raw.melodies_7, R.raw.melodies_11 };
	/**
	 * Like every melodyTrack array, only its length decides where the bylength rotation wraps;
	 * adding or removing entries moves that point.
	 */
	private static final int[] melodyTrack14 = new int[] { R.raw.melodies_3,
			R.raw.melodies_5, R.raw.melodies_6, R.raw.melodies_11,
			R.raw.melodies_12, R.raw.melodies_6, R.raw.melodies_11,
			R.raw.melodies_5, R.raw.melodies_15, R.raw.melodies_21,
			R.raw.melodies_16, R.raw.melodies_15, R.raw.melodies_13,
			R.raw.melodies_15, R.raw.melodies_12, R.raw.melodies_12,
			R.raw.melodies_13, R.raw.melodies_7, R.raw.melodies_6,
			R.raw.melodies_5, R.raw.melodies_6, R.raw.melodies_11,
			R.raw.melodies_12, R.raw.melodies_3, R.raw.melodies_11,
			R.raw.melodies_6, R.raw.melodies_5, R.raw.melodies_6,
			R.raw.melodies_11, R.raw.melodies_5, R.raw.melodies_13,
			R.raw.melodies_15, R.raw.melodies_7, R.raw.melodies_12,
			R.raw.melodies_6, R.raw.melodies_11, R.raw.melodies_5,
			R.raw.melodies_3, R.raw.melodies_5, R.raw.melodies_3,
			R.raw.melodies_5, R.raw.melodies_6, R.raw.melodies_7,
			R.raw.melodies_12, R.raw.melodies_6, R.raw.melodies_5,
			R.raw.melodies_6, R.raw.melodies_11, R.raw.melodies_12,
			R.raw.melodies_15, R.raw.melodies_13, R.raw.melodies_12,
			R.raw.melodies_13, R.raw.melodies_12, R.raw.melodies_11,
			R.raw.melodies_6, R.raw.melodies_5, R.raw.melodies_3,
			R.raw.melodies_11, R.raw.melodies_6, R.raw.melodies_11,
			R.raw.melodies_6, R.raw.melodies_5, R.raw.melodies_3,
			R.raw.melodies_5, R.raw.melodies_6, R.raw.melodies_11,
			R.raw.melodies_5 };
	private static final int[] melodyTrack15 = new int[] { R.raw.melodies_15,
			R.raw.melodies_15, R.raw.melodies_22, R.raw.melodies_21,
			R.raw.melodies_17, R.raw.melodies_21, R.raw.melodies_13,
			R.raw.melodies_14, R.raw.melodies_15, R.raw.melodies_16,
			R.raw.melodies_16, R.raw.melodies_16, R.raw.melodies_16,
			R.raw.melodies_15, R.raw.melodies_15, R.raw.melodies_16,
			R.raw.melodies_16, R.raw.melodies_16, R.raw.melodies_17,
			R.raw.melodies_21, R.raw.melodies_22, R.raw.melodies_17,
			R.raw.melodies_17, R.raw.melodies_17, R.raw.melodies_13,
			R.raw.melodies_15, R.raw.melodies_15, R.raw.melodies_13,
			R.raw.melodies_17, R.raw.melodies_21, R.raw.melodies_17,
			R.raw.melodies_21, R.raw.melodies_21, R.raw.melodies_22,
			R.raw.melodies_23, R.raw.melodies_26, R.raw.melodies_21,
			R.raw.melodies_22, R.raw.melodies_23, R.raw.melodies_16,
			R.raw.melodies_16, R.raw.melodies_23, R.raw.melodies_22,
			R.raw.melodies_21, R.raw.melodies_21, R.raw.melodies_22 };
	private static final int[] melodyTrack16 = new int[] { R.raw.melodies_13,
			R.raw.melodies_13, R.raw.melodies_16, R.raw.melodies_17,
			R.raw.melodies_16, R.raw.melodies_16, R.raw.melodies_17,
			R.raw.melodies_16, R.raw.melodies_17, R.raw.melodies_15,
			R.raw.melodies_13, R.raw.melodies_12, R.raw.melodies_13,
			R.raw.melodies_13, R.raw.melodies_13, R.raw.melodies_15,
			R.raw.melodies_16, R.raw.melodies_17, R.raw.melodies_15,
			R.raw.melodies_13, R.raw.melodies_12, R.raw.melodies_13,
			R.raw.melodies_12, R.raw.melodies_13, R.raw.melodies_11,
			R.raw.melodies_6, R.raw.melodies_5, R.raw.melodies_6,
			R.raw.melodies_6, R.raw.melodies_11, R.raw.melodies_6,
			R.raw.melodies_12, R.raw.melodies_12, R.raw.melodies_13,
			R.raw.melodies_6, R.raw.melodies_16, R.raw.melodies_17,
			R.raw.melodies_15, R.raw.melodies_13, R.raw.melodies_12,
			R.raw.melodies_13, R.raw.melodies_12, R.raw.melodies_12,
			R.raw.melodies_13, R.raw.melodies_15, R.raw.melodies_15,
			R.raw.melodies_15, R.raw.melodies_13, R.raw.melodies_16,
			R.raw.melodies_13, R.raw.melodies_12, R.raw.melodies_11,
			R.raw.melodies_12, R.raw.melodies_13, R.raw.melodies_12,
			R.raw.melodies_13, R.raw.melodies_11, R.raw.melodies_6,
			R.raw.melodies_5, R.raw.melodies_6, R.raw.melodies_6,
			R.raw.melodies_11, R.raw.melodies_12, R.raw.melodies_13,
			R.raw.melodies_16, R.raw.melodies_13, R.raw.melodies_17,
			R.raw.melodies_16, R.raw.melodies_16, R.raw.melodies_15,
			R.raw.melodies_16, R.raw.melodies_15, R.raw.melodies_13,
			R.raw.melodies_13, R.raw.melodies_13, R.raw.melodies_15,
			R.raw.melodies_16, R.raw.melodies_17, R.raw.melodies_15,
			R.raw.melodies_12, R.raw.melodies_13, R.raw.melodies_13,
			R.raw.melodies_17, R.raw.melodies_16, R.raw.melodies_16,
			R.raw.melodies_15, R.raw.melodies_16, R.raw.melodies_15,
			R.raw.melodies_13, R.raw.melodies_13, R.raw.melodies_15,
			R.raw.melodies_16, R.raw.melodies_17, R.raw.melodies_15,
			R.raw.melodies_12, R.raw.melodies_13, R.raw.melodies_6,
			R.raw.melodies_13, R.raw.melodies_12, R.raw.melodies_12,
			R.raw.melodies_11, R.raw.melodies_11, R.raw.melodies_12,
			R.raw.melodies_13, R.raw.melodies_13, R.raw.melodies_12,
			R.raw.melodies_11, R.raw.melodies_5, R.raw.melodies_6,
			R.raw.melodies_6, R.raw.melodies_13, R.raw.melodies_12,
			R.raw.melodies_12, R.raw.melodies_11, R.raw.melodies_11,
			R.raw.melodies_12, R.raw.melodies_13, R.raw.melodies_13,
			R.raw.melodies_15, R.raw.melodies_13, R.raw.melodies_15,
			R.raw.melodies_16, R.raw.melodies_21, R.raw.melodies_22,
			R.raw.melodies_23, R.raw.melodies_22, R.raw.melodies_21,
			R.raw.melodies_15, R.raw.melodies_16, R.raw.melodies_16, };
	private static final int[] melodyTrack17 = new int[] { R.raw.melodies_13,
			R.raw.melodies_13, R.raw.melodies_15, R.raw.melodies_16,
			R.raw.melodies_21, R.raw.melodies_21, R.raw.melodies_16,
			R.raw.melodies_15, R.raw.melodies_15, R.raw.melodies_16,
			R.raw.melodies_15, R.raw.melodies_13, R.raw.melodies_13,
			R.raw.melodies_15, R.raw.melodies_16, R.raw.melodies_21,
			R.raw.melodies_21, R.raw.melodies_16, R.raw.melodies_15,
			R.raw.melodies_15, R.raw.melodies_16, R.raw.melodies_15,
			R.raw.melodies_15, R.raw.melodies_15, R.raw.melodies_15,
			R.raw.melodies_13, R.raw.melodies_15, R.raw.melodies_16,
			R.raw.melodies_16, R.raw.melodies_15, R.raw.melodies_13,
			R.raw.melodies_12, R.raw.melodies_13, R.raw.melodies_15,
			R.raw.melodies_13, R.raw.melodies_12, R.raw.melodies_11,
			R.raw.melodies_11, R.raw.melodies_12, R.raw.melodies_11,
			R.raw.melodies_13, R.raw.melodies_12, R.raw.melodies_11,
			R.raw.melodies_13, R.raw.melodies_12, R.raw.melodies_13,
			R.raw.melodies_15, R.raw.melodies_16, R.raw.melodies_21,
			R.raw.melodies_15, R.raw.melodies_12, R.raw.melodies_13,
			R.raw.melodies_15, R.raw.melodies_12, R.raw.melodies_13,
			R.raw.melodies_11, R.raw.melodies_6, R.raw.melodies_5,
			R.raw.melodies_6, R.raw.melodies_6, R.raw.melodies_11,
			R.raw.melodies_12, R.raw.melodies_13, R.raw.melodies_11,
			R.raw.melodies_12, R.raw.melodies_11, R.raw.melodies_6,
			R.raw.melodies_5 };
	private static final int[] melodyTrack18 = new int[] { R.raw.melodies_16,
			R.raw.melodies_17, R.raw.melodies_21, R.raw.melodies_21,
			R.raw.melodies_21, R.raw.melodies_21, R.raw.melodies_17,
			R.raw.melodies_16, R.raw.melodies_15, R.raw.melodies_15,
			R.raw.melodies_15, R.raw.melodies_13, R.raw.melodies_12,
			R.raw.melodies_11, R.raw.melodies_21, R.raw.melodies_21,
			R.raw.melodies_21, R.raw.melodies_21, R.raw.melodies_22,
			R.raw.melodies_22, R.raw.melodies_21, R.raw.melodies_22,
			R.raw.melodies_23, R.raw.melodies_21, R.raw.melodies_21,
			R.raw.melodies_21, R.raw.melodies_21, R.raw.melodies_22,
			R.raw.melodies_15, R.raw.melodies_15, R.raw.melodies_23,
			R.raw.melodies_22, R.raw.melodies_21, R.raw.melodies_21,
			R.raw.melodies_21, R.raw.melodies_21, R.raw.melodies_21,
			R.raw.melodies_22, R.raw.melodies_22, R.raw.melodies_22,
			R.raw.melodies_21, R.raw.melodies_17, R.raw.melodies_21 };
	private static final int[] melodyTrack19 = new int[] { R.raw.melodies_5,
			R.raw.melodies_11, R.raw.melodies_13, R.raw.melodies_15,
			R.raw.melodies_11, R.raw.melodies_7, R.raw.melodies_13,
			R.raw.melodies_15, R.raw.melodies_15, R.raw.melodies_16,
			R.raw.melodies_17, R.raw.melodies_21, R.raw.melodies_16,
			R.raw.melodies_15, R.raw.melodies_13, R.raw.melodies_12,
			R.raw.melodies_11, R.raw.melodies_11, R.raw.melodies_11,
			R.raw.melodies_13, R.raw.melodies_12, R.raw.melodies_11,
			R.raw.melodies_11, R.raw.melodies_11, R.raw.melodies_12,
			R.raw.melodies_13, R.raw.melodies_12, R.raw.melodies_11,
			R.raw.melodies_6, R.raw.melodies_12, R.raw.melodies_13,
			R.raw.melodies_12 };
	private static final int[] melodyTrack20 = new int[] { R.raw.melodies_16,
			R.raw.melodies_17, R.raw.melodies_21, R.raw.melodies_17,
			R.raw.melodies_21, R.raw.melodies_23, R.raw.melodies_17,
			R.raw.melodies_13, R.raw.melodies_13, R.raw.melodies_16,
			R.raw.melodies_15, R.raw.melodies_16, R.raw.melodies_21,
			R.raw.melodies_15, R.raw.melodies_13, R.raw.melodies_13,
			R.raw.melodies_14, R.raw.melodies_13, R.raw.melodies_14,
			R.raw.melodies_21, R.raw.melodies_13, R.raw.melodies_21,
			R.raw.melodies_21, R.raw.melodies_21, R.raw.melodies_17,
			R.raw.melodies_14, R.raw.melodies_14, R.raw.melodies_17,
			R.raw.melodies_16, R.raw.melodies_17, R.raw.melodies_21,
			R.raw.melodies_17, R.raw.melodies_21, R.raw.melodies_23,
			R.raw.melodies_17, R.raw.melodies_13, R.raw.melodies_13,
			R.raw.melodies_16, R.raw.melodies_15, R.raw.melodies_16,
			R.raw.melodies_21, R.raw.melodies_15, R.raw.melodies_13,
			R.raw.melodies_14, R.raw.melodies_21, R.raw.melodies_17,
			R.raw.melodies_17, R.raw.melodies_21, R.raw.melodies_22,
			R.raw.melodies_22, R.raw.melodies_23, R.raw.melodies_21,
			R.raw.melodies_21, R.raw.melodies_17, R.raw.melodies_16,
			R.raw.melodies_16, R.raw.melodies_17, R.raw.melodies_15,
			R.raw.melodies_16 };
	private static final int[] melodyTrack21 = new int[] { R.raw.melodies_16,
			R.raw.melodies_17, R.raw.melodies_21, R.raw.melodies_15,
			R.raw.melodies_15, R.raw.melodies_22, R.raw.melodies_21,
			R.raw.melodies_16, R.raw.melodies_16, R.raw.melodies_16,
			R.raw.melodies_16, R.raw.melodies_17, R.raw.melodies_21,
			R.raw.melodies_16, R.raw.melodies_17, R.raw.melodies_21,
			R.raw.melodies_15, R.raw.melodies_23, R.raw.melodies_23,
			R.raw.melodies_21, R.raw.melodies_22, R.raw.melodies_23,
			R.raw.melodies_23, R.raw.melodies_24, R.raw.melodies_23,
			R.raw.melodies_22, R.raw.melodies_21, R.raw.melodies_22,
			R.raw.melodies_21 };
	private static final int[] melodyTrack22 = new int[] { R.raw.melodies_15,
			R.raw.melodies_21, R.raw.melodies_22, R.raw.melodies_23,
			R.raw.melodies_15, R.raw.melodies_24, R.raw.melodies_23,
			R.raw.melodies_22, R.raw.melodies_21, R.raw.melodies_17,
			R.raw.melodies_17, R.raw.melodies_25, R.raw.melodies_21,
			R.raw.melodies_13, R.raw.melodies_22, R.raw.melodies_21,
			R.raw.melodies_17, R.raw.melodies_16, R.raw.melodies_16,
			R.raw.melodies_17, R.raw.melodies_15, R.raw.melodies_14,
			R.raw.melodies_21, R.raw.melodies_17, R.raw.melodies_15,
			R.raw.melodies_15, R.raw.melodies_22, R.raw.melodies_21,
			R.raw.melodies_22, R.raw.melodies_21, R.raw.melodies_24,
			R.raw.melodies_23, R.raw.melodies_24, R.raw.melodies_23,
			R.raw.melodies_24, R.raw.melodies_23, R.raw.melodies_22 };
	private static final int[] melodyTrack23 = new int[] { R.raw.melodies_21,
			R.raw.melodies_21, R.raw.melodies_21, R.raw.melodies_21,
			R.raw.melodies_21, R.raw.melodies_21, R.raw.melodies_21,
			R.raw.melodies_21, R.raw.melodies_21, R.raw.melodies_21,
			R.raw.melodies_17, R.raw.melodies_17, R.raw.melodies_17,
			R.raw.melodies_16, R.raw.melodies_17, R.raw.melodies_17,
			R.raw.melodies_16, R.raw.melodies_17, R.raw.melodies_17,
			R.raw.melodies_16, R.raw.melodies_21, R.raw.melodies_16,
			R.raw.melodies_15, R.raw.melodies_16, R.raw.melodies_21,
			R.raw.melodies_21, R.raw.melodies_21, R.raw.melodies_21,
			R.raw.melodies_21, R.raw.melodies_21, R.raw.melodies_21,
			R.raw.melodies_21, R.raw.melodies_21, R.raw.melodies_21,
			R.raw.melodies_17, R.raw.melodies_17, R.raw.melodies_16,
			R.raw.melodies_16, R.raw.melodies_16, R.raw.melodies_21,
			R.raw.melodies_16, R.raw.melodies_15, R.raw.melodies_16,
			R.raw.melodies_15, R.raw.melodies_16, R.raw.melodies_16,
			R.raw.melodies_23, R.raw.melodies_16, R.raw.melodies_15,
			R.raw.melodies_16 };
	private static final int[] melodyTrack24 = new int[] { R.raw.melodies_15,
			R.raw.melodies_21, R.raw.melodies_22, R.raw.melodies_23,
			R.raw.melodies_22, R.raw.melodies_23, R.raw.melodies_24,
			R.raw.melodies_25, R.raw.melodies_25, R.raw.melodies_25,
			R.raw.melodies_24, R.raw.melodies_23, R.raw.melodies_22,
			R.raw.melodies_15, R.raw.melodies_21, R.raw.melodies_22,
			R.raw.melodies_23, R.raw.melodies_22, R.raw.melodies_23,
			R.raw.melodies_24, R.raw.melodies_25, R.raw.melodies_25,
			R.raw.melodies_25, R.raw.melodies_26, R.raw.melodies_25,
			R.raw.melodies_22, R.raw.melodies_23, R.raw.melodies_21,
			R.raw.melodies_21, R.raw.melodies_16, R.raw.melodies_22,
			R.raw.melodies_22, R.raw.melodies_23, R.raw.melodies_23,
			R.raw.melodies_21, R.raw.melodies_25, R.raw.melodies_21,
			R.raw.melodies_15, R.raw.melodies_21, R.raw.melodies_17,
			R.raw.melodies_21, R.raw.melodies_21, R.raw.melodies_16,
			R.raw.melodies_22, R.raw.melodies_22, R.raw.melodies_23,
			R.raw.melodies_23, R.raw.melodies_24, R.raw.melodies_24,
			R.raw.melodies_24, R.raw.melodies_23, R.raw.melodies_22,
			R.raw.melodies_21 };
	private static final int[] melodyTrack25 = new int[] { R.raw.melodies_21,
			R.raw.melodies_21, R.raw.melodies_25, R.raw.melodies_25,
			R.raw.melodies_25, R.raw.melodies_25, R.raw.melodies_25,
			R.raw.melodies_17, R.raw.melodies_17, R.raw.melodies_17,
			R.raw.melodies_17, R.raw.melodies_25, R.raw.melodies_25,
			R.raw.melodies_25, R.raw.melodies_26, R.raw.melodies_25,
			R.raw.melodies_21, R.raw.melodies_21, R.raw.melodies_21,
			R.raw.melodies_22, R.raw.melodies_23, R.raw.melodies_22,
			R.raw.melodies_24, R.raw.melodies_23, R.raw.melodies_23,
			R.raw.melodies_22, R.raw.melodies_24, R.raw.melodies_23,
			R.raw.melodies_23, R.raw.melodies_22, R.raw.melodies_24,
			R.raw.melodies_23, R.raw.melodies_25, R.raw.melodies_21,
			R.raw.melodies_21, R.raw.melodies_25, R.raw.melodies_25,
			R.raw.melodies_25, R.raw.melodies_25, R.raw.melodies_25,
			R.raw.melodies_17, R.raw.melodies_17, R.raw.melodies_17,
			R.raw.melodies_17, R.raw.melodies_25, R.raw.melodies_25,
			R.raw.melodies_25, R.raw.melodies_26, R.raw.melodies_25,
			R.raw.melodies_21, R.raw.melodies_21, R.raw.melodies_21,
			R.raw.melodies_22, R.raw.melodies_23, R.raw.melodies_22,
			R.raw.melodies_24, R.raw.melodies_23, R.raw.melodies_23,
			R.raw.melodies_22, R.raw.melodies_21, R.raw.melodies_17,
			R.raw.melodies_21 };
	private static final int[] melodyTrack26 = new int[] { R.raw.melodies_13,
			R.raw.melodies_5, R.raw.melodies_6, R.raw.melodies_11,
			R.raw.melodies_11, R.raw.melodies_13, R.raw.melodies_13,
			R.raw.melodies_13, R.raw.melodies_12, R.raw.melodies_13,
			R.raw.melodies_12, R.raw.melodies_11, R.raw.melodies_11,
			R.raw.melodies_5, R.raw.melodies_5, R.raw.melodies_3,
			R.raw.melodies_5, R.raw.melodies_6, R.raw.melodies_11,
			R.raw.melodies_11, R.raw.melodies_6, R.raw.melodies_6,
			R.raw.melodies_11, R.raw.melodies_6, R.raw.melodies_5,
			R.raw.melodies_15, R.raw.melodies_13, R.raw.melodies_13,
			R.raw.melodies_12, R.raw.melodies_11, R.raw.melodies_12,
			R.raw.melodies_13, R.raw.melodies_6, R.raw.melodies_5,
			R.raw.melodies_5, R.raw.melodies_5, R.raw.melodies_5,
			R.raw.melodies_6, R.raw.melodies_11, R.raw.melodies_11,
			R.raw.melodies_6, R.raw.melodies_12, R.raw.melodies_5,
			R.raw.melodies_6, R.raw.melodies_11, R.raw.melodies_12,
			R.raw.melodies_13, R.raw.melodies_15, R.raw.melodies_15,
			R.raw.melodies_16, R.raw.melodies_13, R.raw.melodies_12,
			R.raw.melodies_12, R.raw.melodies_6, R.raw.melodies_11 };
	private static final int[] melodyTrack27 = new int[] { R.raw.melodies_15,
			R.raw.melodies_23, R.raw.melodies_23, R.raw.melodies_23,
			R.raw.melodies_24, R.raw.melodies_22, R.raw.melodies_16,
			R.raw.melodies_16, R.raw.melodies_17, R.raw.melodies_22,
			R.raw.melodies_21, R.raw.melodies_17, R.raw.melodies_16,
			R.raw.melodies_17, R.raw.melodies_15, R.raw.melodies_13,
			R.raw.melodies_15, R.raw.melodies_21, R.raw.melodies_21,
			R.raw.melodies_22, R.raw.melodies_21, R.raw.melodies_17,
			R.raw.melodies_16, R.raw.melodies_15, R.raw.melodies_11,
			R.raw.melodies_12, R.raw.melodies_13, R.raw.melodies_16,
			R.raw.melodies_16, R.raw.melodies_16, R.raw.melodies_23,
			R.raw.melodies_22, R.raw.melodies_23, R.raw.melodies_22,
			R.raw.melodies_21, R.raw.melodies_21, R.raw.melodies_21,
			R.raw.melodies_17, R.raw.melodies_21, R.raw.melodies_16,
			R.raw.melodies_15, R.raw.melodies_15, R.raw.melodies_16,
			R.raw.melodies_23, R.raw.melodies_22, R.raw.melodies_21,
			R.raw.melodies_21, R.raw.melodies_21, R.raw.melodies_21,
			R.raw.melodies_16, R.raw.melodies_22 };
	private static final int[] melodyTrack28 = new int[] { R.raw.melodies_23,
			R.raw.melodies_22, R.raw.melodies_23, R.raw.melodies_22,
			R.raw.melodies_23, R.raw.melodies_17, R.raw.melodies_22,
			R.raw.melodies_21, R.raw.melodies_16, R.raw.melodies_11,
			R.raw.melodies_13, R.raw.melodies_16, R.raw.melodies_17,
			R.raw.melodies_13, R.raw.melodies_15, R.raw.melodies_17,
			R.raw.melodies_21, R.raw.melodies_13, R.raw.melodies_23,
			R.raw.melodies_22, R.raw.melodies_23, R.raw.melodies_22,
			R.raw.melodies_23, R.raw.melodies_17, R.raw.melodies_22,
			R.raw.melodies_21, R.raw.melodies_16, R.raw.melodies_11,
			R.raw.melodies_13, R.raw.melodies_16, R.raw.melodies_17,
			R.raw.melodies_13, R.raw.melodies_21, R.raw.melodies_17,
			R.raw.melodies_16 };
	private static final int[] melodyTrack29 = new int[] { R.raw.melodies_23,
			R.raw.melodies_23, R.raw.melodies_23, R.raw.melodies_22,
			R.raw.melodies_22, R.raw.melodies_22, R.raw.melodies_22,
			R.raw.melodies_21, R.raw.melodies_23, R.raw.melodies_17,
			R.raw.melodies_17, R.raw.melodies_21, R.raw.melodies_21,
			R.raw.melodies_22, R.raw.melodies_22, R.raw.melodies_23,
			R.raw.melodies_21, R.raw.melodies_23, R.raw.melodies_23,
			R.raw.melodies_24, R.raw.melodies_23, R.raw.melodies_22,
			R.raw.melodies_21, R.raw.melodies_21, R.raw.melodies_21,
			R.raw.melodies_16, R.raw.melodies_23, R.raw.melodies_23,
			R.raw.melodies_24, R.raw.melodies_23, R.raw.melodies_22,
			R.raw.melodies_21, R.raw.melodies_21, R.raw.melodies_22 };
	private static final int[] melodyTrack30 = new int[] { R.raw.melodies_13,
			R.raw.melodies_15, R.raw.melodies_16, R.raw.melodies_21,
			R.raw.melodies_16, R.raw.melodies_15, R.raw.melodies_13,
			R.raw.melodies_12, R.raw.melodies_13, R.raw.melodies_15,
			R.raw.melodies_21, R.raw.melodies_21, R.raw.melodies_17,
			R.raw.melodies_15, R.raw.melodies_15, R.raw.melodies_13,
			R.raw.melodies_12, R.raw.melodies_11, R.raw.melodies_15,
			R.raw.melodies_13, R.raw.melodies_16, R.raw.melodies_16,
			R.raw.melodies_16, R.raw.melodies_15, R.raw.melodies_14,
			R.raw.melodies_13, R.raw.melodies_13, R.raw.melodies_6,
			R.raw.melodies_13, R.raw.melodies_12, R.raw.melodies_14,
			R.raw.melodies_14, R.raw.melodies_15, R.raw.melodies_13,
			R.raw.melodies_12, R.raw.melodies_6, R.raw.melodies_11 };
	private static final int[] melodyTrack31 = new int[] { R.raw.melodies_13,
			R.raw.melodies_13, R.raw.melodies_14, R.raw.melodies_15,
			R.raw.melodies_15, R.raw.melodies_14, R.raw.melodies_13,
			R.raw.melodies_12, R.raw.melodies_11, R.raw.melodies_11,
			R.raw.melodies_12, R.raw.melodies_13, R.raw.melodies_13,
			R.raw.melodies_12, R.raw.melodies_12, R.raw.melodies_13,
			R.raw.melodies_13, R.raw.melodies_14, R.raw.melodies_15,
			R.raw.melodies_15, R.raw.melodies_14, R.raw.melodies_13,
			R.raw.melodies_12, R.raw.melodies_11, R.raw.melodies_11,
			R.raw.melodies_12, R.raw.melodies_13, R.raw.melodies_12,
			R.raw.melodies_11, R.raw.melodies_11, R.raw.melodies_12,
			R.raw.melodies_12, R.raw.melodies_13, R.raw.melodies_11,
			R.raw.melodies_12, R.raw.melodies_13, R.raw.melodies_14,
			R.raw.melodies_13, R.raw.melodies_11, R.raw.melodies_12,
			R.raw.melodies_13, R.raw.melodies_14, R.raw.melodies_13,
			R.raw.melodies_12, R.raw.melodies_11, R.raw.melodies_12,
			R.raw.melodies_5, R.raw.melodies_13, R.raw.melodies_13,
			R.raw.melodies_14, R.raw.melodies_15, R.raw.melodies_15,
			R.raw.melodies_14, R.raw.melodies_13, R.raw.melodies_14,
			R.raw.melodies_12, R.raw.melodies_11, R.raw.melodies_11,
			R.raw.melodies_12, R.raw.melodies_13, R.raw.melodies_12,
			R.raw.melodies_11, R.raw.melodies_11 };
	/**
	 * Fallback player, replaced on every fallback press. reloadSettings creates an empty one so
	 * the first release() in playTone has an object to act on.
	 */
	private MediaPlayer mediaPlayer;
	/**
	 * Captured only in reloadSettings, and only when the press tone is enabled; playForKey does
	 * not read it again, so a change of ringer mode takes effect after the next reload. On a new
	 * instance whose tone is disabled it stays 0, the value of AudioManager.RINGER_MODE_SILENT, so
	 * presses do not vibrate.
	 */
	private int ringerMode;
	/**
	 * Replaced and released by the loader thread on every reload; sample ids in soundIds are only
	 * meaningful for the pool that returned them.
	 */
	private SoundPool soundPool;
	/**
	 * Maps a 0-based position in the loaded array to the sample id returned by SoundPool.load, so
	 * playTone can turn an array index into a sample.
	 */
	private Map<Integer, Integer> soundIds;
	private SharedPreferences prefs;
	private Vibrator vibrator = null;
	private boolean dialPressToneEnabled = true;
	/**
	 * Key into both toneMap and modeForPosition, read from the preference named "tonePostion".
	 */
	private int tonePosition;
	private boolean hapticEnabled = true;
	/**
	 * Active resource array. Its length bounds the index in every mode, and the fallback path
	 * reads resource ids from it directly.
	 */
	private int[] currentTones = melodyTrack20;
	/**
	 * Holds "one2one", "all2one", "bylength", or an empty string for unknown positions; any value
	 * other than the three names makes playForKey play nothing.
	 */
	private String toneMode = "bylength";
	/**
	 * Written by the loader thread and by the load callback, and read on the thread that calls
	 * playForKey, hence volatile. It becomes true only after every sample of the current pool has
	 * loaded successfully.
	 */
	private volatile boolean soundsLoaded = false;
	/**
	 * Position number to tone array, built in an instance initializer of an anonymous HashMap
	 * subclass; the serialVersionUID is there because HashMap is Serializable. There is no key 11.
	 * Every key here has a case in modeForPosition, so a new key needs a matching case or its
	 * presses get the empty mode and stay silent.
	 */
	private Map<Integer, int[]> toneMap = new HashMap<Integer, int[]>() {
		private static final long serialVersionUID = 1L;

		{
			put(1, dialPadVoiceTones);
			put(2, melodyRingtones);
			put(3, waterDropTone);
			put(4, superMarioTone);
			put(5, boxingTone);
			put(6, birdTones);
			put(7, musicBoxTones);
			put(8, fightingTones);
			put(9, softGirlTones);
			put(10, duanTone);
			put(12, melodyTrack12);
			put(13, melodyTrack13);
			put(14, melodyTrack14);
			put(15, melodyTrack15);
			put(16, melodyTrack16);
			put(17, melodyTrack17);
			put(18, melodyTrack18);
			put(19, melodyTrack19);
			put(20, melodyTrack20);
			put(21, melodyTrack21);
			put(22, melodyTrack22);
			put(23, melodyTrack23);
			put(24, melodyTrack24);
			put(25, melodyTrack25);
			put(26, melodyTrack26);
			put(27, melodyTrack27);
			put(28, melodyTrack28);
			put(29, melodyTrack29);
			put(30, melodyTrack30);
			put(31, melodyTrack31);
		}
	};

	/**
	 * Length of each key-press vibration, in milliseconds.
	 */
	private static final int VIBRATE_MS = 50;
	private Context context;

	/**
	 * The context is kept for preferences, system services, raw resources and toasts; settings are
	 * read and sample loading starts as soon as the object exists.
	 */
	public DialPadTonePlayer(Context context) {
		this.context = context;
		reloadSettings();
	}

	/**
	 * Plays entry index of currentTones. index must lie between 0 and length minus 1, because it
	 * is the key into soundIds on the SoundPool path and the array index on the fallback path.
	 */
	private void playTone(int index) {
		if (soundsLoaded) {
			// Arguments are the sample id, left and right volume 1, priority 1, no loop and normal
			// playback rate.
			soundPool.play(soundIds.get(index), 1, 1, 1, 0, 1);
		} else {
			// Fall back to MediaPlayer until the SoundPool has been filled
			try {
				// The previous player is released before the next is created, so each fallback
				// press holds at most one native player; a fast second press cuts the first sound
				// short.
				mediaPlayer.release();
				mediaPlayer = MediaPlayer.create(context,
						currentTones[index]);
				mediaPlayer.setVolume(1f, 1f);
				mediaPlayer.start();
			} catch (Exception e) {
				// Any failure while creating or starting the player is shown as a toast with the
				// exception message and does not reach the key handler.
				WarningDialog.showToastWithAnim(context, e.getMessage(), R.style.ToastAnim, 1);
			}
		}
	}

	/**
	 * index is used by one2one mode and which by bylength mode, while all2one ignores both.
	 * Vibration runs first and does not depend on dialPressToneEnabled.
	 */
	public void playForKey(int index, int which) {
		// The system haptic setting is read again on every press, so toggling it takes effect
		// without a reload; the vibrator is fetched lazily when haptics are on and dropped when
		// they are off.
		hapticEnabled = Settings.System.getInt(context.getContentResolver(),
				Settings.System.HAPTIC_FEEDBACK_ENABLED, 1) == 1;
		if (hapticEnabled) {
			if (vibrator == null)
				vibrator = (Vibrator) context
						.getSystemService(Context.VIBRATOR_SERVICE);
		} else
			vibrator = null;

		// Normal and vibrate modes both give the short vibration when haptics are on, and silent
		// mode gives none; any other ringer value falls through without vibrating.
		switch (ringerMode) {
		case AudioManager.RINGER_MODE_NORMAL:
			if (hapticEnabled)
				vibrator.vibrate(VIBRATE_MS);
			break;
		case AudioManager.RINGER_MODE_VIBRATE:
			if (hapticEnabled)
				vibrator.vibrate(VIBRATE_MS);
			break;
		case AudioManager.RINGER_MODE_SILENT:
			break;
		}
		// Sound is played only when the preference allows it, and in that case reloadSettings has
		// also set up the pool and the fallback player.
		if (dialPressToneEnabled) {
			// In one2one mode the caller's index selects the entry; for example, index 4 in the
			// dial pad voice set plays dialpadvoice_4.
			if (toneMode.equals("one2one")) {
				playTone(index);
			} else if (toneMode.equals("all2one")) {
				// all2one always plays entry 0, which fits the single-sound sets mapped to this
				// mode.
				playTone(0);
			} else if (toneMode.equals("bylength")) {
				// Worked example with birdTones (length 6): which 13 gives 13 % 6 = 1 and plays
				// bird_1. Java's % keeps the sign of the left operand, so which has to be
				// non-negative to give a valid index.
				playTone(which % currentTones.length);
			}
		}
	}

	/**
	 * Reads the haptic setting, the preferences and the ringer mode again, then rebuilds the
	 * samples on a background thread. It returns before loading finishes, and presses made in the
	 * meantime use the MediaPlayer fallback.
	 */
	public void reloadSettings() {
		hapticEnabled = Settings.System.getInt(context.getContentResolver(),
				Settings.System.HAPTIC_FEEDBACK_ENABLED, 1) == 1;
		if (hapticEnabled) {
			if (vibrator == null)
				vibrator = (Vibrator) context
						.getSystemService(Context.VIBRATOR_SERVICE);
		} else
			vibrator = null;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The default of 3 selects waterDropTone, played in all2one mode.
		tonePosition = prefs.getInt("tonePostion", 3);
		// The default comes from SetToneActivity.ALWAYS_TRUE. When this is false, nothing below
		// runs, so the previous tone set, pool, mode and ringer mode stay as they were.
		dialPressToneEnabled = prefs.getBoolean("dialPressTone",
				SetToneActivity.ALWAYS_TRUE);
		if (dialPressToneEnabled) {
			// Cleared on the calling thread before the loader starts, so a press right after a
			// reload takes the fallback path instead of reaching into the pool that is about to be
			// replaced.
			soundsLoaded = false;
			currentTones = toneMap.get(tonePosition);
			// Captured in a local so the loader thread works with the array chosen by this call,
			// even if a later reload changes currentTones while it runs.
			final int[] tones = currentTones;
			toneMode = modeForPosition(tonePosition);
			// Created only once, so playTone's first fallback release() has a player to release.
			if (mediaPlayer == null)
				mediaPlayer = new MediaPlayer();
			AudioManager audioManager = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);
			// This is the only place ringerMode is refreshed; playForKey relies on this snapshot.
			ringerMode = audioManager.getRingerMode();
			// Load the current tone set into a SoundPool off the main thread
			new Thread() {
				@Override
				public void run() {
					// Reset again inside the thread because this thread is about to release and
					// replace the pool that any earlier readiness referred to.
					soundsLoaded = false;
					// Releasing the old pool frees its native resources, and its sample ids become
					// invalid, so soundsLoaded must stay false until the new pool reports every
					// sample loaded.
					if (soundPool != null)
						soundPool.release();
					// Allows up to seven overlapping streams on the music stream, so quick presses
					// can overlap instead of cutting each other off.
					soundPool = new SoundPool(7, AudioManager.STREAM_MUSIC, 100);
					// One listener per pool; it decides when the pool is ready and the fallback
					// can stop.
					soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
						// Counts down from the number of samples in this pool's array; each
						// listener keeps its own count, so reloads never share it.
						private int remaining = tones.length;

						@Override
						public void onLoadComplete(SoundPool sp, int sampleId, int status) {
							// Because of the short-circuit, the count drops only on status 0; a
							// failed load is never counted, so remaining never reaches zero and
							// this tone set keeps using the fallback player. The sp == soundPool
							// check stops completions from a pool that a later reload has already
							// replaced from marking the newer pool ready.
							if (status == 0 && --remaining == 0 && sp == soundPool)
								soundsLoaded = true;
						}
					});
					// A new map for each load, so ids from the released pool never mix with the
					// new ones; keys are 0-based array positions, matching the index playTone
					// receives.
					soundIds = new HashMap<Integer, Integer>();
					// load returns a sample id straight away and finishes asynchronously,
					// reporting through the listener above; one call is made per array entry.
					for (int i = 0; i < tones.length; i++) {
						soundIds.put(i,
								soundPool.load(context, tones[i], 1));
					}
				};
			}.start();
		}
	}

	/**
	 * Maps a tone position to its selection mode: position 7 gives "one2one", 10 gives "all2one",
	 * 20 gives "bylength", and 11 gives the empty string.
	 */
	private String modeForPosition(int position) {
		switch (position) {
		case 1:
		case 2:
		case 7:
			return "one2one";
		case 3:
		case 4:
		case 5:
		case 10:
			return "all2one";
		case 6:
		case 8:
		case 9:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
		case 31:
			return "bylength";
		// Positions without a case, such as 11, get the empty mode, which none of playForKey's
		// branches match, so presses only vibrate.
		default:
			return "";
		}
	}
}
