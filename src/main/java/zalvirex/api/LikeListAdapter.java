/*
 * Binds each UserItem to a likelistrow view, one adapter instance per list. items is the caller's
 * list itself, so changes to it show once the adapter is notified.
 */
package zalvirex.api;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The rows of ViewLikesNoLikes' two lists: each user's nickname and @username.
 */
public class LikeListAdapter extends RecyclerView.Adapter<LikeListAdapter.UserViewHolder> {

    ArrayList<UserItem> items;

    public LikeListAdapter(ArrayList<UserItem> items) {
        this.items = items;
    }

    static class UserViewHolder extends RecyclerView.ViewHolder {
        TextView nickName, userName;

        UserViewHolder(View v) {
            super(v);
            nickName = v.findViewById(R.id.likenickname);
            userName = v.findViewById(R.id.likeusername);
        }
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new UserViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.likelistrow, parent, false));
    }

    @Override
    public void onBindViewHolder(UserViewHolder holder, int position) {
        UserItem item = items.get(position);
        holder.nickName.setText(item.nickName);
        holder.userName.setText(item.userName);
        // The @username line is hidden when empty and made visible otherwise, since a recycled
        // holder may have hidden it for an earlier user.
        holder.userName.setVisibility(item.userName.length() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
