/*
 * Models one launchable folder entry (an application, bookmark, contact action, folder or
 * shortcut) and supplies its label, sub-label and icon. Items come either from a database cursor,
 * in a five-column or a wider row layout, or from explicit field values. mType decides how the
 * other fields are read: for bookmarks and contacts mPackageName holds a URL or phone number, and
 * for contacts mActivityName holds an action index. Icons are chosen by type. Shared default
 * bitmaps are set up by initResources, application icons are cached as private PNG files, and
 * results are scaled down to fit a requested width.
 */
package personal.jhjeong.app.appfolderlite;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;

public class ActivityItem {
	
	/**
	 * Values of mType, on which contentEquals, getSubLabel and getIcon branch; TYPE_FOLDER and
	 * TYPE_NONE fall through every branch to the defaults (false, null, the error icon).
	 */
	static final int TYPE_NONE = -1;
	static final int TYPE_APPLICATION = 0;
	static final int TYPE_BOOKMARK = 1;
	static final int TYPE_CONTACT = 2;
	static final int TYPE_FOLDER = 3;
	static final int TYPE_SHORTCUT = 4;
	
	/**
	 * Shared default bitmaps, null until initResources decodes them.
	 */
	static Bitmap mErrorIcon = null;
	static Bitmap mBookmarkIcon = null;
	static Bitmap mContactIcon = null;

	/**
	 * Row id; rows from the wider cursor layout keep -1 unless they are shortcuts, and shortcuts
	 * use it both for identity and for their "SHORTCUT.<id>" icon file.
	 */
	int _id;
	String mLabel;
	String mActivityName;
	String mPackageName;
	Intent mIntent;
	int mType;
	
	/**
	 * Cursor-built items start with all three flags true, value-built items with all false.
	 */
	boolean mChecked;
	boolean mSelected;
	boolean mUsed;
	
	/**
	 * Side in pixels that cached application icons and contact photos are capped at, and the
	 * default requested width.
	 */
	static final int HIRES = 84;
	
	ActivityItem(Cursor cursor) {
		int len = cursor.getColumnCount();

		// Any column count other than five is read as the wider layout: label, activity and
		// package at columns 5 to 7 and the type at 12.
		if (len != 5) {
			_id = -1;
			mLabel = cursor.getString(5);
			mActivityName = cursor.getString(6);
			mPackageName = cursor.getString(7);
			mType = cursor.getInt(12);
			// Only shortcut rows of the wider layout also read an id from column 4 and an intent
			// URI from column 3.
			if (mType == TYPE_SHORTCUT) {
				_id = cursor.getInt(4);
				try {
					// A malformed URI leaves the item without an intent.
					mIntent = Intent.getIntent(cursor.getString(3));
				} catch (URISyntaxException e) {
					e.printStackTrace();
					mIntent = null;
				}
			} else mIntent = null;
		}
		else {
			// The five-column layout is always a shortcut: id, label, package, icon resource name,
			// intent URI.
			_id = cursor.getInt(0);
			mLabel = cursor.getString(1);
			mPackageName = cursor.getString(2);
			mActivityName = cursor.getString(3);
			try {
				mIntent = Intent.getIntent(cursor.getString(4));
			} catch (URISyntaxException e) {
				e.printStackTrace();
				mIntent = null;
			}
			mType = TYPE_SHORTCUT;
		}
		
		mChecked = true;
		mSelected = true;
		mUsed = true;
	}

	ActivityItem(int id, Intent intent, String label, String activityName, String packageName, int type) {
		_id = id;
		mIntent = intent;
		// A null label becomes empty, so bookmark comparisons in contentEquals have a string to
		// compare.
		mLabel = (label==null?"":label);
		mActivityName = activityName;
		mPackageName = packageName;
		mType = type;
		
		mChecked = false;
		mSelected = false;
		mUsed = false;
	}
	
	ActivityItem(int id, String label, String packageName, String icon, Intent intent) {
		_id = id;
		mIntent = intent;
		mLabel = label;
		mPackageName = packageName;
		// The icon resource name is kept in mActivityName, which getShortcutIcon resolves against
		// mPackageName.
		mActivityName = icon;
		mType = TYPE_SHORTCUT;

		mChecked = false;
		mSelected = false;
		mUsed = false;
	}
	
