/*
 * Shows the profile of the user named by the targetid intent extra: nickname, avatar, cities,
 * gender and three rows of tag badges. onCreate fills four lookup tables that map tag ids or names
 * to drawables, reads the target id, and then initViews binds the views and starts five
 * independent requests: user info, three tag lists and the gender label. Each request's callback
 * writes straight into the views, so the screen fills in whatever order the responses arrive.
 * Parsed cities go into the static cityList, which every instance of this screen shares and which
 * each parsed user-info response clears or refills.
 */
package cn.qualelor.cartoon.ui.mine;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.AppContext;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.api2.BookBadgeResources;
import cn.qualelor.cartoon.api2.CityInfo;
import cn.qualelor.cartoon.api2.RequestError;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.Logger;
import cn.qualelor.cartoon.common.RequestTask;
import cn.qualelor.cartoon.common.StringUtils;
import cn.qualelor.cartoon.request.CollectTask;
import cn.qualelor.cartoon.ui.base.BaseActivity;
import cn.qualelor.cartoon.util.AvatarPicker;
import cn.qualelor.cartoon.util2.LevelUtils;

import com.netlib.http.core.RequestQueue;
import com.facebook.drawee.view.SimpleDraweeView;
import com.http.HttpClient;
import com.http.callback.ResultCallback2;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;

public class TAAccountSettingNewActivity extends BaseActivity {

    /**
     * Id of the user whose profile is shown, or 0 when the intent has no targetid extra. It is
     * sent as target_id for user info and tags, and as userid for the gender request.
     */
    private int targetId;
    /**
     * Maps property tag ids, as strings, to badge drawables for tag type 1.
     */
    private Map<String, Integer> propertyImages = new HashMap<>();
    /**
     * Keyed by label text rather than by numeric id strings, unlike the other three tables.
     */
    private Map<String, Integer> labelImages = new HashMap<>();

    /**
     * Maps classify ids "1" to "21" to badge drawables for tag type 2.
     */
    private Map<String, Integer> classifyImages = new HashMap<>();

    private RequestQueue imageLoader;

    /**
     * Maps hobby ids to badge drawables for tag type 0.
     */
    private Map<String, Integer> hobbyImages = new HashMap<>();
    private TextView sexText;
    private RelativeLayout propertyLayout;
    private RelativeLayout.LayoutParams layoutParams;
    private RelativeLayout classifyLayout;
    private RelativeLayout hobbyLayout;
    /**
     * Pixel margins that showTagImages recomputes from dp before each use, so they carry nothing
     * from one call to the next.
     */
    private int topMargin;
    private int startMargin;
    private int secondTopMargin;
    private int secondStartMargin;
    private View headerLayout;
    private SimpleDraweeView headerImg;
    private TextView titleText;
    private View backLayout;
    private TextView nicknameText;
    private View nicknameLayout;
    private LinearLayout sexLayout;
    private TextView zoneText;
    private AvatarPicker imageCache;
    private String sex;
    private String nickname;
    private String headUrl;
    private AppContext appContext;

    /**
     * Public and static, so it outlives this activity and any other code can read it. The
     * user-info parser refills it in place and keeps the same list object.
     */
    public static List<CityInfo> cityList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageName("TAAccountSettingNewActivity");
        setContentView(R.layout.ta_accountsetting);
        // appContext must be set before initViews, because loadUserInfo reads the viewer's user id
        // from it.
        appContext = AppUtils.getAppContext(mThis);
        imageLoader = new RequestQueue(mThis);

        // Keys must match the badge ids that the tag requests return as strings. An id missing
        // from a table still gets an ImageView, but with no image.
        propertyImages.put("1", R.drawable.bg_aojiao);
        propertyImages.put("5", R.drawable.bg_bendan);
        propertyImages.put("8", R.drawable.bg_dushe);
        propertyImages.put("3", R.drawable.bg_fuhei);
        propertyImages.put("7", R.drawable.bg_gongkou);
        propertyImages.put("6", R.drawable.bg_luchi);
        propertyImages.put("4", R.drawable.bg_sanwu);
        propertyImages.put("9", R.drawable.bg_yuanqi);
        propertyImages.put("2", R.drawable.bg_tianrandai);

