/*
 * Shows the stored notes as a list and lets the user add a note, open one for editing, or delete
 * one. onCreate styles the title bar and starts LoadMemosThread, which reads the notes from
 * CallDatabase off the UI thread and posts them to MemoHandler. The handler either swaps in the
 * new list and creates or refreshes NoteListAdapter, or shows the empty hint. Adding or tapping a
 * row starts AdMemoActivity for a result, and onActivityResult puts the returned note at the top.
 * The adapter reads the shared notes field directly, so each change to that list is followed by
 * creating the adapter or calling notifyDataSetChanged.
 */
package com.obvetro.mythcall.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.db.CallDatabase;
import com.obvetro.mythcall.models.Note;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.StringMatcher;
import com.obvetro.mythcall.utils.UiStyleUtils;
import com.obvetro.mythcall.widget.WarningDialog;
import com.obvetro.mythcall.widget.WarningDialog.OnClickOkBtnListener;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MemoListActivity extends BaseActivity implements OnClickListener {
	private static final int REQUEST_CODE_DEFAULT = 0;
	/**
	 * Request code used for both adding and editing. onActivityResult tells the two cases apart by
	 * the returned KEY_POSITION, not by this code.
	 */
	private static final int REQUEST_EDIT_NOTE = 0;
	private static final int RESULT_CHANGED = 1;
	
	private LinearLayout backLayout;
	private ImageView addImage;
	private TextView titleView;
	private TextView hintView;
	private RelativeLayout titleLayout;
	
	private ListView memoListView;
	private NoteListAdapter adapter;
	/**
	 * Shared by the handler, onActivityResult and the adapter. It is only touched on the main
	 * thread; the loader thread builds its own list and passes it over through the handler.
	 */
	private List<Note> notes=new ArrayList<Note>();
	/**
	 * Built once and set on every row's delete icon.
	 */
	private StateListDrawable deleteIcon;
	
	private CallDatabase noteDatabase;

	/**
	 * Bundle key under which LoadMemosThread hands the loaded list to MemoHandler.
	 */
	private static final String DATA_KEY="KEY_DATA";
	
	private MemoHandler memoHandler;
	
	private int themeColor;
	private boolean compactLayout=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_memolist);
		themeColor=UiStyleUtils.getCurrentBaseColor(this);
		compactLayout=UiStyleUtils.isHighDensity(this);
		
		titleLayout=(RelativeLayout) findViewById(R.id.rl_title);
		// When statusBarSkipped is set, the title bar is light: status_bg background, black title
		// and dark grey icons. Otherwise it uses the theme color with white text and icons.
		if(UiStyleUtils.statusBarSkipped){
			titleLayout.setBackgroundColor(ApiUtil.getAppColor(R.color.status_bg));
		}else {
			titleLayout.setBackgroundColor(themeColor);
		}
		// The title bar is 35dp high when setStatusBarColor returns true and 50dp when it returns
		// false.
		if(UiStyleUtils.setStatusBarColor(this, ApiUtil.getAppColor(R.color.status_bg))){
			LayoutParams currentParams=(LayoutParams) titleLayout.getLayoutParams();
			currentParams.height=UiStyleUtils.dpToPixel(this, 35);
		}else {
			LayoutParams currentParams=(LayoutParams) titleLayout.getLayoutParams();
			currentParams.height=UiStyleUtils.dpToPixel(this, 50);
		}
		
		titleView=(TextView) findViewById(R.id.tv_title);
		titleView.getPaint().setFakeBoldText(true);
		if(UiStyleUtils.statusBarSkipped){
			titleView.setTextColor(Color.BLACK);
		}else {
			titleView.setTextColor(Color.WHITE);
		}
		
		backLayout=(LinearLayout) this.findViewById(R.id.ll_back);
		backLayout.setOnClickListener(this);
		ImageView backImage=(ImageView) this.findViewById(R.id.iv_back);
		
		int backColor=UiStyleUtils.statusBarSkipped?0xff545454:Color.WHITE;
		// The pressed color has alpha 0, so it is fully transparent.
		int pressedBackColor=0x00ffffff;
		StateListDrawable backImageDrawable=UiStyleUtils.createIconSelector(this, backColor,
				pressedBackColor, R.drawable.earncallfare_title_back_normal);
		backImage.setImageDrawable(backImageDrawable);
		
		addImage=(ImageView) this.findViewById(R.id.iv_adMemo);
		int color=UiStyleUtils.statusBarSkipped?0xff545454 : Color.WHITE;
		StateListDrawable drawable=UiStyleUtils.createIconSelector(this, color,
				0x00ffffff,R.drawable.phonebook_addcontact_normal);
		addImage.setImageDrawable(drawable);
		addImage.setOnClickListener(this);
		
		hintView=(TextView) findViewById(R.id.tv_hint);
		// Stays hidden until the loader reports no notes or the last note is deleted.
		hintView.setVisibility(View.GONE);
		
		memoListView=(ListView) findViewById(R.id.lv_memos);
		
		memoHandler=new MemoHandler(this);
		
		noteDatabase=new CallDatabase(this);
		
		deleteIcon=UiStyleUtils.createIconSelector(this, Color.WHITE, 0x00ffffff, R.drawable.playrecord_close);
		
		// Must run after memoHandler and noteDatabase are assigned, because the thread uses both
		// fields.
		LoadMemosThread loadedMemos=new LoadMemosThread();
		loadedMemos.start();
		
		
		titleView.setTextSize(compactLayout?16:18);
		hintView.setTextSize(compactLayout?12:14);
	}
	
	/**
	 * Holds the activity only weakly. Messages that arrive after the activity has been collected
	 * are ignored.
	 */
	private static class MemoHandler extends Handler{
		private WeakReference<MemoListActivity> activityRef;
		
		private MemoHandler(MemoListActivity activity){
			activityRef=new WeakReference<MemoListActivity>(activity);
		}
		
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			MemoListActivity activity=activityRef.get();
			if(activity==null){
				return;
			}
			// what 0 carries a non-empty list under DATA_KEY. what 1 means the database returned
			// null or no notes.
			switch (msg.what) {
			case 0:
				activity.hintView.setVisibility(View.GONE);
				
				List<Note> notes=(List<Note>) msg.getData().getSerializable(DATA_KEY);
				// Replaces the list reference instead of copying into it. The adapter reads
				// activity.notes on every call, so it sees the new list.
				activity.notes=notes;
				
				// The adapter is created lazily on the first data. onActivityResult may already
				// have created it.
				if(activity.adapter==null){
					activity.adapter=activity.new NoteListAdapter();
					activity.memoListView.setAdapter(activity.adapter);
				}else {
					activity.adapter.notifyDataSetChanged();
				}
				break;
			case 1:
				activity.hintView.setVisibility(View.VISIBLE);
				break;

			default:
				break;
			}
			
		};
	}
	
	private class LoadMemosThread extends Thread{
		public void run() {
			super.run();
			List<Note> notes=noteDatabase.getNotes();
			Message msg=memoHandler.obtainMessage();
			// A null or empty result is sent as what 1 with no bundle, and the handler shows the
			// hint.
			if(notes==null||notes.size()<=0){
				msg.what=1;
			}else {
				msg.what=0;
				Bundle data=new Bundle();
				// The cast requires getNotes to return a List implementation that is also
				// Serializable.
				data.putSerializable(DATA_KEY, (Serializable) notes);
				msg.setData(data);
			}
			memoHandler.sendMessage(msg);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A position of -1 means a new note is inserted at index 0. Otherwise the old entry is
		// removed and the edited note is moved to the top. For example, editing B in [A,B,C]
		// returns position 1: remove(1) gives [A,C], then add(0,B') gives [B',A,C].
		if(requestCode==REQUEST_EDIT_NOTE&&resultCode==RESULT_OK){
			int position=data.getIntExtra("KEY_POSITION", -1);
			Note note=(Note) data.getSerializableExtra("KEY_NOTE");

			if(position==-1){
				notes.add(0, note);
				
				// The list cannot be empty at this point, so the hint is hidden.
				hintView.setVisibility(View.GONE);
				
				if(adapter==null){
					adapter=new NoteListAdapter();
					memoListView.setAdapter(adapter);
				}else {
					adapter.notifyDataSetChanged();
				}

			}else {
				notes.remove(position);
				
				notes.add(0, note);
				
				hintView.setVisibility(View.GONE);
				
				if(adapter==null){
					adapter=new NoteListAdapter();
					memoListView.setAdapter(adapter);
				}else {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			onBackPressed();
			break;
		case R.id.iv_adMemo:
			Intent intent=new Intent(this, AdMemoActivity.class);
			// -1 marks a new note. AdMemoActivity is expected to return it under KEY_POSITION for
			// the insert path in onActivityResult.
			intent.putExtra("KEY_POSITION", -1);
			startActivityForResult(intent, REQUEST_EDIT_NOTE);
			break;
		default:
			break;
		}
	}
	
	private class NoteListAdapter extends BaseAdapter{
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			// The child views are looked up once per inflated row and cached in its tag. Recycled
			// rows reuse the cached holder.
			if(convertView==null){
				convertView=View.inflate(MemoListActivity.this, R.layout.listview_memo, null);
				holder=new ViewHolder();
				holder.deleteLayout=(RelativeLayout) convertView.findViewById(R.id.rl_delete);
				holder.deleteImage=(ImageView) convertView.findViewById(R.id.iv_delete);
				holder.titleText=(TextView) convertView.findViewById(R.id.tv_title);
				holder.detailText=(TextView) convertView.findViewById(R.id.tv_detail);
				holder.dateText=(TextView) convertView.findViewById(R.id.tv_date);
				convertView.setTag(holder);
			}else {
				holder=(ViewHolder) convertView.getTag();
			}
			final Note note=notes.get(position);
			
			holder.deleteImage.setImageDrawable(deleteIcon);
			// The oval color is derived from the note's getIndex(), so it follows the note rather
			// than the row position.
			GradientDrawable drawable=UiStyleUtils.createOvalDrawable(
					UiStyleUtils.getHarmonizedColor(note.getIndex(), MemoListActivity.this, true));
			ApiUtil.setViewBackground(holder.deleteImage, drawable);
			
			// Tapping delete only opens a confirmation dialog. The note leaves the database and
			// the list only after OK, and only if deleteNote returns true.
			holder.deleteLayout.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
						String cancel=getString(R.string.cancel);
						String ok=getString(R.string.ok);
	
						String content=getString(R.string.sure_to_delete_note);
						String warningTitle=getString(R.string.hint);
						WarningDialog dialog=new WarningDialog(MemoListActivity.this,
								warningTitle,
								content,
								ok,
								cancel,
								true,
								true,
								true,
								260, themeColor, true, true);
						dialog.show();
						dialog.setOnClickOkBtnListener(new OnClickOkBtnListener() {
							public void onClickOkBtn() {
								// Reads the note at the position captured when this row was bound.
								Note deletedNote=notes.get(position);
								boolean success=noteDatabase.deleteNote(deletedNote);
								if(success){
									//更新列表
									notes.remove(deletedNote);
									NoteListAdapter.this.notifyDataSetChanged();
									
									String hint=getString(R.string.delete_single_note_success);
									WarningDialog.showToastWithAnim(MemoListActivity.this, hint, R.style.ToastAnim, 1);
									
									if(notes.size()<=0){
										hintView.setVisibility(View.VISIBLE);
									}
								}
							}
						});
				}
			});
			
			//设置显示内容
			String title=note.getTitle();
			title=TextUtils.isEmpty(title)?"":title;
			holder.titleText.setText(title);
			String detail=note.getDetail();
			detail=TextUtils.isEmpty(detail)?"":detail;
			holder.detailText.setText(detail);
			long modifyTime=note.getModifyTime();
			// Formats the modify time, in milliseconds since the epoch, as year/month/day. A new
			// formatter is created on each bind.
			DateFormat dateFormat=StringMatcher.newDateFormat("yyyy/MM/dd");
			String date=dateFormat.format(new Date(modifyTime));
			holder.dateText.setText(date);
			
			convertView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Note updatedNote=notes.get(position);
					
					Intent intent=new Intent(MemoListActivity.this, AdMemoActivity.class);
					// Sends the row position and its note. The edit path in onActivityResult
					// relies on the same KEY_POSITION coming back.
					intent.putExtra("KEY_POSITION", position);
					intent.putExtra("KEY_NOTE", updatedNote);
					startActivityForResult(intent, REQUEST_EDIT_NOTE);
				}
			});
			
			// The row is transparent normally and turns a faint translucent black while pressed,
			// with a corner radius of 0.
			ApiUtil.setViewBackground(convertView, UiStyleUtils.createPressedRoundSelector(0x00ffffff, 0x11000000, 0));
			
			holder.titleText.setTextSize(compactLayout?13:16);
			holder.detailText.setTextSize(compactLayout?13:16);
			holder.dateText.setTextSize(compactLayout?11:14);
			
			return convertView;
		}

		/**
		 * The count always reflects whichever list the notes field currently holds.
		 */
		public int getCount() {
			return notes.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}
		
	}
	
	/**
	 * Holds one row's child views, stored as the row's tag by getView.
	 */
	private class ViewHolder{
		private ImageView deleteImage;
		private TextView titleText;
		private TextView detailText;
		private TextView dateText;
		private RelativeLayout deleteLayout;
	}
}
