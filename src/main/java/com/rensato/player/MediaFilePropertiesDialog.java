/*
 * Shows a read-only properties dialog for one MediaItem: the constructor inflates the properties
 * layout, titles it with the item's name, and fills each row from the item. Any row whose value is
 * zero or null is hidden. Network streams show their introduction under a description label, while
 * other items show their path. A static label map is filled by the first instance and then shared
 * by all instances, and getStringFromResource looks labels up in it. The Close button uses this
 * dialog's own click handler.
 */
package com.rensato.player;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.rensato.player.common.Utils;
import com.rensato.player.stream.MediaItem;

import java.util.HashMap;

public class MediaFilePropertiesDialog extends AlertDialog implements DialogInterface.OnClickListener {

	/**
	 * All values are read once, here, so the item must be non-null. Its name is used both as the
	 * dialog title and in the name row.
	 */
	protected MediaFilePropertiesDialog(Context context, MediaItem item) {
		super(context);

		// Runs before the view is built. The guard inside means that later instances skip the
		// fill.
		initStringMap();

		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.media_file_properties, null);
		this.setView(view);
		this.setButton(AlertDialog.BUTTON_POSITIVE,
				context.getString(R.string.dialog_button_close), this);
		setTitle(item.getMovieName());
		setIcon(android.R.drawable.ic_dialog_info);

		// set the thumbnail
		String thumbnail = item.getImgFilePath();
		if (thumbnail != null) {
			ImageView image = (ImageView) view
					.findViewById(R.id.MediaDialog_Tumbnail);
			// The bitmap comes from Utils.getFitBmp, given the image path. The thumbnail and the
			// divider are made visible only when the item has an image path.
			Bitmap bm = Utils.getFitBmp(thumbnail);
			image.setImageBitmap(bm);
			image.setVisibility(View.VISIBLE);
			View divider = view.findViewById(R.id.MediaDialog_Divider);
			divider.setVisibility(View.VISIBLE);
		}

		// set file name
		TextView name = (TextView) view.findViewById(R.id.MediaDialog_NameText);
		name.setText(item.getMovieName());

		// set file location/description
		TextView location = (TextView) view
				.findViewById(R.id.MediaDialog_LocationText);
		TextView locationLabel = (TextView) view
				.findViewById(R.id.MediaDialg_Path_Desc_Text);
		// Network stream items show their introduction under a Description label instead of a path.
		// With no introduction, the label and the location text are both hidden.
		if (item.getMediaFileType() == MediaItem.TYPE_NET_STREAM) {
			locationLabel.setText(R.string.MediaDialog_Description);
			if (item.getMovieIntroduction() != null) {
				location.setText(item.getMovieIntroduction());
			} else {
				locationLabel.setVisibility(View.GONE);
				location.setVisibility(View.GONE);
			}
		} else {
			locationLabel.setText(R.string.MediaDialog_Location);
			String path = item.getPath();
			location.setText(path);
		}

		// set file size
		long fileSize = item.getFileSize();
		// A size of zero counts as unknown and removes the whole size row with GONE, so the table
		// does not show an empty label.
		if (fileSize == 0) {
			TableRow row = (TableRow) view
					.findViewById(R.id.MediaDialog_Row_Size);
			row.setVisibility(View.GONE);
		} else {
			TextView size = (TextView) view
					.findViewById(R.id.MediaDialog_SizeText);
			size.setText(Utils.getFileSizeString(fileSize));
		}

		// set file duration
		long durationMs = item.getDuration();
		// Uses the same rule as the size row: a duration of zero hides the row, and otherwise
		// Utils.getTimeFromMs turns the milliseconds into display text.
		if (durationMs == 0) {
			TableRow row = (TableRow) view
					.findViewById(R.id.MediaDialog_Row_Duration);
			row.setVisibility(View.GONE);
		} else {
			TextView duration = (TextView) view
					.findViewById(R.id.MediaDialog_DurationText);
			duration.setText(Utils.getTimeFromMs(durationMs));
		}

		// set modify time
		long lastModified = item.getLastModified();
		if (lastModified == 0) {
			TableRow row = (TableRow) view
					.findViewById(R.id.MediaDialog_Row_Modified);
			row.setVisibility(View.GONE);
		} else {
			TextView modifiedTime = (TextView) view
					.findViewById(R.id.MediaDialog_ModifiedText);
			// lastModified is read as milliseconds since the epoch, which is the unit
			// DateUtils.formatDateTime expects. The flags ask for both date and time in the
			// device's locale format.
			String dateStr = DateUtils.formatDateTime(view.getContext(),
					lastModified, DateUtils.FORMAT_SHOW_DATE
							| DateUtils.FORMAT_SHOW_TIME);
			modifiedTime.setText(dateStr);
		}

		String ext = item.getExtension();
		// Unlike the rows above, this one tests for null rather than zero. An empty extension
		// string still shows the row, with no text in it.
		if (ext == null) {
			TableRow row = (TableRow) view
					.findViewById(R.id.MediaDialog_Row_Type);
			row.setVisibility(View.GONE);
		} else {
			TextView type = (TextView) view.findViewById(R.id.MediaDialog_TypeText);
			type.setText(ext);
		}
	}

	/**
	 * Nothing needs to happen here, because AlertDialog dismisses itself after a button's listener
	 * returns. The Close button still closes the dialog.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		
	}
	
	/**
	 * Maps English labels of media info fields to localized string resources. It is static, so it
	 * is filled once per process and shared by every dialog.
	 */
	private static final HashMap<String, Integer> sLabelStringIds = new HashMap<String, Integer>();

	/**
	 * Returns the localized text for a known label and the label itself otherwise. For example,
	 * "Codec" gives the media_info_codec string, while "Aspect" comes back unchanged.
	 */
	private String getStringFromResource(String src, Context context) {
		Integer resID = sLabelStringIds.get(src);
		return (resID != null) ? context.getString(resID.intValue()) : src;
	}

	private void initStringMap() {
		// An empty map means it has not been filled yet. The map is only written here, so once it
		// is filled it is never filled again.
		if (sLabelStringIds.size() <= 0) {
			sLabelStringIds.put("Codec", R.string.media_info_codec);
			sLabelStringIds.put("Sample rate", R.string.media_info_sample_rate);
			sLabelStringIds.put("Bitrate", R.string.media_info_bitrate);
			sLabelStringIds.put("Channels", R.string.media_info_channel);
			sLabelStringIds.put("Original ID", R.string.media_info_original_id);
			sLabelStringIds.put("Description", R.string.media_info_description);
			sLabelStringIds.put("Resolution", R.string.media_info_resolution);
			sLabelStringIds.put("Frame rate", R.string.media_info_frame_rate);
			sLabelStringIds.put("Language", R.string.media_info_language);
			sLabelStringIds.put("Bits per sample",
					R.string.media_info_bits_per_sample);
		}
	}
}
