package personal.jhjeong.app.appfolderlite;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class ApplicationFolderManager extends Activity {
  LinearLayout mLinearFolderView, mLinearActivityView, mLinearItemView,
      mLinearSettingView;
  ViewFlipper mFlipper;
  ListView mListItemView;

  Animation mOutToLeftAnimation, mOutToRightAnimation, mInFromLeftAnimation,
      mInFromRightAnimation, mClickAnim;
  Bitmap mSortABitmap, mSortDBitmap, mSortNoBitmap, mIconBitmap, mIconNoBitmap,
      mLinkBitmap, mLinkNoBitmap, mLockBitmap, mLockNoBitmap;

  static class FolderViewHolder {
    LinearLayout mGroup;
    ImageView mIcon, mGoActivity, mDefault;
    TextView mLabel, mCount, mNew;

    ImageView mLinkMini, mSortMini, mIconMini, mLockMini;
  }

  static class ActivityViewHolder {
    CheckBox mCheck;
    ImageView mIcon, mGoItem;
    LinearLayout mGroup;
    RelativeLayout mNewGroup;
    TextView mLabel, mName, mNew, nName;
  }

  ArrayList<ActivityItem> mActivityList = new ArrayList<ActivityItem>(),
      mApplicationList = new ArrayList<ActivityItem>(),
      mBookmarkList = new ArrayList<ActivityItem>(),
      mShortcutList = new ArrayList<ActivityItem>();

  Map<String, Integer> mItemList = new HashMap<String, Integer>();
  TreeMap<Integer, Bitmap> mFolderImageCache = new TreeMap<Integer, Bitmap>();

  ActivityAdapter mActivityAdapter;

  TextView mActivitySubTitle, mItemSubTitle;
  ImageView mActivitySubIcon;
  FolderItem mNewFolder;
  boolean mIsDirty2 = false;
  int mMode;
  ActivityItem mNewActivity;
  PackageManager mPM;
  ImageView mSortSymbol, mPinSymbol;

  /**
   * Rewrites the folder's package rows from activityList, in list order, reusing the label,
   * description and badge read from the folder's meta row.
   */
  void clearDirty(ArrayList<ActivityItem> activityList, FolderItem f) {
    ApplicationGroupSQLiteAdapter db = new ApplicationGroupSQLiteAdapter(this);
    db.open();
    Cursor cursor = db.queryMeta(f.mFolderId);
    // The meta row is read without checking moveToFirst, so the folder is expected to have a meta
    // row.
    cursor.moveToFirst();
    String label = cursor.getString(2);
    String desc = cursor.getString(3);
    int badge = cursor.getInt(11);
    cursor.close();

    // Old rows are deleted before the transaction opens, so that delete is not undone if an insert
    // fails.
    db.deletePackages(f.mFolderId);
    if (activityList.size() >= 1) {
      int total = activityList.size();
      try {
        db.beginTransaction();
        for (int i = 0; i < total; i++) {
          ActivityItem a = activityList.get(i);
          db.addPackage(
              f.mFolderId,
              label,
              a.mIntent == null ? desc : a.mIntent.toUri(0),
              a._id, a.mLabel, a.mActivityName, a.mPackageName, i,
              f.mSortType, f.mPIN, badge, a.mType);
        }
        db.setTransactionSuccessful();
      } catch (SQLException e) {
      } finally {
        db.endTransaction();
      }
    }
    db.close();
  }

  void setDirty2() {
    mIsDirty2 = true;
  }

  void clearDirty2() {
    // mType 0 selects the application list and 1 the bookmark list; any other value falls through
    // to the shortcut list.
    updateCheckList(mNewActivity.mType == 0 ? mApplicationList : mNewActivity.mType == 1 ? mBookmarkList : mShortcutList);
    mIsDirty2 = false;
  }

  void showPreviousView() {
    if (mFlipper.getCurrentView() == mLinearActivityView) {
      clearDirty();
    } else if (mFlipper.getCurrentView() == mLinearItemView) {
      clearDirty2();
    } else if (mFlipper.getCurrentView() == mLinearFolderView && mLinearSettingView == null) {
      finish();
      return;
    }
    mFlipper.setInAnimation(mInFromLeftAnimation);
    mFlipper.setOutAnimation(mOutToRightAnimation);
    mFlipper.showPrevious();
  }

  void showNextView() {
    if (mFlipper.getCurrentView() == mLinearFolderView) {
    } else if (mFlipper.getCurrentView() == mLinearActivityView) {
    }
    mFlipper.setInAnimation(mInFromRightAnimation);
    mFlipper.setOutAnimation(mOutToLeftAnimation);
    mFlipper.showNext();
  }

  void showFirstView() {
    mFlipper.setInAnimation(inFromTopAnimation());
    mFlipper.showNext();
  }

  /**
   * Fills all 10 entries of shortcut with list positions, one per evenly spaced slot, moved back
   * to where that slot's initial letter starts; shortcut must hold at least 10 entries.
   */
  void _setShortcut(ArrayList<ActivityItem> list, int[] shortcut) {
    if (list.size() == 0) {
      for (int i = 0; i < 10; i++) {
        shortcut[i] = 0;
      }
    } else {
      // slotSize is size / 10 with integer division, so a list of 25 gives slots at 0, 2, 4 ...
      // 18; a list shorter than 10 gives slotSize 0 and every shortcut points at index 0.
      int slotSize = list.size() / 10;
      for (int i = 0; i < 10; i++) {
        int r = slotSize * i;
        // Labels of one character or less skip the walk-back and keep the raw slot index as their
        // shortcut.
        if (list.get(r).mLabel.length() > 1) {
          CharSequence first = list.get(r).mLabel.subSequence(0, 1);
          if (r != 0) {
            // walk back to the first item sharing the same initial
            while (r > 0
                && (list.get(r).mLabel.length() <= 1
                || first.toString().compareTo(
                    list.get(r).mLabel.subSequence(0, 1).toString()) == 0))
              r--;
            // The loop stops one before the first item with the same initial, so stepping forward
            // lands on that item; at index 0 there is nothing before it and no step is taken.
            if (r != 0)
              r++;
          } else {
            r = 0;
          }
        }
        shortcut[i] = r;
      }
    }
  }

  /**
   * Each of the first 10 children of the shortcut layout must be a TextView; each shows the
   * initial of the item at its shortcut position and scrolls the list there when clicked.
   */
  void setShortcut(ArrayList<ActivityItem> list, int[] shortcut) {
    final LinearLayout p =
        (LinearLayout) findViewById(R.id.linearShortcutLayout);
    if (list.size() == 0) {
      p.setVisibility(View.INVISIBLE);
    } else {
      p.setVisibility(View.VISIBLE);
      for (int i = 0; i < 10; i++) {
        TextView t = (TextView) p.getChildAt(i);
        // Copied into a final local so each click listener keeps its own position.
        final int pos = shortcut[i];
        View.OnClickListener l = new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            smoothScroll(mListItemView, pos);
          }
        };
        if (list.get(pos).mLabel.length() > 1)
          t.setText(list.get(pos).mLabel.subSequence(0, 1));
        else
          t.setText(list.get(pos).mLabel);
        t.setOnClickListener(l);
      }
    }
  }

  /**
   * smoothScrollToPosition is found by reflection, and if the lookup or call throws, setSelection
   * jumps straight to the position instead.
   */
  void smoothScroll(ListView l, final int pos) {
    Method m;
    try {
      m =
          l.getClass().getMethod("smoothScrollToPosition",
              new Class[] {int.class});
      m.invoke(l, pos);
    } catch (Exception e) {
      e.printStackTrace();
      l.setSelection(pos);
    }
  }

  void initRecentView(int type) {
    if (findViewById(R.id.LinearShortcutEditor) != null) {
      findViewById(R.id.LinearShortcutEditor).setVisibility(
          type != 4 ? View.GONE : View.VISIBLE);
    }
    // The recent list is shown only for type 0; the shortcut editor is shown only for type 4.
    if (type != 0) {
      findViewById(R.id.linearRecent).setVisibility(View.GONE);
    } else {
      findViewById(R.id.linearRecent).setVisibility(View.VISIBLE);
      Spanned[] items = null;
      ApplicationGroupSQLiteAdapter db = new ApplicationGroupSQLiteAdapter(this);
      db.open();
      db.removeRecent();
      Cursor c = db.queryRecent();
      String key;

      if (c != null) {
        if (c.getCount() > 0) {
          int count = 0;
          items = new Spanned[c.getCount()];
          for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            key =
              new StringBuilder(String.valueOf(c.getString(3))).append(c.getString(2)).toString();
            // Recent rows whose key is not in mItemList are dropped, so the array is trimmed
            // afterwards to the number kept.
            if (mItemList.get(key) != null) {
              items[count] =
                  Html.fromHtml("<u>" + c.getString(1) + "</u> - "
                      + DateUtils.formatDateTime(this, c.getLong(4), 524296)
                      + " " + "<font color=\"black\">(" + key + ")</font>");
              count++;
            }
          }
          if (count > 0) {
            final Spanned[] tmp = new Spanned[count];
            for (int loop = 0; loop < count; loop++) {
              tmp[loop] = items[loop];
            }
            items = tmp;
          } else {
            // If no row matched, items becomes null and the recent section is hidden below.
            items = (Spanned[]) null;
          }
        }
        c.close();
      }
      db.close();
      if (items != null) {
        ListView lv = (ListView) findViewById(R.id.listRecent);
        final ArrayAdapter<Spanned> adapter =
            new ArrayAdapter<Spanned>(this, R.layout.recent_activity_row,
                R.id.textRecent, items);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
              long arg3) {
            Spanned s = (Spanned) adapter.getItem(arg2);
            String t = s.toString();
            int start = t.lastIndexOf('(');
            int end = t.lastIndexOf(')');
            String key = t.substring(start + 1, end);
            Integer i = mItemList.get(key);
            if (i != null)
              smoothScroll(mListItemView, i);
          }
        });
        // With more than 3 entries the list height is fixed at 96 pixels.
        if (items.length > 3) {
          LinearLayout.LayoutParams lp =
              (LinearLayout.LayoutParams) lv.getLayoutParams();
          lp.height = 96;
          lv.setLayoutParams(lp);
        }
      } else {
        findViewById(R.id.linearRecent).setVisibility(View.GONE);
      }
    }
  }

  /**
   * Rebuilds folderList and the icon cache from the database, fills each folder's entry arrays
   * from its package rows, and adds the new-folder placeholder unless mMode is 1.
   */
  void loadFolderList(ArrayList<FolderItem> folderList) {
    folderList.clear();
    mFolderImageCache.clear();
    ApplicationGroupSQLiteAdapter db = new ApplicationGroupSQLiteAdapter(this);
    db.open();
    Cursor c = db.queryMeta();
    if (c != null) {
      if (c.moveToFirst()) {
        do {
          int id = c.getInt(0);
          int folderId = c.getInt(1);
          String label = c.getString(2);
          int icon = c.getInt(4);
          String iconPath = c.getString(3);
          int sortType = c.getInt(9);
          long pin = c.getLong(10);
          folderList.add(new FolderItem(folderId, label, icon, iconPath,
              sortType, pin, id));
          getFolderIconCached(icon, iconPath);
        } while (c.moveToNext());
        c.close();
        for (FolderItem folder : folderList) {
          c = db.queryPackages(folder.mFolderId);
          if (c != null) {
            int max = c.getCount();
            if (max > 0) {
              int count = 0;
              // The arrays are created only when the folder has rows; an empty folder keeps
              // whatever arrays it already had before buildLabels runs.
              folder.mActivityLabels = new String[max];
              folder.mActivityNames = new String[max];
              folder.mPackageNames = new String[max];
              folder.mTypes = new int[max];
              for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                folder.mActivityLabels[count] = c.getString(5);
                folder.mActivityNames[count] = c.getString(6);
                folder.mPackageNames[count] = c.getString(7);
                folder.mTypes[count] = c.getInt(12);
                count++;
              }
            }
            folder.buildLabels();
            folder.mHasLink = countWidgets(folder.mFolderId) > 0 ? true : false;
            c.close();
          }
        }
      } else {
        c.close();
      }
    }
    db.close();

    if (mMode != 1) {
      // The placeholder goes last, so it shows after every stored folder.
      folderList.add(this.mNewFolder);
    }
  }

  void bindFolderWithView(FolderViewHolder container, final FolderItem f) {
    if (container.mNew.getVisibility() != View.GONE)
      container.mNew.setVisibility(View.GONE);
    // The default marker is shown only when mMode is above 1; mode 1 also hides the open button
    // and sets no click handlers.
    container.mDefault.setVisibility(mMode <= 1 ? View.GONE : View.VISIBLE);
    if (container.mGroup.getVisibility() != View.VISIBLE)
      container.mGroup.setVisibility(View.VISIBLE);

    Bitmap icon = getFolderIconCached(f.mIconId, f.mIconPath);
    container.mIcon.setImageBitmap(icon);

    if (mMode == 1) {
      container.mGoActivity.setVisibility(View.GONE);
    } else {
      container.mIcon.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          v.startAnimation(mClickAnim);
          loadIcons(v, f);
        }
      });

      container.mGoActivity.setVisibility(View.VISIBLE);
      container.mGoActivity.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          mLinearActivityView.setTag(f);
          mActivitySubIcon.setImageBitmap(getFolderIconCached(f.mIconId, f.mIconPath));
          mActivitySubTitle.setText(f.mLabel);
          mItemSubTitle.setText(f.mLabel);
          mSortSymbol.setImageResource(f.mSortType == 1 ? R.drawable.sort_a
              : f.mSortType == 2 ? R.drawable.sort_d : R.drawable.sort_no);
          mPinSymbol.setImageResource(f.mPIN > 0 ? R.drawable.pin
              : R.drawable.pin_no);
          loadActivityList(mActivityList, f);
          mActivityAdapter.notifyDataSetChanged();
          showNextView();
        }
      });
    }
    container.mLabel.setText(f.mLabel);
    container.mCount.setText(f._labels);

    // The folder that is tagged on the setting view is highlighted in translucent green; every
    // other row is cleared, because recycled rows may still carry an old colour.
    if (mLinearSettingView != null && mLinearSettingView.getTag() != null
        && ((FolderItem) mLinearSettingView.getTag()).mFolderId == f.mFolderId) {
      container.mGroup.setBackgroundColor(0x80008000);
    } else {
      container.mGroup.setBackgroundColor(0x00000000);
    }
    container.mLinkMini.setImageBitmap(f.mHasLink ? mLinkBitmap : mLinkNoBitmap);
    container.mSortMini.setImageBitmap(f.mSortType == 0 ? mSortNoBitmap
        : f.mSortType == 1 ? mSortABitmap : mSortDBitmap);
    // Icon ids of 999 or more turn on the custom-icon mark.
    container.mIconMini.setImageBitmap(f.mIconId >= 999 ? mIconBitmap
        : mIconNoBitmap);
    container.mLockMini.setImageBitmap(f.mPIN > 0 ? mLockBitmap
        : mLockNoBitmap);
  }

  void bindActivityWithView(ActivityViewHolder container, ActivityItem a) {
    container.mNewGroup.setVisibility(View.GONE);
    container.mGroup.setVisibility(View.VISIBLE);
    if (a.mType == 1)
      container.mIcon.setImageResource(R.drawable.bookmark);
    else
      container.mIcon.setImageBitmap(a.getIcon(this, mPM));
    container.mLabel.setText(a.getLabel());
    container.mName.setText(a.getSubLabel(this.getResources()));
  }

  /**
   * The listener is set before setChecked, so restoring a recycled row's check state also calls
   * setDirty2 and writes the same value back to the item.
   */
  void bindItemWithView(final ActivityViewHolder container, final ActivityItem a) {
    container.mCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        setDirty2();
        a.mChecked = isChecked;
      }
    });

    container.mNewGroup.setVisibility(View.GONE);
    container.mGroup.setVisibility(View.VISIBLE);

    if (a.mSelected) {
      container.mGroup.setBackgroundColor(0x80008000);
    } else {
      // Selected entries get green, entries marked used get translucent grey, and the rest get no
      // background.
      container.mGroup.setBackgroundColor(a.mUsed ? 0x80808080 : 0);
    }

    container.mCheck.setChecked(a.mChecked);
    if (a.mType == 1)
      container.mIcon.setImageResource(R.drawable.bookmark);
    else
      container.mIcon.setImageBitmap(a.getIcon(this, mPM));
    container.mLabel.setText(a.getLabel());
    container.mName.setText(a.getSubLabel());
  }

  void loadActivityList(ArrayList<ActivityItem> activityList, FolderItem f) {
    activityList.clear();
    ApplicationGroupSQLiteAdapter db = new ApplicationGroupSQLiteAdapter(this);
    db.open();
    Cursor c = db.queryPackages(f.mFolderId);
    if (c != null) {
      for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
        activityList.add(new ActivityItem(c));
      }
      c.close();
    }
    db.close();

    // The check flags are rebuilt before the placeholder is added, so the placeholder is never
    // looked up.
    loadCheckList(activityList);
    if (mMode != 1) {
      activityList.add(mNewActivity);
      // A folder that still has the default new label shows a tip asking for a label.
      if (f.mLabel.compareTo(getString(R.string.new_label)) == 0) {
        MyToast.show(this, R.string.label_tip_label);
      }
    }
  }

  /**
   * Resets the used, checked and selected flags on all three source lists, then checks and selects
   * each entry that activityList already holds, matching by key through mItemList.
   */
  void loadCheckList(ArrayList<ActivityItem> activityList) {
    for (ActivityItem item : mApplicationList) {
      item.mUsed = item.mChecked = item.mSelected = false;
    }

    for (ActivityItem item : mBookmarkList) {
      item.mUsed = item.mChecked = item.mSelected = false;
    }

    for (ActivityItem item : mShortcutList) {
      item.mUsed = item.mChecked = item.mSelected = false;
    }

    ActivityItem target;
    Integer i;
    for (ActivityItem item : activityList) {
      if (item.mType == 0) {
        // Application keys are the activity name followed by the package name, the same form
        // initRecentView builds from the recent rows.
        i =
          mItemList.get(new StringBuilder(String.valueOf(item.getActivityName())).append(item.getPackageName()).toString());
        if (i != null) {
          target = mApplicationList.get(i);
          target.mChecked = true;
          target.mSelected = true;
        }
      } else if (item.mType == 1) {
        i = mItemList.get(item.getBookmarkURL());
        if (i != null) {
          // Bookmark positions in mItemList are stored with an offset of 10000, so a stored 10003
          // is mBookmarkList index 3.
          target = mBookmarkList.get(i - 10000);
          target.mChecked = true;
          target.mSelected = true;
        }
      } else if (item.mType == 4) {
        i = mItemList.get(String.valueOf(item.getID()));
        if (i != null) {
          // Shortcut positions carry an offset of 20000, so a stored 20001 is mShortcutList index
          // 1.
          target = mShortcutList.get(i - 20000);
          target.mChecked = true;
          target.mSelected = true;
        }
      }
    }
  }

}
