/*
 * Shows the recent-chat list of Notice rows. For each row it resolves a title and an icon from the
 * user or group store, builds a preview line from a draft or from the stored JSON message, and
 * shows the time and the unread count. A left swipe slides a row out to reveal its delete button;
 * the shared move and offet flags and mMoveJid follow that one row across touch events and
 * animation callbacks. Clicks and deletes go to the MoveListenner, which must be set through
 * setMoveListenner before rows are tapped. A notice whose group no longer exists is removed once
 * and announced by broadcast.
 */
package com.selvono.im.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selvono.AppContext;
import com.selvono.im.entity.Group;
import com.selvono.im.entity.Notice;
import com.selvono.im.entity.User;
import com.selvono.im.manager.GroupManager;
import com.selvono.im.manager.IMMsgCenter;
import com.selvono.im.manager.NoticeManager;
import com.selvono.im.manager.UserManager;
import com.selvono.im.util.DatePatternUtils;
import com.selvono.im.util.ExpressionUtil;
import com.selvono.im.util.IMPubConstant;
import com.selvono.im.util.IMPubUtil;
import com.selvono.im.util.Util;
import com.selvono.utils.LogUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.panda.safe.R;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatHisAdapter extends LazyAdapter {

    private Context mContext;
    private List<Notice> inviteUsers;

    /**
     * True while a slide animation runs; swipes are ignored until the animation in offetDistance
     * ends.
     */
    private boolean move = false;
    /**
     * True while a row stays slid open with its delete button shown; the next touch down on any
     * row slides it back.
     */
    private boolean offet = false;
    /**
     * Slide width, which the constructor sets to 60 dp converted to pixels.
     */
    private int moveDistance = 0;
    /**
     * Notice id of the row last swiped open, used to find its views again for the slide back.
     */
    private String mMoveJid;
    private ListView mListView;
    private MoveListenner mMoveListenner;
    /**
     * Tracks by object identity which notices have already triggered removal, so repeated getView
     * calls for the same Notice broadcast and delete only once. Two separate Notice objects are
     * counted separately even if their fields match.
     */
    private final Set<Notice> removedNotices = Collections.newSetFromMap(new IdentityHashMap<Notice, Boolean>());

    public ChatHisAdapter(Context mContext, List<Notice> lists, ListView listView) {
        this.mContext = mContext;
        this.inviteUsers = lists;
        mListView = listView;
        moveDistance = Util.dip2px(mContext, 60);
    }

    @Override
    public void notifyDataSetChanged() {
        // Resizes the list view to the total height of its children before the data change is
        // published.
        IMPubUtil.setListViewHeightBasedOnChildren(mListView);
        super.notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return inviteUsers != null ? inviteUsers.size() : 0;
    }

    @Override
    public Notice getItem(int position) {
        return inviteUsers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            holder = new Holder();
            convertView = View.inflate(mContext, R.layout.kim_item_chat_his, null);
            holder.newTitle = (TextView) convertView.findViewById(R.id.new_title);
            holder.available = (TextView) convertView.findViewById(R.id.chat_available_tv);
            holder.itemIcon = (ImageView) convertView.findViewById(R.id.new_icon);
            holder.newContent = (TextView) convertView.findViewById(R.id.new_content);
            holder.newDate = (TextView) convertView.findViewById(R.id.new_date);
            holder.paopao = (TextView) convertView.findViewById(R.id.paopao);
            holder.delete = (TextView) convertView.findViewById(R.id.recent_chat_item_delete);
            holder.chatLayout = (LinearLayout) convertView.findViewById(R.id.recent_chat_layout);
            holder.tvDraft = (TextView) convertView.findViewById(R.id.tv_draft);
            holder.ivContentIcon = (ImageView) convertView.findViewById(R.id.iv_content_icon);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        final Notice notice = inviteUsers.get(position);
        if (notice != null) {
            ImageLoader.getInstance().cancelDisplayTask(holder.itemIcon);
            // Type 0 and type -1 rows take their title from the user store; only type 0 loads the
            // user's avatar, and type -1 always shows the message icon.
            if ((notice.type == 0) || (-1 == notice.type)) {
                User user = UserManager.getInstance(mContext).getUserById(notice.id);
                holder.newTitle.setText(user.getName());
                holder.available.setVisibility(View.GONE);
                if (notice.type == 0) {
                    String imagUrl = user.imgUrl;
                    ImageView imageView = holder.itemIcon;
                    // A blank URL, or one equal to the bare base path, falls back to the default
                    // avatar; a value without "http" is appended to the employee image base path.
                    if (!TextUtils.isEmpty(imagUrl) && !imagUrl.equals(IMMsgCenter.empImgAddrPath)) {
                        if (!imagUrl.contains("http")) {
                            imagUrl = IMMsgCenter.empImgAddrPath + user.imgUrl;
                        }
                        // Passing false to ImageViewAware keeps the loader from using the view's
                        // measured size as the target size.
                        ImageLoader.getInstance().displayImage(imagUrl, new ImageViewAware(imageView, false), AppContext.getInstance().getOptions(R.drawable.ic_list_man));
                    } else {
                        imageView.setImageResource(R.drawable.ic_list_man);
                    }
                } else {
                    holder.itemIcon.setImageResource(R.drawable.ic_xx_mesege);
                }
            } else if (1 == notice.type) {
                Group group = GroupManager.getInstance(mContext).getGroup(notice.id);
                // When the group no longer exists, its history is deleted and the row position is
                // broadcast once. The row shows no title and the group icon.
                if (group == null) {
                    if (removedNotices.add(notice)) {
                        Intent intentToKim = new Intent(IMPubConstant.ACTION_DELETE_GROUP_NOTICE_HISTORY);
                        intentToKim.putExtra("position", position);
                        mContext.sendBroadcast(intentToKim);
                        NoticeManager.getInstance(mContext).delChatNoticeHisWithSb(notice.id);
                    }
                    holder.newTitle.setText("");
                    holder.available.setVisibility(View.GONE);
                    holder.itemIcon.setImageResource(R.drawable.ic_top_group);
                } else {
                    holder.newTitle.setText(group != null ? group.name : "unknown");
                    holder.available.setVisibility(View.GONE);
                    holder.itemIcon.setImageResource(R.drawable.ic_top_group);
                }
            } else if (2 == notice.type) {
                Group group = GroupManager.getInstance(mContext).getGroup(notice.id);
                if (group == null) {
                    if (removedNotices.add(notice)) {
                        NoticeManager.getInstance(mContext).delChatNoticeHisWithSb(notice.id);
                        Intent intentToKim = new Intent(IMPubConstant.ACTION_DELETE_GROUP_NOTICE_HISTORY);
                        intentToKim.putExtra("position", position);
                        mContext.sendBroadcast(intentToKim);
                    }
                    holder.newTitle.setText("");
                    holder.available.setVisibility(View.GONE);
                    holder.itemIcon.setImageResource(R.drawable.ic_top_discussion);
                } else {
                    holder.newTitle.setText(group != null ? group.name : "unknown");
                    holder.available.setVisibility(View.GONE);
                    holder.itemIcon.setImageResource(R.drawable.ic_top_discussion);
                }
            }
            // Rows with a positive topWeight get a light green background and all others white;
            // the color is set on every bind because rows are recycled.
            if (notice.topWeight > 0) {
                holder.chatLayout.setBackgroundColor(Color.parseColor("#eeffee"));
            } else {
                holder.chatLayout.setBackgroundColor(Color.parseColor("#ffffff"));
            }
            try {
                String content;
                // A non-empty draft takes precedence and is shown with the draft marker; otherwise
                // the preview comes from the JSON in content.
                if(notice.draft.length()>0){
                    holder.tvDraft.setVisibility(View.VISIBLE);
                    content = notice.draft;
                }else {
                    JSONObject jsonContent = new JSONObject(notice.content);
                    content = jsonContent.optString("content", "");
                    // A missing type counts as plain text. Text and system messages keep their
                    // content, while images, files, audio and shares show only a type icon with
                    // empty text.
                    String type = jsonContent.optString("type", "IM_txt");
                    if (type.equals("IM_txt") || type.equals("sys")) {
                        holder.ivContentIcon.setVisibility(View.GONE);
                    } else {
                        content = "";
                        holder.ivContentIcon.setVisibility(View.VISIBLE);
                        if (type.equals("IM_img")) {
                            holder.ivContentIcon.setImageResource(R.drawable.ic_list_talk_state_pic);
                        } else if (type.equals("IM_file")) {
                            holder.ivContentIcon.setImageResource(R.drawable.ic_list_talk_state_file);
                        } else if (type.equals("IM_audio")) {
                            holder.ivContentIcon.setImageResource(R.drawable.ic_list_talk_state_mic);
                        } else if (type.equals("IM_share")) {
                            holder.ivContentIcon.setImageResource(R.drawable.ic_list_talk_state_pic);
                        }
                    }
                    // Group and discussion rows are prefixed with the sender unless the sender is
                    // "kingnode": sender s1 with content "hi" gives "s1:hi".
                    if ((1 == notice.type) || (2 == notice.type)) {
                        if (!"kingnode".equals(notice.sender)) {
                            content = notice.sender + ":" + content;
                        }
                    }
                    holder.tvDraft.setVisibility(View.GONE);
                }
                // Matches the expression codes k_n_d_f000 to k_n_d_f099 and k_n_d_f100 to
                // k_n_d_f107. When any code is present, the text is rendered with faces at 16 dp
                // after a trailing space is appended; if the conversion fails, the error is logged
                // and the earlier text stays.
                String zhengze = "k_n_d_f0[0-9]{2}|k_n_d_f10[0-7]";
                Pattern p = Pattern.compile(zhengze);
                if (content != null && p.matcher(content).find()) {
                    try {
                        int px = Util.dip2px(mContext, 16);
                        SpannableString spannableString = ExpressionUtil.txtToFace(mContext, content + " ", zhengze, px, px);
                        holder.newContent.setText(spannableString);
                    } catch (Exception e) {
                        LogUtil.exception(e);
                    }

                } else {
                    holder.newContent.setText(content);
                }
            } catch (JSONException e) {
                holder.newContent.setText("");
            }
            holder.newDate.setText(DatePatternUtils.getFormatTime(new Date(notice.time)));
            // The unread badge appears only when the count is positive.
            if (notice.msgCount > 0) {
                holder.paopao.setText(notice.msgCount + "");
                holder.paopao.setVisibility(View.VISIBLE);
            } else {
                holder.paopao.setVisibility(View.GONE);
            }

            // The tags carry the notice id so that offetDistance can find this row's delete button
            // and layout with findViewWithTag. They are rewritten on every bind because rows are
            // recycled, and each bind starts with the delete button hidden.
            holder.delete.setVisibility(View.GONE);
            holder.delete.setTag("delete" + notice.id);
            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mMoveListenner.deleteItem(notice);
                }
            });

            holder.chatLayout.setTag("move" + notice.id);
            holder.chatLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mMoveListenner.onclickItem(notice);
                }
            });

            try {
                // Clears any fill-after translation left by an earlier slide, so a recycled row
                // starts in place.
                holder.chatLayout.clearAnimation();
                final Holder holder1 = holder;
                holder.chatLayout.setOnTouchListener(new View.OnTouchListener() {
                    private int lastX = 0;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            // A touch down first hides the keyboard. If a row is slid open, the
                            // touch only slides it back and is consumed, and while an animation
                            // runs every touch down is consumed.
                            case MotionEvent.ACTION_DOWN:
                                //取消输入法
                                hindInput();
                                if (!move) {
                                    if (offet) {
                                        setFlybackMove(mMoveJid);
                                        return true;
                                    }
                                    lastX = (int) event.getX();
                                    break;
                                }
                                return true;
                            case MotionEvent.ACTION_MOVE:
                                if (move || offet) {
                                    break;
                                }

                                int x = (int) event.getX();
                                // A leftward drag of more than 30 px from the touch-down point
                                // opens this row: it records the id, marks a slide as running and
                                // animates by minus the slide width.
                                if (lastX - x > 30) {
                                    mMoveJid = notice.id;
                                    ChatHisAdapter.this.setMove(true);
                                    holder1.delete.setVisibility(View.GONE);
                                    offetDistance(mMoveJid, -moveDistance);
                                    return true;
                                }
                                break;
                            case MotionEvent.ACTION_UP:
                                // Consuming the up event while a row is sliding or open keeps the
                                // row's click listener from firing.
                                if (move || offet) {
                                    return true;
                                }
                                break;
                        }
                        return false;
                    }
                });
            } catch (Exception e) {
                LogUtil.exception(e);
            }
        }
        return convertView;
    }

    public void setMoveListenner(MoveListenner moveListenner) {
        mMoveListenner = moveListenner;
    }

    /**
     * Slides the row with the given notice id. A negative offset moves it from 0 to offset to open
     * it, and a positive one moves it from -offset back to 0 to close it. Nothing happens if that
     * row's views are not on screen. The 300 ms animation keeps its end position; when it ends,
     * move is cleared, offet and the delete button's visibility follow the direction, and the
     * listener is told through showDeleteView.
     */
    public void offetDistance(String jid, final int offset) {
        final TextView viewTxt = (TextView) mListView.findViewWithTag("delete" + jid);
        final LinearLayout layout = (LinearLayout) mListView.findViewWithTag("move" + jid);
        if (viewTxt == null || layout == null) {
            return;
        }
        TranslateAnimation animation;
        if (offset < 0) {
            animation = new TranslateAnimation(0, offset, 0, 0);
        } else {
            animation = new TranslateAnimation(-offset, 0, 0, 0);
        }
        animation.setDuration(300);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                ChatHisAdapter.this.setMove(false);
                if (offset > 0) {
                    ChatHisAdapter.this.setOffet(false);
                    viewTxt.setVisibility(View.GONE);
                    mMoveListenner.showDeleteView(false);
                } else {
                    ChatHisAdapter.this.setOffet(true);
                    viewTxt.setVisibility(View.VISIBLE);
                    mMoveListenner.showDeleteView(true);
                }
            }
        });
        layout.startAnimation(animation);
    }

    public void setMove(boolean m) {
        move = m;
    }

    public boolean isMove() {
        return move;
    }


    public void setOffet(boolean o) {
        offet = o;
    }

    public boolean isOffet() {
        return offet;
    }

    public String getMoveJid() {
        return mMoveJid;
    }

    /**
     * Closes the given row by animating it back the full slide width; without a list view it does
     * nothing.
     */
    public void setFlybackMove(String jid) {
        if (null != mListView) {
            offetDistance(jid, moveDistance);
        }
    }

    /**
     * Hides the soft keyboard. It needs an Activity context with a focused view; otherwise the
     * exception is logged and nothing happens.
     */
    public void hindInput() {
        try {
            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(((Activity) mContext).getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            LogUtil.exception(e);
        }
    }

    /**
     * Returns true only if the path exists; any exception while checking gives false.
     */
    public boolean fileIsExists(String strFile) {
        try {
            File f = new File(strFile);
            if (!f.exists()) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    class Holder {
        ImageView itemIcon;
        TextView newTitle;
        TextView newContent;
        TextView newDate;
        TextView paopao;
        TextView delete;
        TextView available;
        LinearLayout chatLayout;
        TextView tvDraft;
        ImageView ivContentIcon;
    }
}