        labelImages.put("少年", R.drawable.bg_shaonian);
        labelImages.put("乙女", R.drawable.bg_yinv);
        labelImages.put("萝莉", R.drawable.bg_luoli);
        labelImages.put("正太", R.drawable.bg_zhentai);
        labelImages.put("御姐", R.drawable.bg_yujie);
        labelImages.put("兄贵", R.drawable.bg_xionggui);
        labelImages.put("软妹", R.drawable.bg_ruanmei);
        labelImages.put("大叔", R.drawable.bg_dashu);
        labelImages.put("扶她", R.drawable.bg_futa);
        labelImages.put("秀吉", R.drawable.bg_xiuji);

        classifyImages.put("1", R.drawable.bg_shaonv);
        classifyImages.put("2", R.drawable.bg_shaonian1);
        classifyImages.put("3", R.drawable.bg_danmei);
        classifyImages.put("4", R.drawable.bg_gaoxiao);
        classifyImages.put("5", R.drawable.bg_mohuan);
        classifyImages.put("6", R.drawable.bg_shenhuo);
        classifyImages.put("7", R.drawable.bg_dongzuo);
        classifyImages.put("8", R.drawable.bg_kehuan);
        classifyImages.put("9", R.drawable.bg_xuanyi);
        classifyImages.put("10", R.drawable.bg_kongbu);
        classifyImages.put("11", R.drawable.bg_xiaoyuan);
        classifyImages.put("12", R.drawable.bg_xuanhuan);
        classifyImages.put("13", R.drawable.bg_lianai);
        classifyImages.put("14", R.drawable.bg_dushi);
        classifyImages.put("15", R.drawable.bg_baihe);
        classifyImages.put("16", R.drawable.bg_gufen);
        classifyImages.put("17", R.drawable.bg_rexue);
        classifyImages.put("18", R.drawable.bg_lizhi);
        classifyImages.put("19", R.drawable.bg_jinji);
        classifyImages.put("20", R.drawable.bg_tongren1);
        classifyImages.put("21", R.drawable.bg_wanjie);

        hobbyImages.put("2", R.drawable.bg_cos);
        hobbyImages.put("6", R.drawable.bg_xiaosuo);
        hobbyImages.put("1", R.drawable.bg_youxi);
        hobbyImages.put("4", R.drawable.bg_dongman);
        hobbyImages.put("5", R.drawable.bg_tongren);
        hobbyImages.put("7", R.drawable.bg_zhaiwu);
        hobbyImages.put("8", R.drawable.bg_shouban);
        hobbyImages.put("3", R.drawable.bg_huihua);

