package personal.jhjeong.app.appfolderlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Browser;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @class ApplicationFolderManager
 * @brief 폴더 설정을 변경하고 아이템을 추가하는 등 전반적인 폴더 편집 기능을 수행하는 액티비티
 * @detail
 * 폴더 설정을 변경하고 아이템을 추가하는 등 전반적인 폴더 편집 기능을 수행하는 액티비티
 * 폴더의 아이템은 전역변수 mActivityList가 저장하고 있으며
 * dirty: 여부에 따라 모두 지운 뒤 다시 DB에 저장한다.
 */
public class ApplicationFolderManager extends Activity {
	LayoutInflater mInflater;
	ProgressBar mProgressBar;
	TextView mProgressMax;
	TextView mProgressPercent;
	TextView mProgressCurrent;
	AlertDialog mProgressDlg = null;
	LinearLayout mLinearActivityView;	
	FolderAdapter mFolderAdapter; 
	PackageManager mPM;
	ArrayList<ActivityItem> mActivityList = new ArrayList<ActivityItem>();				//현재 폴더의 정보
	ArrayList<ActivityItem> mApplicationList = new ArrayList<ActivityItem>();			//임시로 어플리케이션 정보를 읽어올 리스트
	ArrayList<ActivityItem> mBookmarkList = new ArrayList<ActivityItem>();				//임시로 북마크 정보를 읽어올 리스트
	ArrayList<ActivityItem> mShortcutList = new ArrayList<ActivityItem>();				//임시로 바로가기 정보를 읽어올 리스트

	int[] mApplicationShortcut = new int[10];
	int[] mBookmarkShortcut = new int[10];
	int[] mShortcutShortcut = new int[10];
	
	Map<String, Integer> mItemList = new HashMap<String, Integer>();				//중복 추가 여부를 확인하기 위한 전체 아이템 리스트
	boolean mIsDirty = false;
	Comparator<ActivityItem> mComperator;
	Comparator<ActivityItem> mComperatorForShortcut;
	
	Handler mHandler;
	
