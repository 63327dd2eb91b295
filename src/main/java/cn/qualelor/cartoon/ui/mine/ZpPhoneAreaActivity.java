/*
 * Lets the user pick a country or region and returns its phone code to the caller. onCreate reads
 * a country list from an asset JSON file, tags each entry with an index letter taken from the
 * pinyin of its name, sorts the entries with LetterComparator and puts four common regions on top
 * before handing the list to the adapter. A sticky bar above the list shows the letter of the
 * first visible row and is pushed up as the next section reaches it. The side bar jumps to a
 * letter, the search box filters by name or pinyin prefix, and tapping a row sets result code 100
 * with a phoneCode extra and closes the page.
 */
package cn.qualelor.cartoon.ui.mine;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.MentionListAdapter;
import cn.qualelor.cartoon.bean.MyMemberInfo;
import cn.qualelor.cartoon.bean.ZpChineseCountryBead;
import cn.qualelor.cartoon.common.JsonUtils;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.util2.AssetJsonReader;

import io.rong.imkit.mention.SideBar;
import io.rong.imkit.tools.CharacterParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 手机号区号选择页面
 * <p/>
 * 读出所有国家列表、进行显示区号
 */
public class ZpPhoneAreaActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Holds whatever list is on screen, either memberList itself or a filtered search result.
     */
    private MentionListAdapter adapter;
    private ListView listView;
    /**
     * Full list built once in onCreate; every search filters against it, not against the list
     * currently shown.
     */
    private List<MyMemberInfo> memberList;
    private SideBar sideBar;
    private TextView popupText, catalogText;
    private EditText searchEdit;
    private RelativeLayout sBar;

    private RelativeLayout backLayout;

    private int currentPosition = 0;  // 当前用于显示title字母的item下标
    /**
     * Measured height of the sticky bar, read on each scroll state change; it stays 0 until the
     * first one, so no push-up happens before then.
     */
    private int sBarHeight = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zp_phone_areaactivity);
        initViews();

        memberList = new ArrayList<>();
        AssetJsonReader jsonReader = new AssetJsonReader();
        String json = jsonReader.readCountryJson(this);
        if (!TextUtils.isEmpty(json)) {
            JsonUtils utils = new JsonUtils();
            String data = utils.getJsonStringValue(json, "data");
            // Returning here ends onCreate early, so the item, scroll, side bar and search
            // listeners below are not attached and the list stays empty.
            if (TextUtils.isEmpty(data)) return;
            List<ZpChineseCountryBead> chineseCountryBeadList = utils.parseChineseCountryList(data);
            if (chineseCountryBeadList == null) return;
            for (int i = 0; i < chineseCountryBeadList.size(); i++) {
                ZpChineseCountryBead bean = chineseCountryBeadList.get(i);
                if (bean == null) continue;
                MyMemberInfo member = new MyMemberInfo(bean);
                String sortString = CharacterParser.getInstance().getSelling(bean.getCountryName());
                String sortLetters;
                // Example: a name whose pinyin starts with 'z' gets 'Z'; a null or empty pinyin
                // gets '#', and so does any first character outside A–Z, such as a digit.
                if (sortString != null && sortString.length() > 0) {
                    sortLetters = sortString.substring(0, 1).toUpperCase();
                } else {
                    sortLetters = "#";
                }
                if (sortLetters.matches("[A-Z]")) {
                    member.setLetter(sortLetters.toUpperCase());
                } else {
                    member.setLetter("#");
                }
                memberList.add(member);
            }
            // Sorting happens before the common entries are added, so those four stay on top
            // regardless of their letter.
            Collections.sort(memberList, LetterComparator.getInstance());

            //手动添加几个常用地区和城市
            for (int i = 0; i < 4; i++) {
                ZpChineseCountryBead bean = new ZpChineseCountryBead();
                if (i == 3) {
                    bean.setCountryName("中国");
                    bean.setCountryCode("86");
                    bean.setPhoneCode("86");
                } else if (i == 2) {
                    bean.setCountryName("台湾(中国)");
                    bean.setCountryCode("886");
                    bean.setPhoneCode("886");
                } else if (i == 1) {
                    bean.setCountryName("香港(中国)");
                    bean.setCountryCode("852");
                    bean.setPhoneCode("852");
                } else if (i == 0) {
                    bean.setCountryName("澳门(中国)");
                    bean.setCountryCode("853");
                    bean.setPhoneCode("853");
                }
                MyMemberInfo member = new MyMemberInfo(bean);
                member.setLetter("常用");
                memberList.add(0, member);
            }
            adapter.setMembers(memberList);
            adapter.notifyDataSetChanged();
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // When the row has no member or no country bean the page still closes, but without
                // setting a result.
                MyMemberInfo member = adapter.getMember(position);
                if (member != null && member.userInfo != null) {
                    Intent intent = new Intent();
                    intent.putExtra("phoneCode", member.userInfo.getPhoneCode());
                    setResult(100, intent);
                }
                finish();
            }
        });

        //滚动监听
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                sBarHeight = sBar.getHeight();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // 获取第二个可见的item view
                View headview = listView.getChildAt(1);
                //获取悬浮条的推动位置
                if (adapter.getItemViewType(currentPosition + 1) == 0 && headview != null) {
                    if (headview.getTop() <= sBarHeight) {
                        sBar.setY(-(sBarHeight - headview.getTop()));
                    } else {
                        sBar.setY(0);
                    }
                }

                //悬浮条切换
                if (currentPosition != listView.getFirstVisiblePosition()) {
                    currentPosition = listView.getFirstVisiblePosition();
                    sBar.setY(0);
                    updateHeaderLetter();

                }
            }
        });

        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // Sections are looked up by the first character of the touched letter; -1 means no
                // row carries it, so the list does not move.
                int position = adapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    listView.setSelection(position);
                }
            }
        });

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                List<MyMemberInfo> infoList = new ArrayList<>();
                if (TextUtils.isEmpty(s.toString())) {
                    // An empty query shows memberList itself, in its built order with the common
                    // entries on top.
                    infoList = memberList;
                } else {
                    infoList.clear();
                    for (MyMemberInfo member : memberList) {
                        String countryName = member.userInfo.getCountryName();
                        if (countryName == null) continue;
                        // A row matches when its name contains the query or its pinyin starts with
                        // it; rows without a country name are skipped.
                        if (countryName.contains(s) || CharacterParser.getInstance().getSelling(countryName).startsWith(s.toString())) {
                            infoList.add(member);
                        }
                    }
                    // Matches are sorted again, so the common entries lose their top spot: their
                    // label '常用' sorts after 'A'–'Z' by String.compareTo and before '#'.
                    Collections.sort(infoList, LetterComparator.getInstance());
                }
                adapter.setMembers(infoList);
                adapter.notifyDataSetChanged();  // 搜索结果导致数据集改变，更新adapter
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Sets the bar's letter for position 0 once the list is filled; with an empty adapter it
        // changes nothing.
        updateHeaderLetter();
    }


    private void initViews() {
        sBar = (RelativeLayout) findViewById(R.id.suspension_bar);
        catalogText = (TextView) findViewById(R.id.catalog);
        backLayout = (RelativeLayout) findViewById(R.id.back_layout);
        searchEdit = (EditText) findViewById(R.id.rc_edit_text);
        listView = (ListView) findViewById(R.id.rc_list);
        sideBar = (SideBar) findViewById(R.id.rc_sidebar);
        popupText = (TextView) findViewById(R.id.rc_popup_bg);
        TextView title_txt = (TextView) findViewById(R.id.title_txt);
        sideBar.setTextView(popupText);
        title_txt.setText("选择国家和地区");
        adapter = new MentionListAdapter();
        listView.setAdapter(adapter);
        backLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_layout:
                finish();
                break;
        }
    }

    private void updateHeaderLetter() {
        // Only reads a member when currentPosition lies in 0 to count-1, which also covers a
        // filtered list shorter than the old position.
        if (adapter.getCount() > currentPosition && currentPosition >= 0) {
            MyMemberInfo member = adapter.getMember(currentPosition);
            if (member != null) {
                catalogText.setText(member.getLetter());
            }
        }
    }

    /**
     * Orders members by index letter: equal letters tie, '@' goes before any other letter, '#'
     * after any other, and the rest compare as strings. Examples: '@' vs 'A' gives -1, 'A' vs '#'
     * gives -1, '#' vs 'B' gives 1. Collections.sort is stable, so tied entries keep their
     * insertion order.
     */
    public static class LetterComparator implements Comparator {

        public static LetterComparator instance = null;

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareMembers((MyMemberInfo) lhs, (MyMemberInfo) rhs);
        }

        /**
         * Created on the first call and reused afterwards.
         */
        public static LetterComparator getInstance() {
            if (instance == null) {
                instance = new LetterComparator();
            }
            return instance;
        }

        public int compareMembers(MyMemberInfo lhs, MyMemberInfo rhs) {
            // Equality is tested first so that two '@' or two '#' letters tie rather than falling
            // into the branches below.
            if (lhs.getLetter().equals(rhs.getLetter())) {
                return 0;
            } else if (lhs.getLetter().equals("@") || rhs.getLetter().equals("#")) {
                return -1;
            } else if (lhs.getLetter().equals("#") || rhs.getLetter().equals("@")) {
                return 1;
            } else {
                return lhs.getLetter().compareTo(rhs.getLetter());
            }
        }
    }
}
