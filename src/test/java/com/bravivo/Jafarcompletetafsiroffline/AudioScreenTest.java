/*
 * Builds the audio screen, Audio618620, under Robolectric from the app's launch intent, after a
 * repeat mode has been written into the preferences file named after AudioActivity. It then checks
 * the toolbar title, the list against the Audio618620_track_titles array in order, the idle track
 * labels and the repeat and shuffle indicators. The preference has to be written before the
 * activity is built, because the repeat icon asserted at the end depends on it.
 */
package com.bravivo.Jafarcompletetafsiroffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The audio screen opens with the tracks of the resource arrays and idle controls. */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
	@Test
	public void opensWithTheArrayTracksAndTheSavedModes() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host.bindServices(app);
		// commit() writes synchronously, so the value is stored before setup() runs; apply() might
		// not have finished by then.
		app.getSharedPreferences("com.bravivo.Jafarcompletetafsiroffline.AudioActivity", 0).edit()
				.putString("REPEAT_MODE", "ONE_TRACK").commit();

		// setup() takes the activity through create, start and resume, so the views are laid out
		// and filled when the assertions run.
		Audio618620 activity = Robolectric.buildActivity(Audio618620.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();

		assertEquals("Audio", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
		RecyclerView list = activity.findViewById(R.id.recycler);
		String[] titles = activity.getResources().getStringArray(R.array.Audio618620_track_titles);
		// The counts are compared first, so a short list fails here rather than with an index
		// error in the loop.
		assertEquals(titles.length, list.getAdapter().getItemCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ((AudioItem) ((AudioListAdapter) list.getAdapter()).getItem(i)).title);
		}
		assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
		// "0:00" is zero time in the m:ss form.
		assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
		assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
		// The saved repeat mode shows its own icon; shuffle, not saved, stays sequential
		ImageView repeat = activity.findViewById(R.id.indicator_repeat);
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
		assertEquals(R.drawable.ic_shuffle_black_24dp, shadowOf(shuffle.getDrawable()).getCreatedFromResId());
		// Repeat is on and shuffle is off, so the two indicators must be tinted differently.
		assertNotEquals(repeat.getColorFilter(), shuffle.getColorFilter());
	}
}
