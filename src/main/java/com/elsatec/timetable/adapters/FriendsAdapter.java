package com.elsatec.timetable.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.elsatec.timetable.MainActivity;
import com.elsatec.timetable.R;
import com.elsatec.timetable.objects.Note;

import java.util.List;

/**
 * Lists the friends in the end drawer. Each Note holds one friend: title is the nickname, body the
 * avatar URL and footer the uid. Tapping a row selects it and shows its actions: view the shared
 * timetable, import it, or remove the friend.
 */
public class FriendsAdapter extends RecyclerView.Adapter<FriendsAdapter.FriendViewHolder> {

    MainActivity activity;
    List<Note> friends;
    int selectedPosition = -1;

    public FriendsAdapter(MainActivity activity, List<Note> friends) {
        this.activity = activity;
        this.friends = friends;
    }

    public class FriendViewHolder extends RecyclerView.ViewHolder {
        LinearLayout row, actions;
        ImageView avatarView;
        TextView nameView, showButton, importButton, removeButton;

        private FriendViewHolder(View view) {
            super(view);

            row = view.findViewById(R.id.navigationFriendRow);
            actions = view.findViewById(R.id.navigationFriendActions);
            avatarView = view.findViewById(R.id.navigationFriendAvatar);
            nameView = view.findViewById(R.id.navigationFriendName);
            showButton = view.findViewById(R.id.navigationFriendShow);
            importButton = view.findViewById(R.id.navigationFriendImport);
            removeButton = view.findViewById(R.id.navigationFriendRemove);
        }
    }

    public void clearSelection() {
        selectedPosition = -1;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return friends.size();
    }

    @Override
    public void onBindViewHolder(FriendViewHolder holder, int position) {
        Note friend = friends.get(position);
        holder.nameView.setText(friend.title);
        Glide.with(activity).load(friend.body)
                .apply(RequestOptions.circleCropTransform().placeholder(R.drawable.empty_user))
                .into(holder.avatarView);

        holder.actions.setVisibility(position == selectedPosition ? View.VISIBLE : View.GONE);
        // A second tap on the selected row hides its actions again.
        holder.row.setOnClickListener(v -> {
            selectedPosition = holder.getAdapterPosition() == selectedPosition ? -1 : holder.getAdapterPosition();
            notifyDataSetChanged();
        });
        // The friend's timetable is shown behind the interstitial, with the friends drawer closed.
        holder.showButton.setOnClickListener(v -> {
            activity.closeEndDrawer();
            activity.showInterstitialAd();
            activity.showFriendTimetable(friend);
        });
        holder.importButton.setOnClickListener(v -> activity.importFriendTimetable(friend));
        holder.removeButton.setOnClickListener(v -> activity.confirmRemoveFriend(friend));
    }

    @Override
    public FriendViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(activity).inflate(R.layout.navigation_friend_row, viewGroup, false);
        return new FriendViewHolder(view);
    }
}
