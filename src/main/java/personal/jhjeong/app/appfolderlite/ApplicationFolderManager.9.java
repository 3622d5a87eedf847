package personal.jhjeong.app.appfolderlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ApplicationFolderManager extends Activity {

	FolderAdapter mFolderAdapter;

	ArrayList<FolderItem> mFolderList = new ArrayList<FolderItem>();

	LayoutInflater mInflater;

	ListView mListFolderView;

	ActionItem mApplication = new ActionItem();
	ActionItem mBookmark = new ActionItem();
	ActionItem mContact = new ActionItem();
	ActionItem mShortcut = new ActionItem();

	FolderItem mNewFolder;
	ActivityItem mNewActivity;

	void showUpdate(final boolean forced) {
		final SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);
		try {
			final View layout = mInflater.inflate(R.layout.tips, null);
			final PackageManager pm = this.getPackageManager();
			PackageInfo packageInfo;
			packageInfo = pm.getPackageInfo(getPackageName(), 0);
			final int VERSION = packageInfo.versionCode;
			final int old_Ver = pref.getInt("version", 0);
			((CheckBox) layout.findViewById(R.id.checkUpdate))
					.setVisibility(forced ? View.GONE : View.VISIBLE);
			// The tips dialog appears once per new versionCode, or always when forced; the stored
			// version is only advanced if the user ticks the checkbox, so it reappears on the next
			// call otherwise.
			if (old_Ver < VERSION || forced) {
				new AlertDialog.Builder(this).setTitle(
						getString(R.string.menu_notice)
								+ packageInfo.versionName)
						.setView(layout)
						.setPositiveButton(R.string.ok_title,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(final DialogInterface dialog,
											final int which) {
										// Help follows only on a real upgrade, not when the dialog
										// was opened on request.
										if (old_Ver < VERSION)
											showHelp();
										if (((CheckBox) layout
												.findViewById(R.id.checkUpdate))
												.isChecked()) {
											final SharedPreferences.Editor edit = pref
													.edit();
											edit.putInt("version", VERSION);
											edit.commit();
										}
									}
								}).create().show();
			} else if (Math.random() > 0.8 && !Key(this)) {
				MyToast.show(this, R.string.promotion_label);
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	static void showPromotionToast(final Context c) {
		// About a 1.5% chance per call, again only when Key returns false.
		if (Math.random() > 0.985 && !Key(c)) {
			MyToast.show(c, R.string.promotion_label);
		}
	}

	class FolderAdapter extends ArrayAdapter<FolderItem> {
		ArrayList<FolderItem> mItems;

		public FolderAdapter(final Context context, final int textViewResourceId,
				final List<FolderItem> objects) {
			super(context, textViewResourceId, objects);
			// The cast requires callers to pass an ArrayList; mItems then shares the adapter's
			// backing list, so additions through it are seen by the adapter after
			// notifyDataSetChanged.
			mItems = (ArrayList<FolderItem>) objects;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(final int position, View convertView,
				final ViewGroup parent) {
			View v = convertView;
			final FolderItem f = mItems.get(position);
			FolderViewHolder vh;

			// Rows are recycled through convertView; the view holder stored in the tag avoids
			// repeated findViewById lookups.
			if (v == null) {
				v = mInflater.inflate(R.layout.manager_main_row, null);
				vh = new FolderViewHolder();
				vh.mNew = (TextView) v.findViewById(R.id.TextNewFolder);
				vh.mGroup = (LinearLayout) v.findViewById(R.id.linearLayout);
				vh.mIcon = (ImageView) v.findViewById(R.id.ImageIcon);
				vh.mDefault = (ImageView) v.findViewById(R.id.imageDefault);
				vh.mLabel = (TextView) v.findViewById(R.id.TextHumanName);
				vh.mCount = (TextView) v.findViewById(R.id.TextActivityCount);
				vh.mGoActivity = (ImageView) v.findViewById(R.id.imageEdit);
				vh.mLinkMini = (ImageView) v.findViewById(R.id.imageLinkMini);
				vh.mSortMini = (ImageView) v.findViewById(R.id.imageSortMini);
				vh.mIconMini = (ImageView) v.findViewById(R.id.imageIconMini);
				vh.mLockMini = (ImageView) v.findViewById(R.id.imageLockMini);
				v.setTag(vh);
			} else {
				vh = (FolderViewHolder) v.getTag();
			}

			if (f != null) {
				// The placeholder is recognised by identity, not equality, so only the exact
				// mNewFolder instance shows the "new folder" row.
				if (f != mNewFolder) {
					bindFolderWithView(vh, f);
				} else {
					vh.mNew.setVisibility(View.VISIBLE);
					vh.mGroup.setVisibility(View.GONE);
					vh.mNew.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(final View v) {
							// the new folder's id is taken from the current time
							final int folderId = (int) new Date().getTime();
							final ApplicationGroupSQLiteAdapter db = new ApplicationGroupSQLiteAdapter(
									ApplicationFolderManager.this);
							db.open();
							db.newPackage(folderId,
									getString(R.string.new_label));
							// The row's _id is assigned by the database, so it is read back by
							// querying the folderId just inserted; moveToFirst assumes that query
							// returned at least one row.
							final Cursor c = db.queryMeta(folderId);
							c.moveToFirst();
							final int _id = c.getInt(0);
							c.close();
							db.close();
							// The last entry in mItems is the mNewFolder placeholder row, so the
							// new folder is inserted just before it to keep the "new" row at the
							// end.
							mItems.add(
									mItems.size() - 1,
									new FolderItem(folderId,
											getString(R.string.new_label), 0,
											"", 0, 0, _id));
							mFolderAdapter.notifyDataSetChanged();
							// mFolderList and mItems are the same list when this adapter wraps
							// mFolderList, so size() - 1 selects the placeholder row at the
							// bottom.
							mListFolderView.setSelection(mFolderList.size() - 1);
							mListFolderView.postDelayed(new Runnable() {

								@Override
								public void run() {
									// After scrolling to the bottom, the second-last visible child
									// is the folder just added (the last is the placeholder); the
									// 100 ms delay lets the list lay out its children first.
									mListFolderView
											.getChildAt(
													mListFolderView
															.getChildCount() - 2)
											.startAnimation(
													AnimationUtils
															.loadAnimation(
																	ApplicationFolderManager.this,
																	R.anim.show_ani3));
								}
							}, 100);
							MyToast.show(ApplicationFolderManager.this,
									R.string.new_hint_label);
						}
					});
				}
			}
			return v;
		}
	}

	class ActivityAdapter extends ArrayAdapter<ActivityItem> {
		ArrayList<ActivityItem> mItems;

		public ActivityAdapter(final Context context,
				final int textViewResourceId, final List<ActivityItem> objects) {
			super(context, textViewResourceId, objects);
			mItems = (ArrayList<ActivityItem>) objects;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(final int position, View convertView,
				final ViewGroup parent) {
			View v = convertView;
			final ActivityItem a = mItems.get(position);
			ActivityViewHolder vh;

			if (v == null) {
				v = mInflater.inflate(R.layout.manager_activity_row, null);
				vh = new ActivityViewHolder();
				vh.mNewGroup = (RelativeLayout) v
						.findViewById(R.id.relativeLayout);
				vh.mNew = (TextView) v.findViewById(R.id.TextNewFolder);
				vh.mGroup = (LinearLayout) v.findViewById(R.id.linearLayout);
				vh.mIcon = (ImageView) v.findViewById(R.id.ImageIcon);
				vh.mLabel = (TextView) v.findViewById(R.id.TextHumanName);
				vh.mName = (TextView) v.findViewById(R.id.TextActivityName);
				vh.mGoItem = (ImageView) v.findViewById(R.id.imageGoItem);
				v.setTag(vh);
			} else {
				vh = (ActivityViewHolder) v.getTag();
			}

			if (a != null) {
				if (a != mNewActivity) {
					bindActivityWithView(vh, a);
				} else {
					vh.mNewGroup.setVisibility(View.VISIBLE);
					vh.mGroup.setVisibility(View.GONE);
					vh.mGoItem.setVisibility(View.VISIBLE);
					// mType picks the listener for the add button: -1 hides it, 0 applications, 1
					// bookmarks, 2 contacts, 4 shortcuts; any other value keeps whatever listener
					// the recycled view already had.
					if (mNewActivity.mType == -1)
						vh.mGoItem.setVisibility(View.GONE);
					else if (mNewActivity.mType == 0) {
						vh.mGoItem.setOnClickListener(mApplication.getListener());
					} else if (mNewActivity.mType == 1) {
						vh.mGoItem.setOnClickListener(mBookmark.getListener());
					} else if (mNewActivity.mType == 2) {
						vh.mGoItem.setOnClickListener(mContact.getListener());
					} else if (mNewActivity.mType == 4) {
						vh.mGoItem.setOnClickListener(mShortcut.getListener());
					}
				}
			}
			return v;
		}
	}

	class FolderItem {
		public int mFolderId;
		public String mLabel;
		public int mIconId;
		public String mIconPath;
		public int mSortType;
		public long mPIN = 0;
		public int _id;
		public String _labels;
		public String[] mPackageNames;
		public String[] mActivityNames;
		public String[] mActivityLabels;
		public int[] mTypes;
		public boolean mHasLink;

		/**
		 * Builds a summary such as "1) A, 2) B, 3) C" from at most the first 12 labels, adding ",
		 * ..." when there are more than 12; an empty or null label array gives the empty-folder
		 * text.
		 */
		void buildLabels() {
			if (mActivityLabels == null || mActivityLabels.length == 0) {
				_labels = getString(R.string.empty_folder_label);
				return;
			}
			_labels = "1) " + mActivityLabels[0];
			for (int count = 1; count < mActivityLabels.length && count < 12; count++) {
				_labels += ", " + (count + 1) + ") " + mActivityLabels[count];
			}
			if (mActivityLabels.length > 12) {
				_labels += ", ...";
			}
		}

		FolderItem(final int folderId, final String label, final int iconId,
				final String iconPath, final int sortType, final long pin,
				final int id) {
			mFolderId = folderId;
			mLabel = label;
			mIconId = iconId;
			mIconPath = iconPath;
			mSortType = sortType;
			mPIN = pin;
			_id = id;
			_labels = "";
			mHasLink = false;
		}

		/**
		 * The copy constructor does not copy the package, activity, label or type arrays; the copy
		 * has them null until they are set again.
		 */
		FolderItem(final FolderItem f) {
			mFolderId = f.mFolderId;
			mLabel = f.mLabel;
			mIconId = f.mIconId;
			mIconPath = f.mIconPath;
			mSortType = f.mSortType;
			mPIN = f.mPIN;
			_id = f._id;
			_labels = f._labels;
			mHasLink = f.mHasLink;
		}
	}

	static class FolderViewHolder {
		TextView mNew;
		LinearLayout mGroup;
		ImageView mIcon;
		ImageView mDefault;
		TextView mLabel;
		TextView mCount;
		ImageView mGoActivity;
		ImageView mLinkMini;
		ImageView mSortMini;
		ImageView mIconMini;
		ImageView mLockMini;
	}

	class ItemAdapter extends ArrayAdapter<ActivityItem> {
		ArrayList<ActivityItem> mItems;

		public ItemAdapter(final Context context, final int textViewResourceId,
				final List<ActivityItem> objects) {
			super(context, textViewResourceId, objects);
			mItems = (ArrayList<ActivityItem>) objects;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(final int position, View convertView,
				final ViewGroup parent) {
			View v = convertView;
			final ActivityItem a = mItems.get(position);
			ActivityViewHolder vh;

			if (v == null) {
				v = mInflater.inflate(R.layout.manager_activity_row_check, null);
				vh = new ActivityViewHolder();
				vh.mNewGroup = (RelativeLayout) v
						.findViewById(R.id.relativeLayout);
				vh.mNew = (TextView) v.findViewById(R.id.TextNewFolder);
				vh.mGroup = (LinearLayout) v.findViewById(R.id.linearLayout);
				vh.mIcon = (ImageView) v.findViewById(R.id.ImageIcon);
				vh.mLabel = (TextView) v.findViewById(R.id.TextHumanName);
				vh.mName = (TextView) v.findViewById(R.id.TextActivityName);
				vh.mCheck = (CheckBox) v.findViewById(R.id.checkBox);
				vh.mGoItem = (ImageView) v.findViewById(R.id.imageEdit);
				v.setTag(vh);
			} else {
				vh = (ActivityViewHolder) v.getTag();
			}

			if (a != null) {
				bindItemWithView(vh, a);
			}
			return v;
		}
	}

	static class ActivityViewHolder {
		TextView mNew;
		RelativeLayout mNewGroup;
		LinearLayout mGroup;
		ImageView mIcon;
		TextView mLabel;
		TextView mName;
		TextView nName;
		CheckBox mCheck;
		ImageView mGoItem;
	}

	public class IconAdapter extends BaseAdapter {
		private final Context mContext;

		/**
		 * The adapter refers to the shared _mIcons array, so its count and images follow that
		 * array.
		 */
		private final int[] mImageIds = _mIcons;

		private final int mSize;

		public IconAdapter(final Context c) {
			mContext = c;
			final Display display = ((WindowManager) c
					.getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay();
			final DisplayMetrics outMetrics = new DisplayMetrics();
			display.getMetrics(outMetrics);
			// 42 dp converted to pixels, rounded up for nearly any fraction; at density 1.5 this
			// gives (int)(63 + 0.9) = 63 px.
			mSize = (int) (42 * outMetrics.density + 0.9);
		}

		@Override
		public int getCount() {
			return mImageIds.length;
		}

		@Override
		public Object getItem(final int position) {
			return position;
		}

		@Override
		public long getItemId(final int position) {
			return position;
		}

		@Override
		public View getView(final int position, final View convertView,
				final ViewGroup parent) {
			// A fresh ImageView is built for every position; convertView is not reused here.
			final ImageView i = new ImageView(mContext);

			i.setImageResource(mImageIds[position]);
			i.setLayoutParams(new Gallery.LayoutParams(mSize, mSize));
			i.setScaleType(ImageView.ScaleType.FIT_XY);
			return i;
		}

	}

}
