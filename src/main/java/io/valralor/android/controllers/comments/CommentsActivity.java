/*
 * Shows the comment thread for one item whose id arrives in the launching intent, and lets the
 * user post comments, replies, likes and dislikes. onCreate reads the id, builds the views, starts
 * the first load and wires the buttons. The response fills CommentsAdapter, which nests a
 * CommentsAdapterChild for each comment's answers. Sorting from the menu is allowed only after
 * canSort turns true, which happens after a non-empty load. The dialog from showDialog feeds
 * sendComment, and the like buttons feed sendLike, whose reply updates the shown counts locally.
 */
package io.valralor.android.controllers.comments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;

import io.valralor.android.R;
import io.valralor.android.controllers.BaseActivity;
import io.valralor.android.request.RequestModel;
import io.valralor.android.request.model.BaseResponse;
import io.valralor.android.request.model.Comments;
import io.valralor.android.utils.CommError;
import io.valralor.android.utils.UserAuth;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class CommentsActivity extends BaseActivity {

    RecyclerView recyclerView;
    CommentsAdapter commentsAdapter;
    TextView commentTitle;
    SwipeRefreshLayout swipeRefreshLayout;
    private static final String TAG = "CommentsActivity";

    private FloatingActionButton floatingActionButton;

    public static final String ARG_ID = "ARG_ID";
    private int id;
    /**
     * Stays false until the first non-empty list has been attached, so before then a sort choice
     * only checks the menu item; it is never set back to false.
     */
    boolean canSort = false;

    /**
     * Launches the screen for the given item id; getIntent builds the same intent for callers that
     * start it themselves.
     */
    public static void start(Context context, int id) {
        context.startActivity(getIntent(context, id));
    }

    public static Intent getIntent(Context context, int id) {
        return new Intent(context, CommentsActivity.class).putExtra(ARG_ID, id);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        setContentView(R.layout.comments_activity);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Falls back to 0 when the extra is missing; this one id is used for both loading and
        // posting comments.
        id = getIntent().getIntExtra(ARG_ID, 0);

        init();

        listeners();

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.comments_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menuCommentsBest:
                // The item is checked whether or not the sort ran; sorting needs the adapter's
                // list, which exists only once canSort is true.
                if(canSort)
                    commentsAdapter.sortByBest();
                item.setChecked(true);
                break;
            case R.id.menuCommentsNew:
                if(canSort)
                    commentsAdapter.sortByNew();
                item.setChecked(true);
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    //
    // Custom methods
    //

    /** Inicijalizacija **/
    private void init () {

        recyclerView = findViewById(R.id.commentsRecycler);
        // With no item animator, the notifyItemChanged calls from like and dislike redraw a row in
        // place with no change animation.
        recyclerView.setItemAnimator(null);
        swipeRefreshLayout = findViewById(R.id.swipeLayout);

        floatingActionButton = findViewById(R.id.fabComment);

        commentTitle = findViewById(R.id.commentTitle);

        swipeRefreshLayout.setRefreshing(true);

        commentsAdapter = new CommentsAdapter();

        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));

        loadData(id);

    }

    /** Click listeneri **/
    private void listeners () {

        floatingActionButton.setOnClickListener((view) -> {
            showDialog("comment", 0);
        });

        // A pull reloads the same id, and the list is replaced only when the response is
        // non-empty.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            loadData(id);
            swipeRefreshLayout.setRefreshing(true);
        });

    }

    /** RequestModel i punjenje adaptera **/
    private void loadData (int id) {

        // Fetches the comments for the given id and parses them into a Comments object holding the
        // list and a title.
        new RequestModel<Comments>(this, Request.Method.GET, "https://api.newsportal.example/api/v1/android/getComments/" + id, Comments.class, comments -> {

            // An empty list only shows a toast and stops the spinner, leaving the adapter, the
            // title and canSort as they were.
            if (comments.comments.size() < 1) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_comments), Toast.LENGTH_SHORT).show();
                swipeRefreshLayout.setRefreshing(false);
            } else {

                // The data goes into the adapter at once, but the adapter is attached, the title
                // set and sorting allowed only after a one-second delay posted on the list view.
                commentsAdapter.setComments(comments.comments);

                recyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        canSort = true;
                        swipeRefreshLayout.setRefreshing(false);
                        // The title is wrapped in double quotes, so a title Hello shows as
                        // "Hello".
                        commentTitle.setText("\"" + comments.title + "\"");
                        recyclerView.setAdapter(commentsAdapter);
                    }
                }, 1000);



            }

        }, error -> {
            swipeRefreshLayout.setRefreshing(false);
            Toast.makeText(getApplicationContext(), CommError.volleyErrorToString(error), Toast.LENGTH_SHORT).show();
        });

    }

    /**
     * Opens a dialog to write a comment. type is sent as given ("comment" from the floating
     * button, "reply" from a row) and commentId is the parent comment, 0 for none. The dialog
     * stays open until sendComment's request finishes.
     */
    public void showDialog(String type, int commentId) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        View view = getLayoutInflater().inflate(R.layout.custom_dialog, null);

        builder.setView(view);

        AlertDialog dialog = builder.show();

        boolean loggedIn = false;

        TextInputEditText name = view.findViewById(R.id.edit_name);
        TextInputEditText comment = view.findViewById(R.id.edit_comment);

        Button button = view.findViewById(R.id.button_comment);

        // Logged-in users get no name field and are not asked for a name.
        if(UserAuth.isLoggedIn(getApplicationContext())){
            name.setVisibility(View.GONE);
            loggedIn = true;
        }

        // Copied into a variable that is never reassigned, because the lambda below may only
        // capture effectively final locals and loggedIn is assigned twice.
        boolean finalLoggedIn = loggedIn;
        button.setOnClickListener(view1 -> {
            // Checks run in order and stop at the first failure: a name is required only when
            // logged out, then the comment must be 1 to 255 characters. For example, 256
            // characters shows the too-long toast and keeps the dialog open.
            if(name.getText().toString().length() < 1 && !finalLoggedIn){
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.enter_name), Toast.LENGTH_SHORT).show();
            } else if(comment.getText().toString().length() < 1){
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.insert_comment), Toast.LENGTH_SHORT).show();
            } else if(comment.getText().toString().length() > 255){
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.characters_too_long), Toast.LENGTH_SHORT).show();
            } else {
                sendComment(name.getText().toString(), comment.getText().toString(), type, dialog, commentId);
            }
        });

    }

    /**
     * Posts a like when type is true or a dislike when false for the comment id; position is the
     * row index read at click time and picks which row's count the adapter bumps.
     */
    public void sendLike(boolean type, String commentId, int position){

        new RequestModel<BaseResponse>(getApplicationContext(), Request.Method.POST, "https://api.newsportal.example/api/v1/android/setCommentLikeDislike/" + commentId, BaseResponse.class,
                new Response.Listener<BaseResponse>() {
                    @Override
                    public void onResponse(BaseResponse response) {
                        if(response != null){
                            // The local count changes only when the server returns a non-empty
                            // message, so a reply with an empty message leaves the shown numbers
                            // as they were.
                            if(!TextUtils.isEmpty(response.message)){
                                Toast.makeText(getApplicationContext(), response.message, Toast.LENGTH_SHORT).show();
                                commentsAdapter.updateComment(position, type);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), CommError.volleyErrorToString(error), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Starts from any parameters the base request supplies, or an empty map when it
                // supplies none, then adds type as like or dislike.
                Map<String, String> params = super.getParams();
                if (params == null) {
                    params = new HashMap<>();
                }

                if(type){
                    params.put("type", "like");
                } else {
                    params.put("type", "dislike");
                }

                return params;
            }
        };

    }

    /**
     * Posts a new comment or reply to the screen's item id, not to commentId. The dialog is
     * dismissed on success, on an empty reply and on error alike, and the shown list is not
     * reloaded.
     */
    private void sendComment (String name, String comment, String type, AlertDialog dialog, int commentId) {

        new RequestModel<BaseResponse>(getApplicationContext(), Request.Method.POST, "https://api.newsportal.example/api/v1/android/setComment/" + id, BaseResponse.class,
                response -> {
            // A toast appears only when the server sends a non-empty message.
            if(response != null && !TextUtils.isEmpty(response.message)){
                Toast.makeText(getApplicationContext(), response.message,Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            } else {
                dialog.dismiss();
            }
        }, error -> {
            dialog.dismiss();
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = super.getParams();
                if (params == null) {
                    params = new HashMap<>();
                }

                params.put("name", name);
                params.put("content", comment);
                params.put("type", type);

                // commentId is sent only when it is non-zero, so top-level comments from the
                // floating button carry no commentId field.
                if(commentId != 0){
                    params.put("commentId", String.valueOf(commentId));
                }

                return params;
            }
        };

    }

    // RecyclerView adapter

    class CommentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Holds the response's own list, so sorting reorders that list in place. It stays null
         * until setComments, and getItemCount turns that into 0 rows.
         */
        private ArrayList<Comments.Comment> comments;
        /**
         * Shared by every row's nested list, so answer views can be reused across rows.
         */
        private RecyclerView.RecycledViewPool viewPool = new RecyclerView.RecycledViewPool();

        public void setComments(ArrayList<Comments.Comment> comments) {
            this.comments = comments;
            notifyDataSetChanged();
        }

        /**
         * Adds one to the likes when type is true, otherwise to the dislikes, of the comment at
         * position, then redraws only that row; the new totals are not fetched from the server.
         */
        public void updateComment(int position, boolean type){
            if (type) {
                comments.get(position).likes++;
            } else {
                comments.get(position).dislikes++;
            }
            notifyItemChanged(position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


            return new CommentViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.comment_item, parent,false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            CommentViewHolder commentViewHolder = (CommentViewHolder) holder;

            Comments.Comment comment = comments.get(position);

            commentViewHolder.textViewUser.setText(comment.user_name);
            commentViewHolder.textViewTime.setText(comment.publish_date);
            commentViewHolder.textViewContent.setText(comment.content);
            commentViewHolder.likeNumber.setText(String.valueOf(comment.likes));
            commentViewHolder.dislikeNumber.setText(String.valueOf(comment.dislikes));

            //
            // Ako post ima podkomentare
            //

            if(comment.answers.size() > 0){
                // A new child adapter is created on every bind of a row that has answers; it reads
                // that comment's answers list directly.
                CommentsAdapterChild commentsAdapterChild = new CommentsAdapterChild(comment.answers);

                commentViewHolder.recyclerViewChild.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
                commentViewHolder.recyclerViewChild.setAdapter(commentsAdapterChild);
                commentViewHolder.recyclerViewChild.setRecycledViewPool(viewPool);

                // The answer count doubles as the expand toggle's text; a row with no answers
                // shows an empty label.
                commentViewHolder.showReplies.setText(String.valueOf(comment.answers.size()));
            } else {
                commentViewHolder.showReplies.setText("");
            }


            // Visibility and border come from the model's isExpanded flag, so a recycled holder
            // shows the state of the comment now bound rather than its previous one; the accent
            // colour marks an expanded row.
            commentViewHolder.recyclerViewChild.setVisibility(comment.isExpanded ? View.VISIBLE : View.GONE);
            commentViewHolder.cardView.setStrokeColor(comment.isExpanded ? getResources().getColor(R.color.accent) : Color.WHITE);

            commentViewHolder.replyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDialog("reply", comment.id);
                }
            });
            // The adapter position is read when the button is clicked, not when the row is bound,
            // so it still points at the right row after a sort.
            commentViewHolder.like.setOnClickListener(view -> {
                sendLike(true, String.valueOf(comment.id), holder.getAdapterPosition());
            });

            commentViewHolder.dislike.setOnClickListener(view -> {
                sendLike(false, String.valueOf(comment.id), holder.getAdapterPosition());
            });


        }

        @Override
        public int getItemCount() {
            return comments == null ? 0 : comments.size();
        }

        /**
         * Looks up the row's views once per holder. The answer toggle is wired here and reads the
         * current position on each click instead of capturing a comment.
         */
        class CommentViewHolder extends RecyclerView.ViewHolder {

            private TextView textViewContent, textViewTime, textViewUser, likeNumber, dislikeNumber;
            private AppCompatImageView replyButton;
            private RecyclerView recyclerViewChild;
            private View like, dislike;
            private TextView showReplies;

            private MaterialCardView cardView;

            CommentViewHolder(View itemView) {
                super(itemView);

                textViewContent = itemView.findViewById(R.id.commentContent);
                textViewTime = itemView.findViewById(R.id.commentTime);
                textViewUser = itemView.findViewById(R.id.commentUser);
                recyclerViewChild = itemView.findViewById(R.id.childRecycler);
                replyButton = itemView.findViewById(R.id.replyButton);
                cardView = itemView.findViewById(R.id.cardView);

                like = itemView.findViewById(R.id.likeContainer);
                dislike = itemView.findViewById(R.id.disslikeContainer);

                likeNumber = itemView.findViewById(R.id.likeNumber);
                dislikeNumber = itemView.findViewById(R.id.dislikeNumber);

                showReplies = itemView.findViewById(R.id.showReplies);

                showReplies.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Expands only a collapsed comment that has answers; every other click
                        // collapses the row. The flag is stored on the comment, so the next bind
                        // keeps the state.
                        if(!comments.get(getAdapterPosition()).isExpanded && comments.get(getAdapterPosition()).answers.size() > 0){
                            cardView.setStrokeColor(getResources().getColor(R.color.accent));
                            recyclerViewChild.setVisibility(View.VISIBLE);
                            comments.get(getAdapterPosition()).isExpanded = true;
                        } else {
                            recyclerViewChild.setVisibility(View.GONE);
                            cardView.setStrokeColor(Color.WHITE);
                            comments.get(getAdapterPosition()).isExpanded = false;
                        }

                    }
                });
            }
        }


        /**
         * Reorders the list by publish_date parsed as day-month-year hours:minutes, newest first,
         * then redraws the whole list.
         */
        public void sortByNew () {

            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");

            Collections.sort(comments, new Comparator<Comments.Comment>() {
                @Override
                public int compare(Comments.Comment comment, Comments.Comment comment2) {
                    try {
                        return simpleDateFormat.parse(comment2.publish_date).compareTo(simpleDateFormat.parse(comment.publish_date));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // Reached only when one of the two dates fails to parse; the stack trace is
                    // printed and the first comment is reported as the greater one.
                    return 1;
                }
            });
            notifyDataSetChanged();

        }

        public void sortByBest () {

            // Orders by likes, highest first: comment2.likes minus comment.likes is negative when
            // the first has more, so a comment with 7 likes sorts before one with 3 (3 - 7 = -4).
            Collections.sort(comments, (comment, comment2) -> comment2.likes - comment.likes);
            notifyDataSetChanged();

        }

    }


    /**
     * Displays the answers under one comment as read-only rows of user, time and content, with no
     * like, dislike or reply controls; each instance wraps one comment's answers list.
     */
    class CommentsAdapterChild extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ArrayList<Comments.Comment> comments;

        CommentsAdapterChild(ArrayList<Comments.Comment> comments) {
            this.comments = comments;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            return new CommentViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.comment_child_item, parent,false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            CommentViewHolder commentViewHolder = (CommentViewHolder) holder;

            Comments.Comment comment = comments.get(position);

            commentViewHolder.textViewUser.setText(comment.user_name);
            commentViewHolder.textViewTime.setText(comment.publish_date);
            commentViewHolder.textViewContent.setText(comment.content);


        }

        @Override
        public int getItemCount() {
            return comments == null ? 0 : comments.size();
        }

        class CommentViewHolder extends RecyclerView.ViewHolder {

            private TextView textViewContent, textViewTime, textViewUser;

            CommentViewHolder(View itemView) {
                super(itemView);

                textViewContent = itemView.findViewById(R.id.commentContent);
                textViewTime = itemView.findViewById(R.id.commentTime);
                textViewUser = itemView.findViewById(R.id.commentUser);


            }
        }
    }






}