	/**
	 * 다이얼로그를 보여주며 다른 쓰레드에서 전체 리스트를 읽어 들인 뒤 핸들러에 메시지를 보낸다.
	 * 핸들러로 보내는 메시지:
	 * - 0	: 작업이 모두 끝났음
	 * - 1	: 진행 중인 앱의 순번과 라벨
	 * - 2	: 읽어 들일 앱의 전체 개수
	 */
	void initAllLists()
	{
	    View v=mInflater.inflate(R.layout.progress, null);
	    mProgressBar=(ProgressBar)v.findViewById(R.id.progressBar);
	    mProgressMax=(TextView)v.findViewById(R.id.textMax);
	    mProgressPercent=(TextView)v.findViewById(R.id.textProgress);
	    mProgressCurrent=(TextView)v.findViewById(R.id.textCurrent);	    
	    mProgressDlg = new AlertDialog.Builder(this)
        .setView(v)
        .setCancelable( false )
        .create();
	    mProgressDlg.show();
	    Thread thread = new Thread( new Runnable() {
			@Override
			public void run() {
		        // Bookmarks and shortcuts load first; only the application pass reports progress,
		        // sending message 2 with the total and then message 1 for each app.
		        initBookmarkList();
		        _setShortcut( mBookmarkList, mBookmarkShortcut );
		        initShortcutList();
		        _setShortcut( mShortcutList, mShortcutShortcut );
		        initApplicationList( mHandler );
		        _setShortcut( mApplicationList, mApplicationShortcut );
		        // The duplicate map is built after all three lists are loaded and sorted, so its
		        // indexes refer to sorted positions.
		        initHashMap();
		        mHandler.sendMessage( mHandler.obtainMessage( 0 ) );
			}
	    });
	    thread.start();
	}	
	/**
	 * @param mHandler2 진행 상황을 전달받을 핸들러
	 * @brief 앱 정보를 이름 순으로 정렬해서 가져온다.
	 */
	void initApplicationList( Handler mHandler2 )
	{
		ApplicationGroupNamingSQLiteAdapter nameDB = new ApplicationGroupNamingSQLiteAdapter(this);
		String label;
		int count = 0;
		
		// Runs on the worker thread; mHandler2 receives message 2 with the app count, then message
		// 1 per app with its position and label.
		mApplicationList.clear();
		nameDB.open();
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> pkgAppsList = mPM.queryIntentActivities( mainIntent, 0 );
		mHandler2.sendMessage( mHandler2.obtainMessage( 2, pkgAppsList.size(), 0) );
		for (int loop=0;loop<pkgAppsList.size();loop++) 
        {
			ResolveInfo r = pkgAppsList.get(loop);
			label = nameDB.queryLabel( r.activityInfo.applicationInfo.packageName, r.activityInfo.name );
			// A label missing from the naming database is loaded from the package manager once and
			// stored, so later runs read the stored label.
			if (label == null) {
				label = (String)r.loadLabel( mPM );
				nameDB.setLabel( label, r.activityInfo.applicationInfo.packageName, r.activityInfo.name );
			}
			mApplicationList.add( new ActivityItem( 
					-1, null, label, 
					r.activityInfo.name, 
					r.activityInfo.applicationInfo.packageName, 
					0 ) );
			count += checkIcon( this, mPM, r.activityInfo.applicationInfo.packageName, r.activityInfo.name, 0 );
			mHandler2.sendMessage( mHandler2.obtainMessage( 1, loop, 0, label) );
			// count rises by whatever checkIcon returns per app; after every 32 counted icons the
			// worker sleeps 250 ms and restarts the count. The count!=0 test adds nothing beyond
			// count==32.
			if (count!=0 && count==32) {		//아이콘을 일정 개수 처리할 때마다 잠시 쉰다.
				SystemClock.sleep( 250 );
				count = 0;
			}
        }	
		nameDB.close();
		Collections.sort( mApplicationList, mComperator );
	}
	/**
	 * @brief 북마크 정보를 이름 순으로 정렬해서 가져온다.
	 */
	void initBookmarkList()
	{
		Cursor cursor;
		String[] columns = new String[] {
			     Browser.BookmarkColumns.TITLE,
			     Browser.BookmarkColumns.URL
			};
		// Only rows marked as bookmarks are read, not plain history entries.
		String where = Browser.BookmarkColumns.BOOKMARK + ">0";
		String[] selectionArgs = null;
		cursor = getContentResolver().query( Browser.BOOKMARKS_URI, columns, where, selectionArgs, null);
		mBookmarkList.clear();
		if (cursor!=null) {
			cursor.moveToFirst();
			int col_title = cursor.getColumnIndex( Browser.BookmarkColumns.TITLE );
			int col_url = cursor.getColumnIndex( Browser.BookmarkColumns.URL );
			while (!cursor.isAfterLast()) {
				mBookmarkList.add( new ActivityItem( -1, null,
						cursor.getString( col_title ), 
						"", 
						cursor.getString( col_url ),
						1 ) );
				cursor.moveToNext();
			}
			cursor.close();
		}
		Collections.sort( mBookmarkList, mComperator );
	}
	/**
	 * @brief 바로가기 정보를 이름 순으로 정렬해서 가져온다.
	 */
	void initShortcutList()
	{
		ApplicationGroupNamingSQLiteAdapter nameDB = new ApplicationGroupNamingSQLiteAdapter(this);
		ApplicationGroupSQLiteAdapter db = new ApplicationGroupSQLiteAdapter(this);
		Cursor cursor;
		mShortcutList.clear();
		nameDB.open();
		db.open();
		cursor = db.queryShortcuts();
		if (cursor!=null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				mShortcutList.add( new ActivityItem( cursor ) );
				cursor.moveToNext();
			}
			cursor.close();
		}
		nameDB.close();
		db.close();
		Collections.sort( mShortcutList, mComperatorForShortcut );
	}
	
	/**
	 * @brief 중복 추가를 확인하기 위해 전체 아이템 리스트에 대한 해쉬맵을 만든다.
	 */
	void initHashMap()
	{
		int count;
		
		count = 0;
		mItemList.clear();
		for( ActivityItem a : mApplicationList ) {
			// The key joins activity name and package name without a separator, so two different
			// pairs whose joined strings match share one entry and the later index wins.
			mItemList.put( a.getActivityName() + a.getPackageName(), count++ );
		}
		// Index ranges keep the three sources apart in mItemList: applications from 0, bookmarks
		// from 10000, shortcuts from 20000. More than 10000 entries in one list would run into the
		// next range.
		count = 10000;
		for( ActivityItem a : mBookmarkList ) {
			mItemList.put( a.getBookmarkURL(), count++ );
		}
		count = 20000;
		for( ActivityItem a : mShortcutList ) {
			// Shortcuts are keyed by their row ID as a string, not by name or intent.
			mItemList.put( String.valueOf( a.getID() ), count++ );
		}
	}	
	/**
	 * @brief	링크가 걸린 폴더의 아이콘(Bitmap)을 만든다.
	 * @param icon		전체 폴더의 Bitmap 아이콘
	 * @param id		폴더 ID
	 * @param mode		0,1 - 스타일이 다름
	 * @return	비트맵 객체
	 */
	Bitmap buildShortcutIcon( Bitmap icon, int id, int mode )
	{
		int loop;
		int count = 0;
		float ratio;
		Bitmap[] bmps = null;
		float[] Xpos = {
				6.0f, 19.0f, 32.0f,
				6.0f, 19.0f, 32.0f,
				6.0f, 19.0f, 32.0f
		};
		float y0, y1;
		RectF dstR;
		
		{
			ApplicationGroupSQLiteAdapter db = new ApplicationGroupSQLiteAdapter(this);
			db.open();
			Cursor cursor = db.queryPackages(id);		
			if ( cursor != null ) {
				count = cursor.getCount();
				if ( count > 0 ) {
					bmps = new Bitmap[count];
					cursor.moveToFirst();
					// Only the first 9 rows get bitmaps, matching the 3x3 grid; bmps is still
					// sized to the full row count, and the draw loop below stops at 9.
					for( loop=0; loop<count && loop<9; loop++ ) {
						ActivityItem a = new ActivityItem( cursor );
						bmps[loop] = a.getIcon( this, mPM, 20 );
						cursor.moveToNext();
					}
				}
				cursor.close();
			}
			db.close();
		}
		Bitmap bmp = Bitmap.createBitmap( icon.getWidth(), icon.getHeight(), icon.getConfig() );
	    Canvas canvas = new Canvas(bmp);
	    // Positions are laid out for a 48-wide canvas; a 96-pixel base icon gives ratio 2, so the
	    // 10x10 cells become 20x20.
	    ratio = (float)canvas.getWidth()/48;		//이 시스템은 48x48을 기준으로 그려져 있다.

		// Worked numbers: mode 0 gives y0=4 and y1=(10+4+33-10)/2=18.5; mode 1 gives y0=8 and
		// y1=20.5. The third row always starts at 33.
		y0 = 4*mode + 4;								//mode에 따라 첫 줄의 Y 위치가 달라진다.
		y1 = ( 10.0f + y0 + 33.0f - 10.0f ) / 2.0f;		//둘째 줄은 첫 줄과 마지막 줄의 가운데
		float[] Ypos = {
				y0, 	y0, 	y0, 
				y1, 	y1, 	y1, 
				33.0f,	33.0f,	33.0f
		};
		for( loop=0; loop<Xpos.length; loop++ ) {
			Xpos[loop] *= ratio;
			Ypos[loop] *= ratio;
		}
	    dstR = new RectF( 0, 0, 10*ratio, 10*ratio );
		canvas.drawBitmap(icon, 0, 0, null);			//BASE 아이콘을 그린다.
		for( loop=0; loop<count && loop<Xpos.length; loop++ ) {
			dstR.offsetTo( Xpos[loop], Ypos[loop] );
			canvas.drawBitmap( bmps[loop], null, dstR, null);		//포함 앱의 아이콘을 그림
		}
		{
			// Scales the result to 48 dp by its own density, e.g. density 240 gives 240*48/160 =
			// 72 pixels square.
			int size = bmp.getDensity()*48/160;
			bmp = Bitmap.createScaledBitmap( bmp, size, size, true );
		}
		return bmp;
	}
	/**
	 * @brief 바로가기를 설치한다.
	 * @param f 선택한 폴더 정보
	 */
	void installShortcut( FolderItem f )
	{
		Intent intent;
		Intent shortcutIntent;
		int openOpt = 0;		//기본값
		
		if ( ((RadioButton)findViewById(R.id.radio0)).isChecked() ) {
			openOpt = 0;
		} else if ( ((RadioButton)findViewById(R.id.radio1)).isChecked() ) {
			openOpt = 1;
    	} else if ( ((RadioButton)findViewById(R.id.radio2)).isChecked() ) {
    		openOpt = 4;
    	} else if (((RadioButton)findViewById(R.id.radio7)).isChecked()) {
    		openOpt = 6;		
    	} else if (((RadioButton)findViewById(R.id.radio8)).isChecked()) {
    		openOpt = 8;		
    	} else if (((RadioButton)findViewById(R.id.radio9)).isChecked()) {
    		openOpt = 10;		
    	} else if (((RadioButton)findViewById(R.id.radio10)).isChecked()) {
    		openOpt = 12;		
    	} else if (((RadioButton)findViewById(R.id.radio11)).isChecked()) {
    		openOpt = 14;		
    	}
       	// The label checkbox is read after the style choice: with labels off, each style moves to
       	// its odd partner (0→2, 1→3, 4→5, 6→7 … 14→15). Styles 0 and 1 step by 2 because 2 and 3
       	// are their label-free forms.
       	if ( openOpt < 4 && !((CheckBox)findViewById(R.id.checkLabel)).isChecked() ) {
    		openOpt += 2;
    	}
       	if ( openOpt == 4 && !((CheckBox)findViewById(R.id.checkLabel)).isChecked() ) {
    		openOpt = 5;
    	}
       	if ( openOpt == 6 && !((CheckBox)findViewById(R.id.checkLabel)).isChecked() ) {
    		openOpt = 7;
    	}
       	if ( openOpt == 8 && !((CheckBox)findViewById(R.id.checkLabel)).isChecked() ) {
    		openOpt = 9;
    	}
       	if ( openOpt == 10 && !((CheckBox)findViewById(R.id.checkLabel)).isChecked() ) {
    		openOpt = 11;
    	}
       	if ( openOpt == 12 && !((CheckBox)findViewById(R.id.checkLabel)).isChecked() ) {
    		openOpt = 13;
    	}
       	if ( openOpt == 14 && !((CheckBox)findViewById(R.id.checkLabel)).isChecked() ) {
    		openOpt = 15;
    	}
		intent = new Intent();
		shortcutIntent = new Intent();
		// Each pair of codes (with and without labels) opens the same activity; codes 1, 3, 6 and
		// 7 fall through to FolderActivity.
		if ( openOpt==0 || openOpt==2 ) {
			shortcutIntent.setClassName( this, QuickMenuActivity.class.getName() );
		} else if ( openOpt==12 || openOpt==13 ) {
			shortcutIntent.setClassName( this, QuickMenuActivity.class.getName() );
		} else if ( openOpt==4 || openOpt==5 ) {
			shortcutIntent.setClassName( this, BubbleMenuActivity.class.getName() );
    	} else if ( openOpt==10 || openOpt==11 ) {
    		shortcutIntent.setClassName( this, GridBubbleMenuActivity.class.getName() );
    	} else if ( openOpt==8 || openOpt==9 ) {
    		shortcutIntent.setClassName( this, MacMenuActivity.class.getName() );
     	} else if ( openOpt==14 || openOpt==15 ) {
    		shortcutIntent.setClassName( this, MetroActivity.class.getName() );
		} else {
			shortcutIntent.setClassName( this, FolderActivity.class.getName() );
		}
        shortcutIntent.putExtra("personal.jhjeong.app.appfolder", "Application Folder Shortcut");
        shortcutIntent.putExtra("widgetId", f.mFolderId);
        shortcutIntent.putExtra("widgetType", 2);
        shortcutIntent.putExtra("folderOpen", openOpt );
        shortcutIntent.addCategory(Intent.ACTION_PICK_ACTIVITY);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, f.mLabel);
        // Negative icon IDs come from getFolderIcon using the icon path; 1099 is drawn with style
        // 0 over that icon, and other IDs from 999 up index bkIcons by mIconId-999 and use style
        // 1.
        if ( f.mIconId < 0 ) {
        	intent.putExtra(Intent.EXTRA_SHORTCUT_ICON,
        			ApplicationFolderWidget.getFolderIcon( this, f.mIconId, f.mIconPath ) );
        } else {
        	// Only 999, 1000 and 1001 fit bkIcons; any other ID in that range past 1001, apart
        	// from 1099, indexes outside the array.
        	if ( f.mIconId >= 999 ) {
            	if ( f.mIconId == 1099 ) {
            		Bitmap b = ApplicationFolderWidget.getFolderIcon( this, f.mIconId, f.mIconPath );
            		b = buildShortcutIcon( b, f.mFolderId, 0 );	//아이콘과 함께 속한 앱 정보를 같이 표시해 줌
            		intent.putExtra( Intent.EXTRA_SHORTCUT_ICON, b );
            	} else {
            		int drawable;
            		int bkIcons[] = {
                			R.drawable.folder, 
                			R.drawable.folder2,
                			R.drawable.folder3,
                    	};
            		drawable = f.mIconId - 999;
            		Bitmap b = BitmapFactory.decodeResource( getResources(), bkIcons[drawable] );
            		b = buildShortcutIcon( b, f.mFolderId, 1 );	//아이콘과 함께 속한 앱 정보를 같이 표시해 줌
            		intent.putExtra( Intent.EXTRA_SHORTCUT_ICON, b );
            	}
        	} else {
        		// IDs from 0 to 998 index _mIcons directly as a resource icon.
        		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
            			Intent.ShortcutIconResource.fromContext( this, _mIcons[f.mIconId]) );
        	}
        }
        setResult( RESULT_OK, intent );
	}
	/**
	 * @brief 설정을 widget에 적용한다.
	 * @param id    적용을 할 widget을 알려주는 appWidgetId
	 * @param f 선택한 폴더 정보
	 */
	void applyWidget( int id, FolderItem f )
	{
		// Builds the same open-style code as installShortcut and stores it with the badge and the
		// linked folder for the widget.
		int openOpt = 0;		//기본값
		int badge = 0;			
		
		if ( ((RadioButton)findViewById(R.id.radio0)).isChecked() ) {
			openOpt = 0;
		} else if ( ((RadioButton)findViewById(R.id.radio1)).isChecked() ) {
			openOpt = 1;
    	} else if ( ((RadioButton)findViewById(R.id.radio2)).isChecked() ) {
    		openOpt = 4;
    	} else if (((RadioButton)findViewById(R.id.radio7)).isChecked()) {
    		openOpt = 6;		
    	} else if (((RadioButton)findViewById(R.id.radio8)).isChecked()) {
    		openOpt = 8;		
    	} else if (((RadioButton)findViewById(R.id.radio9)).isChecked()) {
    		openOpt = 10;		
    	} else if (((RadioButton)findViewById(R.id.radio10)).isChecked()) {
    		openOpt = 12;		
    	} else if (((RadioButton)findViewById(R.id.radio11)).isChecked()) {
    		openOpt = 14;		
    	}
       	if ( openOpt < 4 && !((CheckBox)findViewById(R.id.checkLabel)).isChecked() ) {
    		openOpt += 2;
    	}
       	if ( openOpt == 4 && !((CheckBox)findViewById(R.id.checkLabel)).isChecked() ) {
    		openOpt = 5;
    	}
       	if ( openOpt == 6 && !((CheckBox)findViewById(R.id.checkLabel)).isChecked() ) {
    		openOpt = 7;
    	}
       	if ( openOpt == 8 && !((CheckBox)findViewById(R.id.checkLabel)).isChecked() ) {
    		openOpt = 9;
    	}
       	if ( openOpt == 10 && !((CheckBox)findViewById(R.id.checkLabel)).isChecked() ) {
    		openOpt = 11;
    	}
       	if ( openOpt == 12 && !((CheckBox)findViewById(R.id.checkLabel)).isChecked() ) {
    		openOpt = 13;
    	}
       	if ( openOpt == 14 && !((CheckBox)findViewById(R.id.checkLabel)).isChecked() ) {
    		openOpt = 15;
    	}
       	// With the badge checkbox off, the badge is 0 whatever badge radio is selected.
       	if ( ((CheckBox)findViewById(R.id.checkBadge)).isChecked() ) {
       		if ( ((RadioButton)findViewById(R.id.radio3)).isChecked() ) {
       			badge = 1;
       		} else if ( ((RadioButton)findViewById(R.id.radio4)).isChecked() ) {
       			badge = 2;
       		} else if ( ((RadioButton)findViewById(R.id.radio5)).isChecked() ) {
       			badge = 3;
       		} else if ( ((RadioButton)findViewById(R.id.radio6)).isChecked() ) {
       			badge = 4;
       		}
       	} else {
       		badge = 0;
       	}
       	ApplicationGroupSQLiteAdapter db = new ApplicationGroupSQLiteAdapter( this );
		db.open();
		db.updateOpen( id, openOpt );
		db.updateBadge( id, badge );
		db.updateLink( id, f.mFolderId );
		db.close();
		updateWidget( id );
	}
	/**
	 * 아이템이 바뀌는 등 설정이 조정되면 호출됩니다.
	 */
	void setDirty()
	{
		mIsDirty = true;
	}
	/**
	 * 정보가 바뀌었을 때 dirty:에 따라 모두 지운 뒤 DB에 다시 저장한다.
	 */
	void clearDirty()
	{
		if ( mIsDirty ) {
			ApplicationGroupSQLiteAdapter db;
			FolderItem f;
			int loop;
		 	ActivityItem a;
			String label;
		 	String desc;
			int badge;
			
			f = (FolderItem)mLinearActivityView.getTag();
			db = new ApplicationGroupSQLiteAdapter(this);
			db.open();
			Cursor cursor = db.queryMeta( f.mFolderId );
			cursor.moveToFirst();
			// Label, description and badge are read before deletePackages, because every package
			// row carries them and would otherwise be lost when the rows are rebuilt.
			label = cursor.getString( 2 );		//이름을 보존하기 위해..
			desc = cursor.getString( 3 );		//desc을 보존하기 위해..
		 	badge = cursor.getInt( 11 );
			cursor.close();
			db.deletePackages( f.mFolderId );
			// The last entry of mActivityList is never saved: arrays and the insert loop run to
			// size()-1, so a list of 0 or 1 entries clears the folder's item arrays.
			if ( mActivityList.size() <= 1 ) {
					f.mPackageNames = null;
					f.mActivityNames = null;
					f.mActivityLabels = null;
					f.mTypes = null;
			} else {
				f.mActivityLabels = new String[ mActivityList.size() - 1 ];
				f.mActivityNames = new String[ mActivityList.size() - 1 ];
				f.mPackageNames = new String[ mActivityList.size() - 1 ];
				f.mTypes = new int[ mActivityList.size() - 1 ];
				// All inserts run in one transaction; on SQLException it is not marked successful,
				// so endTransaction rolls back the inserts and the folder is left with no package
				// rows, while f's arrays still hold the new items.
				try {
					db.beginTransaction();
					for( loop=0; loop<(mActivityList.size()-1); loop++ ) {
						a = mActivityList.get(loop);
						f.mActivityLabels[loop] = a.mLabel;
						f.mActivityNames[loop] = a.mActivityName;
						f.mPackageNames[loop] = a.mPackageName;
						f.mTypes[loop] = a.mType;
						// An item with no intent is saved with the folder description in the
						// intent column; the loop index becomes its stored order.
						db.addPackage( f.mFolderId, label, 
								a.mIntent==null ? desc : a.mIntent.toUri(0), 
								a._id, 
								a.mLabel, 
								a.mActivityName, 
								a.mPackageName, 
								loop, f.mSortType, f.mPIN, badge, a.mType);
					}
					db.setTransactionSuccessful();
				} catch( SQLException e ) {
					//저장에 실패하면 트랜잭션을 커밋하지 않는다.
				} finally {
					db.endTransaction();
				}
			}
			// buildLabels must run after the arrays are replaced, since the folder's labels come
			// from them.
			f.buildLabels();		//(중요!) 새로 만들어진 앱 정보를 기반으로 라벨을 새로 만듭니다.
			mFolderAdapter.notifyDataSetChanged();
			db.close();
			updateWidgets( f.mFolderId );
			// The flag is cleared only after saving and the widget update, so nothing is saved
			// while mIsDirty is false.
			mIsDirty = false;
		}
	}
}
