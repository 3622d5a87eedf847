package personal.jhjeong.app.appfolderlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import widget.wheel.NumericWheelAdapter;
import widget.wheel.WheelView;

public class ApplicationFolderManager extends Activity {

	ArrayList<FolderItem> mFolderList = new ArrayList<FolderItem>();
	
	ArrayList<ActivityItem> mActivityList = new ArrayList<ActivityItem>();
	ArrayList<ActivityItem> mApplicationList = new ArrayList<ActivityItem>();
	ArrayList<ActivityItem> mBookmarkList = new ArrayList<ActivityItem>();
	ArrayList<ActivityItem> mShortcutList = new ArrayList<ActivityItem>();
	/**
	 * This map is filled by loadUsedList together with mFolderList before a picker list is shown.
	 */
	Map<String, Integer> mItemList = new HashMap<String, Integer>();
	
	LayoutInflater mInflater;
	Animation mClickAnim;
	
	DragDropSortListView mListActivityView;
	ListView mListItemView;
	LinearLayout mLinearActivityView;
	LinearLayout mLinearItemView;
	ViewFlipper mFlipper;
	
	ActivityAdapter mActivityAdapter;
	ItemAdapter mApplicationAdapter;
	ItemAdapter mBookmarkAdapter;
	ItemAdapter mShortcutAdapter;
	FolderAdapter mFolderAdapter;
	
	ImageView mActivitySubIcon;
	TextView mActivitySubTitle;
	TextView mItemSubTitle;	
	TextView mSettingSubTitle;
	
	ImageView mEditSymbol;
	ImageView mSortSymbol;
	ImageView mPinSymbol;
	
	QuickFocusAction mAddQA = null;
	ActionItem mApplication = new ActionItem();
	ActionItem mBookmark = new ActionItem();
	ActionItem mContact = new ActionItem();
	ActionItem mShortcut = new ActionItem();
	
	QuickFocusAction mSortQA = null;
	ActionItem mNoSort = new ActionItem();
	ActionItem mASort = new ActionItem();
	ActionItem mDSort = new ActionItem();
	
	QuickFocusAction mItemQA = null;
	ActionItem mTop = new ActionItem();
	ActionItem mBottom = new ActionItem();
	ActionItem mDelete = new ActionItem();
	
	/**
	 * These hold ten shortcut slots for each item kind. setShortcut fills them from the matching
	 * list.
	 */
	int[] mApplicationShortcut = new int[10];
	int[] mBookmarkShortcut = new int[10];
	int[] mShortcutShortcut = new int[10];
	ActivityItem mNewActivity;
	int mMode;
	Comparator<ActivityItem> mComperatorA;
	Comparator<ActivityItem> mComperatorD;
	
