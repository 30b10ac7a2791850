/*
 * Shows a modal list of countries with their dialing codes and reports the chosen one to an
 * OnCountrySelectedListener as a map holding a name and a code. The constructor builds the window
 * and starts CountryLoadThread, which posts the loaded list to CountryHandler. The handler either
 * parks the list in pendingCountries while the dialog is hidden, or builds a first-letter index on
 * another thread and then, on the UI thread, attaches a CountryAdapter and gives the index to the
 * alphabet bar. A choice comes either from a row tap or from an ACTION_CODE_SELECTED broadcast,
 * which SelectReceiver hears only between show and dismiss. The static table maps dialing codes to
 * country name string resources.
 */
package com.obvetro.mythcall.widget;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.models.Country;
import com.obvetro.mythcall.ui.SearchCountryActivity;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.BitmapCache;
import com.obvetro.mythcall.utils.CountryCodes;
import com.obvetro.mythcall.utils.StringMatcher;
import com.obvetro.mythcall.utils.ThreadManager;
import com.obvetro.mythcall.utils.UiStyleUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wraps a Dialog rather than extending it, so callers set a listener on this object and call
 * show() or showDialog().
 */
public class CountryPickerDialog {

	private OnCountrySelectedListener listener;
	private SelectReceiver receiver;

	/**
	 * Set true in onShow and false in onDismiss; CountryHandler reads it to decide whether to
	 * apply a load result now or park it.
	 */
	protected boolean showing;
	private Context context;
	private Dialog dialog;
	private ListView listView;
	private QuickAlphabeticBar alphaBar;
	private CountryAdapter adapter;
	private CountryHandler handler = new CountryHandler(this);
	private TextView currentAlphaView;
	private CustomProgress progress;
	/**
	 * Holds the loaded list as the raw message object when it arrives while hidden; onShow
	 * re-posts it and clears it, so it is handled once.
	 */
	private Object pendingCountries;

	public static final String COUNTRY_NAME_KEY = "country_name";
	public static final String COUNTRY_CODE_KEY = "country_code";
	/**
	 * SelectReceiver filters on this action, and the sender must put both COUNTRY_NAME_KEY and
	 * COUNTRY_CODE_KEY extras or the broadcast is ignored.
	 */
	public static final String ACTION_CODE_SELECTED = CountryPickerDialog.class.getName() + ".ACTION_CODE_SELECED";
	
	/**
	 * Sizes in sp for the letter views: 14 on high density screens, 16 otherwise, shared by
	 * currentAlphaView and each row's header.
	 */
	private int smallTextSize = 14;
	private int largeTextSize = 16;

	public interface OnCountrySelectedListener {
		public void onCountrySelected(Map<String, String> countryInfo);
	}

	public CountryPickerDialog(final Context context) {
		this.context = context;
		dialog = new Dialog(context, R.style.MyDialog);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);

		final Window window = dialog.getWindow();
		window.setContentView(R.layout.dialog_country);
		window.setWindowAnimations(R.style.DialogWindowAnim);

		WindowManager.LayoutParams params = window.getAttributes();
		// The dialog is the screen size less 40 dp of width and 80 dp of height; if 40 dp is 120
		// px on a 1080 px wide screen, the width is 960 px.
		params.width = UiStyleUtils.getScreenWidth(context) - UiStyleUtils.dpToPixel(context, 40);
		params.height = UiStyleUtils.getScreenHeight(context) - UiStyleUtils.dpToPixel(context, 80);
		window.setAttributes(params);

