/*
 * Tests the call-recordings screen. The record helper writes a recording row into CallDatabase
 * pointing at a .wav in the records folder, and creates the file only when asked. The test adds
 * one row with a file and one without. It gives the shadow media player a 125000 ms length for the
 * existing path and captures the player the screen creates. The screen must list both rows and
 * show the playable one's length as 2 minutes 5 seconds. Clicking that row starts playback.
 * Clicking the other row removes it from both the list and the database.
 */
package com.obvetro.mythcall.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.csipsimple.utils.PreferencesProviderWrapper;
import com.obvetro.mythcall.R;
import com.obvetro.mythcall.TestServer;
import com.obvetro.mythcall.db.CallDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlayRecordActivityTest {

	@Before
	public void setUp() {
		// Only called for its effect before each test; the returned server is not kept.
		TestServer.get();
	}

	/** A recording row as the SIP host writes it (nothing in the app itself calls insertRecord). */
	private static File record(Application app, String number, boolean withFile) throws Exception {
		// The file is named after the number inside the records folder, and the row stores its
		// absolute path.
		File file = new File(PreferencesProviderWrapper.getRecordsFolder(app), number + ".wav");
		if (withFile) {
			// Four header bytes are enough for the file to exist. The playable length comes from
			// the media info registered on the shadow player, not from these bytes.
			Files.write(file.toPath(), new byte[] { 'R', 'I', 'F', 'F' });
		}
		ContentValues row = new ContentValues();
		row.put("number", number);
		row.put("path", file.getAbsolutePath());
		// These timestamps run from 10:00:00 to 10:02:05, which is 125 s. The 125000 ms media info
		// is the same length, so both give the "2 min 5 s" text checked below.
		row.put("startTime", "20260101100000");
		row.put("endTime", "20260101100205");
		// insertRecord reports success as a boolean, and a false here fails setup early.
		assertTrue(new CallDatabase(app).insertRecord(row));
		return file;
	}

	@Test
	public void recordingIsListedAndPlays() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File file = record(app, "13912340501", true);
		record(app, "13912340502", false); // its file is gone
		// ShadowMediaPlayer can only prepare a data source it has media info for. This registers
		// the existing file with a length of 125000 ms.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
				new ShadowMediaPlayer.MediaInfo(125000, 0));
		MediaPlayer[] player = new MediaPlayer[1];
		// A one-element array lets the lambda hand out the created player, since a lambda cannot
		// assign a local variable.
		ShadowMediaPlayer.setCreateListener((p, shadow) -> player[0] = p);

		PlayRecordActivity screen = Robolectric.buildActivity(PlayRecordActivity.class).setup().get();
		ListView list = screen.findViewById(R.id.lv_records);
		// The adapter is set after setup returns, so the test polls for it before counting rows.
		ActivityPhoneBookTest.waitFor(() -> list.getAdapter() != null);
		assertEquals(2, list.getAdapter().getCount());
		// populateItems lays out the rows so getChildAt returns real row views.
		shadowOf(list).populateItems();
		TextView number = list.getChildAt(0).findViewById(R.id.tv_number);
		// The test does not rely on row order, so it finds which position holds the number whose
		// file exists; the other position is 1 minus that.
		int playable = "13912340501".contentEquals(number.getText()) ? 0 : 1;
		String length = "2" + screen.getString(R.string.playrecord_minute) + "5" + screen.getString(R.string.playrecord_second);
		assertEquals(length, ((TextView) list.getChildAt(playable).findViewById(R.id.tv_duration)).getText().toString());

		shadowOf(list).performItemClick(playable);
		// Idling the main looper runs the posted prepare and start before isPlaying is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(player[0].isPlaying());

		// a row whose file was deleted is dropped from the list and the database
		shadowOf(list).performItemClick(1 - playable);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getAdapter().getCount());
		// A new CallDatabase reads what is stored, showing the row was deleted from storage and
		// not just from the adapter.
		assertEquals(1, new CallDatabase(app).getRecords().size());
	}
}