	boolean contentEquals(ActivityItem AI) {
		// Identity rules differ by type: applications match on activity and package, bookmarks on
		// label and URL, shortcuts on row id only.
		if (mType != AI.mType) return false;
		
		if (mType == TYPE_APPLICATION) {
			if ( mActivityName.compareTo(AI.mActivityName) == 0 &&
					mPackageName.compareTo(AI.mPackageName) == 0 )
				return true;
			else return false;
		}
		else if (mType == TYPE_BOOKMARK) {
			if ( mLabel.compareTo(AI.mLabel) == 0 &&
					mPackageName.compareTo(AI.mPackageName) == 0 )
				return true;
			else return false;
		}
		else if (mType == TYPE_SHORTCUT) {
			if ( _id == AI._id )
				return true;
			else return false;
		}
		
		// Contacts, folders and any other type never compare equal.
		return false;
	}
	
	int getID() { return _id; }
	void setID(int id) { _id = id; }
	
	String getLabel() { return mLabel; }
	Intent getIntent() { return mIntent; }
	
	ComponentName getComponent() { return mIntent.getComponent(); }
	String getAction() { return mIntent.getAction(); }
	String getSubLabel() {
		return getSubLabel(null);
	}
	/**
	 * r is read only for contacts, whose sub-label joins the number with an action name; e.g.
	 * number "123" and activity "1" give "123 - " plus contactAction[1].
	 */
	String getSubLabel(Resources r) {
		if (mType == TYPE_APPLICATION) {
			return getActivityName();			
		} else if (mType == TYPE_BOOKMARK) {
			return getBookmarkURL();
		} else if (mType == TYPE_CONTACT) {
			int type = getContactType();
			return getContactNumber()+" - "+r.getStringArray(R.array.contactAction)[type];
		} else if (mType == TYPE_SHORTCUT) {
			ComponentName component = getComponent();
			if (component == null) return getAction();
			else return component.getClassName();
		}
		return null;
	}
	String getPackageName() { return mPackageName; }
	String getContactNumber() { return getPackageName(); }
	String getBookmarkURL() { return getPackageName(); }
	String getActivityName() { return mActivityName; }
	/**
	 * The contact action is stored as a decimal string in mActivityName: "2" gives 2, while a
	 * non-numeric or null value gives 0.
	 */
	int getContactType() { 
		int type = 0;
		String actionStr = getActivityName();
		try {
			type = Integer.parseInt(actionStr);
		} catch (NumberFormatException e) {
			// not a number: keep the default action
		}
		return type;
	}
	
	int getType() { return mType; }

	Bitmap getIcon(Context context, PackageManager packageManager) {
		return getIcon(context, packageManager, HIRES);
	}

	Bitmap getIcon(Context context, PackageManager packageManager, int width) {
		if (mType == TYPE_APPLICATION) {
			return getApplicationIcon(context, packageManager, width);
		} else if (mType == TYPE_BOOKMARK) {
			return getBookmarkIcon(context, packageManager, width);
		} else if (mType == TYPE_CONTACT) {
			return getContactIcon(context, packageManager, width);
		} else if (mType == TYPE_SHORTCUT) {
			return getShortcutIcon(context, packageManager, width);
		}
		// An unknown type gets the shared error icon, unscaled.
		return mErrorIcon;
	}

	Bitmap getApplicationIcon(Context context, PackageManager packageManager) {
		return getApplicationIcon(context, packageManager, HIRES);
	}

