/*
 * Lets the user filter a country list by typing and pick one entry. Each text change starts a
 * SearchThread that takes the next number from searchSeq, runs CountryCodes.getInstance().search
 * on the typed key and posts the list to ResultHandler. ResultHandler applies a result only when
 * its number equals the newest searchSeq. CountryAdapter then renders the stored list and picks
 * which field to highlight from each country's match type. A tap on a row broadcasts the chosen
 * name and code and closes the screen, and a screenshot cached under screenShootKey becomes the
 * background when it is present and not recycled.
 */
package com.obvetro.mythcall.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.models.Country;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.BitmapCache;
import com.obvetro.mythcall.utils.CountryCodes;
import com.obvetro.mythcall.utils.SafeBitmapDrawable;
import com.obvetro.mythcall.utils.UiStyleUtils;
import com.obvetro.mythcall.utils.contacts.ViewUtil;
import com.obvetro.mythcall.widget.CountryPickerDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SearchCountryActivity extends BaseActivity implements View.OnClickListener {

    private EditText searchEditText;
    private RelativeLayout clearButtonLayout;
    private TextView cancelButton;

    private ListView resultList;
    /**
     * Replaced as a whole by each accepted search result; it starts empty, so the list has no rows
     * until the first result arrives.
     */
    private List<Country> countries = new ArrayList<Country>();

    private CountryAdapter countryAdapter;

    /**
     * Reads the outer countries field on every call, so it always shows whatever list
     * ResultHandler stored last.
     */
    private class CountryAdapter extends BaseAdapter {

        /**
         * Stored on each inflated row with setTag, so a recycled row skips the findViewById
         * lookups.
         */
        private class ViewHolder {

            private TextView nameView;
            private TextView codeView;

        }

        @Override
        public int getCount() {
            return countries.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @SuppressLint("DefaultLocale")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // A row is inflated only when the ListView offers none to reuse; the text sizes and
            // pressed background set here stay on the view when it is recycled.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.listview_searchcountry_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
                viewHolder.codeView = (TextView) convertView.findViewById(R.id.tv_code);
                convertView.setTag(viewHolder);
                // High-density screens get the smaller sizes: 14 and 12 instead of 16 and 14.
                boolean isHighDensity = UiStyleUtils.isHighDensity(SearchCountryActivity.this);
                viewHolder.nameView.setTextSize(isHighDensity ? 14 : 16);
                viewHolder.codeView.setTextSize(isHighDensity ? 12 : 14);
                
                ApiUtil.setViewBackground(convertView, UiStyleUtils.createPressedRoundSelector(0x00ffffff, 0x11000000,
                        Color.TRANSPARENT));
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Read on every bind, so the highlight follows the current base color.
            int baseColorInt = UiStyleUtils.getCurrentBaseColor(SearchCountryActivity.this);

            Country country = countries.get(position);
            final String code = country.getCode();
            final String name = country.getName();

            Country.MatchType matchType = country.getMatchType();

            SpannableStringBuilder builder = new SpannableStringBuilder();
            // A Code match highlights the match words inside the code and leaves the name plain. A
            // Pinyin match highlights the name at the match positions, and a Name match highlights
            // the match words in the name. Any other type shows both fields plain.
            if (matchType == Country.MatchType.Code) {
                // 高亮显示
                Spanned nameSpanned = ViewUtil.getTextHighlight(code, country.getMatchWords().toString(), baseColorInt);
                viewHolder.nameView.setText(name);

                viewHolder.codeView.setText(nameSpanned);
            } else if (matchType == Country.MatchType.Pinyin) {

                Spanned nameSpanned = ViewUtil.getTextHighlight(name, country.getMatchPositions(), baseColorInt);
                viewHolder.nameView.setText(nameSpanned);
                viewHolder.codeView.setText(code);
            } else if (matchType == Country.MatchType.Name) {
                // 高亮显示
                Spanned nameSpanned = ViewUtil.getTextHighlight(name, country.getMatchWords().toString(), baseColorInt);
                viewHolder.nameView.setText(nameSpanned);

                viewHolder.codeView.setText(code);
            } else {
                // 普通显示
                viewHolder.nameView.setText(name);
                viewHolder.codeView.setText(code);
            }

            // A fresh listener is set on every bind, so a recycled row reports the country now at
            // its position; name and code are final so the anonymous class can capture them.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Receivers of CountryPickerDialog.ACTION_CODE_SELECTED get the choice in the
                    // country_name and country_code extras; the screen then closes through the
                    // same animated exit as Cancel.
                    Intent intent = new Intent(CountryPickerDialog.ACTION_CODE_SELECTED);
                    intent.putExtra("country_name", name);
                    intent.putExtra("country_code", code);
                    sendBroadcast(intent);

                    onBackPressed();

                }
            });

            return convertView;
        }

    }

    /**
     * Static and holding only a WeakReference, so queued messages do not keep a finished activity
     * reachable; it handles messages on the Looper of the thread that builds it, here the one
     * running onCreate.
     */
    private static class ResultHandler extends Handler {

        private WeakReference<SearchCountryActivity> activityRef;

        private static final int MSG_SEARCH_RESULT = 0;

        private ResultHandler(SearchCountryActivity activity) {
            activityRef = new WeakReference<SearchCountryActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            SearchCountryActivity activity = activityRef.get();

            // Drops the message when the activity has been collected or destroyed.
            if (ApiUtil.isActivityDestroyed(activity)) {
                return;
            }

            switch (msg.what) {
                case MSG_SEARCH_RESULT:
                    // Guards against stale results. Typing "a" then "ab" starts searches 1 and 2;
                    // if search 1 finishes after search 2 has started, arg1 is 1 while searchSeq
                    // is 2, so its list is ignored.
                    if (msg.arg1 != activity.searchSeq) {
                        break;
                    }
                    List<Country> results = (List<Country>) msg.obj;
                    activity.countries = results;
                    // The adapter is created on the first accepted result, so before that the
                    // ListView has no adapter at all.
                    if (activity.countryAdapter == null) {
                        activity.countryAdapter = activity.new CountryAdapter();
                        activity.resultList.setAdapter(activity.countryAdapter);
                    } else {
                        activity.countryAdapter.notifyDataSetChanged();
                    }
            }
        }

    }

    /**
     * Created in onCreate before the text watcher is registered, since every SearchThread posts
     * through it.
     */
    private ResultHandler resultHandler;

    /** Number of the newest search; results of any other search are dropped. */
    private int searchSeq;

    private class SearchThread extends Thread {

        /**
         * Set when the thread object is built in afterTextChanged, before start, so the numbers
         * follow keystroke order even when the threads finish out of order.
         */
        private final int seq = ++searchSeq;

        @Override
        public void run() {
            // Reads the field when the thread runs, so the text may already be newer than the edit
            // that started this thread.
            String key = searchEditText.getText().toString();
            ArrayList<Country> results = CountryCodes.getInstance().search(key);
            // A null result becomes an empty list, so the handler always receives a list and the
            // view is emptied rather than left showing old rows.
            if (results == null) {
                results = new ArrayList<Country>();
            }

            Message msg = resultHandler.obtainMessage();
            msg.what = ResultHandler.MSG_SEARCH_RESULT;
            msg.obj = results;
            msg.arg1 = seq;
            resultHandler.sendMessage(msg);
        }

    }

    /**
     * Cache key of the screenshot bitmap; the address and Alipay screens look up the same string.
     */
    public final static String screenShootKey = "WEAK_BM_SCREEN_SHOOT";

    @Override
    public void onBackPressed() {
        // overridePendingTransition has to follow finish to replace the default exit animation
        // with the scale pair.
        finish();
        overridePendingTransition(R.anim.showpan_scale_in, R.anim.showpan_scale_out);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_delete:
                // Only non-empty text is cleared; an actual clear fires afterTextChanged, which
                // starts a search on the empty key and hides this button.
                if (!TextUtils.isEmpty(searchEditText.getText().toString())) {
                    searchEditText.setTextKeepState("");
                }
                break;
            case R.id.tv_cancel:
                onBackPressed();
                break;
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_country);

        // When the status bar is made transparent, the v_status placeholder is given the status
        // bar height so the content starts below it.
        if (UiStyleUtils.setTransparentStatusBar(this, true)) {
            View statusView = findViewById(R.id.v_status);
            ViewGroup.LayoutParams layoutParams = statusView.getLayoutParams();
            layoutParams.height = UiStyleUtils.getStatusBarHeight(this);
        }

        resultHandler = new ResultHandler(this);

        LinearLayout rootLayout = (LinearLayout) findViewById(R.id.ll_parent);

        BitmapCache bitmapCache = BitmapCache.getInstance();

        Bitmap bitmap = (Bitmap) bitmapCache.get(screenShootKey);
        // The cached screenshot is used only while it is still in the cache and not recycled.
        if (bitmap != null && !bitmap.isRecycled()) {
            ApiUtil.setViewBackground(rootLayout, new SafeBitmapDrawable(getResources(), bitmap));
        }

        searchEditText = (EditText) findViewById(R.id.et_search);
        searchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A search starts on every edit, including deleting back to empty, and the clear
                // button is visible only while there is text.
                new SearchThread().start();
                if (s.length() == 0) {
                    clearButtonLayout.setVisibility(View.GONE);
                } else {
                    clearButtonLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        clearButtonLayout = (RelativeLayout) findViewById(R.id.rl_delete);
        clearButtonLayout.setOnClickListener(this);
        cancelButton = (TextView) findViewById(R.id.tv_cancel);
        cancelButton.setOnClickListener(this);

        resultList = (ListView) findViewById(R.id.lv_searchResult);

        // Uses the same density rule as the rows: 14 and 13 on high density, otherwise 16 and 15.
        boolean isHighDensity = UiStyleUtils.isHighDensity(this);
        searchEditText.setTextSize(isHighDensity ? 14 : 16);
        cancelButton.setTextSize(isHighDensity ? 13 : 15);

    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onDestroy() {
        super.onDestroy();

    }
}
