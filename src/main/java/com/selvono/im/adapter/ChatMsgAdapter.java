/*
 * Binds a list of IMMessage objects to chat rows in a ListView. Each row shows either a system
 * notice or a bubble, on the left for received messages and on the right for sent ones, holding
 * text, image, voice, file or share content plus a send-status area. getView caches each row's
 * views in a Holder and stores the chosen side in msg.param, so the file-transfer callbacks from
 * handleFile and the voice animation handler can update that same row later. Voice playback is
 * spread over the fields mediaPlayer, playState, isPlay, curPlayMsg, recordHandler and pool. A
 * click starts a pool task that posts a tick every 500 ms to animate the play icon, while
 * playMusic prepares and plays the clip on a separate thread. When a clip finishes, playback moves
 * on to the next unread received voice message. Clicks also mark messages read locally and report
 * them through updataUnReadCount, which passes the group id only when chattype is 1 or 2.
 */
package com.selvono.im.adapter;

import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.text.ParcelableSpan;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selvono.AppContext;
import com.selvono.app.other.WebViewActivity;
import com.selvono.im.activity.ChatActivity;
import com.selvono.im.activity.EmpInfoActivity;
import com.selvono.im.activity.ImageViewPagerActivity;
import com.selvono.im.activity.UnreadMembersActivity;
import com.selvono.im.entity.IMMessage;
import com.selvono.im.entity.User;
import com.selvono.im.listener.HeadPortraitLongClickListener;
import com.selvono.im.listener.OhterLongClickListener;
import com.selvono.im.listener.TxtLongClickListener;
import com.selvono.im.manager.IMFileManager;
import com.selvono.im.manager.IMMsgCenter;
import com.selvono.im.manager.MessageManager;
import com.selvono.im.manager.UserManager;
import com.selvono.im.util.DateUtil;
import com.selvono.im.util.ExpressionUtil;
import com.selvono.im.util.FilePathUtils;
import com.selvono.im.util.IMPubConstant;
import com.selvono.im.util.ImageUtil;
import com.selvono.im.util.Util;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.utils.AppManager;
import com.selvono.utils.LogUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.panda.safe.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMsgAdapter extends LazyAdapter {
    /**
     * Play-icon frames for received voice messages. recordHandler picks frame what % 3 for each
     * tick, and index 2 is the resting frame shown when no clip plays.
     */
    private int[] anim_left = new int[]{R.drawable.ic_playvoice_01, R.drawable.ic_playvoice_02, R.drawable.ic_playvoice_03};

    /**
     * Same three-frame animation for sent voice messages, chosen when curPlayMsg.sendFlag is true.
     */
    private int[] anim_right = new int[]{R.drawable.ic_playvoice_me01, R.drawable.ic_playvoice_me02, R.drawable.ic_playvoice_me03};

    private LayoutInflater inflater;

    /**
     * One player shared by every row. playMusic releases the previous instance and builds a new
     * one each time it starts a clip, so only one clip plays at a time.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Index in mIMMessage of the voice message last started by a click. With playState it decides
     * whether a second click on the same row stops playback instead of restarting it.
     */
    private int selectedposition;
    /**
     * True from a successful start in playMusic until a stop or completion. playMusic toggles on
     * it: a call made while it is true stops the player instead of starting a new clip.
     */
    private boolean playState = false;
    /**
     * Set true by every message recordHandler handles and cleared only by the end-of-clip message
     * 500. The click path checks it to end a running animation before it starts another.
     */
    private boolean isPlay = false;
    private IMFileManager fileManager;
    private ChatActivity ct;
    private List<IMMessage> mIMMessage;
    /**
     * Message whose row recordHandler animates. Its param must already hold a ChatItem, which
     * getView assigns when the row is bound.
     */
    private IMMessage curPlayMsg;
    /**
     * Delivers the second, delayed refresh that notifyDataSetChanged schedules with what = 0.
     */
    private Handler refreshHandler;
    /**
     * Runs the tick loops that drive the voice animation. stopPlay and the click path replace it
     * with a new single-thread pool after shutdownNow, but stopPlayClick only shuts it down, and
     * execute calls are guarded by isShutdown.
     */
    private ExecutorService pool = Executors.newFixedThreadPool(2);
    private long lastTime = 0;
    /**
     * Chat kind. Values 1 and 2 send read reports with groupid and show an unread-member count on
     * sent messages; any other value reports with an empty group id and shows a plain unread
     * label.
     */
    private int chattype = 0;
    private String groupid = "";
    /**
     * Message from the latest click. The completion listener starts from its time to find the next
     * voice message to play, then advances it, so it must be non-null once a clip finishes.
     */
    private IMMessage choose_immessage;

    /**
     * Keeps the caller's list reference itself, so the remove/add that ClickListener does to move
     * a resent message changes the activity's list too. In this form chattype stays 0 and groupid
     * stays empty.
     */
    public ChatMsgAdapter(ChatActivity context, List<IMMessage> items, ListView adapterList) {
        inflater = LayoutInflater.from(context);
        ct = context;
        mIMMessage = items;
        fileManager = IMFileManager.getInstance(ct);
        initRecordHanlder();

        // Overrides dispatchMessage and calls the superclass notifyDataSetChanged directly. This
        // skips the override below, so the delayed refresh does not schedule yet another one and
        // loop forever.
        refreshHandler = new Handler() {
            public void dispatchMessage(android.os.Message msg) {
                ChatMsgAdapter.super.notifyDataSetChanged();
            }
        };
    }

    /**
     * Same setup as the other constructor, plus the chat kind and group id used for read reports
     * and unread labels.
     */
    public ChatMsgAdapter(ChatActivity context, List<IMMessage> items, ListView adapterList, int chattype, String groupid) {
        inflater = LayoutInflater.from(context);
        ct = context;
        mIMMessage = items;
        fileManager = IMFileManager.getInstance(ct);
        this.chattype = chattype;
        this.groupid = groupid;

        initRecordHanlder();

        refreshHandler = new Handler() {
            public void dispatchMessage(android.os.Message msg) {
                ChatMsgAdapter.super.notifyDataSetChanged();
            }
        };
    }

    /**
     * Reports zero rows when no list was given, so the ListView draws nothing instead of failing.
     */
    public int getCount() {
        return mIMMessage == null ? 0 : mIMMessage.size();
    }

    /**
     * Indexes the list directly, so a position outside 0..size-1 throws IndexOutOfBoundsException.
     */
    public Object getItem(int position) {
        return mIMMessage.get(position);
    }

    /**
     * The row index doubles as the id, so ids change whenever messages are inserted or moved.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Every row reports type 0 even though two types are declared, so any recycled row can be
     * reused for any message. getView therefore resets the notice, the two sides and the content
     * parts on each bind rather than trusting what the recycled view showed.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Number of history messages. getView shows the his_cut divider on the row at index size - 1 -
     * hisMsgCount; for example, with 10 messages and 3 of history it appears on row 6. Zero hides
     * it on every row.
     */
    private int hisMsgCount = 0;

    public void setHisCount(int count) {
        hisMsgCount = count;
    }

    public int getHisCount() {
        return hisMsgCount;
    }

    /**
     * Refreshes now and again one second later. removeMessages(0) first cancels any pending
     * refresh, so a burst of calls leaves a single delayed one timed from the last call; calls at
     * 0 ms and 400 ms give a final refresh at 1400 ms.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        refreshHandler.removeMessages(0);
        refreshHandler.sendEmptyMessageDelayed(0, 1000);
    }

    /**
     * Starts the file transfer for a message, looked up by fileId, and does nothing when the
     * manager has no FileBean for it. sendFlag picks an upload for our own messages and a download
     * for received ones. sendType only matters after an upload succeeds; within this class it is
     * always SEND.
     */
    public void handleFile(final IMMessage imMessage, final int sendType) {
        IMFileManager.FileBean bean = fileManager.getFileBeanById(imMessage.fileId);
        if (bean != null) {
            if (imMessage.sendFlag) {
                // The upload callbacks update the bound row while the transfer runs, and on
                // success they store the server reply and pass the message on to be sent.
                fileManager.upload(bean.id, new IMFileManager.FileTransCallback() {
                    // Copies the message into a field of the callback object, which is where every
                    // callback method reads it from.
                    IMMessage msg = imMessage;

                    @Override
                    public void onSucess(String info) {
                        try {
                            // The upload reply must be JSON. If it is not, JSONException is
                            // logged, and the message is neither sent nor marked failed.
                            JSONObject json = new JSONObject(info);
                            msg.content.put("fileInfo", json);
                            MessageManager.getInstance(ct).updateMessageContent(msg.localId, msg.content);
                            // SEND (111) hands the message to sendToServer. Any other type goes
                            // through the forward path with that type. Either way, the upload
                            // reply is first stored as content.fileInfo, in memory and in the table.
                            if (sendType != 111) {

                                ct.sendTranspondMessage(msg, false, sendType);
                            } else {
                                ct.sendToServer(msg, false);
                            }
                        } catch (JSONException e) {
                            LogUtil.exception(e);
                        }
                    }

                    @Override
                    public void onProgress(int pos) {
                        // param is the ChatItem that getView last bound to this message; it stays
                        // null until the row has been drawn, so progress before then only touches
                        // the bar through a later refresh.
                        if (msg.param != null) {
                            FileView fv = ((ChatItem) msg.param).content.file;
                            fv.pgb.setProgress(pos);
                            // While the manager is actively running this transfer the status shows
                            // the txt_pause text, and while it waits it shows txt_line_up.
                            if (fileManager.isRunning(msg.fileId)) {
                                fv.tvStatus.setText(ct.getResources().getString(R.string.txt_pause));
                            } else {
                                fv.tvStatus.setText(ct.getResources().getString(R.string.txt_line_up));
                            }

                            fv.tvSize.setText(fileManager.getSizeStr(msg.fileId));
                        }
                        // At 100 a full refresh lets getView redraw the finished state: full size,
                        // hidden bar and the final status text.
                        if (100 == pos) {
                            ChatMsgAdapter.this.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onFaild(String err) {
                        // Marks the failure in memory only and lets the activity handle it through
                        // sendFail with the local id. This path does not save the message.
                        msg.sendStatus = -1;
                        ct.sendFail(msg.localId);
                    }
                });
            } else {
                // Download for a received file. These callbacks persist the result themselves and
                // ask the chat screen to reload through a broadcast.
                fileManager.download(bean.id, new IMFileManager.FileTransCallback() {
                    IMMessage msg = imMessage;

                    @Override
                    public void onSucess(String info) {
                        // Status 1 means delivered. The message is saved before the broadcast, so
                        // the reload reads the updated row.
                        msg.sendStatus = 1;
                        MessageManager.getInstance(ct).saveIMMessage(msg);
                        ct.sendBroadcast(new Intent(IMPubConstant.ACTION_REFRESH_CHAT_MSG_LIST));
                    }

                    @Override
                    public void onProgress(int pos) {
                        if (msg.param != null) {
                            FileView fv = ((ChatItem) msg.param).content.file;
                            fv.pgb.setProgress(pos);
                            if (fileManager.isRunning(msg.fileId)) {
                                fv.tvStatus.setText(ct.getResources().getString(R.string.txt_pause));
                            } else {
                                fv.tvStatus.setText(ct.getResources().getString(R.string.txt_line_up));
                            }
                            fv.tvSize.setText(fileManager.getSizeStr(msg.fileId));
                        }
                        if (100 == pos) {
                            ChatMsgAdapter.this.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onFaild(String err) {
                        // Saves status -1 so the row shows the error icon, and tapping the status
                        // area can restart the transfer.
                        msg.sendStatus = -1;
                        MessageManager.getInstance(ct).saveIMMessage(msg);
                        ct.sendBroadcast(new Intent(IMPubConstant.ACTION_REFRESH_CHAT_MSG_LIST));
                    }
                });
            }
        }
    }

    /**
     * Builds a new handler on each call and replaces recordHandler; messages already queued on the
     * old handler still run there. Ticks 1..n pick frame what % 3, so ticks 1, 2, 3 show frames 1,
     * 2, 0. Message 500 ends a clip and clears isPlay, and 501 only restores the resting frame.
     */
    private void initRecordHanlder() {
        recordHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Reads the row from curPlayMsg.param, so curPlayMsg must be set and its row bound
                // before any message reaches this handler.
                RecordView rv = ((ChatItem) curPlayMsg.param).content.record;
                isPlay = true;
                if (curPlayMsg.sendFlag) {
                    int j = msg.what % 3;
                    rv.ivPlay.setImageResource(anim_right[j]);
                } else {
                    int j = msg.what % 3;
                    rv.ivPlay.setImageResource(anim_left[j]);
                }
                // 500 and 501 first pass through the modulo step (500 % 3 = 2, 501 % 3 = 0); the
                // branches below then force resting frame 2 either way.
                if (msg.what == 500) {
                    isPlay = false;
                    if (curPlayMsg.sendFlag) {
                        rv.ivPlay.setImageResource(anim_right[2]);
                    } else {
                        rv.ivPlay.setImageResource(anim_left[2]);
                    }
                } else if (msg.what == 501) {

                    if (curPlayMsg.sendFlag) {
                        rv.ivPlay.setImageResource(anim_right[2]);
                    } else {
                        rv.ivPlay.setImageResource(anim_left[2]);
                    }
                }
            }
        };
    }

    /**
     * Stops and releases the player if it is playing, ends the animation and shuts the tick pool
     * down without a replacement. playState becomes false whether or not the player was playing,
     * while a player state error is only logged.
     */
    public void stopPlayClick() {
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    if (recordHandler != null) {
                        // Message 6 shows frame 6 % 3 = 0, and the 501 sent after it puts the icon
                        // back on resting frame 2, so the order leaves the icon at rest.
                        int STOP_ANIM = 6;
                        recordHandler.sendEmptyMessage(STOP_ANIM);
                        recordHandler.sendEmptyMessage(501);
                        // Interrupting the tick loop makes Thread.sleep throw, and the loop only
                        // logs it, so it never posts 500; this is why 501 is posted above to reset
                        // the icon.
                        pool.shutdownNow();
                    }
                    playState = false;
                } else {
                    playState = false;
                }
            }
        } catch (IllegalStateException e) {
            LogUtil.exception(e);
        }
    }

    // 停止播放
    public void stopPlay() {
        // Unlike stopPlayClick, this replaces a live pool with a new single-thread pool, so a
        // later click can still run its tick loop. It posts only message 6, which leaves the icon
        // on frame 0 and isPlay true.
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    if (!pool.isShutdown()) {
                        pool.shutdownNow();
                        pool = Executors.newFixedThreadPool(1);
                        if (recordHandler != null) {
                            int STOP_ANIM = 6;
                            recordHandler.sendEmptyMessage(STOP_ANIM);
                        }
                    } else {
                        if (recordHandler != null) {
                            int STOP_ANIM = 6;
                            recordHandler.sendEmptyMessage(STOP_ANIM);
                        }
                    }
                    playState = false;
                } else {
                    playState = false;
                }
            }
        } catch (IllegalStateException e) {
            LogUtil.exception(e);
        }
    }

    /**
     * Main-thread handler that animates the play icon of curPlayMsg's row. It is null until
     * initRecordHanlder runs, which both constructors do.
     */
    private Handler recordHandler;

    /**
     * Called from background threads started by clicks and by the completion listener, and
     * synchronized so two of them cannot build players at once. When playState is false it
     * releases the old player and starts url; when it is true it stops the player without
     * releasing it and clears the flag.
     */
    @SuppressWarnings("deprecation")
    private synchronized void playMusic(String url) {
        if (!playState) {
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(url);
                // prepare() blocks until the source is ready, which is why callers run this method
                // off the main thread. If it throws, the exception is logged and playState stays
                // false.
                mediaPlayer.prepare();
                mediaPlayer.start();
                // The completion listener is set after start(), on the same player.
                playState = true;
                // 音乐播放完成响应
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        // Only a clip still flagged as playing moves on to the next one; the flag
                        // is cleared first, so the playMusic call below starts a new clip rather
                        // than stopping.
                        if (playState) {
                            playState = false;
                            // Continue with the next unread received voice message
                            for (final IMMessage msg : mIMMessage) {
                                // Walks the list in order and takes the first received, unread
                                // voice message newer than choose_immessage. For times 100
                                // (current), 200 and 300 both unread, it takes 200; the break
                                // below stops the search there.
                                String type = msg.content.optString("type", "IM_txt");
                                if("IM_audio".equals(type)&&msg.getReadFlag() == 0 && msg.sendFlag != true) {
                                    if (msg.time > choose_immessage.time) {
                                        choose_immessage = msg;

                                        // Marks the chosen message read in memory and in storage,
                                        // then reports its local id, with the group id for chat
                                        // types 1 and 2.
                                        if (choose_immessage.readFlag == 0) {
                                            choose_immessage.setReadFlag(1);
                                            MessageManager.getInstance(ct)
                                                    .isRead(choose_immessage.localId);
                                            List<String> list_localid = new ArrayList<>();
                                            list_localid.add(choose_immessage.localId);
                                            if (list_localid.size() > 0) {
                                                if (1 == chattype || 2 == chattype) {
                                                    updataUnReadCount(list_localid, groupid);
                                                } else {
                                                    updataUnReadCount(list_localid, "");
                                                }
                                            }
                                        }
                                        // Redraws so the unread marker of the chosen message
                                        // disappears, then points the animation at its row.
                                        notifyDataSetChanged();
                                        curPlayMsg = choose_immessage;
                                        // The content time field is the clip length in seconds,
                                        // defaulting to 1 when absent.
                                        final int time = Integer.parseInt(choose_immessage.content.optString("time", "1"));
                                        if (!pool.isShutdown()) {
                                            pool.execute(new Runnable() {
                                                public void run() {
                                                    try {
                                                        // Posts time * 2 ticks, 500 ms apart, so a 4-second
                                                        // clip yields ticks 1 to 8 over 4 seconds, followed
                                                        // by the 500 end message.
                                                        for (int i = 0; i < time * 2; ) {
                                                            i++;
                                                            Thread.sleep(500);
                                                            recordHandler.sendEmptyMessage(i);
                                                        }
                                                        recordHandler.sendEmptyMessage(500);
                                                    } catch (InterruptedException e) {
                                                        LogUtil.exception(e);
                                                    }
                                                }
                                            });
                                        }
                                        // Plays on a new thread because prepare() blocks. msg is
                                        // the loop variable that was just chosen, and playState
                                        // was cleared above, so playMusic starts it.
                                        new Thread(new Runnable() {
                                            public void run() {
                                                IMFileManager.FileBean bean = fileManager.getFileBeanById(msg.fileId);
                                                if (bean != null) {
                                                    playMusic(bean.path);
                                                }
                                            }
                                        }).start();

                                        // Only one following message is queued per completion; the
                                        // next completion repeats the search from it.
                                        break;
                                    }
                                }
                            }
                        }
                    }
                });
            } catch (IllegalArgumentException e) {
                LogUtil.exception(e);
            } catch (IllegalStateException e) {
                LogUtil.exception(e);
            } catch (IOException e) {
                LogUtil.exception(e);
            }
        } else {
            // Stops the current clip without releasing the player; the release happens the next
            // time playMusic starts a clip.
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    playState = false;
                } else {
                    playState = false;
                }
            }
        }
    }

    /**
     * Binds one message to a row. On first use it builds the Holder; it then shows a notice or one
     * side, fills the header and content, may start or register file transfers, derives the status
     * area and rebinds every click listener. Any exception while binding is logged, and the row
     * keeps whatever it showed before.
     */
    @SuppressWarnings("deprecation")
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A null item skips all binding and returns convertView as it was passed in.
        final IMMessage msg = (IMMessage) getItem(position);

        if (msg != null) {
            Holder holder;
            // One layout holds the notice, the history divider and both sides. Each child is
            // looked up once and cached in a Holder stored as the view's tag, so recycled rows
            // skip the lookups.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.kim_item_chat_msg, null);
                holder = new Holder();
                holder.tvNotice = (TextView) convertView.findViewById(R.id.notice);
                holder.vHisCut = convertView.findViewById(R.id.his_cut);
                holder.leftItem = new ChatItem();
                holder.rightItem = new ChatItem();
                holder.leftItem.vBase = convertView.findViewById(R.id.chatL);
                holder.rightItem.vBase = convertView.findViewById(R.id.chatR);
                // Both sides use the same child ids, so each lookup is scoped to that side's base
                // view to find its own copy.
                ChatItem[] items = {holder.leftItem, holder.rightItem};
                for (int i = 0; i < 2; i++) {
                    items[i].tvTime = (TextView) items[i].vBase.findViewById(R.id.message_chat_time);
                    items[i].ivHead = (ImageView) items[i].vBase.findViewById(R.id.message_chat_head);
                    items[i].tvName = (TextView) items[i].vBase.findViewById(R.id.message_chat_name);
                    items[i].content = new ContentView();
                    items[i].status = new StatusView();
                    items[i].content.vBase = items[i].vBase.findViewById(R.id.message_chat_content);
                    items[i].content.text = (TextView) items[i].content.vBase.findViewById(R.id.message_chat_text);
                    items[i].content.image = (ImageView) items[i].content.vBase.findViewById(R.id.message_chat_image);
                    items[i].content.record = new RecordView();
                    items[i].content.file = new FileView();
                    items[i].content.share = new ShareView();
                    items[i].content.record.vBase = items[i].content.vBase.findViewById(R.id.message_chat_record);
                    items[i].content.record.tvTime = (TextView) items[i].content.record.vBase.findViewById(R.id.message_chat_record_time);
                    items[i].content.record.tvSize = (TextView) items[i].content.record.vBase.findViewById(R.id.message_chat_recode_size);
                    items[i].content.record.ivPlay = (ImageView) items[i].content.record.vBase.findViewById(R.id.message_chat_recode_icon);
                    items[i].content.file.vBase = items[i].content.vBase.findViewById(R.id.message_chat_file);
                    items[i].content.file.ivIcon = (ImageView) items[i].content.file.vBase.findViewById(R.id.message_chat_file_icon);
                    items[i].content.file.tvName = (TextView) items[i].content.file.vBase.findViewById(R.id.message_chat_file_name);
                    items[i].content.file.tvSize = (TextView) items[i].content.file.vBase.findViewById(R.id.message_chat_file_size);
                    items[i].content.file.tvStatus = (TextView) items[i].content.file.vBase.findViewById(R.id.message_chat_file_status);
                    items[i].content.file.pgb = (ProgressBar) items[i].content.file.vBase.findViewById(R.id.message_chat_file_pgb);
                    items[i].content.share.vBase = items[i].content.vBase.findViewById(R.id.message_chat_share);
                    items[i].content.share.ivIcon = (ImageView) items[i].content.share.vBase.findViewById(R.id.message_chat_share_icon);
                    items[i].content.share.tvTitle = (TextView) items[i].content.share.vBase.findViewById(R.id.message_chat_share_title);
                    items[i].content.share.tvContent = (TextView) items[i].content.share.vBase.findViewById(R.id.message_chat_share_content);

                    items[i].status.vBase = items[i].vBase.findViewById(R.id.message_chat_status);
                    items[i].status.pgb = (ProgressBar) items[i].status.vBase.findViewById(R.id.message_chat_status_pgb);
                    items[i].status.ivErr = (ImageView) items[i].status.vBase.findViewById(R.id.message_chat_status_err);
                    items[i].status.unRead = (TextView) items[i].status.vBase.findViewById(R.id.message_chat_status_unread);
                }
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            if (convertView != null) {
                holder.vHisCut.setVisibility(View.GONE);
                // The divider is hidden first, because a recycled row may have shown it for
                // another position.
                if (hisMsgCount > 0 && position == mIMMessage.size() - 1 - hisMsgCount) {
                    holder.vHisCut.setVisibility(View.VISIBLE);
                }
                try {
                    // A message with no type field is treated as plain text.
                    String type = msg.content.optString("type", "IM_txt");
                    // System notices use only the centered notice text and hide both bubbles.
                    if ("sys".equals(type)) {
                        holder.tvNotice.setVisibility(View.VISIBLE);
                        holder.leftItem.vBase.setVisibility(View.GONE);
                        holder.rightItem.vBase.setVisibility(View.GONE);
                        holder.tvNotice.setText(msg.content.optString("content", ""));
                    } else {
                        holder.tvNotice.setVisibility(View.GONE);
                        // Sent messages go on the right side and received ones on the left; the
                        // other side is hidden.
                        ChatItem item = holder.leftItem;
                        if (msg.sendFlag) {
                            item = holder.rightItem;
                            holder.leftItem.vBase.setVisibility(View.GONE);
                            holder.rightItem.vBase.setVisibility(View.VISIBLE);
                        } else {
                            holder.leftItem.vBase.setVisibility(View.VISIBLE);
                            holder.rightItem.vBase.setVisibility(View.GONE);
                        }
                        // Links the message to this row, so the transfer callbacks and
                        // recordHandler can update the bubble without a full redraw.
                        msg.param = item;
                        String time = DateUtil.date2Str(new Date(msg.time));
                        item.content.record.tvSize.setVisibility(View.GONE);
                        User user = UserManager.getInstance(ct).getUserById(msg.senderId);
                        ImageView imageView = item.ivHead;
                        String imagUrl = user.imgUrl;
                        // A relative avatar path gets the employee image prefix, and a value
                        // already containing http is loaded as is. An empty path, or one equal to
                        // the prefix alone, shows the default image.
                        if (!TextUtils.isEmpty(imagUrl) && !imagUrl.equals(IMMsgCenter.empImgAddrPath)) {
                            if (!imagUrl.contains("http")) {
                                imagUrl = IMMsgCenter.empImgAddrPath + user.imgUrl;
                            }
                            ImageLoader.getInstance().displayImage(imagUrl,
                                    new ImageViewAware(imageView, false), AppContext
                                            .getInstance().getOptions(R.drawable.ic_list_man));
                        } else {
                            imageView.setImageResource(R.drawable.ic_list_man);
                        }
                        item.tvName.setText(user.getName());
                        // The time label shows on the first row and whenever more than 3 minutes
                        // (180000 ms) separate a message from the one before it. For 10:00:00 then
                        // 10:02:30 it is hidden; INVISIBLE keeps its space so the bubbles stay
                        // aligned.
                        if (position > 0) {
                            IMMessage msg_last = (IMMessage) getItem(position - 1);
                            if (msg_last != null) {
                                if (msg.time - msg_last.time > 1000 * 60 * 3) {
                                    item.tvTime.setVisibility(View.VISIBLE);
                                } else {
                                    item.tvTime.setVisibility(View.INVISIBLE);
                                }
                            }
                        } else {
                            item.tvTime.setVisibility(View.VISIBLE);
                        }
                        item.tvTime.setText(time);
                        // Types other than text and share are backed by a file record in
                        // IMFileManager.
                        if (!("IM_txt".equals(type) || "IM_share".equals(type))) {
                            // A received message without a file record (fileId -1) registers a
                            // download from its fileInfo JSON, and the new id is saved so later
                            // binds reuse it.
                            if (!msg.sendFlag && -1 == msg.fileId) {
                                JSONObject fileInfo = msg.content.optJSONObject("fileInfo");
                                if (fileInfo != null) {
                                    msg.fileId = fileManager.addDownloadItem(fileInfo.toString(), null);
                                    MessageManager.getInstance(ct).saveIMMessage(msg);
                                }
                            }
                            item.content.image.setTag(position + "");
                            IMFileManager.FileBean bean = fileManager.getFileBeanById(msg.fileId);
                            if (bean != null) {
                                // Transfer progress as a percentage, where 100 means complete.
                                int progress = fileManager.getTransPercentage(bean.id);
                                // File messages show a card with name, icon, size, progress and an
                                // action label instead of inline content.
                                if ("IM_file".equals(type)) {
                                    item.content.text.setVisibility(View.GONE);
                                    item.content.image.setVisibility(View.GONE);
                                    item.content.record.vBase.setVisibility(View.GONE);
                                    item.content.share.vBase.setVisibility(View.GONE);
                                    item.content.file.vBase.setVisibility(View.VISIBLE);
                                    item.content.file.pgb.setVisibility(View.VISIBLE);
                                    item.content.file.pgb.setProgress(progress);
                                    File f = new File(bean.path);
                                    item.content.file.tvName.setText(f.getName());
                                    item.content.file.ivIcon.setImageResource(FilePathUtils.getFileIcon(f.getName()));
                                    item.content.file.tvSize.setText(fileManager.getSizeStr(bean.id));
                                    // A finished transfer shows the full size and hides the bar.
                                    // The label confirms a send, offers to open a received file,
                                    // or reports that the file is missing from disk.
                                    if (100 == progress) {
                                        item.content.file.tvSize.setText(Util.formatFileLen(bean.size));
                                        item.content.file.pgb.setVisibility(View.GONE);
                                        if (f.exists()) {
                                            if (msg.sendFlag) {
                                                item.content.file.tvStatus.setText(ct.getResources().getString(R.string.txt_send_ok));
                                            } else {
                                                item.content.file.tvStatus.setText(ct.getResources().getString(R.string.txt_open));
                                            }
                                        } else {
                                            item.content.file.tvStatus.setText(ct.getResources().getString(R.string.txt_file_not_exit));
                                        }
                                    } else {
                                        // Status -2 means paused and shows the continue label; a
                                        // received file that has downloaded nothing yet offers the
                                        // receive label instead.
                                        if (-2 == msg.sendStatus) {
                                            item.content.file.tvStatus.setText(ct.getResources().getString(R.string.txt_continue));
                                            if (progress == 0 && !msg.sendFlag) {
                                                item.content.file.tvStatus.setText(ct.getResources().getString(R.string.txt_receive));
                                            }
                                        } else if (-1 == msg.sendStatus) {
                                            item.content.file.tvStatus.setText(ct.getResources().getString(R.string.txt_tautology));
                                        } else {
                                            // With no transfer job and an incomplete file, the
                                            // message is marked paused and saved. A sent file with
                                            // zero progress is then restarted through handleFile.
                                            if (fileManager.isTransfering(bean.id)) {
                                                if (fileManager.isRunning(bean.id)) {
                                                    item.content.file.tvStatus.setText(ct.getResources().getString(R.string.txt_pause));
                                                } else {
                                                    item.content.file.tvStatus.setText(ct.getResources().getString(R.string.txt_line_up));
                                                }
                                            } else {
                                                msg.sendStatus = -2;
                                                MessageManager.getInstance(ct).saveIMMessage(msg);
                                                item.content.file.tvStatus.setText(ct.getResources().getString(R.string.txt_continue));
                                                if (progress == 0) {
                                                    if (msg.sendFlag) {
                                                        handleFile(msg, SEND);
                                                    } else {
                                                        item.content.file.tvStatus.setText(ct.getResources().getString(R.string.txt_receive));
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    item.content.file.pgb.setProgress(progress);
                                } else {
                                    // For images and voice, a transfer that has not begun
                                    // (progress 0, status 0) starts automatically. A finished one
                                    // still at status 0 is saved as delivered.
                                    if (progress == 0 && msg.sendStatus == 0) {
                                        handleFile(msg, SEND);
                                    } else if (100 == progress && msg.sendStatus == 0) {
                                        msg.sendStatus = 1;
                                        MessageManager.getInstance(ct).saveIMMessage(msg);
                                    }
                                    // Inline media shows only when the file is on disk and the
                                    // message is delivered or our own; otherwise the row falls
                                    // back to the text view and shows the content string.
                                    if (new File(bean.path).exists() && (1 == msg.sendStatus || msg.sendFlag)) {
                                        if ("IM_img".equals(type)) {
                                            item.content.text.setVisibility(View.GONE);
                                            item.content.image.setVisibility(View.VISIBLE);
                                            item.content.record.vBase.setVisibility(View.GONE);
                                            item.content.file.vBase.setVisibility(View.GONE);
                                            item.content.share.vBase.setVisibility(View.GONE);
                                            if ((position + "").equals(item.content.image.getTag())) {
                                                ImageUtil.setImage(item.content.image, bean.path, null, ImageUtil.IMAGE_TYPE.CHAT_IMG);
                                            }
                                        } else if ("IM_audio".equals(type)) {
                                            item.content.text.setVisibility(View.GONE);
                                            item.content.image.setVisibility(View.GONE);
                                            item.content.record.vBase.setVisibility(View.VISIBLE);
                                            item.content.file.vBase.setVisibility(View.GONE);
                                            item.content.share.vBase.setVisibility(View.GONE);
                                            if (msg.sendFlag) {
                                                item.content.record.ivPlay.setImageResource(anim_right[2]);
                                            } else {
                                                item.content.record.ivPlay.setImageResource(anim_left[2]);
                                            }
                                            try {
                                                // The voice bar width grows 5 px per second up to 40
                                                // seconds and jumps to 250 px beyond that. A
                                                // 12-second clip gives 60 px, 40 seconds gives 200
                                                // px and 41 seconds gives 250 px.
                                                String sLen = msg.content.optString("time", "1");
                                                int nLen = Integer.parseInt(sLen);

                                                item.content.record.tvTime.setText(sLen + "\"");

                                                if(nLen > 40){
                                                    item.content.record.tvSize.setWidth(250);
                                                }
                                                else {
                                                    item.content.record.tvSize.setWidth(nLen * 5);
                                                }
                                            } catch (NumberFormatException e) {
                                                LogUtil.exception(e);
                                            }
                                        }
                                    } else {
                                        // Falls back to the text branch below, which shows the
                                        // message's content string.
                                        type = "IM_txt";
                                    }
                                }
                            } else {
                                // Without a file record there is nothing to show inline, so the
                                // text branch renders the message.
                                type = "IM_txt";
                            }
                        }
                        // Share cards show an icon, title and summary from shareInfo; a message
                        // without shareInfo leaves these views as the recycled row had them.
                        if ("IM_share".equals(type)) {
                            item.content.text.setVisibility(View.GONE);
                            item.content.image.setVisibility(View.GONE);
                            item.content.record.vBase.setVisibility(View.GONE);
                            item.content.file.vBase.setVisibility(View.GONE);
                            item.content.share.vBase.setVisibility(View.VISIBLE);
                            JSONObject shareInfo = msg.content.optJSONObject("shareInfo");
                            if (shareInfo != null) {
                                ImageUtil.setImage(item.content.share.ivIcon, shareInfo.optString("imgUrl", ""), null, ImageUtil.IMAGE_TYPE.CHAT_IMG);
                                item.content.share.tvTitle.setText(shareInfo.optString("title", ""));
                                item.content.share.tvContent.setText(shareInfo.optString("content", ""));

                            }

                        }
                        // Text rendering turns expression codes into images and web addresses into
                        // tappable spans.
                        if ("IM_txt".equals(type)) {

                            item.content.text.setVisibility(View.VISIBLE);
                            item.content.image.setVisibility(View.GONE);
                            item.content.record.vBase.setVisibility(View.GONE);
                            item.content.file.vBase.setVisibility(View.GONE);
                            item.content.share.vBase.setVisibility(View.GONE);

                            // Matches expression codes k_n_d_f000 to k_n_d_f099 and k_n_d_f100 to
                            // k_n_d_f107, which ExpressionUtil.txtToFace replaces with images.
                            String zhengze = "k_n_d_f0[0-9]{2}|k_n_d_f10[0-7]";
                            Pattern pattern = Pattern.compile(zhengze);

                            // Matches an optional http, https, ftp or file scheme, then a token
                            // with at least one dot, then more URL characters; so bare host-like
                            // text also becomes a link.
                            String urlzhengze = "((https?|ftp|file)://)?[-A-Za-z0-9+]+[.][-A-Za-z0-9+&@#/%?=~_|!:,.;]+[-A-Za-z0-9+&@#/%=~_|]+";
                            Pattern urlPattern = Pattern.compile(urlzhengze);

                            String contentMsg = msg.content.optString("content", "");
                            SpannableString content = new SpannableString(contentMsg);
                            // A failing face conversion is logged and the plain text is kept.
                            if (pattern.matcher(content).find()) {
                                try {
                                    content = ExpressionUtil.txtToFace(ct, content, zhengze);
                                } catch (Exception e) {
                                    LogUtil.exception(e);
                                }
                            }

                            if (urlPattern.matcher(content).find()) {
                                Matcher m = urlPattern.matcher(content);

                                while (m.find()) {
                                    int start = m.start();
                                    int end = m.end();

                                    String url = contentMsg.substring(start, end);
                                    Intent intent = new Intent(ct, WebViewActivity.class);

                                    if (!url.startsWith("http:") && !url.startsWith("https:")) {
                                        url = "http://" + url;
                                    }
                                    intent.putExtra("htmlPath", url);

                                    // Each match gets its own IntentSpan carrying a
                                    // WebViewActivity intent for that address.
                                    content.setSpan(new IntentSpan(intent), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                                }
                            }
                            item.content.text.setText(content);
                            // Without LinkMovementMethod the TextView would not pass taps on to
                            // the ClickableSpans.
                            item.content.text.setMovementMethod(LinkMovementMethod.getInstance());
                            item.content.text.setTag(content);
                        }
                        // A sent message still pending, with no send job in IMMsgCenter and no
                        // file transfer, is marked failed here and passed to the activity's
                        // sendFail.
                        if (msg.sendStatus == 0 && msg.sendFlag && !IMMsgCenter.isSending(msg.localId) && !fileManager.isTransfering(msg.fileId)) {
                            msg.sendStatus = -1;
                            ct.sendFail(msg.localId);
                        }
                        // Status -1 shows the error icon, 0 a spinner, 1 delivered with optional
                        // unread markers, and -2 hides the whole status area.
                        switch (msg.sendStatus) {
                            case -1:
                                item.status.vBase.setVisibility(View.VISIBLE);
                                item.status.ivErr.setVisibility(View.VISIBLE);
                                item.status.pgb.setVisibility(View.GONE);
                                item.status.unRead.setVisibility(View.GONE);

                                break;
                            case 0:
                                item.status.vBase.setVisibility(View.VISIBLE);
                                item.status.pgb.setVisibility(View.VISIBLE);
                                item.status.ivErr.setVisibility(View.GONE);
                                item.status.unRead.setVisibility(View.GONE);

                                break;
                            case 1:
                                item.status.vBase.setVisibility(View.GONE);
                                // A received, unread voice message shows the status container with
                                // all its children hidden.
                                if (!msg.sendFlag && msg.getReadFlag() == 0 && "IM_audio".equals(type)) {
                                    item.status.vBase.setVisibility(View.VISIBLE);
                                    item.status.unRead.setVisibility(View.GONE);
                                    item.status.ivErr.setVisibility(View.GONE);
                                    item.status.pgb.setVisibility(View.GONE);
                                }
                                if (msg.sendFlag) {

                                    // Delivered sent messages with readers still missing show a
                                    // count of unread members in group chats, or a plain unread
                                    // label otherwise.
                                    if (msg.getUnReadNumber() > 0) {
                                        if (1 == chattype || 2 == chattype) {
                                            item.status.vBase.setVisibility(View.VISIBLE);
                                            item.status.unRead.setText(msg.getUnReadNumber() + "人未读");
                                            item.status.unRead.setVisibility(View.VISIBLE);
                                            item.status.ivErr.setVisibility(View.GONE);
                                            item.status.pgb.setVisibility(View.GONE);
                                        } else {
                                            item.status.vBase.setVisibility(View.VISIBLE);
                                            item.status.unRead.setText("未读");
                                            item.status.unRead.setVisibility(View.VISIBLE);
                                            item.status.ivErr.setVisibility(View.GONE);
                                            item.status.pgb.setVisibility(View.GONE);
                                        }
                                    }
                                }
                                break;
                            case -2:
                                item.status.vBase.setVisibility(View.GONE);
                                break;
                        }

                        // Listeners are rebuilt on every bind, so a recycled row acts on its
                        // current message; one ClickListener type serves all four views and tells
                        // them apart by view id.
                        item.content.vBase.setOnClickListener(new ClickListener(msg, item));
                        item.content.file.vBase.setOnClickListener(new ClickListener(msg, item));
                        item.status.vBase.setOnClickListener(new ClickListener(msg, item));
                        item.status.unRead.setOnClickListener(new ClickListener(msg, item));
                        // Only received messages get avatar click and long-click handlers.
                        if (!msg.sendFlag) {
                            item.ivHead.setOnClickListener(new ClickListener(msg,
                                    item));
                            item.ivHead
                                    .setOnLongClickListener(new HeadPortraitLongClickListener(
                                            ct, msg, mIMMessage));
                        }
                        item.content.text
                                .setOnLongClickListener(new TxtLongClickListener(ct,
                                        msg, mIMMessage));
                        item.content.vBase
                                .setOnLongClickListener(new OhterLongClickListener(ct,
                                        msg, item, mIMMessage));
                        item.content.file.vBase
                                .setOnLongClickListener(new OhterLongClickListener(
                                        ct, msg, item, mIMMessage));
                    }
                } catch (Exception e) {
                    LogUtil.w("Exception", "", e);
                }
            }
        }
        return convertView;
    }

    /**
     * Captures the message, its content JSON and its list index at bind time; the index is
     * compared with selectedposition to toggle voice playback on the same row.
     */
    class ClickListener implements View.OnClickListener {
        ChatItem chatItem;
        IMMessage immesssage;
        JSONObject jsonContent;
        int position;

        public ClickListener(IMMessage msg, ChatItem item) {
            immesssage = msg;
            chatItem = item;
            jsonContent = msg.content;
            position = mIMMessage.indexOf(msg);
        }

        @Override
        public void onClick(View view) {
            int id = view.getId();
            // Every click records its message, so the voice completion listener knows which
            // message to continue from.
            choose_immessage = immesssage;
            // Tapping a file card opens a finished file and marks it read, pauses a running
            // transfer by saving status -2 and cancelling it, and otherwise resumes it with status
            // 0 through handleFile.
            if (id == R.id.message_chat_file) {
                IMFileManager.FileBean bean = fileManager.getFileBeanById(immesssage.fileId);
                if (bean != null) {
                    if (100 == fileManager.getTransPercentage(immesssage.fileId)) {
                        FilePathUtils.openFile(ct, new File(bean.path));

                        if (immesssage.readFlag == 0) {
                            immesssage.setReadFlag(1);
                            MessageManager.getInstance(ct).isRead(immesssage.localId);

                            List<String> list_localid = new ArrayList<String>();
                            list_localid.add(immesssage.localId);
                            if (list_localid.size() > 0) {
                                if (1 == chattype || 2 == chattype) {
                                    updataUnReadCount(list_localid, groupid);
                                } else {
                                    updataUnReadCount(list_localid, "");
                                }
                            }
                        }
                    } else if (fileManager.isTransfering(immesssage.fileId)) {
                        immesssage.sendStatus = -2;
                        MessageManager.getInstance(ct).saveIMMessage(immesssage);
                        fileManager.cancel(immesssage.fileId);
                    } else {
                        immesssage.sendStatus = 0;
                        MessageManager.getInstance(ct).saveIMMessage(immesssage);
                        handleFile(immesssage, SEND);
                    }
                }
            } else if (id == R.id.message_chat_head) {
                // Avatar taps open the sender's profile by senderId.
                Log.e("lx", "=======ChatMsgAdapter=======" + immesssage.content);
                Intent it = new Intent(ct, EmpInfoActivity.class);
                it.putExtra("id", immesssage.senderId);
                ct.startActivity(it);
            } else if (id == R.id.message_chat_status) {

                // The status area reacts only to failed messages. Text-only messages and files
                // already fully transferred are resent whole; other file-backed ones restart their
                // transfer.
                if (-1 == immesssage.sendStatus) {
                    if (-1 == immesssage.fileId) {
                        ct.reSend(immesssage);
                    } else {
                        if (100 == fileManager
                                .getTransPercentage(immesssage.fileId)) {
                            ct.reSend(immesssage);
                        } else {
                            immesssage.sendStatus = 0;
                            handleFile(immesssage, SEND);
                            String type = immesssage.content.optString("type",
                                    "IM_txt");
                            // Non-file messages we sent are re-stamped with server time, given
                            // serviceId -1 and moved to the end of the list, then the view scrolls
                            // to the bottom.
                            if (immesssage.sendFlag && !("IM_file".equals(type))) {
                                immesssage.time = IMMsgCenter.getServerTime();
                                immesssage.serviceId = -1;
                                mIMMessage.remove(immesssage);
                                mIMMessage.add(immesssage);
                                ct.toBottom();
                            }
                            notifyDataSetChanged();
                            MessageManager.getInstance(ct).saveIMMessage(
                                    immesssage);
                        }
                    }

                }
            } else if (id == R.id.message_chat_status_unread) {
                // The list of unread members exists only for group chat kinds 1 and 2; taps in
                // other chats do nothing.
                if (1 == chattype || 2 == chattype) {
                    Intent it = new Intent(ct, UnreadMembersActivity.class);
                    it.putExtra("id", immesssage.localId);
                    it.putExtra("type", "UnreadPersonnelList");
                    ct.startActivity(it);
                }
            } else if (id == R.id.message_chat_content) {
                String type = jsonContent.optString("type", "IM_txt");
                // Collects every image path with a file record, in list order, for the pager, and
                // opens it on the tapped image; the third collected image gives cur 2. An image
                // without a record leaves cur at 0.
                if ("IM_img".equals(type)) {
                    int cur = 0;
                    List<String> imagesPath = new ArrayList<String>();

                    for (IMMessage msg : mIMMessage) {
                        String type2 = msg.content.optString("type", "IM_txt");
                        if ("IM_img".equals(type2) || "ORIGINAL_IMAGE".equals(type2)) {
                            IMFileManager.FileBean bean = fileManager.getFileBeanById(msg.fileId);
                            if (bean != null) {
                                imagesPath.add(bean.path);
                                if (msg == immesssage) {
                                    cur = imagesPath.size() - 1;
                                }
                            }
                        }
                    }

                    Intent intent = new Intent(ct, ImageViewPagerActivity.class);
                    intent.putStringArrayListExtra("path", (ArrayList<String>) imagesPath);
                    intent.putExtra("cur", cur);
                    ct.startActivity(intent);
                } else if ("IM_audio".equals(type)) {
                    // A second tap on the row that is still playing stops it instead of
                    // restarting.
                    if (selectedposition == position && playState) {
                        stopPlayClick();
                        selectedposition = 0;
                    } else {
                        final String sLen = jsonContent.optString("time", "1");
                        curPlayMsg = immesssage;
                        // A fresh handler is created for each play, and curPlayMsg is set before
                        // it, because the handler reads the row from curPlayMsg.
                        initRecordHanlder();
                        final int time = Integer.parseInt(sLen);
                        // An animation still running is stopped and the pool replaced. The 500
                        // then goes to the new handler, so it resets curPlayMsg's icon and clears
                        // isPlay before the new ticks start.
                        if (isPlay) {
                            stopPlay();
                            pool.shutdownNow();

                            pool = Executors.newFixedThreadPool(1);
                            recordHandler.sendEmptyMessage(500);
                        }
                        if (!pool.isShutdown()) {
                            pool.execute(new Runnable() {
                                public void run() {
                                    try {
                                        for (int i = 0; i < time * 2; ) {
                                            i++;
                                            Thread.sleep(500);
                                            recordHandler.sendEmptyMessage(i);
                                        }
                                        recordHandler.sendEmptyMessage(500);
                                    } catch (InterruptedException e) {
                                        LogUtil.exception(e);
                                    }
                                }
                            });
                        }
                        // Playing a voice message marks it read in memory and in storage, and
                        // reports its local id.
                        if (immesssage.readFlag == 0) {
                            immesssage.setReadFlag(1);
                            MessageManager.getInstance(ct).isRead(
                                    immesssage.localId);
                            List<String> list_localid = new ArrayList<String>();
                            list_localid.add(immesssage.localId);
                            if (list_localid.size() > 0) {
                                if (1 == chattype || 2 == chattype) {
                                    updataUnReadCount(list_localid, groupid);
                                } else {
                                    updataUnReadCount(list_localid, "");
                                }
                            }
                        }

                        // playMusic runs on its own thread because prepare() blocks. Since it
                        // toggles on playState, a clip still flagged as playing is stopped by this
                        // call rather than replaced.
                        new Thread(new Runnable() {
                            public void run() {
                                IMFileManager.FileBean bean = fileManager
                                        .getFileBeanById(immesssage.fileId);
                                if (bean != null) {
                                    playMusic(bean.path);
                                }
                            }
                        }).start();

                        selectedposition = position;

                    }
                } else if ("IM_share".equals(type)) {
                    // Only links with an http or https scheme are opened in the in-app web view;
                    // anything else is ignored.
                    JSONObject shareInfo = jsonContent.optJSONObject("shareInfo");
                    if (shareInfo != null) {
                        String url = shareInfo.optString("url", "");
                        if (isWebUrl(url)) {
                            Intent intent = new Intent(ct, WebViewActivity.class);
                            intent.putExtra("htmlPath", url);
                            AppManager.getAppManager().startActivity(ct, intent);
                        }
                    }
                }
            }
            // Every click ends with a refresh, and through the override a second one a second
            // later, so status and read changes show up.
            notifyDataSetChanged();
        }

        private void StartActvity(Intent it) {
        }
    }

    /**
     * Per-row cache of the inflated views, stored as the convertView tag.
     */
    public class Holder {
        public TextView tvNotice;
        public View vHisCut;
        public ChatItem leftItem;
        public ChatItem rightItem;
    }

    /**
     * Send type that handleFile uses to route a finished upload to sendToServer; it is the only
     * type passed within this class.
     */
    private final int SEND = 111;

    private final int TRANSPOND = 112;

    /**
     * One side of a row. getView stores it in IMMessage.param, so transfer callbacks and
     * recordHandler can reach the bubble's views.
     */
    public class ChatItem {
        public View vBase;
        public TextView tvTime;
        public ImageView ivHead;
        public TextView tvName;
        public ContentView content;
        public StatusView status;
    }

    /**
     * Content area of a bubble; getView makes one of its five parts visible for each message.
     */
    public class ContentView {
        public View vBase;
        public TextView text;
        public ImageView image;
        public FileView file;
        public RecordView record;
        public ShareView share;
    }

    public class ShareView {
        public View vBase;
        public ImageView ivIcon;
        public TextView tvTitle;
        public TextView tvContent;
    }

    public class FileView {
        public View vBase;
        public ImageView ivIcon;
        public TextView tvName;
        public TextView tvSize;
        public TextView tvStatus;
        public ProgressBar pgb;
    }

    /**
     * Voice bubble parts. tvSize has its width scaled by the clip length, and ivPlay carries the
     * animation frames.
     */
    public class RecordView {
        public View vBase;
        public TextView tvTime;
        public TextView tvSize;
        public ImageView ivPlay;
    }

    /**
     * Status area beside a bubble: spinner for pending, error icon for failed, and unread text for
     * delivered sent messages.
     */
    public class StatusView {
        public View vBase;
        public ProgressBar pgb;
        public ImageView ivErr;
        public TextView unRead;
    }

    /**
     * Trims the string, parses its scheme and accepts http or https in any letter case. A string
     * with no scheme yields a null scheme, so it is rejected.
     */
    private boolean isWebUrl(String url) {
        String scheme = Uri.parse(url.trim()).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * Returns false instead of throwing when the path is invalid or the check itself fails.
     */
    public boolean fileIsExists(String strFile) {
        boolean exists = false;
        try {
            File f = new File(strFile);
            if (f.exists()) {
                exists = true;

            }
        } catch (Exception e) {

        }
        return exists;
    }

    /**
     * Clickable text span that starts its stored intent through AppManager when tapped; getView
     * attaches one per link found in message text.
     */
    public class IntentSpan extends ClickableSpan implements ParcelableSpan {
        private Intent mIntent;

        public IntentSpan(Intent intent) {
            mIntent = intent;
        }

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel dest, int flags) {
        }

        public int getSpanTypeId() {
            // Fixed span type id that the ParcelableSpan methods report.
            return 100;
        }

        public int getSpanTypeIdInternal() {
            return getSpanTypeId();
        }

        public void writeToParcelInternal(Parcel dest, int flags) {
            writeToParcel(dest, flags);
        }

        public void onClick(View widget) {
            AppManager.getAppManager().startActivity(ct, mIntent);
        }

        /**
         * Draws links in blue without underline, and a bgColor of 0 leaves no highlight behind the
         * text.
         */
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(Color.BLUE);
            ds.setUnderlineText(false);
            ds.bgColor = 0;
        }
    }

    /**
     * 已读
     */
    public void updataUnReadCount(List<String> list_localid, String groupid) {

        // Reports the given local ids as read through IMMsgCenter.updateReadFlag, with the group
        // id for group chats. Success and failure are only logged; callers have already set the
        // read flag locally, so a failed report does not undo it.
        IMMsgCenter.updateReadFlag(ct, list_localid, groupid, new MsgSyncCenter.RequstListener() {
            @Override
            public void success(JSONObject result) {
                Log.e("unread_messages", "消息标记为已读成功");
            }

            @Override
            public void faild(JSONObject result) {
                Log.e("unread_messages", "消息标记为已读失败");
            }

        });


    }
}
