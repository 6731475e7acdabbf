/*
 * Binds a caller-owned list of UserItem into RecyclerView rows, and getItem lets the touch
 * listener map a tapped position back to its user. The list is held, not copied, so after changing
 * it the caller must use the adapter's notify methods.
 */
package zalvirex.api;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The rows of the users picker (Users): each user's nickname and @username. Taps are handled by
 * the list's touch listener in Users.
 */
public class UserListAdapter extends RecyclerView.Adapter<UserListAdapter.UserViewHolder> {

    private final ArrayList<UserItem> users;

    public UserListAdapter(ArrayList<UserItem> users) {
        this.users = users;
    }

    /**
     * The index is the adapter position; a position outside the list throws
     * IndexOutOfBoundsException.
     */
    public UserItem getItem(int position) {
        return users.get(position);
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new UserViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.userlistrow, parent, false));
    }

    @Override
    public void onBindViewHolder(UserViewHolder holder, int position) {
        UserItem user = users.get(position);
        // Text and alpha are set on every bind, because a recycled row still shows the previous
        // user's values.
        holder.nickName.setText(user.nickName);
        // The "@" is added only for display.
        holder.userName.setText("@" + user.userName);
        // A user who can't be picked is shown greyed.
        holder.itemView.setAlpha(user.mentionId.equals("-1") ? 0.4f : 1f);
    }

    /**
     * Finds the two text views once per inflated row, so binding only sets their text.
     */
    static class UserViewHolder extends RecyclerView.ViewHolder {
        final TextView nickName, userName;

        UserViewHolder(View view) {
            super(view);
            nickName = view.findViewById(R.id.usernickname);
            userName = view.findViewById(R.id.userusername);
        }
    }
}
