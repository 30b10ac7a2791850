/*
 * Guides the user to grant this app a permission, either call log access or the floating window
 * permission, chosen by the intent's type extra. A background thread in onCreate builds the list:
 * first an entry for this app's own system settings page, then one entry for each installed
 * package that appears in a fixed list. It hands the finished list to SolveHandler, which installs
 * it and a new SolveAdapter on the main thread. Each row has a collapsible guide: expandedGuides
 * holds row views whose guide was opened, toggleGuide and hideAllGuides start the scale
 * animations, and the handler sets the guide to GONE after a short delay. Tapping a row opens
 * settings or launches the listed app.
 */
package com.obvetro.mythcall.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.models.AuthoritySetter;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.UiStyleUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 权限设置引导页面
 */
public class AuthoritySettersActivity extends BaseActivity {

    /**
     * Values of the type extra; they select which permission the guide strings name.
     */
    public final static int TYPE_CALL_LOG = 0;
    public final static int TYPE_FLOAT_PERMISSION = 1;

    public final static String EXTRA_TYPE = "type";
    /**
     * Used when the intent has no type extra; its value 0 equals TYPE_CALL_LOG, so such a launch
     * shows call log guidance.
     */
    public final static int TYPE_DEFAULT = 0;
    public final static int TYPE_EXTRA = 1;
    /**
     * Delay between starting the hide animation and setting the guide to GONE through a what=0
     * handler message.
     */
    private final static int DELAY_HIDE_GUIDE_MS = 80;
    private int type;

    private LinearLayout parentLayout;
    private RelativeLayout titleLayout;
    private LinearLayout backLayout;
    private ListView solveListView;

    private TextView titleView;
    private SolveAdapter solveAdapter;
    private int themeColor;
    private Animation showAnim, hideAnim;

    private boolean isSmallFont = false;
    /**
     * Makes the first row open its guide only on its first bind, even though getView runs again on
     * every scroll or relayout.
     */
    private boolean firstGuideOpened = false;

    /**
     * Empty until the background thread finishes; SolveHandler then replaces it with the built
     * list.
     */
    private List<AuthoritySetter> setters = new ArrayList<AuthoritySetter>();
    /**
     * Holds row views, not positions; getView removes a row from here when it is recycled for
     * another position.
     */
    private ArrayList<View> expandedGuides = new ArrayList<View>();

    private SolveHandler handler;

    /**
     * Each open row gets the hide animation and a delayed GONE message. The list itself is not
     * emptied; toggleGuide later decides open or close from the guide's visibility, not from list
     * membership.
     */
    private void hideAllGuides() {
        if (expandedGuides != null && expandedGuides.size() > 0) {
            for (int i = 0; i < expandedGuides.size(); i++) {
                ((View) expandedGuides.get(i)).findViewById(R.id.rl_guide).startAnimation(hideAnim);
                Message message = handler.obtainMessage();
                message.what = 0;
                message.obj = expandedGuides.get(i);
                handler.sendMessageDelayed(message, DELAY_HIDE_GUIDE_MS);
            }
        }
    }

    private class ViewHolder {
        /**
         * Starts at -1 so the first bind of a new row always runs the collapse-and-reset branch.
         */
        private int position = -1;
        private TextView nameText;
        private ImageView detailIcon;
        private RelativeLayout guideLayout;
        private TextView guideText;
    }

