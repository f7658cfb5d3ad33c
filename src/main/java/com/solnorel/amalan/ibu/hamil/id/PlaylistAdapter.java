/*
 * Shows a playlist in a RecyclerView: one row per track, from the row layout the screen gives,
 * with the track's title and description; the current track's row is activated and its title bold.
 * A tap reports the row to the ItemClickListener, and a long press opens the row's context menu,
 * which the ItemContextMenuListener fills.
 */
package com.solnorel.amalan.ibu.hamil.id;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	interface ItemClickListener {
		void onItemClick(int position);
	}

	interface ItemContextMenuListener {
		void onItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ItemContextMenuListener contextMenuListener;
	private final int rowLayoutRes;
	private Playlist playlist;

	PlaylistAdapter(Activity activity, ItemClickListener clickListener, ItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
		this.inflater = LayoutInflater.from(activity);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	// 	The AudioItem at the position, null when there is none
	Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		boolean current = position == playlist.currentIndex();
		holder.itemView.setActivated(current);
		holder.title.setText(item.title);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);

		// 	An empty description takes no room
		boolean hasDescription = item.description != null && item.description.length() > 0;
		holder.description.setText(item.description);
		holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

		final TextView title;
		final TextView description;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.item_title);
			description = (TextView) row.findViewById(R.id.item_description);
			row.setOnClickListener(this);
			// Registers the row for a context menu: a long press builds it through the screen.
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			contextMenuListener.onItemContextMenu(menu, getAdapterPosition());
		}
	}
}
