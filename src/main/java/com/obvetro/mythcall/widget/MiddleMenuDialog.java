/*
 * Shows a modal list of menu entries, each given as a string resource id, and reports the id the
 * user picks. The constructor builds the whole dialog in one pass. It fills the dialog window from
 * a layout, gives the panel a white rounded background, styles the cancel row, and binds a
 * ListView to the private adapter over the caller's list. A tap on a row closes the dialog and
 * then passes items.get(position) to the listener set through setMenuListener, so one list object
 * backs both the rows and the reported ids. show and dismiss skip a null dialog and print any
 * exception rather than rethrowing it.
 */
package com.obvetro.mythcall.widget;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.UiStyleUtils;

import java.util.List;

// 中间的菜单弹窗
public class MiddleMenuDialog {
    /**
     * Created once in the constructor and reused by every show and dismiss call.
     */
    private Dialog dialog;

    /**
     * Read at tap time rather than at construction, so setMenuListener may be called before or
     * after show; while null, a tap only closes the dialog.
     */
    private MenuItemListener menuListener;

    /**
     * items holds string resource ids in row order, and each id is also the value reported on
     * selection; an empty list gives a menu with only the cancel row.
     */
    public MiddleMenuDialog(final List<Integer> items, Activity activity) {
        dialog = new Dialog(activity, R.style.MyDialog);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);

        Window dialogWindow = dialog.getWindow();

        // Used only for the cancel text colour.
        int color = UiStyleUtils.getCurrentBaseColor(activity);

        dialogWindow.setContentView(R.layout.dialog_middle_menu);
        dialogWindow.setWindowAnimations(R.style.DialogWindowAnim);

        LinearLayout ll = (LinearLayout) dialogWindow.findViewById(R.id.ll_parent);

        // Corner radius is 5 dp converted to pixels and truncated to int, e.g. 5 dp at density 2.0
        // gives 10 px.
        Drawable llBackground =
                UiStyleUtils.createRoundedRect(Color.WHITE,
                        (int) UiStyleUtils.dpToPixelFloat(activity, 5.0F));

        ApiUtil.setViewBackground(ll, llBackground);

        ListView lv = (ListView) dialogWindow.findViewById(R.id.lv_menu);
        lv.setAdapter(new MenuAdapter(items, activity));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The dialog is closed before the listener is notified, so the callback runs with
                // the menu already dismissed.
                dismiss();

                if (menuListener != null) {
                    // Position i indexes the same list the adapter renders, so tapping row 0
                    // reports items.get(0).
                    int resId = items.get(i);

                    menuListener.onItemSelected(resId);
                }
            }
        });

        TextView cancel = (TextView) dialogWindow.findViewById(R.id.tv_cancel);

        Drawable selector =
                UiStyleUtils.createPressedRoundSelector(0x00FFFFFF,
                        0x11000000,
                        Color.TRANSPARENT);

        ApiUtil.setViewBackground(cancel, selector);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        cancel.setTextColor(color);

        {
            boolean isDens = UiStyleUtils.isHighDensity(activity);

            // Same 14 or 16 sp choice as the row text in getView, so cancel and menu rows share
            // one size.
            cancel.setTextSize(isDens ?
                    14.0F :
                    16.0F);
        }
    }

    /**
     * May be called more than once; any exception from Dialog.dismiss is printed and not rethrown.
     */
    public void dismiss() {
        try {
            if (null != dialog) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void show() {
        try {
            if (null != dialog) {
                dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setMenuListener(MenuItemListener listener) {
        menuListener = listener;
    }

    /**
     * Renders each resource id as one row; getItem returns null and getItemId returns 0 for every
     * row.
     */
    private class MenuAdapter extends BaseAdapter {
        private List<Integer> items;
        private Activity activity;

        private MenuAdapter(List<Integer> items , Activity activity) {
            this.items = items;

            this.activity = activity;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        /**
         * Reuses convertView through the holder kept in its tag and creates a new selector on
         * every bind, so each row gets its own background drawable.
         */
        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            View view;

            MenuItemViewHolder holder;
            if (convertView == null) {
                holder = new MenuItemViewHolder();

                view = View.inflate(activity, R.layout.listview_middle_menu, null);

                holder.menuText = (TextView) view.findViewById(R.id.tv_menu);
                holder.parentLayout = (LinearLayout) view.findViewById(R.id.ll_parent);

                view.setTag(holder);
            } else {
                holder = (MenuItemViewHolder) convertView.getTag();

                view = convertView;
            }

            Drawable selector =
                    UiStyleUtils.createPressedRoundSelector(0x00FFFFFF,
                            0x11000000,
                            Color.TRANSPARENT);

            int menuId = items.get(i);
            // setText(int) treats menuId as a string resource id, not as a number to print.
            holder.menuText.setText(menuId);
            ApiUtil.setViewBackground(holder.menuText, selector);

            boolean isDens = UiStyleUtils.isHighDensity(activity);

            holder.menuText.setTextSize(isDens ?
                    14.0F :
                    16.0F);

            return view;
        }
    }

    /**
     * Caches the looked-up child views so a recycled row skips findViewById.
     */
    private class MenuItemViewHolder {
        private TextView menuText;
        private LinearLayout parentLayout;
    }

    public interface MenuItemListener {
        public void onItemSelected(int id);
    }
}
