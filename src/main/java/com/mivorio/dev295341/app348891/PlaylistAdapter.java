/*
 * Binds a Playlist's AudioItems to RecyclerView rows that show a title, a description and a play
 * marker. onCreateViewHolder inflates the row layout, and each TrackViewHolder finds its child
 * views once and reports clicks and context-menu requests through the adapter's two listeners.
 * onBindViewHolder fills those views from the playlist, and the playlist's current index and
 * playback state pick the marker icon. setPlaylist swaps the data and rebinds every row, and a
 * null playlist shows an empty list.
 */
package com.mivorio.dev295341.app348891;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public final class PlaylistAdapter extends RecyclerView.Adapter
{
   private Playlist playlist;

   /**
    * When true, a description is parsed as HTML and shown as its plain text; when false, it is
    * shown as is.
    */
   private boolean htmlDescriptions;

   private final int itemLayoutRes;

   private OnItemClickListener clickListener;

   private OnItemContextMenuListener contextMenuListener;

   /**
    * Format string from R.string.track_n, used to number rows with no title; "Track %d" is the
    * fallback if it is null.
    */
   private String trackFormat;

   private LayoutInflater inflater;

   public PlaylistAdapter(Context context,
                          OnItemClickListener clickListener,
                          OnItemContextMenuListener contextMenuListener,
                          Playlist playlist,
                          int itemLayoutRes)
   {
      super();

      this.inflater = LayoutInflater.from(context);
      this.playlist = playlist;
      this.itemLayoutRes = itemLayoutRes;
      this.trackFormat = context.getResources().getString(R.string.track_n);
      this.clickListener = clickListener;
      this.contextMenuListener = contextMenuListener;
   }

   /**
    * Returns null when there is no playlist; otherwise the playlist resolves the position.
    */
   public final Object getItem(int position)
   {
      if(playlist != null)
      {
         return playlist.getItem(position);
      }
      return null;
   }

   /**
    * Accepts null, which makes getItemCount return 0; notifyDataSetChanged makes every visible row
    * rebind against the new data.
    */
   public final void setPlaylist(Playlist playlist)
   {
      this.playlist = playlist;
      notifyDataSetChanged();
   }

   @Override
   public final int getItemCount()
   {
      if( playlist != null )
         return playlist.size();
      return 0;
   }

   @Override
   public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
   {
      // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
      // only so the layout params resolve.
      View itemView = LayoutInflater.from(parent.getContext()).inflate(itemLayoutRes, parent, false);
      return new TrackViewHolder(itemView);
   }

   @Override
   public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
   {
      // The cast holds because onCreateViewHolder only ever creates TrackViewHolder instances.
      TrackViewHolder trackHolder = (TrackViewHolder)holder;

      // just in case
      if( playlist == null || trackHolder == null ) return;

      AudioItem item = playlist.getItem(position);
      if(item != null)
      {
         if(trackHolder.titleView != null)
         {
            // if the title string is not empty
            if(item.title != null && item.title.length() > 0)
            {
               // set it to title view
               trackHolder.titleView.setText(item.title);
            }
            else
            {
               // else, if we have more than one track, number it
               if(getItemCount() > 1)
               {
                  // Numbering is 1-based, so the row at position 2 gets the format applied to 3,
                  // e.g. "Track 3" with the fallback.
                  trackHolder.titleView.setText(String.format( (trackFormat != null ? trackFormat : "Track %d"), (position + 1)));
               }
               else
               {
                  // with only one track, set default title
                  trackHolder.titleView.setText(R.string.single_track_default_title);
               }
            }
         }

         // Every branch sets both text and visibility, so a recycled row never keeps an earlier
         // item's description or hidden state.
         if(trackHolder.descriptionView != null)
         {
            // if we have HTML text and we want html text
            if(htmlDescriptions)
            {
               // and there is text
               if(item.description != null && item.description.length() > 0)
               {
                  // display it
                  trackHolder.descriptionView.setText(Html.fromHtml(item.description).toString());
                  trackHolder.descriptionView.setVisibility(View.VISIBLE);
               }
               // if no text, hide the description view to save screen estate
               else
               {
                  trackHolder.descriptionView.setText("");
                  trackHolder.descriptionView.setVisibility(View.GONE);
               }
            }
            // or we have a description and we want it
            else if(item.description != null && item.description.length() > 0)
            {
               // show it
               trackHolder.descriptionView.setText(item.description);
               trackHolder.descriptionView.setVisibility(View.VISIBLE);
            }
            else
            {
               // if there is nothing, hide the view
               trackHolder.descriptionView.setText("");
               trackHolder.descriptionView.setVisibility(View.GONE);
            }
         }

         if(trackHolder.playMarkerView != null)
         {
            // The current row shows the stop icon when Stopped, the pause icon when Paused and the
            // play icon for any other state. Other rows use INVISIBLE rather than GONE, so the
            // marker keeps its space and the rows stay aligned.
            if(playlist.isCurrent(position))
            {
               if(playlist.state == AudioService.PlaybackState.Stopped)
                  trackHolder.playMarkerView.setImageResource(R.drawable.ic_stop_black_24dp);
               else if(playlist.state == AudioService.PlaybackState.Paused)
                  trackHolder.playMarkerView.setImageResource(R.drawable.ic_pause_circle_outline_black_24dp);
               else
                  trackHolder.playMarkerView.setImageResource(R.drawable.ic_play_circle_outline_black_24dp);
               trackHolder.playMarkerView.setVisibility(View.VISIBLE);
            }
            else
            {
               trackHolder.playMarkerView.setVisibility(View.INVISIBLE);
            }
         }
      }
      else
      {
         if(trackHolder.titleView != null)
         {
            // For a null item at position 4, the title reads "Error: item 4 is null".
            trackHolder.titleView.setText("Error: item " + position + " is null");
         }
         if(trackHolder.descriptionView != null)
         {
            trackHolder.descriptionView.setText("");
         }
      }
   }

   @Override
   public final long getItemId(int position)
   {
      // The id is the position itself, so an item's id changes whenever it moves in the list.
      return position;
   }

   public interface OnItemClickListener
   {
      void onItemClick(int position);
   }

   public interface OnItemContextMenuListener
   {
      void onItemContextMenu(ContextMenu menu, int position);
   }

   public final class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
   {
      TextView titleView = null;

      TextView descriptionView = null;

      ImageView playMarkerView = null;

      public TrackViewHolder(View itemView)
      {
         super(itemView);

         // The holder is its own click and context-menu listener, so both events reach the
         // adapter's listeners from here.
         itemView.setOnClickListener(this);
         itemView.setOnCreateContextMenuListener(this);
         this.titleView = (TextView)itemView.findViewById(R.id.title);
         this.descriptionView = (TextView)itemView.findViewById(R.id.description);
         this.playMarkerView = (ImageView)itemView.findViewById(R.id.play_marker);
      }

      @Override
      public final void onClick(View v)
      {
         // The position is read at click time rather than at bind time, so it follows later
         // changes to the list; it is passed on unchecked.
         int position = this.getAdapterPosition();

         clickListener.onItemClick(position);
      }

      @Override
      public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
      {
         int position = this.getAdapterPosition();
         contextMenuListener.onItemContextMenu(menu, position);
      }
   }
}