		// Lets the dialog window appear over the lock screen.
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		progress = (CustomProgress) window.findViewById(R.id.customProgress);
		// The spinner stays up until a MSG_LOAD_DONE is handled while the dialog is showing.
		progress.setVisibility(View.VISIBLE);

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Clearing showing makes CountryHandler hold a load result that arrives after
				// dismissal until the next show.
				showing = false;
				// The receiver exists only after onShow; nulling it keeps a later dismissal from
				// unregistering it a second time, which Android rejects with an exception.
				if (receiver != null) {
					context.unregisterReceiver(receiver);
					receiver = null;
				}
				// Releases a cached bitmap under this key whenever the dialog closes.
				BitmapCache.getInstance().evict("WEAK_BM_SCREEN_SHOOT");
			}
		});

		// Listen for a country chosen in the search screen while the dialog is visible
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				showing = true;
				// showing is already true here, so the re-posted result is applied rather than
				// parked again; it is cleared first so a later show cannot post it twice.
				if (pendingCountries != null) {
					Message msg = handler.obtainMessage(CountryHandler.MSG_LOAD_DONE, pendingCountries);
					pendingCountries = null;
					handler.sendMessage(msg);
				}
				// A fresh receiver is registered on each show and paired with the unregister in
				// onDismiss.
				receiver = new SelectReceiver();
				IntentFilter filter = new IntentFilter();
				filter.addAction(ACTION_CODE_SELECTED);
				context.registerReceiver(receiver, filter);
			}

		});

		RelativeLayout rl = (RelativeLayout) window.findViewById(R.id.rl_parent);
		// White background with 10 dp rounded corners.
		ApiUtil.setViewBackground(rl, UiStyleUtils.createFilledRoundDrawable(0xffffffff, new float[] { UiStyleUtils.dpToPixel(context, 10) }));

		alphaBar = (QuickAlphabeticBar) window.findViewById(R.id.fast_scroller);
		// Hidden until the CountryAdapter constructor hands it the letter index.
		alphaBar.setVisibility(View.GONE);

		final TextView searchTipView = (TextView) window.findViewById(R.id.tv_title);
		int compoundSize = UiStyleUtils.dpToPixel(context, 13);
		// setCompoundDrawables draws using the drawable's own bounds, so the icon is given a 13 dp
		// square first.
		Bitmap bm = UiStyleUtils.loadScaledResourceBitmap(R.drawable.phonebook_search,1);
		Drawable leftDrawable = new BitmapDrawable(context.getResources(), bm);
		leftDrawable.setBounds(0, 0, compoundSize, compoundSize);
		searchTipView.setCompoundDrawables(leftDrawable, null, null, null);
		searchTipView.setTextColor(UiStyleUtils.createPressedColorList(0xff000000, 0));
		// Opens the search screen; its pick comes back as an ACTION_CODE_SELECTED broadcast to
		// SelectReceiver, not as an activity result.
		searchTipView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, SearchCountryActivity.class);
				context.startActivity(intent);
			}
		});
		
		currentAlphaView = (TextView) window.findViewById(R.id.tv_currentAlpha);
		currentAlphaView.setVisibility(View.GONE);

		listView = (ListView) window.findViewById(R.id.lv_menu);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Dismissing first also runs onDismiss, which unregisters the receiver before the
				// listener runs.
				dismissDialog();

				if (listener != null) {
					Map<String, String> countryInfo = new HashMap<String, String>();
					// Name and code are read back from the row's text views through the ViewHolder
					// tag, so the listener gets the strings as displayed.
					CountryAdapter.ViewHolder holder = (CountryAdapter.ViewHolder) view.getTag();
					countryInfo.put(COUNTRY_NAME_KEY, holder.nameView.getText().toString());
					countryInfo.put(COUNTRY_CODE_KEY, holder.codeView.getText().toString());
					listener.onCountrySelected(countryInfo);
				}
			}

		});

		// Keeps the floating letter view in step with the top visible row.
		listView.setOnScrollListener(new CountryScrollListener());

		alphaBar.attachTo(rl);
		alphaBar.setListView(listView);

		// Loading starts at construction, not at show. A result handled while the dialog is not
		// showing is kept and applied on the next show.
		new CountryLoadThread().start();
		
		boolean isHighDensity = UiStyleUtils.isHighDensity(context);
		// Title text is 15 sp on high density screens and 17 sp otherwise.
		searchTipView.setTextSize(isHighDensity ? 15 : 17);
		currentAlphaView.setTextSize(isHighDensity?smallTextSize:largeTextSize);
	}

	/**
	 * Any exception from dismiss is printed and swallowed, so callers need no guard; a null dialog
	 * is a no-op.
	 */
	public void dismissDialog() {
		try {
			if (dialog != null)
				dialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same guard as dismissDialog; a successful show fires the onShow listener set in the
	 * constructor.
	 */
	public void showDialog() {
		try {
			if (dialog != null)
				dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Static, holding the picker only through a WeakReference, so queued messages do not keep it
	 * strongly reachable. It is built in a field initializer, so Handler's no-argument constructor
	 * binds it to the looper of the thread that constructs the picker.
	 */
	private static class CountryHandler extends Handler {

		public static final int MSG_LOAD_DONE = 1;
		private WeakReference<CountryPickerDialog> dialogRef;

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			final CountryPickerDialog countryPickerDialog = dialogRef.get();
			// A result that arrives while the dialog is not showing is kept and handled again
			// when the dialog is shown.
			if(!countryPickerDialog.showing) {
				if (msg.what == MSG_LOAD_DONE)
					countryPickerDialog.pendingCountries = msg.obj;
				return;
			}
			
			switch (msg.what) {
			case MSG_LOAD_DONE:
				// Reached only while showing, so the spinner can be hidden now.
				countryPickerDialog.progress.setVisibility(View.GONE);
				@SuppressWarnings("unchecked")
				final List<Country> countries = (List<Country>) msg.obj;
				// The letter index is built off the UI thread and the adapter is then attached
				// back on the UI thread.
				new Thread() {

					@Override
					public void run() {
						// Index of the first country for each leading letter
						final HashMap<String, Integer> alphaIndex = new HashMap<String, Integer>();
						// Only the first position per key is kept: if positions 0 and 1 share a
						// key and position 2 starts a new one, the map holds the first key at 0
						// and the second at 2. This relies on the list being grouped by that key.
						for (int index = 0; index < countries.size(); index++) {
							String alpha = StringMatcher.firstLetterIndex(countries.get(index).getName());
							if (!alphaIndex.containsKey(alpha))
								alphaIndex.put(alpha, index);
						}

						ThreadManager.getInstance().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								countryPickerDialog.progress.setVisibility(View.GONE);
								// The adapter is built once; a later load result leaves the first
								// list in place.
								if (countryPickerDialog.adapter == null) {
									// The handler is static, so the inner adapter is created
									// through the picker instance with countryPickerDialog.new.
									countryPickerDialog.adapter = countryPickerDialog.new CountryAdapter(countryPickerDialog.context, countries, alphaIndex);
									countryPickerDialog.listView.setAdapter(countryPickerDialog.adapter);
								}
							}

						});
					}

				}.start();

				break;

			}
		}

		private CountryHandler(CountryPickerDialog pickerDialog) {
			dialogRef = new WeakReference<CountryPickerDialog>(pickerDialog);
		}
	}

	/**
	 * Loads the country list off the UI thread and posts it as MSG_LOAD_DONE whether or not the
	 * dialog is showing; the handler sorts that out.
	 */
	private class CountryLoadThread extends Thread {

		@Override
		public void run() {
			List<Country> countries = CountryCodes.getInstance().loadCountries(context);
			Message msg = handler.obtainMessage();
			msg.what = CountryHandler.MSG_LOAD_DONE;
			msg.obj = countries;
			handler.sendMessage(msg);
		}
	}

	private class SelectReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Intents with no action, or with another action, are ignored.
			if (intent == null)
				return;

			String action = intent.getAction();
			if (action == null)
				return;

			if (action.equals(ACTION_CODE_SELECTED)) {
				// With no listener set, the broadcast leaves the dialog open.
				if (listener != null) {
					String selectedName = intent.getStringExtra(COUNTRY_NAME_KEY);
					String selectedCode = intent.getStringExtra(COUNTRY_CODE_KEY);
					// A missing or empty name or code also leaves the dialog open.
					if (TextUtils.isEmpty(selectedName) || TextUtils.isEmpty(selectedCode))
						return;

					// Dismissing here runs onDismiss, which unregisters this receiver while it is
					// still inside onReceive.
					dismissDialog();
					Map<String, String> countryInfo = new HashMap<String, String>();
					countryInfo.put(COUNTRY_NAME_KEY, selectedName);
					countryInfo.put(COUNTRY_CODE_KEY, selectedCode);
					listener.onCountrySelected(countryInfo);
				}
			}
		}
	}

	/**
	 * Binds each row and works out from the neighbouring rows' sort keys whether to show a letter
	 * header and a divider.
	 */
	private class CountryAdapter extends BaseAdapter {

		private Context context;
		private List<Country> countries = new ArrayList<Country>();

		private CountryAdapter(Context context, List<Country> countries, HashMap<String, Integer> alphaIndex) {

			this.countries = countries;
			this.context = context;

			// Building the adapter is what reveals the alphabet bar and gives it the first-index
			// map.
			alphaBar.setAlphaIndexer(alphaIndex);
			alphaBar.setVisibility(View.VISIBLE);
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;

			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = View.inflate(context, R.layout.listview_country, null);
				viewHolder.firstLetterView = (TextView) convertView.findViewById(R.id.tv_firNum);
				viewHolder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
				viewHolder.codeView = (TextView) convertView.findViewById(R.id.tv_code);
				viewHolder.dividerView = convertView.findViewById(R.id.view_divider);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// The background is set again on every bind: white, with a faint black tint while
			// pressed.
			ApiUtil.setViewBackground(convertView, UiStyleUtils.createRoundStateDrawable(0xffffffff, 0x11000000, new float[] { 0 }, android.R.attr.state_pressed));

			Country country = countries.get(position);
			String nameText = country.getName();
			String codeText = country.getCode();
			String firstLetter = country.getSingleSortkey();

			// The first row has no previous row, so a single space stands in for the previous key,
			// which makes it show a header unless its own key is a space.
			String lastFirstLetter = " ";
			if (position - 1 >= 0)
				lastFirstLetter = countries.get(position - 1).getSingleSortkey();

			// With keys A, A, B: row 0 shows header A and a divider because the next key is A; row
			// 1 shows neither because the next key is B; row 2 shows header B and no divider
			// because it is last.
			if (!lastFirstLetter.equals(firstLetter)) {
				viewHolder.firstLetterView.setVisibility(View.VISIBLE);
				viewHolder.firstLetterView.setText(firstLetter);
			} else {
				viewHolder.firstLetterView.setVisibility(View.GONE);
			}

			// A divider appears only between rows that share a key; the last row never has one.
			if (position + 1 <= countries.size() - 1) {
				String nextFirstLetter = countries.get(position + 1).getSingleSortkey();
				if (nextFirstLetter.equals(firstLetter)) {
					viewHolder.dividerView.setVisibility(View.VISIBLE);
				} else {
					viewHolder.dividerView.setVisibility(View.GONE);
				}
			} else {
				viewHolder.dividerView.setVisibility(View.GONE);
			}

			viewHolder.nameView.setText(nameText);
			viewHolder.codeView.setText(codeText);

			boolean isHighDensity = UiStyleUtils.isHighDensity(context);

			// Uses the same 14 or 16 sp as currentAlphaView.
			viewHolder.firstLetterView.setTextSize(isHighDensity?smallTextSize:largeTextSize);

			// Name and code are 13.7 sp on high density screens and 15.7 sp otherwise.
			viewHolder.nameView.setTextSize(isHighDensity ? 13.7f : 15.7f);
			viewHolder.codeView.setTextSize(isHighDensity ? 13.7f : 15.7f);

			return convertView;
		}

		/**
		 * Stored as the row's tag; onItemClick reads the name and code through it too.
		 */
		private class ViewHolder {
			private TextView firstLetterView;
			private TextView nameView;
			private TextView codeView;
			private View dividerView;
		}
	}

	/**
	 * Shows the sort key of the top visible row in the floating letter view.
	 */
	public class CountryScrollListener implements AbsListView.OnScrollListener {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Does nothing until an adapter is attached, since scrolling can fire before the list
			// loads.
			if (adapter == null || adapter.countries == null || currentAlphaView == null)
				return;
			if (adapter.countries.size() > 0) {
				currentAlphaView.setVisibility(View.VISIBLE);
				// firstVisibleItem is used directly as an index into the adapter's list.
				String name = adapter.countries.get(firstVisibleItem).getSingleSortkey();
				currentAlphaView.setText(name);
			} else {
				currentAlphaView.setVisibility(View.GONE);
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {}

	}

	/**
	 * The listener is read only when a selection happens, so it can be set before or after show.
	 */
	public void setListener(OnCountrySelectedListener listener) {
		this.listener = listener;
	}

	/**
	 * Same as setListener.
	 */
	public void setOnCountrySelectedListener(OnCountrySelectedListener listener) {
		setListener(listener);
	}

	/**
	 * Same as showDialog.
	 */
	public void show() {
		showDialog();
	}
	
	// Dialing code to country name string resource
	public static SparseIntArray countryNameResIds = new SparseIntArray(){
		{
			// Filled by the instance initializer of an anonymous subclass when the class loads.
			// Lookups use the integer dialing code, so get(44) gives R.string.united_kingdom and a
			// code not listed gives SparseIntArray's default of 0. One code such as 1 maps to a
			// single resource that covers several places.
			put(93, R.string.afghanistan);
			put(355, R.string.albania);
			put(213, R.string.algeria);
			put(376, R.string.andorra);
			put(244, R.string.angola);
			put(1264, R.string.anguilla);
			put(1268, R.string.antigua_and_barbuda);
			put(54, R.string.argentina);
			put(374, R.string.armenia);
			put(297, R.string.aruba);
			put(247, R.string.ascension);
			put(61, R.string.australia);
			put(43, R.string.austria);
			put(994, R.string.azerbaijan);
			put(1242, R.string.bahamas);
			put(973, R.string.bahrain);
			put(880, R.string.bangladesh);
			put(1246, R.string.barbados);
			put(375, R.string.belarus);
			put(32, R.string.belgium);
			put(501, R.string.belize);
			put(229, R.string.benin);
			put(1441, R.string.bermuda);
			put(975, R.string.bhutan);
			put(591, R.string.bolivia);
			put(387, R.string.bosnia_and_herzegovina);
			put(267, R.string.botswana);
			put(55, R.string.brazil);
			put(673, R.string.brunei);
			put(359, R.string.bulgaria);
			put(226, R.string.burkina_faso);
			put(95, R.string.burma);
			put(257, R.string.burundi);
			put(237, R.string.cameroon);
			put(1, R.string.canada_usa);
			put(238, R.string.cape_verde);
			put(1345, R.string.cayman);
			put(236, R.string.central_african_republic);
			put(235, R.string.chad);
			put(56, R.string.chile);
			put(86, R.string.china);
			put(57, R.string.colombia);
			put(269, R.string.comoros);
			put(242, R.string.congo);
			put(682, R.string.cook);
			put(506, R.string.costa_rica);
			put(385, R.string.croatia);
			put(53, R.string.cuba);
			put(357, R.string.cyprus);
			put(420, R.string.czech_republic);
			put(45, R.string.denmark);
			put(253, R.string.djibouti);
			put(1767, R.string.dominica_federation);
			put(1809, R.string.dominica_rep);
			put(670, R.string.east_timor);
			put(593, R.string.ecuador);
			put(20, R.string.egypt);
			put(240, R.string.equatorial_guinea);
			put(372, R.string.estonia);
			put(251, R.string.ethiopia);
			put(298, R.string.faroe_islands);
			put(679, R.string.fiji);
			put(358, R.string.finland);
			put(33, R.string.france);
			put(594, R.string.french_guiana);
			put(689, R.string.french_polynesia);
			put(241, R.string.gabon);
			put(220, R.string.gambia);
			put(995, R.string.georgia);
			put(49, R.string.germany);
			put(233, R.string.ghana);
			put(350, R.string.gibraltar);
			put(30, R.string.greece);
			put(299, R.string.greenland);
			put(1473, R.string.grenada);
			put(590, R.string.guadeloupe);
			put(1671, R.string.guam);
			put(502, R.string.guatemala);
			put(224, R.string.guinea);
			put(245, R.string.guinea_bissau);
			put(592, R.string.guyana);
			put(509, R.string.haiti);
			put(504, R.string.honduras);
			put(852, R.string.hongkong);
			put(36, R.string.hungary);
			put(354, R.string.iceland);
			put(91, R.string.india);
			put(62, R.string.indonesia);
			put(98, R.string.iran);
			put(964, R.string.iraq);
			put(353, R.string.ireland);
			put(972, R.string.israel);
			put(39, R.string.italy);
			put(225, R.string.ivory_coast);
			put(1876, R.string.jamaica);
			put(81, R.string.japan);
			put(962, R.string.jordan);
			put(855, R.string.kampuchea);
			put(327, R.string.kazakstan);
			put(254, R.string.kenya);
			put(686, R.string.kiribati);
			put(82, R.string.korea);
			put(965, R.string.kuwait);
			put(996, R.string.kyrgyzstan);
			put(856, R.string.laos);
			put(371, R.string.latvia);
			put(961, R.string.lebanon);
			put(266, R.string.lesotho);
			put(231, R.string.liberia);
			put(218, R.string.libya);
			put(423, R.string.liechtenstein);
			put(370, R.string.lithuania);
			put(352, R.string.luxembourg);
			put(853, R.string.macao);
			put(389, R.string.macedonia);
			put(261, R.string.madagascar);
			put(265, R.string.malawi);
			put(60, R.string.malaysia);
			put(960, R.string.maldives);
			put(223, R.string.mali);
			put(356, R.string.malta);
			put(1670, R.string.mariana);
			put(596, R.string.martinique);
			put(222, R.string.mauritania);
			put(230, R.string.mauritius);
			put(52, R.string.mexico);
			put(373, R.string.moldova);
			put(377, R.string.monaco);
			put(976, R.string.mongolia);
			put(382, R.string.montenegro);
			put(1664, R.string.montserrat);
			put(212, R.string.morocco);
			put(258, R.string.mozambique);
			put(264, R.string.namibia);
			put(674, R.string.nauru);
			put(977, R.string.nepal);
			put(599, R.string.netheriands_antilles);
			put(31, R.string.netherlands);
			put(687, R.string.new_caledonia);
			put(64, R.string.new_zealand);
			put(505, R.string.nicaragua);
			put(227, R.string.niger);
			put(234, R.string.nigeria);
			put(850, R.string.north_korea);
			put(47, R.string.norway);
			put(968, R.string.oman);
			put(92, R.string.pakistan);
			put(680, R.string.palau);
			put(970, R.string.palestinian);
			put(507, R.string.panama);
			put(675, R.string.papua_new_cuinea);
			put(595, R.string.paraguay);
			put(51, R.string.peru);
			put(63, R.string.philippines);
			put(48, R.string.poland);
			put(351, R.string.portugal);
			put(1787, R.string.puerto_rico);
			put(974, R.string.qatar);
			put(262, R.string.reunion);
			put(40, R.string.romania);
			put(7, R.string.russia_kazakhstan);
			put(250, R.string.rwanda);
			put(1869, R.string.saint_kitts_and_nevis);
			put(1758, R.string.saint_lueia);
			put(1784, R.string.saint_vincent);
			put(503, R.string.salvador);
			put(684, R.string.samoa_eastern);
			put(685, R.string.samoa_western);
			put(378, R.string.san_marino);
			put(239, R.string.sao_tome_and_principe);
			put(966, R.string.saudi_arabia);
			put(221, R.string.senegal);
			put(248, R.string.seychelles);
			put(232, R.string.sierra_leone);
			put(65, R.string.singapore);
			put(421, R.string.slovakia);
			put(386, R.string.slovenia);
			put(677, R.string.solomon_is);
			put(252, R.string.somali);
			put(27, R.string.south_africa);
			put(211, R.string.south_sudan);
			put(34, R.string.spain);
			put(94, R.string.sri_lanka);
			put(249, R.string.sudan);
			put(597, R.string.suriname);
			put(268, R.string.swaziland);
			put(46, R.string.sweden);
			put(41, R.string.switzerland);
			put(963, R.string.syria);
			put(886, R.string.taiwan);
			put(992, R.string.tajikstan);
			put(255, R.string.tanzania);
			put(66, R.string.thailand);
			put(228, R.string.togo);
			put(676, R.string.tonga);
			put(1868, R.string.trinidad_tobago);
			put(216, R.string.tunisia);
			put(90, R.string.turkey);
			put(993, R.string.turkmenistan);
			put(1649, R.string.turks_and_caicos_islands);
			put(256, R.string.uganda);
			put(380, R.string.ukraine);
			put(971, R.string.united_arab_emirates);
			put(44, R.string.united_kingdom);
			put(598, R.string.uruguay);
			put(998, R.string.uzbekistan);
			put(678, R.string.vanuatu);
			put(58, R.string.venezuela);
			put(84, R.string.vietnam);
			put(1340, R.string.virgin_islands_us);
			put(1284, R.string.virgin_islands_british);
			put(967, R.string.yemen);
			put(381, R.string.yugoslavia);
			put(243, R.string.zaire);
			put(260, R.string.zambia);
			put(263, R.string.zimbabwe);
		}
	};
}
