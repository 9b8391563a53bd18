/*
 * Binds each track of the playlist to a row showing its title and description, and marks the
 * current track with bold text, the selected state and a highlight color. Row clicks and
 * long-press menus go to the listeners with the row's position at that moment. setPlaylist swaps
 * the whole list and redraws every row.
 */
package com.mitedor.usadonm;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, with the current track marked.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder>
{
	public interface TrackClickListener
	{
		void onTrackClick(int position);
	}

	public interface ContextMenuListener
	{
		void populateContextMenu(ContextMenu menu, int position);
	}

	static class TrackViewHolder extends RecyclerView.ViewHolder
	{
		final TextView title;
		final TextView description;
		/**
		 * The row's own background, put back when the row stops being the current track.
		 */
		final Drawable background;

		TrackViewHolder(final View row)
		{
			super(row);
			this.title = row.findViewById(R.id.track_row_title);
			this.description = row.findViewById(R.id.track_row_description);
			this.background = row.getBackground();
		}
	}

	private final Context context;
	private final TrackClickListener trackClickListener;
	private final ContextMenuListener contextMenuListener;
	public Playlist playlist;

	public PlaylistAdapter(final Context context, final TrackClickListener trackClickListener,
		final ContextMenuListener contextMenuListener, final Playlist playlist)
	{
		this.context = context;
		this.trackClickListener = trackClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(final Playlist playlist)
	{
		this.playlist = playlist;
		// Redraws every row, since both the tracks and the current index may differ.
		this.notifyDataSetChanged();
	}

	@Override
	public TrackViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
	{
		final View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.playlist_row, parent, false);
		final TrackViewHolder holder = new TrackViewHolder(row);
		row.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View view)
			{
				// The position is read when clicked, not when the holder was made, because
				// recycled holders show other rows; it can be RecyclerView.NO_POSITION while the
				// list is being updated.
				PlaylistAdapter.this.trackClickListener.onTrackClick(holder.getAdapterPosition());
			}
		});
		// A listener makes the row long-clickable; a long press then opens this menu.
		row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			@Override
			public void onCreateContextMenu(final ContextMenu menu, final View view,
				final ContextMenu.ContextMenuInfo menuInfo)
			{
				PlaylistAdapter.this.contextMenuListener.populateContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(final TrackViewHolder holder, final int position)
	{
		final AudioItem item = this.playlist.getItem(position);
		final boolean current = this.playlist.isCurrentIndex(position);
		holder.title.setText(item.title);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(item.description);
		// Every property is set in both cases because holders are recycled; a row that was current
		// would otherwise keep its bold text or highlight.
		holder.itemView.setSelected(current);
		// Current rows get a new color drawable; others get back the background saved when the
		// holder was made.
		if (current)
			ViewCompat.setBackground(holder.itemView,
				new ColorDrawable(ContextCompat.getColor(this.context, R.color.current_track)));
		else
			ViewCompat.setBackground(holder.itemView, holder.background);
	}

	@Override
	public int getItemCount()
	{
		// No playlist means no rows, so binding never runs before one is set.
		return this.playlist != null ? this.playlist.size() : 0;
	}
}
