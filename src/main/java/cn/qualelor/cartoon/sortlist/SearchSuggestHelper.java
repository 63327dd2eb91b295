/*
 * Supplies network-backed autocomplete suggestions for a ClearAutoCompleteTextView. Text changes
 * reach handleTextChanged through the base-class hooks; when no request is loading and the device
 * is online, it starts a SuggestTask and sets the loading state. The task builds its request
 * according to searchType and reads the "data" array into strings, taking "name" for type 2 and
 * "title" otherwise. It passes those strings through createItems and calls showSuggestions. Every
 * task callback resets the shared status field to normal, so that field is the only gate on
 * starting the next request. Taps on a dropdown row go through the adapter to onItemSelected and
 * then to the SuggestSelectListener.
 */
package cn.qualelor.cartoon.sortlist;

import android.content.Context;
import android.os.Message;
import android.text.Editable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.qualelor.cartoon.ApiException;
import cn.qualelor.cartoon.R;
import cn.qualelor.cartoon.adapter.SuggestAdapter;
import cn.qualelor.cartoon.api2.ApiEndpoints;
import cn.qualelor.cartoon.api2.ApiResponse2;
import cn.qualelor.cartoon.api2.ApiUrls;
import cn.qualelor.cartoon.common.AppUtils;
import cn.qualelor.cartoon.common.QuickAsy;
import cn.qualelor.cartoon.common.RequestTask;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchSuggestHelper extends AutoCompleteBase {

    /**
     * Each of the four base-class hooks casts the view to ClearAutoCompleteTextView and forwards
     * to a local method, so this helper must only be bound to that view type or the cast throws.
     */
    @Override
    protected void bindView(TextView aTextView) {
        bindSourceView((ClearAutoCompleteTextView) aTextView);
    }

    @Override
    protected void afterTextChanged(TextView aTextView, Editable editable) {
        onTextEdited((ClearAutoCompleteTextView) aTextView, editable);
    }

    @Override
    protected void onViewTextChanged(TextView aTextView, CharSequence aText, int aStart, int aBefore, int aCount) {
        handleTextChanged((ClearAutoCompleteTextView) aTextView, aText, aStart, aBefore, aCount);
    }

    /**
     * The before-change hook goes to the empty onTextChanged. The during-change hook goes to
     * handleTextChanged, which is the one that starts requests.
     */
    @Override
    protected void beforeViewTextChanged(TextView aTextView, CharSequence aText, int aStart, int aBefore, int aCount) {
        onTextChanged((ClearAutoCompleteTextView) aTextView, aText, aStart, aBefore, aCount);
    }

    /**
     * Two states used as a single-request gate: Loading blocks new queries until a SuggestTask
     * callback sets Normal again.
     */
    enum SearchStatus {
        NetSearchStatus_Normal,
        NetSearchStatus_Loading,
    }


    public interface SuggestSelectListener {
        public boolean onSuggestSelected(String selectedItem);
    }


    protected SearchStatus status = SearchStatus.NetSearchStatus_Normal;

    /**
     * Selects both the request format in buildRequest and the JSON field read in onSuccess: 2 uses
     * "name" and a signed multipart post, 0 uses "title" with a "str" query parameter, and any
     * other value uses "title" with a "content" parameter.
     */
    private int searchType = 0;

    protected String keyword;

    protected String searchUrl;

    protected SuggestAdapter<SuggestItem> adapter;
    private int userId;
    /**
     * Passed to the adapter as its display limit, so at most five suggestions are offered at once.
     */
    final protected int maxItems = 5;

    protected SuggestSelectListener suggestListener = null;

    /**
     * The URL is fixed here from the initial type: 0 gives the title endpoint, 2 gives the name
     * endpoint, and anything else gives the default endpoint. Local history is switched off, so
     * only network suggestions are listed.
     */
    public SearchSuggestHelper(Context context, ClearAutoCompleteTextView sourceView, String[] initialItems, int type) {
        super(context, sourceView, initialItems);
        setHistoryEnabled(false);
        searchType = type;
        if (type == 0) {
            searchUrl = ApiUrls.SEARCH_SUGGEST_TITLE;
        } else if(type == 2){
            searchUrl = ApiUrls.SEARCH_SUGGEST_NAME;
        }else {
            searchUrl = ApiEndpoints.SEARCH_SUGGEST_DEFAULT;
        }
    }

    /**
     * Only the type changes here, not searchUrl. Callers switching modes should also call
     * setSearchUrl, or the request format and the endpoint can disagree.
     */
    public void setSearchType(int type) {
        searchType = type;
    }

    public void setSuggestListener(SuggestSelectListener listener) {
        this.suggestListener = listener;
    }

    protected void bindSourceView(ClearAutoCompleteTextView sourceView) {
        super.bindView(sourceView);

        // The row is looked up by position in this helper's adapter. If initAdapter has not
        // created the adapter yet, the click is ignored.
        if (getSourceView() != null) {
            ((ClearAutoCompleteTextView) getSourceView())
                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent,
                                                View view, int position, long id) {

                            if (adapter != null) {
                                SuggestItem item = adapter.getItem(position);
                                onItemSelected(item, view, position, id);
                            }
                        }
                    });
        }
    }

    @Override
    protected void onItemSelected(SuggestItem item, View view, int position, long id) {
        // The listener's boolean result is not used here.
        if (suggestListener != null) {
            suggestListener.onSuggestSelected(item.getText());
        }
    }

    public void setSearchUrl(String url) {
        this.searchUrl = url;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    /**
     * Always restores the title endpoint, whatever searchType currently holds.
     */
    public void resetSearchUrl() {
        this.searchUrl = ApiUrls.SEARCH_SUGGEST_TITLE;
    }

    protected boolean isNormalStatus() {
        return status == SearchStatus.NetSearchStatus_Normal;
    }

    protected boolean isLoading() {
        return status == SearchStatus.NetSearchStatus_Loading;
    }

    protected void setStatus(SearchStatus sat) {
        status = sat;
    }

    protected void setNormalStatus() {
        setStatus(SearchStatus.NetSearchStatus_Normal);
    }

    protected void setLoadingStatus() {
        setStatus(SearchStatus.NetSearchStatus_Loading);
    }

    protected void onTextChanged(ClearAutoCompleteTextView aTextView,
                                 CharSequence aText, int aStart, int aBefore, int aCount) {
    }

    protected void handleTextChanged(ClearAutoCompleteTextView aTextView,
                                     CharSequence aText, int aStart, int aBefore, int aCount) {
        // Edits made while a request is in flight are dropped rather than queued, so the dropdown
        // reflects the text that started the request until the user types again.
        if (!isLoading()) {
            String query = aText.toString();
            if (query == null || query.isEmpty()) {
                onEmptyQuery();
            } else {
                if (!AppUtils.getAppContext(getContext()).isNetworkConnected()) {
                    onNetworkUnavailable();
                } else {
                    // A task is only started when a URL is configured.
                    if (searchUrl != null && !searchUrl.isEmpty()) {
                        new SuggestTask(getContext(), query).start();
                        onQueryStarted(query);
                    }
                    setLoadingStatus();
                }
            }
        }
    }

    protected void onNetworkUnavailable() {

    }

    protected void onQuerySubmitted(String keyword) {

    }

    protected void onEmptyQuery() {

    }

    protected void onQueryStarted(String query) {

    }

    protected void onQueryFinished(String suggestions) {

    }

    protected void onTextEdited(ClearAutoCompleteTextView aTextView,
                                Editable s) {
    }

    @Override
    protected void initAdapter(){

        // The adapter is created and attached once. Later calls only replace its items, which
        // keeps the view's adapter reference stable.
        if (adapter == null) {
            adapter = new SuggestAdapter<>(getContext(), R.layout.dropdown_item, getItems());

            if (getSourceView() != null) {
                ((ClearAutoCompleteTextView) getSourceView()).setAdapter(adapter);
            }

            adapter.setLimit(maxItems);
            adapter.setFilterListener(new SuggestAdapter.AdapterFilterListener<SuggestItem>() {

                @Override
                public List<SuggestItem> filterItems(List<SuggestItem> items,
                                                     int limit) {
                    return null;
                }

                @Override
                public List<SuggestItem> filterByText(CharSequence constraint,
                                                      List<SuggestItem> items, int limit) {
                    // Text filtering uses filterByKeyword with the adapter's limit, so the typed
                    // constraint narrows the loaded suggestions.
                    String filter = constraint.toString();
                    return filterByKeyword(filter, items, limit);
                }

            });

        } else {
            adapter.setItems(getItems());
        }
    }

    @Override
    protected void onItemsChanged(List data) {

    }
    /**
     * One network round trip per query. It snapshots the query at construction, so later edits to
     * the view do not change what is sent.
     */
    public class SuggestTask extends RequestTask{

        protected String query;

        public SuggestTask(Context ctx, String query) {
            super(ctx);
            this.query = new String(query);
        }

        /**
         * The outer status is reset on every callback path, so a finished or failed request
         * reopens the gate for the next keystroke.
         */
        @Override
        protected void onResponse(Message msg) {
            setNormalStatus();
        }

        @Override
        protected void onError(Message msg) {
            super.onError(msg);
            setNormalStatus();
        }


        @Override
        protected void onSuccess(Message msg) {
            super.onSuccess(msg);
            ApiResponse2.ResponseHolder holder = (ApiResponse2.ResponseHolder) msg.obj;
            setNormalStatus();

            try {
                JSONObject json = holder.getJson();
                // A missing "data" key or an empty array leaves the current suggestions untouched
                // and shows nothing new.
                if (json.has("data")) {
                    JSONArray list = json.getJSONArray("data");
                    int size = list.length();
                    if (size > 0) {
                        String[] buffer = new String[size];
                        for (int i = 0; i < size; i++) {
                            JSONObject o = list.getJSONObject(i);
                            if (searchType==2) {
                                // A null field becomes "." so every buffer slot is filled before
                                // createItems runs.
                                String st = o.isNull("name") ? "."
                                        : o.getString("name");

                                buffer[i] = new String(st);
                            }else{
                                String st = o.isNull("title") ? "."
                                        : o.getString("title");

                                buffer[i] = new String(st);
                            }
                        }
                        // Stores the result in the inherited suggestions field before
                        // showSuggestions displays it.
                        suggestions = createItems(buffer);
                        showSuggestions();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String buildRequest() throws ApiException {

            // For types other than 2, parameters are appended with "&", so the configured URL is
            // expected to already contain a query string.
            String url = searchUrl;

            try {
                String resp = "";
                if(searchType==2){
                    // Type 2 sends a multipart form. The signature is computed over userid, str,
                    // ui and ui_id before "sign" itself is added, so the signature is not part of
                    // its own input.
                    Map<String,Object> params = new HashMap<String, Object>();
                    params.put("userid",userId);
                    params.put("str",query);
                    params.put("ui",0);
                    params.put("ui_id",0);
                    String sign = QuickAsy.getSign(params,"sct");
                    params.put("sign",sign);
                    resp = sendMultipart(url, params, null);
                }else{
                    // URL-encoded as UTF-8, so a query such as "a b" is sent as "a+b".
                    String param = URLEncoder.encode(query, "UTF-8");
                    if(searchType==0)
                        url+="&str=" + param + "&ui=" + 0 + "&ui_id=" + 0 +"&userid="+userId;
                    else{
                        url+="&ui=" + 0 + "&ui_id=" + 0 +"&userid="+0 + "&content="+param;
                    }

                    resp = sendRequest(url);
                }
                return resp;
            } catch (Exception e) {
                // Any failure is rethrown as an ApiException so RequestTask handles a single
                // exception type.
                if (e instanceof ApiException) {
                    throw (ApiException) e;
                } else {
                    throw ApiException.wrap(e);
                }

            }

        }

        @Override
        protected String handleResponse(String result, Message msg)
                throws ApiException {

            // Raw response text is parsed by the inherited parseResponse, whose holder arrives in
            // onSuccess as msg.obj.
            return parseResponse(result, msg);

        }
    }
}