	Bitmap getApplicationIcon(Context context, PackageManager packageManager, int width) {
		Bitmap iconImage = null;
		// cached icon file name
		String filepath = mActivityName+" in "+mPackageName;

		try (FileInputStream fis = context.openFileInput(filepath)) {
			iconImage = BitmapFactory.decodeStream(fis);
		} catch (FileNotFoundException e1) {
			// On a cache miss, the icon is rendered at HIRES, squashed to 84x84 if larger, and
			// written as PNG, so the cache never holds more than HIRES whatever width is asked;
			// any exception here leaves iconImage null.
			try {
				iconImage = toBitmap(packageManager.getActivityIcon(
						new ComponentName(mPackageName, mActivityName)), HIRES);
				if (iconImage.getWidth() > HIRES || iconImage.getHeight() > HIRES) {
					iconImage = iconImage.createScaledBitmap(iconImage, HIRES, HIRES, true);
				}
				writeToFile(context, filepath, iconImage);
			} catch (PackageManager.NameNotFoundException e2) {
				// NOP
			} catch (Exception e) {
				// NOP
			}
		} catch (IOException e) {
			// NOP
		} catch (OutOfMemoryError o) {
			// NOP
		} 
		// Missing icons fall back to the error icon; anything wider or taller than width becomes a
		// width x width square, e.g. 84x84 at width 48 gives 48x48, and smaller icons keep their
		// size.
		if (iconImage == null) iconImage = mErrorIcon;
		if (iconImage != null) {
			if (iconImage.getWidth() > width || iconImage.getHeight() > width) {
				iconImage = iconImage.createScaledBitmap(iconImage, width, width, true);
			}
		}
		return iconImage;
	}
	
	/** The icon's bitmap; adaptive and other non-bitmap icons are drawn onto a size x size canvas. */
	static Bitmap toBitmap(Drawable drawable, int size) {
		// A BitmapDrawable's bitmap is returned at its own size, so callers still scale it.
		if (drawable instanceof BitmapDrawable)
			return ((BitmapDrawable)drawable).getBitmap();
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		drawable.setBounds(0, 0, size, size);
		drawable.draw(new Canvas(bitmap));
		return bitmap;
	}

	Bitmap getBookmarkIcon(Context context, PackageManager packageManager) {
		return getBookmarkIcon(context, packageManager, HIRES);
	}

	Bitmap getBookmarkIcon(Context context, PackageManager packageManager, int width) {
		Bitmap bookmarkImage = mBookmarkIcon;

		// Every bookmark shares one default bitmap, which is dereferenced without a check, so
		// initResources must have run.
		if (bookmarkImage.getWidth() > width || bookmarkImage.getHeight() > width) {
			bookmarkImage = bookmarkImage.createScaledBitmap(bookmarkImage, width, width, true);
		}
		return bookmarkImage;
	}
	
	Bitmap getContactkIcon(Context context, PackageManager packageManager) {
		return getContactIcon(context, packageManager, HIRES);
	}

	Bitmap getContactIcon(Context context, PackageManager packageManager, int width) {

		// The phone number in mPackageName is mapped to a contact id, -1 when none matches, which
		// getPhoto turns into the default contact icon.
		long id = getContactID(context, mPackageName);
		Bitmap bookmarkImage = getPhoto(context, id);

		if (bookmarkImage.getWidth() > width || bookmarkImage.getHeight() > width) {
			bookmarkImage = bookmarkImage.createScaledBitmap(bookmarkImage, width, width, true);
		}
		return bookmarkImage;
	}
	
