/*
 * Lets the user create or edit a single note and writes it through CallDatabase. The launching
 * intent decides the mode: a position of -1 means a new note, and any other value means editing
 * the Note passed as an extra. A snapshot string of the note is taken at start and compared on
 * back, so unsaved edits trigger a discard-or-save dialog. The finish button inserts or updates
 * the row and hands the note and position back as the result. Closing the screen also turns the
 * speaker off.
 */
package com.obvetro.mythcall.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.db.CallDatabase;
import com.obvetro.mythcall.models.Note;
import com.obvetro.mythcall.service.FloatingBoxService;
import com.obvetro.mythcall.utils.StringMatcher;
import com.obvetro.mythcall.utils.UiStyleUtils;
import com.obvetro.mythcall.widget.WarningDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AdMemoActivity extends BaseActivity implements OnClickListener {
	public static final String EXTRA_NOTE = "KEY_NOTE";
	public static final String EXTRA_POSITION = "KEY_POSITION";
	/**
	 * Position of the note in the caller's list, or -1 for a new note. It chooses insert versus
	 * update and is echoed back in the result intent.
	 */
	private int position;
	private EditText detailEdit;
	private EditText titleEdit;
	/**
	 * Snapshot from note.compare() taken in onCreate before any edit. The back handler compares it
	 * with the same call on a Note built from the current title and body.
	 */
	private String originalCompare;
	private Note note;
	private TextView dateView;
	private TextView titleView;
	private RelativeLayout titleBar;
	private TextView finishButton;
	private LinearLayout backLayout;
	private int themeMode;
	private CallDatabase noteDao;
	/**
	 * True on high-density screens, where each text size here drops by 2, for example 16 to 14 and
	 * 14 to 12.
	 */
	private boolean smallText = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_admemo);
		
		themeMode = UiStyleUtils.getCurrentBaseColor(this);
		smallText = UiStyleUtils.isHighDensity(this);
		
		Intent intent = getIntent();
		position = intent.getIntExtra(EXTRA_POSITION, -1);// 位置
		if (intent.getSerializableExtra(EXTRA_NOTE) != null) {
			note = (Note) intent.getSerializableExtra(EXTRA_NOTE);// 得到数据项
		} else {
			note = new Note();// 如果是新增，new一个新的
		}
		originalCompare = note.compare();// 将item的内容都拿去比较，判断修改前后是否有差异

		titleBar = (RelativeLayout) this.findViewById(R.id.rl_title);
		// The title bar is 35dp tall when setStatusBarColor reports success and 50dp otherwise.
		if(UiStyleUtils.setStatusBarColor(this, this.getResources().getColor(R.color.status_bg))) {
			LayoutParams lp = (LayoutParams) titleBar.getLayoutParams();
			lp.height = UiStyleUtils.dpToPixel(this, 35);
		} else {
			LayoutParams lp = (LayoutParams) titleBar.getLayoutParams();
			lp.height = UiStyleUtils.dpToPixel(this, 50);
		}
		titleView = (TextView) this.findViewById(R.id.tv_title);
		String title = "";
		if (position == -1) {
			title = getString(R.string.add_note);
		} else {
			title = getString(R.string.edit_note);
		}
		titleView.setText(title);
		finishButton = (TextView) this.findViewById(R.id.tv_finish);
		finishButton.setOnClickListener(this);
		
		backLayout = (LinearLayout) this.findViewById(R.id.ll_back);
		backLayout.setOnClickListener(this);
		ImageView backImage = (ImageView) this.findViewById(R.id.iv_back);
		UiStyleUtils.applyTitleBarStyle(this, titleBar, titleView, finishButton, backImage);

		titleEdit = (EditText) this.findViewById(R.id.et_title);
		dateView = (TextView) this.findViewById(R.id.tv_date);
		detailEdit = (EditText) this.findViewById(R.id.et_detail);
		// Focus goes to the body, so typing starts there rather than in the title.
		detailEdit.requestFocus();
		// 是否是新增，都将存入数据拿出来放到EditText上
		if (position == -1) {
			String currentTitle = note.getTitle();// 标题
			if (TextUtils.isEmpty(currentTitle)) {
				currentTitle = "";
			}
			titleEdit.setText(currentTitle);

			// A new note gets its creation time now and the date line shows that day. An edited
			// note shows its last modify time instead.
			long time = System.currentTimeMillis();
			note.setCreateTime(time);// 创建时间
			SimpleDateFormat sdf = StringMatcher.newDateFormat("yyyy/MM/dd");
			String dateStr = sdf.format(new Date(time));// 将时间格式化一下变成字符串
			dateView.setText(dateStr);
		} else {
			String currentDetail = note.getDetail();// 主体内容
			if (TextUtils.isEmpty(currentDetail)) {
				currentDetail = "";
			}

			String currentTitle = note.getTitle();// 标题
			if (TextUtils.isEmpty(currentTitle)) {
				currentTitle = "";
			}

			long time = note.getModifyTime();

			titleEdit.setText(currentTitle);
			detailEdit.setText(currentDetail);
			// Puts the cursor after the existing body text.
			detailEdit.setSelection(currentDetail.length());

			SimpleDateFormat sdf = StringMatcher.newDateFormat("yyyy/MM/dd");
			String dateStr = sdf.format(new Date(time));
			dateView.setText(dateStr);

		}
		noteDao = new CallDatabase(this);
		
		titleEdit.setTextSize(smallText?14:16);
		dateView.setTextSize(smallText?12:14);
		detailEdit.setTextSize(smallText?14:16);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			// A fresh Note holding only the current title and body is compared with the snapshot.
			// Equal strings close the screen at once; otherwise a dialog offers discard or save.
			String laststring = detailEdit.getText().toString();
			String lastTitle = titleEdit.getText().toString();
			Note lastNote = new Note();
			lastNote.setDetail(laststring);
			lastNote.setTitle(lastTitle);
			String currentCompare = lastNote.compare();// 修改之后 新的Item的值
			if (originalCompare.equals(currentCompare)) {
				onBackPressed();
			} else {// 如果有修改 提示弹出警告
				WarningDialog warningDialog = new WarningDialog(this,
						getString(R.string.hint),
						getString(R.string.warning_discard_note),
						getString(R.string.warning_discard),
						getString(R.string.save));

				warningDialog.show();
				// OK discards the edits by going back without a result. Cancel saves by running
				// the finish-button branch through performClick.
				warningDialog
						.setOkListener(new WarningDialog.OnClickOkBtnListener() {
							@Override
							public void onClickOkBtn() {
								onBackPressed();
							}
						});
				warningDialog
						.setCancelListener(new WarningDialog.OnClickCancelBtnListener() {
							@Override
							public void onClickCancelBtn() {
								finishButton.performClick();
								
							}
						});
				
			}
			break;
		case R.id.tv_finish:
			// A new note is stored with index 0 and a modify time of now. On success the note and
			// position go back with RESULT_OK; on failure a toast shows and the screen stays open.
			if (position == -1) {
				String detailString = detailEdit.getText().toString();
				String title = titleEdit.getText().toString();
				note.setDetail(detailString);
				note.setTitle(title);
				note.setIndex(0);
				long modifytime = System.currentTimeMillis();
				note.setModifyTime(modifytime);
				boolean isSucc = noteDao.insertNote(note);
				if (isSucc) {
					Intent intent = getIntent();
					intent.putExtra(EXTRA_NOTE, note);
					intent.putExtra(EXTRA_POSITION, position);
					setResult(RESULT_OK, intent);
					finish();
				} else {
					WarningDialog.showToastWithAnim(this, getString(R.string.add_note_fail), R.style.ToastAnim, Toast.LENGTH_LONG);
				}
			}

			else {
				String detailString = detailEdit.getText().toString();
				String title = titleEdit.getText().toString();
				String currentcompair = note.getDetail();
				String titleString = note.getTitle();

				// If title and body both equal the stored note's fields, the screen closes without
				// writing or setting a result.
				if (detailString.equals(currentcompair)&&title.equals(titleString)) {// 修改之后内容相同，则没有编辑
					finish();
				} else {
					note.setDetail(detailString);// 修改之后新的内存存
					note.setTitle(title);
					note.setIndex(0);
					long modifytime = System.currentTimeMillis();
					note.setModifyTime(modifytime);

					// Same fields are set as for insert, but the existing row is updated; the
					// result reuses the launching intent.
					boolean isSucc = noteDao.updateNote(note);
					if (isSucc) {
						Intent intent = getIntent();
						intent.putExtra(EXTRA_NOTE, note);
						intent.putExtra(EXTRA_POSITION, position);
						setResult(RESULT_OK, intent);
						finish();
					} else {
						WarningDialog.showToastWithAnim(this, getString(R.string.edit_note_fail), R.style.ToastAnim, Toast.LENGTH_LONG);
					}

				}
			}
			break;
		default:
			break;
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaving the memo turns the speaker off, through the live InCallActivity when one exists
		// and otherwise through FloatingBoxService.
		InCallActivity inCall = InCallActivity.getInstance();
		if (inCall != null) {
			inCall.closeSpeaker();
		} else {
			FloatingBoxService.setSpeakerphone(false, this);
		}
	}
}
