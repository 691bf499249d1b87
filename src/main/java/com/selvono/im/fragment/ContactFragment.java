/*
 * Shows the organisation's top departments followed by a sorted contact list, and doubles as a
 * member picker when the host activity's intent sets selectModel. onActivityCreated reads intent
 * extras into mapExclude, mapAdded and mDiscussionUsers, wires up the views, then
 * loadTopDepartment fetches departments and chains into loadContacts, which fills the shared users
 * list from DataCache or the network. Tapping a department opens CompanyActivity for a result;
 * tapping a person opens a chat, opens their details, or toggles them in the selection strip.
 * Typing in the filter box runs a server search, and clearing it reloads the full list. callback
 * and onActivityResult hand the chosen ids back and finish the activity.
 */
package com.selvono.im.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.selvono.RequestConfig;
import com.selvono.access.AccessInstance;
import com.selvono.data.DataCache;
import com.selvono.im.activity.ChatActivity;
import com.selvono.im.activity.CompanyActivity;
import com.selvono.im.activity.EmpInfoActivity;
import com.selvono.im.adapter.AddMemberGalleryAdapter;
import com.selvono.im.adapter.AddressBookAdapter;
import com.selvono.im.entity.User;
import com.selvono.im.manager.UserManager;
import com.selvono.im.util.Util;
import com.selvono.im.widget.RoomSideBar;
import com.selvono.net.NetCallbckListenner;
import com.selvono.net.OkHttpManager;
import com.selvono.widget.ActionBar;
import com.selvono.widget.ClearEditText;
import com.selvono.widget.ProgressView;
import com.panda.safe.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactFragment extends Fragment implements View.OnClickListener {
    /**
     * Host activity, set in onActivityCreated; every view lookup and every intent extra in this
     * fragment goes through it.
     */
    private FragmentActivity ct;
    private ListView mLinkmanListView;
    private AddressBookAdapter linkManChatAdapter;
    /**
     * Backing rows for the address book: departments first, then contacts. It is cleared and
     * refilled by loadTopDepartment; search results go to the adapter as a separate list and leave
     * this one as it is.
     */
    private List<AddressBookAdapter.ContactItem> users = new ArrayList<AddressBookAdapter.ContactItem>();
    private RoomSideBar mSideBar;
    private TextView viewShowLetter;
    private WindowManager mWindowManager;
    private ClearEditText mClearEditText;
    private ProgressView progress;
    private ImageView ivSearchBg;
    /**
     * Read from the host intent; when true, tapping a person selects them instead of navigating.
     */
    private boolean selectModel;
    private List<User> listEmp;

    private HorizontalScrollView mHorizontalScrollView;
    private GridView mGridView;
    private AddMemberGalleryAdapter mAddMemberGalleryAdapter;
    /**
     * Selected users in the order they were picked; drives the gallery strip, the confirm button
     * count and the ids returned by callback.
     */
    private List<User> mDiscussionUsers = new ArrayList<>();
    private LinearLayout mSelectLayout;
    private Button mOkBt;
    /**
     * Ids kept out of every list built here; only the keys are used, and the values are always "".
     */
    private Map<String, String> mapExclude = new HashMap<String, String>();
    /**
     * Ids currently selected, used to set isCheck on newly built rows; the click handler and
     * onActivityResult keep it in step with mDiscussionUsers.
     */
    private Map<String, String> mapAdded = new HashMap<String, String>();
    /**
     * Becomes true when the arguments contain the key at all, whatever its value.
     */
    private boolean isFromKIM = false;

    /**
     * Only inflates the layout; the widgets are looked up through ct.findViewById in initView, so
     * they must already be attached to the activity by onActivityCreated.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.kim_activity_address_book, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ct = getActivity();
        selectModel = ct.getIntent().getBooleanExtra("selectModel", false);

        if (getArguments() != null && getArguments().containsKey("isFromKIM")) {
            isFromKIM = true;
        }

        // Each excluded id becomes a map key; a missing extra is null and the loop condition skips
        // it.
        List<String> list = ct.getIntent().getStringArrayListExtra("excludeList");
        for (int i = 0; list != null && i < list.size(); i++) {
            mapExclude.put(list.get(i), "");
        }
        // Preselected ids are resolved through UserManager so the strip already shows them before
        // any list has loaded.
        list = ct.getIntent().getStringArrayListExtra("addedList");
        for (int i = 0; list != null && i < list.size(); i++) {
            mapAdded.put(list.get(i), "");
            mDiscussionUsers.add(UserManager.getInstance(ct).getUserById(list.get(i)));
        }

        // Order matters: initView finds the widgets the later steps use, initListView creates the
        // adapter that loadTopDepartment fills, and initGridView needs the list from the steps
        // above to draw the preselection.
        initView();
        initListView();
        initSideBar();
        initGridView();

        loadTopDepartment();
    }

    /**
     * Adds a floating letter view straight to the window and hands it to the side bar; because it
     * lives outside the layout, onDestroy has to remove it.
     */
    private void initSideBar() {
        mSideBar.setListView(mLinkmanListView);
        viewShowLetter = (TextView) LayoutInflater.from(ct).inflate(R.layout.list_position, null);
        // Wrap-content overlay that is neither touchable nor focusable, so touches pass through to
        // the list underneath.
        mWindowManager = (WindowManager) ct.getSystemService(Context.WINDOW_SERVICE);
        //设置参数
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        mWindowManager.addView(viewShowLetter, params);
        mSideBar.setTextView(viewShowLetter);
    }

    private void initView() {
        //初始化各个控件
        mLinkmanListView = (ListView) ct.findViewById(R.id.lv_user);
        mSideBar = (RoomSideBar) ct.findViewById(R.id.address_sideBar);

        ActionBar bar = (ActionBar) ct.findViewById(R.id.im_actionbar_contact);
        // Select mode gets a picker title; otherwise the contact title is shown and the left
        // button is hidden.
        if (selectModel) {
            bar.setTitle("选择成员");
        } else {
            bar.setTitle(R.string.contact);
            bar.setLeftGongOrVisibility(View.GONE);
        }

        // The presence of showLeftBtn, whatever its value, shows the left button again even
        // outside select mode.
        if (ct.getIntent().hasExtra("showLeftBtn")) {
            bar.setLeftGongOrVisibility(View.VISIBLE);
        }

        progress = (ProgressView) ct.findViewById(R.id.contact_progress);
        ivSearchBg = (ImageView) ct.findViewById(R.id.contact_iv_search_bg);
        ivSearchBg.setOnClickListener(this);

        mClearEditText = (ClearEditText) ct.findViewById(R.id.filter_edit);
        mClearEditText.addTextChangedListener(MyTextWatcher);
        mClearEditText.setOnClickListener(this);

        ct.findViewById(R.id.tv_search).setOnClickListener(this);

        // Returning false leaves scrolling and item clicks to the list's default handling.
        mLinkmanListView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                return false;
            }
        });
    }

    /**
     * Binds the selected-member strip to mDiscussionUsers and the confirm button to callback
     * through onClick.
     */
    private void initGridView() {
        mSelectLayout = (LinearLayout) ct.findViewById(R.id.images_layout);
        mOkBt = (Button) ct.findViewById(R.id.create_group_confirm);
        mHorizontalScrollView = (HorizontalScrollView) ct.findViewById(R.id.discussion_h_scrollview);
        mGridView = (GridView) ct.findViewById(R.id.discussion_group_gridview);

        mAddMemberGalleryAdapter = new AddMemberGalleryAdapter(ct, mDiscussionUsers);
        mGridView.setAdapter(mAddMemberGalleryAdapter);

        // Draws the strip once at start so members from addedList are visible straight away.
        refreshScroll();
        mOkBt.setOnClickListener(this);
    }

    /**
     * Sizes the grid to one 55dp column per selected user so they all sit in a single row inside
     * the horizontal scroller. Example: 3 users give a width of dip2px(55) times 3, 3 columns, and
     * the confirm text is the ok string followed by "(3)".
     */
    private void refreshScroll() {
        int len = mDiscussionUsers.size();
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                Util.dip2px(ct, 55) * len, LinearLayout.LayoutParams.WRAP_CONTENT);
        mGridView.setLayoutParams(param);
        mGridView.setNumColumns(len);
        mAddMemberGalleryAdapter.refreshList(mDiscussionUsers);
        // An empty selection hides the whole strip.
        if (len == 0) {
            mSelectLayout.setVisibility(View.GONE);
        } else {
            // Visibility is switched on whenever at least one member is selected.
            if (len >= 1) {
                mSelectLayout.setVisibility(View.VISIBLE);
            }

            mOkBt.setText(getResources().getString(R.string.ok) + "(" + len + ")");
            // scroll to end
            new Handler().post(new Runnable() {

                @Override
                public void run() {
                    mHorizontalScrollView.fullScroll(ScrollView.FOCUS_RIGHT);
                }
            });
        }
    }

    /**
     * Creates the adapter over users and routes row taps by the row's kind and the fragment's
     * mode.
     */
    private void initListView() {
        linkManChatAdapter = new AddressBookAdapter(ct, users, selectModel, mLinkmanListView);
        mLinkmanListView.setAdapter(linkManChatAdapter);
        mSideBar.setListView(mLinkmanListView);

        mLinkmanListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps are ignored while the search background is showing.
                if (ivSearchBg.getVisibility() == View.VISIBLE) {
                    return;
                }

                AddressBookAdapter.ContactItem item = (AddressBookAdapter.ContactItem) parent.getItemAtPosition(position);
                // Rows whose catelog is "#" open CompanyActivity with request code 0; in select
                // mode the limits and the exclusion list are passed along so the next screen
                // continues the same selection.
                if ("#".equals(item.user.catelog)) {
                    Intent it = new Intent(ct, CompanyActivity.class);
                    it.putExtra("id", item.user.id);
                    it.putExtra("name", item.user.getName());
                    if (selectModel) {
                        it.putExtra("selectModel", true);
                        // Defaults when the caller gave no limits: no upper bound and at least one
                        // member.
                        it.putExtra("maxValue", ct.getIntent().getIntExtra("maxValue", Integer.MAX_VALUE));
                        it.putExtra("minValue", ct.getIntent().getIntExtra("minValue", 1));

                        it.putExtra("excludeList", ct.getIntent().getStringArrayListExtra("excludeList"));
                        // addedList is rebuilt from the current selection rather than forwarding
                        // the original extra, so picks made on this screen carry over.
                        ArrayList<String> list = new ArrayList<String>();
                        for (User user : mDiscussionUsers) {
                            list.add(user.id);
                        }

                        it.putStringArrayListExtra("addedList", list);
                    }
                    startActivityForResult(it, 0);
                } else if (selectModel) {
                    // A maxValue of exactly 1 means a single pick: the tapped user is added and
                    // callback returns at once, with no toggling.
                    if (1 == ct.getIntent().getIntExtra("maxValue", Integer.MAX_VALUE)) {
                        mDiscussionUsers.add(item.user);
                        callback();
                    } else {
                        // Adding is blocked once the selection reaches maxValue, but unchecking is
                        // always allowed. Example: maxValue 3 with 3 selected, tapping an
                        // unchecked row returns here while tapping a checked row removes that
                        // user.
                        if (!item.isCheck && mDiscussionUsers.size() >= ct.getIntent().getIntExtra("maxValue", Integer.MAX_VALUE)) {
                            return;
                        }

                        item.isCheck = !item.isCheck;
                        if (item.isCheck) {
                            mDiscussionUsers.add(item.user);
                            mapAdded.put(item.user.id, "");
                        } else {
                            mDiscussionUsers.remove(item.user);
                            mapAdded.remove(item.user.id);
                        }

                        // Redraws only the tapped row, passing the row id that updateSingleRow
                        // treats as an adapter position.
                        updateSingleRow(mLinkmanListView, id);

                        refreshScroll();
                    }


                } else {
                    // Opens a chat of type 0 with the user and forwards the "paths" extra;
                    // CLEAR_TOP closes activities above an existing ChatActivity in the task.
                    if (isFromKIM) {
                        Intent intent = new Intent(ct, ChatActivity.class);
                        intent.putExtra("id", item.user.id);
                        intent.putExtra("type", 0);
                        intent.putExtra("paths", ct.getIntent().getStringArrayListExtra("paths")); // files forwarded from ChatFileActivity
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    } else {
                        // Outside select mode and not from KIM, a person tap opens their detail
                        // screen.
                        Intent it = new Intent(ct, EmpInfoActivity.class);
                        it.putExtra("id", item.user.id);
                        ct.startActivity(it);
                    }
                }
            }
        });
    }

    /**
     * Converts an adapter position to a child index by subtracting the first visible position.
     * Example: position 12 with first visible 9 gives child 3. An off-screen row gives a null view
     * to the adapter.
     */
    private void updateSingleRow(ListView listView, long id) {
        if (listView != null) {
            int start = listView.getFirstVisiblePosition();
            View view = listView.getChildAt((int) id - start);
            linkManChatAdapter.getSigleView((int) id, view, listView);
        }
    }

    /**
     * Clears the list and shows progress, which stays up until loadContacts finishes or a request
     * fails.
     */
    private void loadTopDepartment() {
        users.clear();
        progress.show();

        OkHttpManager.request(ct, OkHttpManager.REQUEST_TYPE.get)
                .setUrl(RequestConfig.GetTopDepartment.url.getValue())
                .execute(new NetCallbckListenner() {
                    public void onResponse(JSONObject jsonObject) {
                        Log.e("lx", "----loadTopDepartment--" + jsonObject.toString());
                        // Departments are expected under data.org in the response.
                        JSONArray listArray = jsonObject.optJSONObject("data")
                                .optJSONArray("org");

                        for (int i = 0; listArray != null && i < listArray.length(); i++) {
                            if (listArray == null || listArray.length() <= 0) {
                                continue;
                            }

                            JSONObject dept = listArray.optJSONObject(i);
                            if (dept != null) {
                                // A department without a name gets a fixed default label; a
                                // missing id becomes "".
                                User user = new User(dept.optString("id", ""), dept.optString("name", "公司部门"), 1, "");
                                // Each department is inserted at its array index in the freshly
                                // cleared list.
                                users.add(i, new AddressBookAdapter.ContactItem(user, false));
                            }
                        }

                        // Contacts load only after departments arrive, so departments always come
                        // first; if this request fails, contacts are not loaded.
                        loadContacts();
                    }

                    @Override
                    public void onError(String errorMessage) {
                        progress.hide();
                        Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Appends contacts to users, using the "contact_info" cache entry when it holds any and
     * requesting them from the server otherwise.
     */
    private void loadContacts() {
        //先获取缓存数据
        listEmp = (List<User>) DataCache.getInstance().get("contact_info");
        if (listEmp != null && listEmp.size() > 0) {
            // Sorted by User's natural ordering before rows are built.
            Collections.sort(listEmp);
            for (User user : listEmp) {
                // Excluded ids are skipped, and ids in mapAdded start checked.
                if (!mapExclude.containsKey(user.id)) {
                    users.add(new AddressBookAdapter.ContactItem(user, mapAdded.containsKey(user.id)));
                }
            }

            linkManChatAdapter.refreshList(users);

            progress.hide();
        } else {
            //请求联系人数据
            OkHttpManager.request(ct, OkHttpManager.REQUEST_TYPE.get)
                    .setUrl(RequestConfig.LoadContacts.url.getValue())
                    .execute(new NetCallbckListenner() {
                        public void onResponse(JSONObject jsonObject) {
                            Log.e("lx", "----loadContacts--" + jsonObject.toString());
                            // The response's data array holds one object per employee.
                            JSONArray listArray = jsonObject.optJSONArray("data");

                            List<User> listEmp = new ArrayList<User>();
                            for (int i = 0; listArray != null && i < listArray.length(); i++) {
                                JSONObject emp = listArray.optJSONObject(i);
                                Log.e("lx", i + "---------LoadContacts------" + emp);
                                if (emp != null) {
                                    String id = emp.optString("id");
                                    // The shared User for each id is updated in place from the
                                    // response and saved back through UserManager.
                                    User user = UserManager.getInstance(ct).getUserById(id);
                                    user.setName(emp.optString("userName", "").trim());
                                    user.mail = emp.optString("email");
                                    user.imgUrl = emp.optString("imageAddress");
                                    user.phone = emp.optString("phone");
                                    user.telPhone = emp.optString("telephone");
                                    user.userId = emp.optString("userId");
                                    UserManager.getInstance(ct).saveUser(user);
                                    listEmp.add(user);
                                }
                            }
                            // Stored so the next loadContacts can skip this request.
                            DataCache.getInstance().put("contact_info", listEmp);
                            Collections.sort(listEmp);
                            for (User user : listEmp) {
                                if (!mapExclude.containsKey(user.id)) {
                                    users.add(new AddressBookAdapter.ContactItem(user, mapAdded.containsKey(user.id)));
                                }
                            }

                            linkManChatAdapter.refreshList(users);

                            progress.hide();
                        }

                        @Override
                        public void onError(String errorMessage) {
                            progress.hide();
                            Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }

    /**
     * Dispatches clicks on the search button, the confirm button, the filter box and the search
     * background.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.tv_search == id) {
            search();
        } else if (R.id.create_group_confirm == id) {
            callback();
        } else if (R.id.filter_edit == id) {
            if (mClearEditText.getText().toString().length() == 0) {
            }
        } else if (R.id.contact_iv_search_bg == id) {
            mClearEditText.setText("");
            ivSearchBg.setVisibility(View.GONE);
        }
    }

    /**
     * Enforces minValue and, if it is met, returns the selected ids under "users" with RESULT_OK
     * and finishes. Example: minValue 2 with one user selected shows the toast formatted with 2
     * and stays open.
     */
    private void callback() {
        int count = ct.getIntent().getIntExtra("minValue", 1);
        if (mDiscussionUsers.size() < count) {
            Toast.makeText(ct, String.format(getString(R.string.txt_at_least_member), count), Toast.LENGTH_SHORT).show();
        } else {
            ArrayList<String> list = new ArrayList<String>();
            for (User user : mDiscussionUsers) {
                list.add(user.id);
            }

            // Callers that set the "access" extra also get the ids through the AccessInstance
            // callback.
            if (ct.getIntent().hasExtra("access")) {
                AccessInstance.SeleUsersCallBack callback = AccessInstance.getInstance(ct).getSeleUsersCallBack();
                callback.success(list);
            }
            Intent it = new Intent();
            it.putStringArrayListExtra("users", list);
            ct.setResult(Activity.RESULT_OK, it);
            ct.finish();
        }
    }

    /**
     * Handles the return from CompanyActivity. "finish" true means the selection was completed
     * there, so its list goes straight back to the caller; otherwise the returned list replaces
     * the selection here. Any non-OK result reports "cancle" to the access callback.
     */
    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode, Intent data) {
        if (Activity.RESULT_OK == resultCode) {
            ArrayList<String> list = data.getStringArrayListExtra("users");
            if (data.getBooleanExtra("finish", false)) {
                if (ct.getIntent().hasExtra("access")) {
                    AccessInstance.SeleUsersCallBack callback = AccessInstance.getInstance(ct).getSeleUsersCallBack();
                    callback.success(list);
                }
                Intent it = new Intent();
                it.putStringArrayListExtra("users", list);
                ct.setResult(Activity.RESULT_OK, it);
                ct.finish();
            } else {
                // The whole selection is replaced, because the sub-screen received and returned
                // the full list.
                mapAdded.clear();
                mDiscussionUsers.clear();
                for (int i = 0; list != null && i < list.size(); i++) {
                    mapAdded.put(list.get(i), "");
                    mDiscussionUsers.add(UserManager.getInstance(ct).getUserById(list.get(i)));
                }


                refreshScroll();
                // Check marks are recomputed for every loaded row so they match the returned
                // selection.
                for (AddressBookAdapter.ContactItem item : users) {
                    item.isCheck = mapAdded.containsKey(item.user.id);
                }

                linkManChatAdapter.notifyDataSetChanged();
            }
        } else {
            if (ct.getIntent().hasExtra("access")) {
                AccessInstance.SeleUsersCallBack callback = AccessInstance.getInstance(ct).getSeleUsersCallBack();
                callback.error("cancle");
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mWindowManager is set only once initSideBar has added the overlay, so the check ensures
        // removal happens only after that.
        if (mWindowManager != null) {
            mWindowManager.removeView(viewShowLetter);
        }
    }

    /**
     * Sends the trimmed filter text to the server search; blank input does nothing.
     */
    private void search() {
        final String key = mClearEditText.getText().toString().trim();
        if (!"".equals(key)) {
            progress.show();

            String query = key;
            try {
                // URL-encoded for the q parameter, so "li ming" is sent as "li+ming".
                query = URLEncoder.encode(key, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always available
            }

            OkHttpManager.request(ct, OkHttpManager.REQUEST_TYPE.get)
                    .setUrl(RequestConfig.SearchEmp.url.getValue() + "?q=" + query)
                    .execute(new NetCallbckListenner() {
                        public void onResponse(JSONObject jsonObject) {
                            progress.hide();
                            // A response for text that has since changed is dropped, though
                            // progress is still hidden.
                            if (!key.equals(mClearEditText.getText().toString().trim())) {
                                return;
                            }
                            JSONArray listArray = jsonObject.optJSONArray("data");

                            // A local list that shadows the field, so the full list kept in the
                            // users field stays untouched.
                            List<User> users = new ArrayList<User>();
                            for (int i = 0; listArray != null && i < listArray.length(); i++) {
                                JSONObject emp = listArray.optJSONObject(i);
                                if (emp != null) {
                                    String id = emp.optString("id");
                                    User user = UserManager.getInstance(ct).getUserById(id);
                                    user.setName(emp.optString("userName", "").trim());
                                    user.mail = emp.optString("email");
                                    user.imgUrl = emp.optString("imageAddress");
                                    user.phone = emp.optString("phone");
                                    user.telPhone = emp.optString("telephone");
                                    UserManager.getInstance(ct).saveUser(user);
                                    users.add(user);
                                }
                            }
                            Collections.sort(users);
                            List<AddressBookAdapter.ContactItem> list = new ArrayList<AddressBookAdapter.ContactItem>();
                            for (User user : users) {
                                if (!mapExclude.containsKey(user.id)) {
                                    list.add(new AddressBookAdapter.ContactItem(user, mapAdded.containsKey(user.id)));
                                }
                            }

                            // Only the adapter shows the results; users still holds the
                            // departments and contacts.
                            linkManChatAdapter.refreshList(list);

                            ivSearchBg.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError(String errorMessage) {
                            progress.hide();
                            Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }

    /**
     * Reacts after every edit: empty text reloads departments and contacts, and any other text
     * runs search.
     */
    private TextWatcher MyTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.toString().length() == 0) {
                // The watcher is attached in initView before initListView creates the adapter, so
                // edits before then are ignored.
                if (linkManChatAdapter != null) {
                    loadTopDepartment();
                }
            } else {
                search();
            }
        }
    };
}