        Intent intent = getIntent();
        // A missing extra gives 0, which is still sent to the server as the target.
        targetId = intent.getIntExtra("targetid", 0);
        // Views are bound before any request starts, because every callback writes into them.
        initViews();
        loadSex();

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Binds the views, makes the back button close the screen and sets the title. It then starts
     * the user-info request and the three tag requests; tag types 0, 1 and 2 fill the hobby,
     * property and classify rows.
     */
    private void initViews() {
        backLayout = findViewById(R.id.back_layout);
        backLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TAAccountSettingNewActivity.this.finish();
            }
        });
        titleText = (TextView) findViewById(R.id.title_txt);
        titleText.setText("TA的信息");
        headerLayout = findViewById(R.id.ll_header);
        headerImg = (SimpleDraweeView) findViewById(R.id.header_img);
        nicknameLayout = findViewById(R.id.nickname_settings);
        nicknameText = (TextView) findViewById(R.id.nickname_txt);
        sexLayout = (LinearLayout) findViewById(R.id.sex_layout);
        sexText = (TextView) findViewById(R.id.sex_tv);
        zoneText = (TextView) findViewById(R.id.zone_txt);
        hobbyLayout = (RelativeLayout) findViewById(R.id.hobby_layout);
        classifyLayout = (RelativeLayout) findViewById(R.id.classify_layout);
        propertyLayout = (RelativeLayout) findViewById(R.id.property_img);
        loadUserInfo();
        loadTags(0);
        loadTags(1);
        loadTags(2);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Runs after each successful user-info parse. Fields absent from the response keep their
     * previous values, except the city list, which is cleared.
     */
    private void showUserInfo() {
        // nickname stays null until a response supplies it, and a TextView shows null as empty
        // text.
        nicknameText.setText(nickname);
        if (headUrl != null) {
            Uri uri = Uri.parse(headUrl);
            headerImg.setImageURI(uri);
        }
        // Joins only the top-level city names, each followed by a space: two roots named A and B
        // give "A B ". Child cities attached to those roots are not shown, and an empty list
        // leaves the previous zone text in place.
        if(cityList != null && cityList.size()!= 0){
            String city = "";
            for (CityInfo cityInfo : cityList) {
                city = city + cityInfo.getName() + " ";
            }
            zoneText.setText(city);
        }
        if (labelImages.containsKey(sex)) {
        }
    }

    private void clearAll() {
    }

    /**
     * Rebuilds one badge row from a comma-separated id string such as "3,7,". split drops trailing
     * empty strings, so "3,7," yields two ids, while an empty string yields one empty id that
     * finds no drawable and adds a blank ImageView. One to three ids each get an image; with four
     * or more, the row is only cleared and stays empty.
     */
    private void showTagImages(RelativeLayout relativeLayout, Map<String, Integer> imgMap, String imgIds) {
        appContext = AppUtils.getAppContext(mThis);
        String[] ids = imgIds.split(",");
        // Clearing first makes a repeated call replace the row instead of stacking new images on
        // the old ones.
        relativeLayout.removeAllViews();
        if (ids.length == 1) {
            ImageView imageView = new ImageView(mThis);
            // The lookup is checked first because an unknown id gives null, and unboxing null into
            // setImageResource would throw.
            if (imgMap.get(ids[0]) != null) {
                imageView.setImageResource(imgMap.get(ids[0]));
            }
            topMargin = dpToPx(mThis, 7f);
            // The images are siblings in a RelativeLayout with no layout rules, so only margins
            // place them. The first starts 130dp in, the second 90dp and the third 50dp, each 7dp
            // from the top, so later ids sit further left.
            startMargin = dpToPx(mThis, 130f);
            layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(startMargin, topMargin, 0, 0);
            imageView.setLayoutParams(layoutParams);
            relativeLayout.addView(imageView);
        } else if (ids.length == 2) {
            ImageView imageView01 = new ImageView(mThis);
            if (imgMap.get(ids[0]) != null) {
                imageView01.setImageResource(imgMap.get(ids[0]));
            }
            ImageView imageView02 = new ImageView(mThis);
            if (imgMap.get(ids[1]) != null) {
                imageView02.setImageResource(imgMap.get(ids[1]));
            }

            // The single-image case stores its params in the layoutParams field; the multi-image
            // cases use local objects.
            RelativeLayout.LayoutParams hobbyLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            topMargin = dpToPx(mThis, 7f);
            startMargin = dpToPx(mThis, 130f);
            hobbyLayoutParams.setMargins(startMargin, topMargin, 0, 0);
            imageView01.setLayoutParams(hobbyLayoutParams);
            relativeLayout.addView(imageView01);

            secondTopMargin = dpToPx(mThis, 7f);
            // The second id sits 40dp to the left of the first.
            secondStartMargin = dpToPx(mThis, 90f);
            // Each view gets its own LayoutParams object, because a shared one would let a later
            // setMargins call move views added earlier.
            RelativeLayout.LayoutParams onLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            onLayoutParams.setMargins(secondStartMargin, secondTopMargin, 0, 0);
            imageView02.setLayoutParams(onLayoutParams);
            relativeLayout.addView(imageView02);

        } else if (ids.length == 3) {
            ImageView imageView01 = new ImageView(mThis);
            if (imgMap.get(ids[0]) != null) {
                imageView01.setImageResource(imgMap.get(ids[0]));
            }
            ImageView imageView02 = new ImageView(mThis);
            if (imgMap.get(ids[1]) != null) {
                imageView02.setImageResource(imgMap.get(ids[1]));
            }
            ImageView imageView03 = new ImageView(mThis);
            if (imgMap.get(ids[2]) != null) {
                imageView03.setImageResource(imgMap.get(ids[2]));
            }
            RelativeLayout.LayoutParams hobbyLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            topMargin = dpToPx(mThis, 7f);
            startMargin = dpToPx(mThis, 130f);
            hobbyLayoutParams.setMargins(startMargin, topMargin, 0, 0);
            imageView01.setLayoutParams(hobbyLayoutParams);
            relativeLayout.addView(imageView01);

            RelativeLayout.LayoutParams onLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            secondTopMargin = dpToPx(mThis, 7f);
            secondStartMargin = dpToPx(mThis, 90f);
            onLayoutParams.setMargins(secondStartMargin, secondTopMargin, 0, 0);
            imageView02.setLayoutParams(onLayoutParams);
            relativeLayout.addView(imageView02);


            int topTwo = dpToPx(mThis, 7f);
            // The third id sits 40dp to the left of the second.
            int startTwo = dpToPx(mThis, 50f);
            RelativeLayout.LayoutParams onTwoLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            onTwoLayoutParams.setMargins(startTwo, topTwo, 0, 0);
            imageView03.setLayoutParams(onTwoLayoutParams);
            relativeLayout.addView(imageView03);
        }
    }

    /**
     * Multiplies by screen density and adds 0.5 before truncating, which rounds positive values to
     * the nearest pixel. At density 1.5, 7dp gives 10.5 + 0.5 = 11px and 130dp gives 195px.
     */
    public int dpToPx(Context ctx, float dp) {
        return (int) (dp * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Inverse of dpToPx with the same rounding: 11px at density 1.5 gives 7.33 + 0.5, truncated to
     * 7dp.
     */
    public int pxToDp(Context ctx, float px) {
        return (int) (px / ctx.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Requests the viewed user's profile, sending the viewer's id as userid and targetId as
     * target_id. An error response reaches onError, which changes nothing on screen.
     */
    public void loadUserInfo() {
        Map<String, String> params = new HashMap<>();
        params.put("ui", mPageName);
        params.put("ui_id", 0 + "");
        params.put("userid", appContext.getUserId() + "");
        params.put("target_id", targetId + "");
        HttpClient.get().params(params).url(ApiUrls.TA_USER_INFO)
                .build()
                .execute(new ResultCallback2() {
                    @Override public void onResponse(Object response, int id) {
                        parseUserInfo((String)response, id);
                    }

                    @Override public void onError(Call call, Exception e, int id) {

                    }

                    void parseUserInfo(String json, int id) {
                        try {
                            Logger.log(TAAccountSettingNewActivity.class.getSimpleName() + "ssssssssddddd", json);
                            JSONObject root = new JSONObject(json);
                            // The top-level data value is read as text and parsed again, and the
                            // profile fields sit in that object's own nested data object.
                            // getString turns a nested object into its JSON text, so both a nested
                            // object and a string form parse.
                            String dataText = root.getString("data");
                            JSONObject data = new JSONObject(dataText).getJSONObject("data");
                            if (data.has("nickname")) {
                                nickname = data.getString("nickname");
                            }
                            if (data.has("head")) {
                                headUrl = data.getString("head");
                            }

                            if (data.has("sex")) {
                                sex = data.getString("sex");
                            }

                            if (data.has("city")) {
                                // The city value is first read as a string to test for emptiness.
                                // A non-empty value that is not a JSON array makes getJSONArray
                                // throw; the catch below takes it, and showUserInfo is then
                                // skipped.
                                if(!StringUtils.isEmpty(data.getString("city"))){
                                    JSONArray cityArray = data.getJSONArray("city");
                                    int size = cityArray.length();
                                    Map<Integer, CityInfo> arrayMap = new HashMap<Integer, CityInfo>();
                                    List<CityInfo> userCityList = new ArrayList<CityInfo>();
                                    // Builds the tree in array order. An item whose parent has
                                    // already appeared as a registered entry is attached to it.
                                    // Any other item is registered by its id and kept as a root
                                    // only when its parent id is 0. For [{id 1, parent 0}, {id 5,
                                    // parent 1}] the result is root 1 with child 5. If 5 came
                                    // first, it would be registered but reachable from no root.
                                    for (int i = 0; i < size; i++) {
                                        JSONObject cityJson = cityArray.getJSONObject(i);
                                        CityInfo item = new CityInfo();
                                        item.parse(cityJson);
                                        // child entries are attached to an already known parent
                                        if (item.getParentId() > 0 && arrayMap.containsKey(item.getParentId())) {
                                            arrayMap.get(item.getParentId()).addChild(item);
                                        } else {
                                            arrayMap.put(item.getId(), item);
                                            if (item.getParentId() == 0) {
                                                userCityList.add(item);
                                            }
                                        }
                                    }
                                    // The list is cleared only after the whole array has parsed,
                                    // so a failure partway through keeps the old list.
                                    cityList.clear();
                                    cityList.addAll(userCityList);
                                }else{
                                    cityList.clear();
                                }


                            } else {
                                cityList.clear();
                            }
                            // Reached only when every step above ran without an exception.
                            showUserInfo();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
    }

    // 获取标签
    private void loadTags(final int type) {
        // type selects which tag list CollectTask fetches for targetId, starting from 0. The
        // callback sends type 0, 1 and 2 to the hobby, property and classify rows; any other type
        // is fetched but shown nowhere.
        final AppContext context = AppUtils.getAppContext(mThis);
        CollectTask task = new CollectTask(mThis, context.getUserId(), targetId, type,
                true, false);
        task.setPageName(mPageName);
        task.setStart(0);

        task.setCallback(new RequestTask.ResultCallback2() {

            @Override
            public void onResult(Object result, Map<String, Object> params, Map<String, File> files) {
                // Only badges whose hasStatus is true contribute, each id followed by a comma. Ids
                // 3 and 7 give "3,7,", and no such badge gives an empty string.
                List<BookBadgeResources> badges = (List<BookBadgeResources>) result;
                StringBuffer buffer = new StringBuffer();
                for (BookBadgeResources badge : badges) {
                    if (badge.hasStatus()) {
                        buffer.append(badge.getId() + ",");
                    } else {
                        buffer.append("");
                    }
                }
                if (type == 0) {
                    // Prefixing the empty string turns the StringBuffer into its text.
                    showTagImages(hobbyLayout, hobbyImages, "" + buffer);
                } else if (type == 1) {
                    showTagImages(propertyLayout, propertyImages, "" + buffer);
                } else if (type == 2) {
                    showTagImages(classifyLayout, classifyImages, "" + buffer);
                }
            }

            @Override
            public void onResponse(RequestError errorMsg, Map<String, Object> params, Map<String, File> files) {
            }

            @Override
            public void onError(ApiException e, Map<String, Object> params, Map<String, File> files) {

            }

            @Override
            public void onFinished() {

            }
        });
        task.execute();
    }

    /**
     * Fetches the viewed user's label by passing targetId as userid. A gender is shown only when
     * LevelUtils.getGenderType maps label_id to a value other than -1: 1 shows male, and any other
     * value shows female.
     */
    private void loadSex() {
        Map<String, String> params = new HashMap<>();
        params.put("userid", targetId + "");
        HttpClient.get().params(params).url(ApiUrls.USER_LABEL).build().execute(new ResultCallback2() {
            @Override public void onResponse(Object response, int id) {
                parseSex((String)response, id);
            }

            @Override public void onError(Call call, Exception e, int id) {

            }

            void parseSex(String json, int id) {
                try {
                    JSONObject root = new JSONObject(json);
                    String data = root.getString("data");
                    JSONObject dataObj = new JSONObject(data);
                    // getString throws when label_id is absent, and Integer.parseInt throws on
                    // non-numeric text. Both cases land in the catch and leave the gender text
                    // unchanged.
                    String labelId = dataObj.getString("label_id");
                    if (!TextUtils.isEmpty(labelId)) {
                        int levelType = LevelUtils.getGenderType(Integer.parseInt(labelId));
                        if (levelType != -1 && sexText != null) {
                            sexText.setText(levelType == 1 ? "男" : "女");
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