    /**
     * Takes the contact id of the first phone row whose number equals the argument; no match or a
     * null cursor returns -1.
     */
    int getContactID(Context context, String number) {
    	int id = -1;
    	String projection[] = new String[] { ContactsContract.CommonDataKinds.Phone.CONTACT_ID };
    	ContentResolver cr = context.getContentResolver();
    	Cursor cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
    								projection,
    								ContactsContract.CommonDataKinds.Phone.NUMBER + 
    								" = ?",
    								new String[] { String.valueOf(number) }, null);
		if (cur != null) {
			if (cur.moveToFirst()) {
				id = cur.getInt(0);
			}
			cur.close();
		}
		return id;
    }
    
    String getContactEmail(Context context, long mContactId) {
    	String email = null;
    	// A negative id skips the query and returns null; otherwise the first email row found for
    	// the contact is returned.
    	if (mContactId >= 0) {
	    	String projection[] = new String[] { ContactsContract.CommonDataKinds.Email.DATA };
	    	ContentResolver cr = context.getContentResolver();
	    	Cursor cur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
	    			projection, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = '" + mContactId + "'",
	    			null, null);
	
			if (cur != null) {
				if (cur.moveToFirst()) {
					email = cur.getString(0);
				}
				cur.close();
			}
    	}
    	return email;
    }
    
	/**
	 * Falls back to mContactIcon for a negative id, no photo stream or an undecodable photo, then
	 * caps the result at HIRES; getContactIcon scales further to its width.
	 */
	Bitmap getPhoto(Context context, long contactId) {
		Bitmap coloredphoto = null;
		if (contactId < 0) {
			coloredphoto = mContactIcon;
		} else {
			ContentResolver cr = context.getContentResolver();
			Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
			InputStream photo_stream = ContactsContract.Contacts.openContactPhotoInputStream(cr, contactUri);
			if (photo_stream == null) {
				coloredphoto = mContactIcon;
			} else {
				coloredphoto = BitmapFactory.decodeStream(photo_stream);
				try {
					photo_stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (coloredphoto == null)
					coloredphoto = mContactIcon;
			}
		}
		if (coloredphoto != null) {
			if (coloredphoto.getWidth() > HIRES || coloredphoto.getHeight() > HIRES) {
				coloredphoto = coloredphoto.createScaledBitmap(coloredphoto, HIRES, HIRES, true);
			}
		}
		return coloredphoto;
	}
	
	Bitmap getShortcutIcon(Context context, PackageManager packageManager, int width) {
		Bitmap iconImage = null;
		// Shortcuts carrying a package and a resource name load the icon from that package; others
		// read a file saved under their row id.
		if (mPackageName != null && mActivityName != null &&
				mPackageName.length() > 0 && mActivityName.length() > 0) {
			try {
				Resources resources = packageManager.getResourcesForApplication(mPackageName);
				// With null type and package, getIdentifier needs mActivityName as a full
				// "package:type/name" reference; 0 means not found and leaves iconImage null.
				int id = resources.getIdentifier(mActivityName, null, null);

				if (id != 0) {
					Drawable drawable = resources.getDrawable(id);
					// A LayerDrawable has no single bitmap, so it is drawn onto a fresh width x
					// width canvas.
					if (drawable instanceof LayerDrawable) {
						iconImage = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
						drawable.setBounds(0, 0, width, width);
						Canvas canvas = new Canvas(iconImage);
						drawable.draw(canvas);
					} else {
						iconImage = ((BitmapDrawable)drawable).getBitmap();
					}
				}
			} catch (PackageManager.NameNotFoundException e1) {
				e1.printStackTrace();
			}
		} else {
			// Example: id 7 reads the private file "SHORTCUT.7".
			try (FileInputStream fis = context.openFileInput("SHORTCUT."+_id)) {
				iconImage = BitmapFactory.decodeStream(fis);
			} catch (IOException f) {
				f.printStackTrace();
			}
		}
		if (iconImage == null) { 
			iconImage = mErrorIcon;
		}
		if (iconImage != null) {
			if (iconImage.getWidth() > width || iconImage.getHeight() > width) {
				iconImage = iconImage.createScaledBitmap(iconImage, width, width, true);
			}
		}
		return iconImage;
	}
	
	static void writeToFile(Context context, String filepath, Bitmap iconImage) {
		FileOutputStream fos;
		try {
			fos = context.openFileOutput(filepath, Context.MODE_PRIVATE);
			// PNG is lossless, so the quality value 100 has no effect; failures are only printed,
			// leaving no cache file, so the icon is loaded again next time.
			iconImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Decodes only the bitmaps still null, so repeated calls keep the first ones.
	 */
	static void initResources(Resources res) {
		if (mErrorIcon == null)
			mErrorIcon = BitmapFactory.decodeResource(res, R.drawable.error);
		if (mBookmarkIcon == null)
			mBookmarkIcon = BitmapFactory.decodeResource(res, R.drawable.bookmark);
		if (mContactIcon == null)
			mContactIcon = BitmapFactory.decodeResource(res, R.drawable.contact);
	}

}
