package com.bravivo.Jafarcompletetafsiroffline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification sound or alarm: copies it (an asset under the
 * playlist's folder, or a file) into the public folder of that sound type, registers the copy in
 * the media store as that type and sets it as the default. Broadcasts RINGTONE_SET locally, or
 * ERROR with a MESSAGE extra when a step fails.
 */
public class SetRingtoneService extends IntentService {
	public static final String AUDIO_ITEM = "com.bravivo.Jafarcompletetafsiroffline.SetRingtoneService.AUDIO_ITEM";
	public static final String AUDIO_FOLDER = "com.bravivo.Jafarcompletetafsiroffline.SetRingtoneService.AUDIO_FOLDER";
	public static final String RINGTONE_TYPE = "com.bravivo.Jafarcompletetafsiroffline.SetRingtoneService.RINGTONE_TYPE";
	public static final String MESSAGE = "com.bravivo.Jafarcompletetafsiroffline.SetRingtoneService.MESSAGE";
	public static final String RINGTONE_SET = "com.bravivo.Jafarcompletetafsiroffline.SetRingtoneService.RINGTONE_SET";
	public static final String ERROR = "com.bravivo.Jafarcompletetafsiroffline.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Intent result;
		try {
			AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
			int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
			File file = copyTrack(item, intent.getStringExtra(AUDIO_FOLDER), type);
			String path = file.getAbsolutePath();

			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, path);
			values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : file.getName());
			values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(file.getName()));
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
			Uri uri = getContentResolver().insert(contentUri, values);
			if (uri == null) {
				throw new IOException("The media store did not take " + path);
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = new Intent(RINGTONE_SET);
		} catch (IOException | RuntimeException ex) {
			ex.printStackTrace();
			result = new Intent(ERROR);
			result.putExtra(MESSAGE, String.valueOf(ex.getMessage()));
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/** Copy the track into the public folder of the sound type; returns the copy. */
	private File copyTrack(AudioItem item, String folder, int type) throws IOException {
		String directory;
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				break;
			case RingtoneManager.TYPE_ALARM:
				directory = Environment.DIRECTORY_ALARMS;
				break;
			default:
				directory = Environment.DIRECTORY_RINGTONES;
				break;
		}
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create " + dir);
		}
		File file = new File(dir, new File(item.url).getName());
		InputStream in;
		if (item.isAsset()) {
			// The same asset path as the player's: the URL under the playlist's folder, if any.
			in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
		} else {
			in = new FileInputStream(item.url);
		}
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		return file;
	}

	private static String getMimeType(String name) {
		int dot = name.lastIndexOf('.');
		String mimeType = dot >= 0 ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase()) : null;
		return mimeType != null ? mimeType : "audio/*";
	}
}