	/**
	 * initEditMode binds the edit-page views and wires every listener and popup action. It must
	 * run after the content view is set, because it looks up views by id, and before mNewActivity,
	 * mFolderAdapter or mFlipper are used by a click.
	 */
	void initEditMode(){
		mLinearActivityView = (LinearLayout) findViewById(R.id.linearActivityLayout);
		mLinearItemView = (LinearLayout) findViewById(R.id.linearItemLayout);
		mListActivityView = (DragDropSortListView) findViewById(R.id.listActivityView);
		mListItemView = (ListView) findViewById(R.id.listItemView);
		mActivitySubIcon = (ImageView) findViewById(R.id.imageFolder);
		mActivitySubTitle = (TextView) findViewById(R.id.TextFolderTitle);
		mItemSubTitle = (TextView) findViewById(R.id.TextItemTitle);
		
		mActivityAdapter = new ActivityAdapter(this, R.layout.manager_activity_row, mActivityList);
		mListActivityView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListActivityView.setAdapter(mActivityAdapter);
		mListActivityView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Tapping the trailing "new item" row opens the add menu. Any other row opens the
				// per-item menu.
				if(mActivityList.get(arg2) == mNewActivity){
					mAddQA = new QuickFocusAction(arg1, null, "", "", 0, true);
					mAddQA.addActionItem(mApplication);
					mAddQA.addActionItem(mBookmark);
					mAddQA.addActionItem(mContact);
					mAddQA.addActionItem(mShortcut);
					mAddQA.show();
				}else{
					mLinearActivityView.setTag(R.string.tag_activity_item, mActivityList.get(arg2));
					// Two tags are in play here. The keyed tag holds the tapped activity item for
					// Top, Bottom and Delete. The plain tag holds the FolderItem currently being
					// edited.
					FolderItem f = (FolderItem) mLinearActivityView.getTag();
					mItemQA = new QuickFocusAction(arg1, null, "", "", 0, true);
					// Top and Bottom are offered only for manual order (sort type 0). A sorted
					// folder shows Delete alone.
					if(f.mSortType == 0){
						// Top is hidden when the item is already first.
						if(arg2 != 0){
							mItemQA.addActionItem(mTop);
						}
						// The "new item" entry always sits last in mActivityList, so size() - 2 is
						// the last real item; Bottom is offered only when the tapped row is not
						// already there.
						if(arg2 != mActivityList.size() - 2){
							mItemQA.addActionItem(mBottom);
						}
					}
					mItemQA.addActionItem(mDelete);
					mItemQA.show();
				}
			}
		});
		mListActivityView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				boolean result = true;
				DragDropSortListView listview = (DragDropSortListView) arg0;
				ActivityAdapter adapter = (ActivityAdapter) listview.getAdapter();
				FolderItem f = (FolderItem) mLinearActivityView.getTag();
				if(adapter.getItem(arg2) == mNewActivity){
					// Returning false leaves the long press unconsumed on the "new item" row, so
					// no drag starts from it.
					result = false;
				}else{
					// Dragging is refused while the folder is sorted, because a manual order would
					// conflict with the sort.
					if(f.mSortType != 0){
						MyToast.show(ApplicationFolderManager.this,R.string.sorting_warning_label);
					}else{
						// The "new item" entry is taken out before the drag starts, so it cannot
						// be dragged or dropped onto. drop() always adds it back at the end, even
						// when nothing moved.
						adapter.remove(mNewActivity);
						adapter.notifyDataSetChanged();
						(listview).enterDrag();
						(listview).initDraging();
					}
				}
				return result;
			}
			
		});
		mListActivityView.setDropListener(new DragDropSortListView.DropListener(){

			@Override
			public void drop(DragDropSortListView view, int from, int to) {
				ActivityAdapter adapter = (ActivityAdapter) view.getAdapter();
		        if(from != to){
					ArrayList<ActivityItem> data = adapter.mItems;
					// Removing first and then inserting at "to" uses indexes in the shortened
					// list. Moving from 1 to 3 in [A,B,C,D] gives [A,C,D,B].
					ActivityItem item = data.remove(from);
					data.add(to, item);
					setDirty();
		        }
		       	view.leaveDrag();
		       	// This restores the "new item" entry that was removed at drag start. It goes back
		       	// only after leaveDrag(), and add() puts it last.
		       	adapter.add(mNewActivity);
		       	adapter.notifyDataSetChanged();
			}
			
		});
		
		mApplicationAdapter = new ItemAdapter(this, R.layout.manager_activity_row_check, mApplicationList);
		mBookmarkAdapter = new ItemAdapter(this, R.layout.manager_activity_row_check, mBookmarkList);
		mShortcutAdapter = new ItemAdapter(this, R.layout.manager_activity_row_check, mShortcutList);
		mListItemView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListItemView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// A tap flips the row's mChecked flag, and the item list is marked as changed.
				setDirty2();
				((ActivityItem) mListItemView.getItemAtPosition(arg2)).mChecked = ((ActivityItem) mListItemView.getItemAtPosition(arg2)).mChecked ? false : true;
			}
			
		});
		
		findViewById(R.id.imageGoActivity).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showPreviousView();
			}
		});
		mActivitySubIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				FolderItem f = (FolderItem) mLinearActivityView.getTag();
				v.startAnimation(mClickAnim);
				loadIcons(v, f);
			}
		});
		mActivitySubTitle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				// Renaming works only while the folder's activity page is the one showing in the
				// flipper.
				if (mFlipper.getCurrentView() != mLinearActivityView)
					return;
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ApplicationFolderManager.this);
				final FolderItem f = (FolderItem) mLinearActivityView.getTag();
				// The "nameChangeDlg" preference picks an inline drop-down editor. The default is
				// false, which uses a standard AlertDialog.
				if(pref.getBoolean("nameChangeDlg", false) == true){
					View layout = mInflater.inflate(R.layout.edit2,null);
					final EditText e = (EditText) layout.findViewById(R.id.editNew);
					final QuickDialog qd = new QuickDialog(v, layout);
					e.setText(f.mLabel);
					layout.findViewById(R.id.textOK).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v_ok) {
							// v is the title TextView that was clicked, captured from the outer
							// listener, not the OK button.
							TextView t = (TextView) v;
							String l = e.getText().toString();
							InputMethodManager imm = (InputMethodManager) ApplicationFolderManager.this.getSystemService(Context.INPUT_METHOD_SERVICE);
							// The keyboard is hidden before the dialog is dismissed, while the
							// EditText still has a window token.
							imm.hideSoftInputFromWindow(e.getWindowToken(), 0);
							qd.dismiss();
							// The label is updated in memory, in the database, in the title view,
							// in the folder list and in the widgets, so all of them show the same
							// text.
							f.mLabel = l;
							ApplicationGroupSQLiteAdapter db = new ApplicationGroupSQLiteAdapter(ApplicationFolderManager.this);
							db.open();
							db.updateLabel(f.mFolderId, l);
							db.close();
							t.setText(l);
							t.startAnimation(AnimationUtils.loadAnimation(ApplicationFolderManager.this, R.anim.show_ani3));
							mFolderAdapter.notifyDataSetChanged();
							updateWidgets(f.mFolderId);
							// The settings subtitle is updated only in modes other than 0 and 1.
							if(mMode != 1 && mMode != 0){
								mSettingSubTitle.setText(l);
							}
						}

					});
					qd.showAsDropDown();
					// The edit field becomes visible 500 ms after the drop-down is shown.
					layout.postDelayed(new Runnable(){

						@Override
						public void run() {
							e.setVisibility(View.VISIBLE);
						}
						
					}, 500);
				}else{
					View layout = mInflater.inflate(R.layout.edit,null);
					final EditText e = (EditText) layout.findViewById(R.id.editNew);
					e.setText(f.mLabel);
					new AlertDialog.Builder(ApplicationFolderManager.this)
					.setTitle(R.string.new_text_label)
					.setView(layout)
					.setPositiveButton(R.string.ok_title, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							TextView t = (TextView) v;
							String l = e.getText().toString();
							f.mLabel = l;
							ApplicationGroupSQLiteAdapter db = new ApplicationGroupSQLiteAdapter(ApplicationFolderManager.this);
							db.open();
							db.updateLabel(f.mFolderId, l);
							db.close();
							t.setText(l);
							t.startAnimation(AnimationUtils.loadAnimation(ApplicationFolderManager.this, R.anim.show_ani3));
							mFolderAdapter.notifyDataSetChanged();
							updateWidgets(f.mFolderId);
							if(mMode != 1 && mMode != 0){
								mSettingSubTitle.setText(l);
							}
						}	
					})
					.setNegativeButton(R.string.cancel_title, new  DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {}
					})
					.create()
					.show();
				}
			}
		});
		mEditSymbol = (ImageView) findViewById(R.id.imageSubEdit);
		mEditSymbol.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mActivitySubTitle.performClick();
			}
		});
		mSortSymbol = (ImageView) findViewById(R.id.imageSubSort);
		mSortSymbol.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mSortQA = new QuickFocusAction(v, null, "", "", 0, true);
				mSortQA.addActionItem(mNoSort);
				mSortQA.addActionItem(mASort);
				mSortQA.addActionItem(mDSort);
				mSortQA.show();
			}
		});
		mPinSymbol = (ImageView) findViewById(R.id.imageSubPin);
		mPinSymbol.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				final View layout = mInflater.inflate(R.layout.passw_layout, null);
				final QuickDialog qd = new QuickDialog(v, layout);
				int[] ids = {
						R.id.passw_4,
						R.id.passw_3,
						R.id.passw_2,
						R.id.passw_1
				};
				final FolderItem f = (FolderItem) mLinearActivityView.getTag();
				// Only the low 16 bits of the stored PIN are used, and each wheel takes one
				// decimal digit from the right. ids lists passw_4 first, so for PIN 1234 the
				// wheels become passw_4=4, passw_3=3, passw_2=2, passw_1=1.
				int init = (int) (f.mPIN & 0xffffL);
				for(int i=0;i<ids.length;i++){
					final WheelView wl = (WheelView) layout.findViewById(ids[i]);
					wl.setViewAdapter(new NumericWheelAdapter(ApplicationFolderManager.this, 0, 9));
					wl.setCurrentItem(init % 10);
					wl.setCyclic(true);
					wl.setInterpolator(new AnticipateOvershootInterpolator());
					init /= 10;
				}
				layout.findViewById(R.id.textOK).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// This rebuilds the number in the reverse order of the split above, so
						// passw_1 is the thousands digit. Wheels reading 1,2,3,4 give 1234, and
						// all zeros give 0, which shows the pin_no icon.
						int r = ((WheelView) layout.findViewById(R.id.passw_1)).getCurrentItem() * 1000 +
						((WheelView) layout.findViewById(R.id.passw_2)).getCurrentItem() * 100 +
						((WheelView) layout.findViewById(R.id.passw_3)).getCurrentItem() * 10 +
						((WheelView) layout.findViewById(R.id.passw_4)).getCurrentItem();
						f.mPIN = r;
						ApplicationGroupSQLiteAdapter db = new ApplicationGroupSQLiteAdapter(ApplicationFolderManager.this);
						db.open();
						db.updatePIN(f.mFolderId, f.mPIN);
						db.close();
						mFolderAdapter.notifyDataSetChanged();
						mActivityAdapter.notifyDataSetChanged();
						mPinSymbol.setImageResource(f.mPIN > 0 ? R.drawable.pin : R.drawable.pin_no);
						qd.dismiss();
					}
					
				});
				layout.findViewById(R.id.textCancel).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						qd.dismiss();
					}
					
				});
				qd.show();
			}
		});
		
		mApplication.setTitle(getString(R.string.application_label));
		mApplication.setIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_market0));
		mApplication.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// mNewActivity.mType records which kind of item is being added: 0 application, 1
				// bookmark, 2 contact, 4 shortcut.
				mNewActivity.mType = 0;
				// The used-item state is loaded again before the picker list is shown, so that
				// setShortcut and the recent view work from the current folders.
				loadUsedList(mFolderList, mItemList);
				mActivityAdapter.notifyDataSetChanged();
				mListItemView.setAdapter(mApplicationAdapter);
				setShortcut(mApplicationList, mApplicationShortcut);
				initRecentView(mNewActivity.mType);
				showNextView();
				// The add menu is closed 300 ms after the view switch is started, not at once.
				v.postDelayed(new Runnable(){

					@Override
					public void run() {
						mAddQA.dismiss();
					}
					
				}, 300);
			}
			
		});
		
		mBookmark.setTitle(getString(R.string.bookmark_label));
		mBookmark.setIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.bookmark));
		mBookmark.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				mNewActivity.mType = 1;
				loadUsedList(mFolderList, mItemList);
				mActivityAdapter.notifyDataSetChanged();
				mListItemView.setAdapter(mBookmarkAdapter);
				setShortcut(mBookmarkList, mBookmarkShortcut);
				initRecentView(mNewActivity.mType);
				showNextView();
				v.postDelayed(new Runnable(){

					@Override
					public void run() {
						mAddQA.dismiss();
					}
					
				}, 300);
			}
			
		});
		
		mContact.setTitle(getString(R.string.contact_label));
		mContact.setIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.contact));
		mContact.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				mNewActivity.mType = 2;
				mActivityAdapter.notifyDataSetChanged();
				mAddQA.dismiss();
				// Contacts are not shown in mListItemView. They are picked through the system
				// phone picker instead.
				Intent contactEditor = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
				// Request code 11 marks this contact pick when its result comes back to the
				// activity.
				startActivityForResult(contactEditor, 11);
			}
			
		});
		
		mShortcut.setTitle(getString(R.string.shortcut_label));
		mShortcut.setIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.shortcut));
		mShortcut.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				mNewActivity.mType = 4;
				loadUsedList(mFolderList, mItemList);
				mActivityAdapter.notifyDataSetChanged();
				mListItemView.setAdapter(mShortcutAdapter);
				setShortcut(mShortcutList, mShortcutShortcut);
				initRecentView(mNewActivity.mType);
				showNextView();
				v.postDelayed(new Runnable(){

					@Override
					public void run() {
						mAddQA.dismiss();
					}
					
				}, 300);
				// The page still switches when there are no shortcuts. The toast only explains why
				// the list is empty.
				if(mShortcutList.size()==0){
					MyToast.show(ApplicationFolderManager.this,R.string.no_shortcut_label);
				}
			}
			
		});
		
		mNoSort.setTitle(getString(R.string.sort_no_label));
		mNoSort.setIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.sort_no_i));
		mNoSort.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(final View v) {
				FolderItem f = (FolderItem) mLinearActivityView.getTag();
				ApplicationGroupSQLiteAdapter db = new ApplicationGroupSQLiteAdapter(ApplicationFolderManager.this);
				db.open();
				// The sort type is written to the database first and then mirrored in f.mSortType,
				// which decides whether drag and Top/Bottom are allowed.
				db.updateSort(f.mFolderId, 0);
				db.close();
				f.mSortType = 0;
				mFolderAdapter.notifyDataSetChanged();
				mActivityAdapter.notifyDataSetChanged();
				mSortSymbol.setImageResource(R.drawable.sort_no);
				v.postDelayed(new Runnable(){

					@Override
					public void run() {
						mSortQA.dismiss();
					}
					
				}, 250);
			}
			
		});
		
		mASort.setTitle(getString(R.string.sort_a_label));
		mASort.setIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.sort_a_i));
		mASort.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(final View v) {
				FolderItem f = (FolderItem) mLinearActivityView.getTag();
				ApplicationGroupSQLiteAdapter db = new ApplicationGroupSQLiteAdapter(ApplicationFolderManager.this);
				db.open();
				db.updateSort(f.mFolderId, 1);
				db.close();
				f.mSortType = 1;
				// The list is reordered in memory, and setDirty() marks the new order as needing
				// to be saved.
				Collections.sort(mActivityList,mComperatorA);
				mFolderAdapter.notifyDataSetChanged();
				mActivityAdapter.notifyDataSetChanged();
				setDirty();
				mSortSymbol.setImageResource(R.drawable.sort_a);
				v.postDelayed(new Runnable(){

					@Override
					public void run() {
						mSortQA.dismiss();
					}
					
				}, 250);
			}
			
		});
		
		mDSort.setTitle(getString(R.string.sort_d_label));
		mDSort.setIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.sort_d_i));
		mDSort.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(final View v) {
				FolderItem f = (FolderItem) mLinearActivityView.getTag();
				ApplicationGroupSQLiteAdapter db = new ApplicationGroupSQLiteAdapter(ApplicationFolderManager.this);
				db.open();
				db.updateSort(f.mFolderId, 2);
				db.close();
				f.mSortType = 2;
				Collections.sort(mActivityList,mComperatorD);
				mFolderAdapter.notifyDataSetChanged();
				mActivityAdapter.notifyDataSetChanged();
				setDirty();
				mSortSymbol.setImageResource(R.drawable.sort_d);
				v.postDelayed(new Runnable(){

					@Override
					public void run() {
						mSortQA.dismiss();
					}
					
				}, 250);
			}
			
		});
		
		mTop.setTitle(getString(R.string.top_label));
		mTop.setIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.arrow_top));
		mTop.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				ActivityItem a = (ActivityItem) mLinearActivityView.getTag(R.string.tag_activity_item);
				mActivityList.remove(a);
				// Inserting at 0 after the remove makes the item first without duplicating it.
				mActivityList.add(0, a);
				mActivityAdapter.notifyDataSetChanged();
				mItemQA.dismiss();
				setDirty();
			}
			
		});
		
		mBottom.setTitle(getString(R.string.bottom_label));
		mBottom.setIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.arrow_bottom));
		mBottom.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				ActivityItem a = (ActivityItem) mLinearActivityView.getTag(R.string.tag_activity_item);
				mActivityList.remove(a);
				// keep the "new item" entry last
				mActivityList.add(mActivityList.size()-1, a);
				mActivityAdapter.notifyDataSetChanged();
				mItemQA.dismiss();
				setDirty();
			}
			
		});
		
		mDelete.setTitle(getString(R.string.delete_label));
		mDelete.setIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.delete));
		mDelete.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				ActivityItem a = (ActivityItem) mLinearActivityView.getTag(R.string.tag_activity_item);
				// This removes the item only from the in-memory list. setDirty() marks the change
				// for saving.
				mActivityList.remove(a);
				mActivityAdapter.notifyDataSetChanged();
				mItemQA.dismiss();
				setDirty();
			}
			
		});
	}
}
