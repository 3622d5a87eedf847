package personal.jhjeong.app.appfolderlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ApplicationFolderManager extends Activity {
    LayoutInflater mInflater;
	ListView mListFolderView;
	FolderAdapter mFolderAdapter;
	ArrayList<FolderItem> mFolderList = new ArrayList<FolderItem>();
	ActivityAdapter mActivityAdapter;
	ArrayList<ActivityItem> mActivityList = new ArrayList<ActivityItem>();
	LinearLayout mLinearFolderView;
	LinearLayout mLinearActivityView;
	LinearLayout mLinearSettingView;
	TextView mActivitySubTitle;
	TextView mItemSubTitle;
	TextView mSettingSubTitle;
	ImageView mActivitySubIcon;
	ImageView mSortSymbol;
	ImageView mPinSymbol;
    int mMode; // 0 => as normal, 1 => to select the folder to add the activity to
    String mPackageName;
    String mActivityName;
    String mActivityLabel;

    Comparator<ActivityItem> mComperatorA;
	Comparator<ActivityItem> mComperatorD;    
    /*
     *  Initialize list view.
     */
    void initListMode() {
        
        mLinearFolderView = (LinearLayout) findViewById(R.id.linearFolderLayout);        
        mListFolderView = (ListView) findViewById(R.id.listFolderView);
        mFolderAdapter = new FolderAdapter(this, R.layout.manager_main_row, mFolderList);
        mListFolderView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        mListFolderView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	// The folder is taken by position from the backing list, so the adapter must stay
            	// bound to mFolderList.
            	final FolderItem f = mFolderList.get(position);
                
            	// case 1: clicked to add the activity to this folder
            	if (mMode == 1)
            	{
            		// confirm before adding
                    new AlertDialog.Builder(ApplicationFolderManager.this).setMessage(R.string.folder_add_warning)
                    .setPositiveButton(R.string.ok_title, 
                            new DialogInterface.OnClickListener() {
                    	public void onClick(DialogInterface dialog, int which) {
                        	ApplicationGroupSQLiteAdapter db = new ApplicationGroupSQLiteAdapter(ApplicationFolderManager.this);
                        	db.open();
                        	// Only the last row of the folder's metadata is read; its column 8
                        	// plus one becomes the new entry's value, so an empty cursor adds
                        	// nothing.
                        	Cursor c = db.queryMeta(f.mFolderId);
                        	if (c != null)
                        	{
                        		if (c.moveToLast())
                        		{                        		
                        			db.addPackage(f.mFolderId, 
                        					f.mLabel,                        					 
                        					f.mIconPath, 
                        					f.mIconId,
                        					mActivityLabel,                        							
                        					mActivityName,                        							
                        					mPackageName,                        							
                        					c.getInt(8) + 1,
                        					f.mSortType,
                        					f.mPIN,
                        					1,
                        					0);	
                        		}
                        		
                        		c.close();
                        	}
                        	db.close();
                   		
                        	// A sort type of 1 is ascending and 2 is descending, and 0 means
                        	// unsorted; any nonzero type re-sorts the stored order after the
                        	// insert.
                        	if (f.mSortType != 0)
                        	{
                        		ArrayList<ActivityItem> activityList = new ArrayList<ActivityItem>();
                        		// The list is rebuilt from the database after the insert, so the
                        		// new activity is part of the sort.
                        		loadActivityList(activityList, f);
                        		Collections.sort(activityList, (f.mSortType == 1) ? mComperatorA : mComperatorD);
                        		// clearDirty receives the freshly sorted list and the folder.
                        		clearDirty(activityList, f);
                        	}
                        	
                        	// Widgets showing this folder are refreshed only after the database
                        	// has been closed and re-sorted, so they read the final state.
                        	updateWidgets(f.mFolderId);
                        	// close the activity later
                        	mListFolderView.postDelayed(new Runnable() {
                        		@Override
                        		public void run() {
                        			finish();
                        		}
                        	}, 1000);
                        }
                    })            
                    .setNegativeButton(R.string.cancel_title, 
                            new DialogInterface.OnClickListener() {
                    	public void onClick(DialogInterface dialog, int which) {
                        	dialog.dismiss();
                        }})
                    .create().show();
            	
            	}
            	else if (mMode == 0)
            	{
            		// The folder is stored as a tag on the activity view so later handlers know
            		// which folder is open.
            		mLinearActivityView.setTag(f);
            		mActivitySubIcon.setImageBitmap(getFolderIconCached(f.mIconId, f.mIconPath));
            		mActivitySubTitle.setText(f.mLabel);
            		mItemSubTitle.setText(f.mLabel);
            		mSortSymbol.setImageResource(f.mSortType == 1 ? R.drawable.sort_a : f.mSortType == 2 ? R.drawable.sort_d : R.drawable.sort_no);
            		mPinSymbol.setImageResource(f.mPIN > 0 ? R.drawable.pin : R.drawable.pin_no);
            		// The shared activity list is refilled in place so the adapter already bound
            		// to it only needs a change notification.
            		loadActivityList(mActivityList, f);
            		mActivityAdapter.notifyDataSetChanged();
            		showNextView();
            	}
            	else
            	{
            		// Any mode other than 0 or 1 takes this branch: the folder is tagged on the
            		// settings view, the titles are set, and the previous view is shown.
            		mLinearSettingView.setTag(f);
            		mActivitySubTitle.setText(f.mLabel);
            		mItemSubTitle.setText(f.mLabel);
            		mSettingSubTitle.setText(f.mLabel);
            		showPreviousView();
            	}
            }
        }); 
        
        // In selection mode long clicks and the back button are not wired, so a folder cannot be
        // deleted while an activity is being added.
        if (mMode != 1)
        {            
        	mListFolderView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
        		public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id)
        		{
        			// A fresh row view is inflated for the dialog so the list's own row is left
        			// untouched; its badges are hidden and then switched back on case by case.
        			LinearLayout ll = (LinearLayout)mInflater.inflate(R.layout.manager_main_row, null);        	        
        			
                    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    final View layout = inflater.inflate(R.layout.deletion, null);
                    final FolderItem f = mFolderList.get(position);
                    
                    // show the list item inside the dialog
                    ll.findViewById(R.id.TextNewFolder).setVisibility(View.GONE);
                    ll.findViewById(R.id.imageLinkMini).setVisibility(View.GONE);
                    ll.findViewById(R.id.imageSortMini).setVisibility(View.GONE);
                    ll.findViewById(R.id.imageFolderMini).setVisibility(View.GONE);
                    ll.findViewById(R.id.imageIconMini).setVisibility(View.GONE);
                    ll.findViewById(R.id.imageLockMini).setVisibility(View.GONE);
                    ll.findViewById(R.id.imageDefault).setVisibility(View.GONE);
                    
					// Ids inside the built-in icon table use a resource; anything else is loaded
					// as a bitmap from the icon path.
					if (f.mIconId >= 0 && f.mIconId < _mIcons.length)
					{
		                ((ImageView)ll.findViewById(R.id.ImageIcon)).setImageResource(_mIcons[f.mIconId]);
					}
					else
					{
	                    ((ImageView)ll.findViewById(R.id.ImageIcon)).setImageBitmap(ApplicationFolderWidget.getFolderIcon(ApplicationFolderManager.this, f.mIconId, f.mIconPath));
					}
					
					((TextView)ll.findViewById(R.id.TextHumanName)).setText(f.mLabel);
					((TextView)ll.findViewById(R.id.TextHumanName)).setTextColor(Color.BLACK);
					// A folder with no activity labels shows an empty count.
					if (f.mActivityLabels == null)
						((TextView)ll.findViewById(R.id.TextActivityCount)).setText("");
					else
						((TextView)ll.findViewById(R.id.TextActivityCount)).setText(getString(R.string.activity_count_label, f.mActivityLabels.length, ""));

					((LinearLayout)layout.findViewById(R.id.linearLayout)).addView(ll);
					final int count = countWidgets(f.mFolderId);
                    ((TextView)layout.findViewById(R.id.textDelete)).setText(R.string.folder_deletion_warning2);
                    // Icon ids of 999 and above mark a custom icon, shown with a small badge.
                    if (f.mIconId >= 999)
                    	ll.findViewById(R.id.imageIconMini).setVisibility(View.VISIBLE);
                    if (f.mPIN > 0)
                    	ll.findViewById(R.id.imageLockMini).setVisibility(View.VISIBLE);
                    
                    // When widgets are linked to the folder, the link badge is shown and the
                    // warning text is replaced by one that includes the widget count.
                    if (count > 0)
                    {
                    	ll.findViewById(R.id.imageLinkMini).setVisibility(View.VISIBLE);
                        ((TextView)layout.findViewById(R.id.textDelete)).setText(getString(R.string.folder_deletion_warning3, count));
                    }
                    
        			AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(ApplicationFolderManager.this)
        			.setView(layout)
        			.setTitle(R.string.folder_deletion_warning);
        			
        			// countWidgets returning a negative value leaves the dialog with only a cancel
        			// button, so the folder cannot be deleted.
        			if (count >= 0)
        				{
        				dlgBuilder.setPositiveButton(R.string.ok_title, new DialogInterface.OnClickListener() {
        					public void onClick(DialogInterface dialog, int which) {	        					
        						ApplicationGroupSQLiteAdapter db = new ApplicationGroupSQLiteAdapter(ApplicationFolderManager.this);
        						db.open();
        						db.deleteGroup(f.mFolderId);
        						db.close();                		
        						// The folder is already deleted from the database before widgets
        						// are refreshed.
        						updateWidgets(f.mFolderId);
        						Animation anim = AnimationUtils.loadAnimation(ApplicationFolderManager.this, R.anim.hide_ani);
        						view.startAnimation(anim);                		
        						// The row leaves the backing list only after the 750 ms hide
        						// animation, so the animation runs on a view still in the list.
        						mListFolderView.postDelayed(new Runnable() {
        							@Override
        							public void run() {
        								mFolderList.remove(f);
        								mFolderAdapter.notifyDataSetChanged();
        							}
        						}, 750);
        					}}).setNegativeButton(R.string.cancel_title, null)
        					.create()
        					.show();
        				}
        				else
        				{
                        	dlgBuilder.setNegativeButton(R.string.cancel_title, null)
                        						.create().show();
        				}
        			// Returning false leaves the long click unconsumed, so a normal click may also
        			// be delivered.
        			return false;
        		}
        	});        
        	
	        // go back to the previous view
	        findViewById(R.id.imageGoFolder).setOnClickListener(new View.OnClickListener() {
	        	public void onClick(View v)
	        	{
	        		showPreviousView();
	        	}
	        });
	         
	        
        }
        
    }
   
}