    private class SolveAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return setters.size();
        }

        @Override
        public Object getItem(int position) {
            // The click handlers read setters by position directly, so no item object or stable id
            // is supplied.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @SuppressWarnings("deprecation")
        @Override
        public View getView(int position, final View row, ViewGroup parent) {
            ViewHolder holder;
            View convertView = row;
            // A new row is inflated only when there is no row to recycle; otherwise its cached
            // ViewHolder is reused.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(AuthoritySettersActivity.this,
                        R.layout.listview_solve_method, null);
                holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
                holder.detailIcon = (ImageView) convertView.findViewById(R.id.iv_detail);
                holder.guideLayout = (RelativeLayout) convertView.findViewById(R.id.rl_guide);
                holder.guideText = (TextView) convertView.findViewById(R.id.tv_guide);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // When a recycled row shows a different position, its guide is collapsed and the row
            // dropped from expandedGuides, so an open guide does not carry over to another entry.
            if (holder.position != position) {
                expandedGuides.remove(convertView);
                holder.guideLayout.setVisibility(View.GONE);
                holder.position = position;
            }
            // The first row's guide is opened the first time that row is bound, so it starts out
            // expanded.
            if (position == 0 && !firstGuideOpened) {
                firstGuideOpened = true;
                expandedGuides.add(convertView);
                holder.guideLayout.setVisibility(View.VISIBLE);
                holder.guideLayout.startAnimation(showAnim);
            }

            AuthoritySetter item = setters.get(position);
            String name = item.getName();
            String guide = item.getSolution();
            holder.nameText.setText(name);
            holder.guideText.setText(guide);
            // The detail icon is tinted with the theme color on every bind.
            Bitmap bitmap = UiStyleUtils.tintResourceBitmap(AuthoritySettersActivity.this, R.drawable.authoritysetters_detail, themeColor);
            holder.detailIcon.setImageBitmap(bitmap);

            final View itemView = convertView;
            // The listener is replaced on each bind and captures the current row view, which
            // toggleGuide uses to find the guide.
            holder.detailIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleGuide(itemView);
                }
            });

            GradientDrawable gradientDrawable = new GradientDrawable();
            // The guide background uses the theme color with an alpha value of 125.
            gradientDrawable.setColor(UiStyleUtils.withAlpha(themeColor, 125));
            ApiUtil.setViewBackground(holder.guideLayout, gradientDrawable);

            // High-density screens use 15 and 10 for the name and guide text; otherwise 18 and 12.
            holder.nameText.setTextSize(isSmallFont ? 15 : 18);
            holder.guideText.setTextSize(isSmallFont ? 10 : 12);
            return convertView;
        }
    }

    /**
     * First starts closing every other open row, then flips this row. Example: with row A open,
     * toggling row B schedules A's guide to GONE, shows B and appends B. A stays in
     * expandedGuides, because only the row being toggled is ever removed here.
     */
    private void toggleGuide(View row) {
        if (expandedGuides != null && expandedGuides.size() > 0) {
            for (int i = 0; i < expandedGuides.size(); i++) {
                // Views do not override equals, so this is an identity check on the row view.
                if (!expandedGuides.get(i).equals(row)) {
                    ((View) expandedGuides.get(i)).findViewById(R.id.rl_guide).startAnimation(hideAnim);
                    Message message = handler.obtainMessage();
                    message.obj = expandedGuides.get(i);
                    message.what = 0;
                    handler.sendMessageDelayed(message, DELAY_HIDE_GUIDE_MS);
                }
            }
        }
        // The closing path schedules GONE after the animation starts. The opening path makes the
        // guide VISIBLE before animating, so the scale-in can be seen.
        if (row.findViewById(R.id.rl_guide).getVisibility() ==  View.VISIBLE) {
            Message message = handler.obtainMessage();
            message.obj = row;
            message.what = 0;
            handler.sendMessageDelayed(message, DELAY_HIDE_GUIDE_MS);
            row.findViewById(R.id.rl_guide).startAnimation(hideAnim);
            expandedGuides.remove(row);
        } else {
            row.findViewById(R.id.rl_guide).setVisibility(View.VISIBLE);
            expandedGuides.add(row);
            row.findViewById(R.id.rl_guide).startAnimation(showAnim);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authority_setters);

        // Created before the background thread starts, because that thread posts its result
        // through this handler.
        handler = new SolveHandler(this);

        type = getIntent().getIntExtra(EXTRA_TYPE, TYPE_DEFAULT);

        // The package scan and string building run off the main thread; the result only reaches
        // the UI through the what=1 message.
        new Thread () {
            @Override
            public void run() {
                super.run();
                List<String> solvedApps = new ArrayList<String>();
                solvedApps.add("com.qihoo360.mobilesafe");
                solvedApps.add("com.ijinshan.duba");
                solvedApps.add("com.lbe.security");
                solvedApps.add("cn.opda.a.phonoalbumshoushou");
                solvedApps.add("com.anguanjia.safe");
                solvedApps.add("com.tencent.qqpimsecure");
                solvedApps.add("com.lenovo.safecenter");
                solvedApps.add("com.tencent.token");
                solvedApps.add("com.qihoo.antiviru");
                PackageManager packageManager = getPackageManager();
                List<PackageInfo> allPackages = packageManager.getInstalledPackages(0);

                List<AuthoritySetter> newSetters = new ArrayList<AuthoritySetter>();
                PackageInfo pi;
                // The first entry is marked as a system setting, so tapping it opens this app's
                // detail settings page instead of launching another app.
                AuthoritySetter solveMethodBean = new AuthoritySetter();
                String solvation = "";
                // The guide text names this app and either the call log or the floating window
                // permission; any other type leaves the solution text empty.
                switch (type) {
                    case TYPE_CALL_LOG:
                        solvation = getString(R.string.guide_change_authority1,
                                getString(R.string.app_name), getString(R.string.contact_calllog));
                        break;
                    case TYPE_FLOAT_PERMISSION:
                        solvation = getString(R.string.guide_change_authority1,
                                getString(R.string.app_name), getString(R.string.open_float_permission));
                        break;
                }
                if (type == TYPE_CALL_LOG) {
                    solveMethodBean.setSolution(solvation);
                } else if (type == TYPE_FLOAT_PERMISSION) {
                    solveMethodBean.setSolution(solvation);
                }
                solveMethodBean.setName(getString(R.string.xiaomi_settings));
                solveMethodBean.setSystemSet(true);
                newSetters.add(solveMethodBean);

                // 遍历所有应用
                for (PackageInfo packageInfo : allPackages) {
                    pi = packageInfo;
                    String packageName = pi.packageName;
                    // 如果在列表中，添加
                    if (solvedApps.contains(packageName)) {
                        // 取应用名和包名
                        String applicationName = pi.applicationInfo.loadLabel(packageManager).toString();
                        String guideString = "";
                        switch (type) {
                            case TYPE_CALL_LOG:
                                guideString = getString(R.string.guide_change_authority2, applicationName,
                                        getString(R.string.app_name), getString(R.string.contact_calllog));
                                break;
                            case TYPE_FLOAT_PERMISSION:
                                guideString = getString(R.string.guide_change_authority2, applicationName,
                                        getString(R.string.app_name), getString(R.string.open_float_permission));
                                break;
                        }
                        // 放到对象里
                        AuthoritySetter a = new AuthoritySetter();
                        a.setPackageName(packageName);
                        // The app label is trimmed before it is shown as the row name.
                        a.setName(applicationName.trim());
                        a.setSystemSet(false);
                        a.setSolution(guideString);
                        newSetters.add(a);
                    }
                }
                // Hands the finished list to SolveHandler as a what=1 message.
                Message message = handler.obtainMessage();
                message.what = 1;
                message.obj = newSetters;
                handler.sendMessage(message);
            }
        }.start();

        themeColor = UiStyleUtils.getCurrentBaseColor(this);
        isSmallFont = UiStyleUtils.isHighDensity(this);

        parentLayout = (LinearLayout) findViewById(R.id.ll_parent);
        // Any touch on the parent layout collapses the open guides; returning false lets the touch
        // continue to its normal handling.
        parentLayout.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideAllGuides();
                return false;
            }
        });

        titleLayout = (RelativeLayout)findViewById(R.id.rl_title);
        // Same title bar height rule as the agreement page: 35dp when setStatusBarColor returns
        // true, 50dp otherwise.
        if (UiStyleUtils.setStatusBarColor(this, getResources().getColor(R.color.status_bg))) {
            android.widget.LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleLayout.getLayoutParams();
            params.height = UiStyleUtils.dpToPixel(this, 35.0F);
        } else {
            android.widget.LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleLayout.getLayoutParams();
            params.height = UiStyleUtils.dpToPixel(this, 50.0F);
        }
        titleView = (TextView)findViewById(R.id.tv_title);
        showAnim = AnimationUtils.loadAnimation(this, R.anim.authoritysetter_scale_in);
        hideAnim = AnimationUtils.loadAnimation(this, R.anim.authoritysetter_scale_out);

        solveListView = (ListView) findViewById(R.id.lv_solve);
        // A long press toggles the row's guide the same way the detail icon does; returning true
        // consumes the press.
        solveListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                toggleGuide(view);
                return true;
            }
        });

        solveListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // A system entry opens this app's detail settings; other entries launch their app
                // only if the package has a launch intent.
                AuthoritySetter bean = (AuthoritySetter) setters.get(position);
                if (bean.isSystemSet()) {
                    ApiUtil.openAppDetailSettings(AuthoritySettersActivity.this,
                            AuthoritySettersActivity.this.getPackageName(), getString(R.string.app_name), -1);
                } else {
                    Intent intent = getPackageManager().
                            getLaunchIntentForPackage(bean.getPackageName());
                    if (intent != null) {
                        AuthoritySettersActivity.this.startActivity(intent);
                    }
                }
                hideAllGuides();
            }
        });

        solveListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any change in scroll state collapses the open guides.
                hideAllGuides();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) { }
        });

        backLayout = (LinearLayout) findViewById(R.id.ll_back);
        backLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AuthoritySettersActivity.this.onBackPressed();
            }
        });

        ImageView backImage = (ImageView) findViewById(R.id.iv_back);
        UiStyleUtils.applyTitleBarStyle(this, titleLayout, titleView, null, backImage);
    }

    /**
     * Static and holding only a weak reference, so pending delayed messages do not keep the
     * activity alive.
     */
    private static class SolveHandler extends Handler {
        private WeakReference<AuthoritySettersActivity> activityRef;

        private SolveHandler(AuthoritySettersActivity activity) {
            this.activityRef = new WeakReference<AuthoritySettersActivity>(activity);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            AuthoritySettersActivity activity = activityRef.get();
            // Case 0 works only on the row view in the message and does not need the activity;
            // case 1 is skipped if the activity has been collected.
            switch (msg.what) {
                case 0:
                    ((View) msg.obj).findViewById(R.id.rl_guide).setVisibility(View.GONE);
                    break;
                case 1:
                    if (activity == null) {
                        break;
                    }
                    activity.setters = (List<AuthoritySetter>) msg.obj;
                    // A new adapter is built and attached each time a list arrives.
                    activity.solveAdapter = activity.new SolveAdapter();
                    activity.solveListView.setAdapter(activity.solveAdapter);
                    break;
            }
        }
    }
}
