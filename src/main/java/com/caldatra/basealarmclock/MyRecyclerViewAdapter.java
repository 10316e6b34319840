package com.caldatra.basealarmclock;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Rows mirror mData by position; enabled and selected flags live on the model objects and must be
 * changed there so rebinding shows them.
 */
class MyRecyclerViewAdapter extends RecyclerView.Adapter<MyRecyclerViewAdapter.ViewHolder> {

    private List<StreamingModel> mData;
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;
    final String MyPREFERENCES = "MyPrefs" ;
    final String MyPREFS_SongsSetKey = "SongsSetKey";
    private SharedPreferences sharedPreferences;
    private Context mContext;

    // data is passed into the constructor
    MyRecyclerViewAdapter(Context context, List<StreamingModel> data) {

        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
        this.mContext = context;
        // Must be the same preferences file and key that the rest of the app reads, or disabled
        // songs would not be honoured.
        sharedPreferences = this.mContext.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.recyclerview_row, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        StreamingModel aSong = mData.get(position);
        String myText = aSong.fileName;
        holder.myTextView.setText(myText);

        sharedPreferences.getStringSet(MyPREFS_SongsSetKey, new HashSet<String>());
        // Set from the model on every bind, because recycled holders keep the previous row's
        // checked state.
        holder.myRadioButton.setChecked(aSong.isSelected);

        holder.mySwitch.setChecked(aSong.isEnabled);
        MainLogger.debugLog("MyRecyclerView", "Position " + position + " is " + aSong.isEnabled  + ". Song: " + aSong.fileName, Log.INFO);

        if(!aSong.isEnabled)
            MainLogger.debugLog("MyRecyclerViewAdapter", mContext.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE).getStringSet(MyPREFS_SongsSetKey, new HashSet<String>()).toString(), Log.INFO);
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return mData.size();
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView myTextView;
        CheckBox mySwitch;
        RadioButton myRadioButton;

        ViewHolder(View itemView) {
            super(itemView);
            myTextView = itemView.findViewById(R.id.tvSongName);
            itemView.setOnClickListener(this);
            mySwitch = (CheckBox) itemView.findViewById(R.id.checkBoxSongEnabled);
            myRadioButton = (RadioButton) itemView.findViewById(R.id.radioButtonSongSelect);
            sharedPreferences.getStringSet(MyPREFS_SongsSetKey, new HashSet<String>());
            getLayoutPosition();


            // Unchecking adds the song's stream URI to the stored set of disabled songs; checking
            // removes it. The model flag is updated too, so the next bind agrees with storage.
            mySwitch.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View view) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    boolean isEnabled = ((CheckBox) view).isChecked();

                    // The set holds the disabled songs; copy it so the stored instance is not modified in place
                    Set<String> list = new HashSet<String>(sharedPreferences.getStringSet(MyPREFS_SongsSetKey, new HashSet<String>()));

                    if(!isEnabled) {
                        // getAdapterPosition() returns NO_POSITION (-1) while a row is being
                        // removed or laid out again; such a click is ignored above.
                        list.add(mData.get(getAdapterPosition()).uriStream.toString());
                    } else {
                        list.remove(mData.get(getAdapterPosition()).uriStream.toString());
                    }

                    mData.get(getAdapterPosition()).isEnabled = isEnabled;

                    // commit writes synchronously, so the new set is stored before the handler
                    // returns.
                    sharedPreferences.edit().putStringSet(MyPREFS_SongsSetKey, list).commit();

                }
            });

            myRadioButton.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View view) {
                if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                if (mClickListener != null) {
                    mClickListener.onItemClick(view, getAdapterPosition());
                }
                radioUpdate(getAdapterPosition());

                }
            });
        }

        @Override
        public void onClick(View view) {

            // Row clicks change the selection only when a listener is attached; the radio button
            // itself always does.
            if (mClickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                mClickListener.onItemClick(view, getAdapterPosition());
                radioUpdate(getAdapterPosition());
            }
        }
    }

    /**
     * Keeps exactly one song selected: all flags are cleared, then the chosen one is set. The full
     * rebind is needed because the previously selected row may be anywhere in the list.
     */
    private void radioUpdate(int position) {

        // We set the isSelected parameter to false for all songs.
        for(StreamingModel s: mData) {
            s.isSelected = false;
        }

        // Then we turn on this specific one
        mData.get(position).isSelected = true;

        notifyDataSetChanged();
    }

    // allows clicks events to be caught
    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // convenience method for getting data at click position
    StreamingModel getItem(int id) {

            return mData.get(id);

    }

    // callback for row click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
