/*
 * Shows another user's profile read-only: avatar, nickname, sex icon, region names, and three rows
 * of tag icons for hobbies, properties and categories. onCreate fills the name-to-drawable maps
 * and reads the target id, then initViews binds the views and starts four requests. loadProfile
 * fetches the profile, and loadSection runs once per tag type to fetch that tag list. The profile
 * parser stores the fields and a parsed region tree, then calls refreshProfile to push them into
 * the views. Each loadSection callback joins the selected tag names and hands them to showIcons,
 * which rebuilds one row of icons.
 */
package cn.qualelor.cartoon.ui;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.helper.AvatarHelper;
import cn.qualelor.cartoon.loader.AttrListRequest;
import cn.qualelor.cartoon.model.ApiError;
import cn.qualelor.cartoon.model.ApiUrls2;
import cn.qualelor.cartoon.model.RegionItem;
import cn.qualelor.cartoon.model.TagItem;
import cn.qualelor.cartoon.util.ApiService;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.StringUtils;

import com.netlib.http.core.RequestCallback;
import com.netlib.http.core.RequestBuilder;
import com.netlib.http.core.HttpResponse;
import com.netlib.http.core.RequestQueue;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TAAccountSettingNewActivity extends BaseActivity{
    private View backLayout;
    private TextView titleText;
    private int targetId;
    private View headerLayout;
    private SimpleDraweeView headerImg;
    private String avatarUrl;
    private View nicknameLayout;
    private TextView nicknameText;
    private String nickname;
    private String sex;
    private LinearLayout sexLayout;
    private ImageView sexImg;
    /**
     * Static, so it outlives this activity and is shared by every instance of the class. The
     * profile parser replaces its contents on each load, and refreshProfile reads it. It holds
     * only top-level regions, with sub-regions attached to them as children.
     */
    public static List<RegionItem> cities = new ArrayList<RegionItem>();

    private RequestQueue httpClient;
    private AvatarHelper avatarHelper;
    private TextView zoneText;

    /**
     * Scratch values that showIcons reassigns on every call; nothing reads them between calls.
     */
    private int marginLeft,marginTop;
    private int secondLeft,secondTop;
    /**
     * These four maps turn tag names returned by the server into drawables. A name missing from a
     * map gives an icon view with no image.
     */
    private Map<String, Integer> propertyIcons = new HashMap<String, Integer>();
    private Map<String, Integer> sexIcons = new HashMap<String, Integer>();
    private RelativeLayout classifyLayout;
    private Map<String, Integer> classifyIcons = new HashMap<String, Integer>();
    private RelativeLayout hobbyLayout;
    private Map<String, Integer> hobbyIcons = new HashMap<String, Integer>();
    private RelativeLayout propertyLayout;
    private RelativeLayout.LayoutParams layoutParams;

    private int counter;
    private boolean initialized;
    private ImageView imageLeft,imageRight;
    private AppContext appContext;
    private String extra;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageName("AccountSettingNewActivity");
        setContentView(R.layout.ta_accountsetting);

        // Only loadProfile uses this queue; loadSection builds its own request objects.
        httpClient = new RequestQueue(activity);

        propertyIcons.put("傲娇", R.drawable.bg_aojiao);
        propertyIcons.put("笨蛋", R.drawable.bg_bendan);
        propertyIcons.put("毒舌", R.drawable.bg_dushe);
        propertyIcons.put("腹黑", R.drawable.bg_fuhei);
        propertyIcons.put("工口", R.drawable.bg_gongkou);
        propertyIcons.put("路痴", R.drawable.bg_luchi);
        propertyIcons.put("三无", R.drawable.bg_sanwu);
        propertyIcons.put("元气", R.drawable.bg_yuanqi);
        propertyIcons.put("天然呆", R.drawable.bg_tianrandai);

        // "少年" is a key both here and in classifyIcons, with a different drawable in each. Because
        // the maps are separate, each row resolves names on its own.
        sexIcons.put("少年", R.drawable.bg_shaonian);
        sexIcons.put("乙女", R.drawable.bg_yinv);
        sexIcons.put("萝莉", R.drawable.bg_luoli);
        sexIcons.put("正太", R.drawable.bg_zhentai);
        sexIcons.put("御姐", R.drawable.bg_yujie);
        sexIcons.put("兄贵", R.drawable.bg_xionggui);
        sexIcons.put("软妹", R.drawable.bg_ruanmei);
        sexIcons.put("大叔", R.drawable.bg_dashu);
        sexIcons.put("扶她", R.drawable.bg_futa);
        sexIcons.put("秀吉", R.drawable.bg_xiuji);

        classifyIcons.put("耽美", R.drawable.bg_danmei);
        classifyIcons.put("搞笑", R.drawable.bg_gaoxiao);
        classifyIcons.put("魔幻", R.drawable.bg_mohuan);
        classifyIcons.put("生活", R.drawable.bg_shenhuo);
        classifyIcons.put("动作", R.drawable.bg_dongzuo);
        classifyIcons.put("科幻", R.drawable.bg_kehuan);
        classifyIcons.put("悬疑", R.drawable.bg_xuanyi);
        classifyIcons.put("恐怖", R.drawable.bg_kongbu);
        classifyIcons.put("校园", R.drawable.bg_xiaoyuan);
        classifyIcons.put("玄幻", R.drawable.bg_xuanhuan);
        classifyIcons.put("恋爱", R.drawable.bg_lianai);
        classifyIcons.put("都市", R.drawable.bg_dushi);
        classifyIcons.put("百合", R.drawable.bg_baihe);
        classifyIcons.put("古风", R.drawable.bg_gufen);
        classifyIcons.put("热血", R.drawable.bg_rexue);
        classifyIcons.put("励志", R.drawable.bg_lizhi);
        classifyIcons.put("少女", R.drawable.bg_shaonv);
        classifyIcons.put("少年", R.drawable.bg_shaonian1);
        classifyIcons.put("竞技", R.drawable.bg_jinji);
        classifyIcons.put("同人", R.drawable.bg_tongren1);
        classifyIcons.put("完结", R.drawable.bg_wanjie);

        hobbyIcons.put("cosplay", R.drawable.bg_cos);
        hobbyIcons.put("小说", R.drawable.bg_xiaosuo);
        hobbyIcons.put("游戏", R.drawable.bg_youxi);
        hobbyIcons.put("动漫", R.drawable.bg_dongman);
        hobbyIcons.put("同人", R.drawable.bg_tongren);
        hobbyIcons.put("宅舞", R.drawable.bg_zhaiwu);
        hobbyIcons.put("手办", R.drawable.bg_shouban);
        hobbyIcons.put("绘画", R.drawable.bg_huihua);
        // Read before initViews because initViews at once starts the requests that send targetId.
        // A missing extra sends 0.
        targetId = getIntent().getIntExtra("targetid",0);
        initViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // appContext is also reassigned in showIcons; loadProfile and loadSection fetch their own
        // context instead of reading this field.
        appContext = AppUtils.getAppContext(activity);

    }


    private void initViews() {
        backLayout = findViewById(R.id.back_layout);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleText = (TextView)findViewById(R.id.title_txt);
        titleText.setText("TA的信息");
        headerLayout = findViewById(R.id.ll_header);

        headerImg = (SimpleDraweeView)findViewById(R.id.header_img);

        nicknameLayout = findViewById(R.id.nickname_settings);

        nicknameText = (TextView)findViewById(R.id.nickname_txt);

        sexLayout = (LinearLayout)findViewById(R.id.sex_layout);

        sexImg = (ImageView)findViewById(R.id.sex_img);

        zoneText = (TextView)findViewById(R.id.zone_txt);

        hobbyLayout =(RelativeLayout)findViewById(R.id.hobby_layout);

        classifyLayout =(RelativeLayout)findViewById(R.id.classify_layout);
        propertyLayout = (RelativeLayout)findViewById(R.id.property_img);

        // The four requests are issued without waiting on each other, so the profile and the three
        // icon rows can fill in any order.
        loadProfile();

        loadSection(0);
        loadSection(1);
        loadSection(2);





    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Copies the fields set by the profile parser into the views. The nickname is set even when it
     * is null. The avatar and sex image change only when a value is present. The region text is
     * rebuilt only when cities is non-empty, so an empty list leaves the earlier text in place.
     */
    private void refreshProfile(){
        nicknameText.setText(nickname);
        if (avatarUrl != null) {
            Uri uri = Uri.parse(avatarUrl);
            headerImg.setImageURI(uri);
        }

        if (cities!=null&&cities.size()!=0) {
            Iterator<RegionItem> iterator = cities.iterator();
            String provices = "";
            while (iterator.hasNext()) {
                // Names are joined with a trailing space; regions A and B give "A B ".
                provices = provices+iterator.next().getName()+" ";
            }
            zoneText.setText(provices);
        }
        // A sex value that is null or not among the sexIcons keys leaves the image as it was.
        if(sexIcons.containsKey(sex)){
            sexImg.setImageResource(sexIcons.get(sex));
        }
    }

    private void releaseResources() {

    }

    // Shows up to three icons for the comma-separated names, placed from right to left.
    private void showIcons(RelativeLayout show_layout, Map<String, Integer> icons_map, String s) {
        appContext = AppUtils.getAppContext(activity);
        String[] name;
        // String.split drops trailing empty strings, so "a,b," from loadSection gives two names.
        // An empty string gives one empty name, so a row with no selected tags still gets one
        // ImageView, with no image because no map has an empty key. More than three names match no
        // branch, and the row stays empty after removeAllViews.
        name = s.split(",");
        // Clearing first makes repeated calls replace the row instead of stacking icons.
        show_layout.removeAllViews();
        ImageView imgone;
        if (name.length==1) {
            imgone = new ImageView(activity);
            if(icons_map.get(name[0])!=null) {
                imgone.setImageResource(icons_map.get(name[0]));
            }
            // Every icon sits 7dp from the top, and only the left margin differs: 130dp, 90dp and
            // 50dp for the first, second and third name.
            marginTop = dpToPx(activity, 7);
            marginLeft = dpToPx(activity, 130);
            layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(marginLeft, marginTop, 0, 0);
            imgone.setLayoutParams(layoutParams);
            show_layout.addView(imgone);
        } else if (name.length==2) {
            imgone = new ImageView(activity);
            if(icons_map.get(name[0])!=null) {
                imgone.setImageResource(icons_map.get(name[0]));
            }
            ImageView imgtwo = new ImageView(activity);
            if(icons_map.get(name[1])!=null) {
                imgtwo.setImageResource(icons_map.get(name[1]));
            }
            RelativeLayout.LayoutParams firstParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            marginTop = dpToPx(activity, 7);
            marginLeft = dpToPx(activity, 130);
            firstParams.setMargins(marginLeft, marginTop, 0, 0);
            imgone.setLayoutParams(firstParams);
            show_layout.addView(imgone);
            secondTop = dpToPx(activity, 7);
            secondLeft = dpToPx(activity, 90);
            RelativeLayout.LayoutParams secondParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            secondParams.setMargins(secondLeft, secondTop, 0, 0);
            imgtwo.setLayoutParams(secondParams);
            show_layout.addView(imgtwo);
        } else if (name.length==3) {
            imgone = new ImageView(activity);
            if(icons_map.get(name[0])!=null) {
                imgone.setImageResource(icons_map.get(name[0]));
            }
            ImageView imgtwo = new ImageView(activity);
            if(icons_map.get(name[1])!=null) {
                imgtwo.setImageResource(icons_map.get(name[1]));
            }
            ImageView imgthree = new ImageView(activity);
            if(icons_map.get(name[2])!=null) {
                imgthree.setImageResource(icons_map.get(name[2]));
            }
            RelativeLayout.LayoutParams firstParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            marginTop = dpToPx(activity, 7);
            marginLeft = dpToPx(activity, 130);
            firstParams.setMargins(marginLeft, marginTop, 0, 0);
            imgone.setLayoutParams(firstParams);
            show_layout.addView(imgone);
            RelativeLayout.LayoutParams secondParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            secondTop = dpToPx(activity, 7);
            secondLeft = dpToPx(activity, 90);
            secondParams.setMargins(secondLeft, secondTop, 0, 0);
            imgtwo.setLayoutParams(secondParams);
            show_layout.addView(imgtwo);
            int top = dpToPx(activity, 7);
            int left = dpToPx(activity, 50);
            RelativeLayout.LayoutParams thirdParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            thirdParams.setMargins(left, top, 0, 0);
            imgthree.setLayoutParams(thirdParams);
            show_layout.addView(imgthree);
        }
    }


    /**
     * Rounds to the nearest pixel. At density 1.5, 7dp gives 7*1.5+0.5 = 11.0, which is 11 px; at
     * density 2.0, 130dp gives 260.5, truncated to 260.
     */
    public int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * The inverse of dpToPx, with the same rounding: 260px at density 2.0 gives 130.5, truncated
     * to 130.
     */
    public int pxToDp(Context context, float px) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (px / density + 0.5f);
    }

    /**
     * Sends a GET request to USER_INFO with the viewer's user id and targetId. All the work
     * happens in parseResponse; the other callbacks are empty, so a failed request leaves the
     * views unchanged.
     */
    public void loadProfile() {
        AppContext cx = AppUtils.getAppContext(activity);

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("ui", uiId);
        params.put("ui_id", 0);
        params.put("userid", cx.getUserId());
        params.put("target_id", targetId);

        RequestBuilder rb = new RequestBuilder(this);
        rb.setPost(false);
        rb.setUrl(ApiUrls2.USER_INFO);
        rb.setParams(params);
        RequestCallback rh = new RequestCallback() {

            @Override
            public void onStart(com.netlib.http.core.RequestError stat) {

            }

            @Override
            public void onSuccess(Object rs, com.netlib.http.core.RequestError ri) {

            }

            @Override
            public void onError(HttpResponse result, com.netlib.http.core.RequestError ri) {

            }

            @Override
            public void onFailure(HttpResponse results, com.netlib.http.core.RequestError ri) {

            }

            @Override
            public void onFinish(boolean enable, com.netlib.http.core.RequestError ri) {

            }

            @Override
            protected HttpResponse parseResponse(String content, HttpResponse tag ) throws Exception {

                String data = null;
                JSONObject json = new JSONObject(content);

                // The response is nested twice: the top-level "data" value is read as a string and
                // parsed again, and the profile fields sit in that object's own "data" object. A
                // missing "data" key or malformed JSON throws out of parseResponse before
                // refreshProfile runs.
                data =  json.getString("data");
                json = new JSONObject(data);
                json = json.getJSONObject("data");

                // Each field is assigned only when its key is present, so a missing key keeps the
                // value from an earlier load, except the region list, which is cleared.
                if(json.has("nickname")) {
                    nickname = json.getString("nickname");
                }
                if(json.has("head")) {
                    avatarUrl = json.getString("head");
                }
                if(json.has("sex")) {
                    sex = json.getString("sex");
                }

                if(json.has("city")) {
                    // An empty "city" string clears the list. Any other value must be a JSON
                    // array, or getJSONArray throws.
                    if(!StringUtils.isEmpty(json.getString("city"))) {

                        JSONArray ary = json.getJSONArray("city");


                        boolean isSubCity = false;

                        int len = ary.length();

                        Map<Integer, RegionItem> tmpMap = new HashMap<Integer, RegionItem>();
                        List<RegionItem> items = new ArrayList<RegionItem>();

                        // Sub-regions are attached to their known parent; only top-level regions are listed.
                        for(int i=0;i<len;i++) {
                            JSONObject o = ary.getJSONObject(i);
                            RegionItem mm = new RegionItem();
                            mm.parse(o);

                            isSubCity = false;
                            // A child attaches only to a parent already seen in the array, so
                            // parents must come before their children. For [{id 1, parent 0}, {id
                            // 5, parent 1}], region 1 is listed with child 5. If region 5 came
                            // first, it would be stored in tmpMap as a root but appear nowhere in
                            // the list, because its parent id is not 0.
                            if(mm.getParentId()>0&&tmpMap.containsKey(mm.getParentId())) {
                                isSubCity = true;
                                RegionItem it = tmpMap.get(mm.getParentId());
                                it.addChild(mm);
                            }

                            if(!isSubCity) {
                                // Only entries that are not children go into tmpMap. A third-level
                                // region whose parent is a child therefore finds no parent entry,
                                // is stored as its own root, and is not listed because its parent
                                // id is not 0.
                                tmpMap.put(mm.getId(), mm);
                                if(mm.getParentId()==0) {
                                    items.add(mm);
                                }
                            }

                        }

                        // The list is replaced only after the whole array has parsed, so a parse
                        // error midway leaves the earlier regions in place.
                        cities.clear();
                        cities.addAll(items);
                    }else{
                        cities.clear();
                    }

                } else {
                    cities.clear();
                }

                // The views update only after every field and the region list are stored; the
                // response object is then returned unchanged.
                refreshProfile();

                return tag;
            }
        };

        httpClient.add(rb, rh);
        httpClient.start();

    }


    /**
     * type picks the tag category and the row it fills: 0 for hobbies, 1 for properties, 2 for
     * categories. Any other value still sends a request but shows nothing.
     */
    private void loadSection(final int type) {

        AppContext cx = AppUtils.getAppContext(activity);

        final AttrListRequest ar = new AttrListRequest(activity, cx.getUserId(), targetId, type, true, false);
        ar.setUi(uiId);
        ar.setUiId(0);

        ar.setCallback(new ApiService.ApiCallback() {
            @Override
            public void onSuccess(Object data, Map<String, Object> params, Map<String, File> files) {
                // Builds the names of the selected tags, each followed by a comma: selecting "游戏"
                // and "动漫" gives "游戏,动漫,". Unselected tags add nothing.
                List<TagItem> arr = (List<TagItem>)data;
                Iterator<TagItem> iterator = arr.iterator();
                StringBuffer buffer  = new StringBuffer();
                while (iterator.hasNext()) {
                    TagItem me = iterator.next();
                    if(me.isSelected()==true){
                        buffer.append(me.getName()+",");
                    }
                    else{
                        buffer.append("");
                    }
                }
                if(type==0){
                    showIcons(hobbyLayout,hobbyIcons, buffer + "");
                }
                else if(type==1){
                    showIcons(propertyLayout,propertyIcons, buffer + "");
                }
                else if(type==2){
                    showIcons(classifyLayout,classifyIcons, buffer + "");
                }

            }

            // Errors and failures are ignored, so that row keeps whatever it showed before.
            @Override
            public void onError(ApiError error, Map<String, Object> params, Map<String, File> files) {

            }

            @Override
            public void onFailure(RequestError error, Map<String, Object> params, Map<String, File> files) {

            }

            @Override
            public void onFinish() {

            }
        });

        ar.execute();
    }
}
