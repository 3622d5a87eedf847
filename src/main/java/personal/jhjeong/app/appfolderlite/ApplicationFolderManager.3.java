package personal.jhjeong.app.appfolderlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;
import java.util.ArrayList;
import java.util.Locale;

public class ApplicationFolderManager extends Activity {
	static Interpolator mInterpolator;
	static int ANIM_DURATION_FLIPPER = 850;
	LayoutInflater mInflater;
	ArrayList<FolderItem> mFolderList = new ArrayList<FolderItem>();
	LinearLayout mLinearFolderView, mLinearSettingView;
	ViewFlipper mFlipper;
	Animation mInFromRightAnimation, mInFromLeftAnimation, mOutToRightAnimation, mOutToLeftAnimation;
	TextView mActivitySubTitle;
	TextView mSettingSubTitle;
	TextView mItemSubTitle;
	int mAppWidgetId, mAppWidgetType;
	int mMode;
	
    /**
     * Wires the menu button and the settings page. Mode 0 builds the global preferences page; any
     * other mode builds the per-folder page, where mode 2 installs a shortcut on Apply and the
     * rest apply to widget mAppWidgetId.
     */
    void initSettingMode() {
    	final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
    	final ImageView menuButton = (ImageView)findViewById(R.id.imageMenu);
    	menuButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final View layout = mInflater.inflate(R.layout.main_menu, null);
		    	final BubbleMenu bm = new BubbleMenu(v, layout);
		    	final OnClickListener l = new OnClickListener() {
			    	@Override
					public void onClick(View view) {
			    		doOptionActions(view.getId());
			    		bm.dismiss();
					}
		    	};
		    	layout.findViewById(R.id.Notice).setOnClickListener(l);
		    	layout.findViewById(R.id.Tip).setOnClickListener(l);
		    	layout.findViewById(R.id.In).setOnClickListener(l);
		    	layout.findViewById(R.id.Out).setOnClickListener(l);
		    	layout.findViewById(R.id.Cache).setOnClickListener(l);
		    	layout.findViewById(R.id.Key).setOnClickListener(l);
		    	layout.findViewById(R.id.ShortcutGoGo).setOnClickListener(l);
		    	layout.findViewById(R.id.Setting).setOnClickListener(l);
				// The full menu appears only in mode 0 while the folder list is showing. Otherwise
				// every group except the always-wired items is hidden.
				if(mMode == 0 && mFlipper.getCurrentView() == mLinearFolderView) {
					// The import entry is offered only when the adapter reports something
					// importable.
					if(!ApplicationGroupSQLiteAdapter.importable())
						layout.findViewById(R.id.InG).setVisibility(View.GONE);
					// When Key(...) is true, the key entry and its separator bar are removed.
					if(Key(ApplicationFolderManager.this)) {
						layout.findViewById(R.id.imageMenuBar2).setVisibility(View.GONE);
						layout.findViewById(R.id.KeyG).setVisibility(View.GONE);
					}
				} else {
					layout.findViewById(R.id.imageMenuBar1).setVisibility(View.GONE);
					layout.findViewById(R.id.imageMenuBar2).setVisibility(View.GONE);
					layout.findViewById(R.id.imageMenuBar3).setVisibility(View.GONE);
					layout.findViewById(R.id.imageMenuBar4).setVisibility(View.GONE);
					layout.findViewById(R.id.imageMenuBar5).setVisibility(View.GONE);
					layout.findViewById(R.id.CacheG).setVisibility(View.GONE);
					layout.findViewById(R.id.KeyG).setVisibility(View.GONE);
					layout.findViewById(R.id.InG).setVisibility(View.GONE);
					layout.findViewById(R.id.OutG).setVisibility(View.GONE);
					layout.findViewById(R.id.ShortcutG).setVisibility(View.GONE);
					layout.findViewById(R.id.SettingG).setVisibility(View.GONE);
				}
		    	bm.show();
			}
    	});
    	if(mMode == 0) {
    		mLinearSettingView = (LinearLayout)findViewById(R.id.linearSettingLayout);
    		((CheckBox)findViewById(R.id.checkScrollFolderAnimation)).setChecked(pref.getBoolean("scrollFolderAnimation", true));
    		((CheckBox)findViewById(R.id.checkScrollFolderAnimation)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					pref.edit().putBoolean("scrollFolderAnimation", isChecked).commit();				}
    		});
    		((CheckBox)findViewById(R.id.checkWindowFolderAnimation)).setChecked(pref.getBoolean("windowFolderAnimation", true));
    		((CheckBox)findViewById(R.id.checkWindowFolderAnimation)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					pref.edit().putBoolean("windowFolderAnimation", isChecked).commit();
				}
    		});
    		((CheckBox)findViewById(R.id.checkBubbleFolderAnimation)).setChecked(pref.getBoolean("bubbleFolderAnimation", true));
    		((CheckBox)findViewById(R.id.checkBubbleFolderAnimation)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					pref.edit().putBoolean("bubbleFolderAnimation", isChecked).commit();
				}
    		});
    		((CheckBox)findViewById(R.id.checkMacFolderAnimation)).setChecked(pref.getBoolean("macFolderAnimation", true));
    		((CheckBox)findViewById(R.id.checkMacFolderAnimation)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					pref.edit().putBoolean("macFolderAnimation", isChecked).commit();
				}
    		});
    		((CheckBox)findViewById(R.id.checkNotifyInstall)).setChecked(pref.getBoolean("notifyInstall", false));
    		((CheckBox)findViewById(R.id.checkNotifyInstall)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					pref.edit().putBoolean("notifyInstall", isChecked).commit();
				}
    		});
    		((CheckBox)findViewById(R.id.checkFolderName)).setChecked(pref.getBoolean("nameChangeDlg", false));
    		((CheckBox)findViewById(R.id.checkFolderName)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					pref.edit().putBoolean("nameChangeDlg", isChecked).commit();
				}
    		});
    		((CheckBox)findViewById(R.id.checkOrientation)).setChecked(pref.getBoolean("forcePortrait", false));
    		((CheckBox)findViewById(R.id.checkOrientation)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					pref.edit().putBoolean("forcePortrait", isChecked).commit();
				}
    		});
	   		((CheckBox)findViewById(R.id.checkLinkTo)).setChecked(pref.getBoolean("linkToEditor", false));
    		((CheckBox)findViewById(R.id.checkLinkTo)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					pref.edit().putBoolean("linkToEditor", isChecked).commit();
				}
    		});
	   		((CheckBox)findViewById(R.id.checkLinkToS)).setChecked(pref.getBoolean("linkToSetting", true));
    		((CheckBox)findViewById(R.id.checkLinkToS)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					pref.edit().putBoolean("linkToSetting", isChecked).commit();
				}
    		});
    		((CheckBox)findViewById(R.id.checkBouncing)).setChecked(pref.getBoolean("bouncingEffect", false));
    		((CheckBox)findViewById(R.id.checkBouncing)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					pref.edit().putBoolean("bouncingEffect", isChecked).commit();
					// Each flip animation is rebuilt so later page flips use the new interpolator
					// and duration: 850 ms with the overshoot bounce, 600 ms without.
					mInterpolator = isChecked ? new OvershootInterpolator() : new AccelerateDecelerateInterpolator();
					ANIM_DURATION_FLIPPER = pref.getBoolean("bouncingEffect", false) ? 850 : 600;
					mInFromRightAnimation = inFromRightAnimation();
					mInFromLeftAnimation = inFromLeftAnimation();
					mOutToRightAnimation = outToRightAnimation();
					mOutToLeftAnimation = outToLeftAnimation();
				}
    		});
    		((CheckBox)findViewById(R.id.checkHideStatusBar)).setChecked(pref.getBoolean("hideStatusBar", false));
    		((CheckBox)findViewById(R.id.checkHideStatusBar)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					pref.edit().putBoolean("hideStatusBar", isChecked).commit();
				}
    		});
    		String defaultLocale = Locale.getDefault().getLanguage(); 
    		String[] availableLocales = this.getBaseContext().getResources().getStringArray(R.array.setLocale);
    		int localeId = 0;
    		((Spinner)findViewById(R.id.spinnerLang)).setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					String[] availableLocales = ApplicationFolderManager.this.getBaseContext().getResources().getStringArray(R.array.setLocale);
					// entries look like "<name> - <language>" or "<name> - <language>-<country>"
					String language = availableLocales[position].substring(availableLocales[position].indexOf(" - ") + 3);
					Locale locale;
					Configuration config = new Configuration();
					// Assumes "ll-CC" with a two-letter language and a two-letter country, e.g.
					// "pt-BR" gives language "pt" and country "BR". Other lengths give wrong parts
					// or throw.
					if(language.contains("-"))
						locale = new Locale(language.substring(0,2), language.substring(3,5));
					else
						locale = new Locale(language);  
					Locale.setDefault(locale);
					config.locale = locale;
					ApplicationFolderManager.this.getBaseContext().getResources().updateConfiguration(config, ApplicationFolderManager.this.getBaseContext().getResources().getDisplayMetrics());
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {				}
    		});
    		// fall back to English, then prefer the device language if it is listed
    		for(int i=0; i<availableLocales.length; i++) {
    			// The English entry is the fallback selection. If none ends with "en", index 0
    			// stays selected.
    			if(availableLocales[i].endsWith("en")) {
    				localeId = i;
    				break;
    			}
    		}
    		if(defaultLocale != null) {
    			String defaultCountry = Locale.getDefault().getCountry();
    			// A later match on the device language overrides the fallback. The first entry
    			// ending in either "ll" or "ll-CC" wins, so list order decides between a plain and
    			// a country-specific entry.
    			for(int i=0; i<availableLocales.length; i++) {
    				if(availableLocales[i].endsWith(defaultLocale)) {
    					localeId = i;
    					break;
    				} else if(availableLocales[i].endsWith(defaultLocale + "-" + defaultCountry)) {
    					localeId = i;
    					break;
    				}
    			}
    		}
    		((Spinner)findViewById(R.id.spinnerLang)).setSelection(localeId);
    		findViewById(R.id.LinearShortcutEditor).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(ApplicationFolderManager.this).setMessage(R.string.shortcut_ready_label).setCancelable(false).setPositiveButton(R.string.ok_title, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							ApplicationFolderManager.this.startActivity(new Intent(ApplicationFolderManager.this, ApplicationShortcutManager.class));
							// The manager closes after launching the shortcut editor, so Back does
							// not return to it.
							ApplicationFolderManager.this.finish();
						}
					}).setNegativeButton(R.string.cancel_title, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					}).create().show();
				}
    		});
    		findViewById(R.id.imageGoFolder2).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showNextView();
				}
    		});
    	} else {
    		mLinearSettingView = (LinearLayout)findViewById(R.id.linearSettingLayout);
    		mSettingSubTitle = (TextView)findViewById(R.id.TextSettingTitle);
    		// Shortcut mode (2) has no badge or label options and no widget link row, so this
    		// block is skipped for it.
    		if(mMode != 2) {       
	    		((CheckBox)findViewById(R.id.checkBadge)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// The badge style radios are shown only while badges are enabled.
						findViewById(R.id.radioBadgeGroup).setVisibility(isChecked ? View.VISIBLE : View.GONE);
						if(isChecked) {
							((RadioGroup)findViewById(R.id.radioBadgeGroup)).setLayoutAnimation(AnimationUtils.loadLayoutAnimation(ApplicationFolderManager.this, R.anim.show_layout_ani));
							((RadioGroup)findViewById(R.id.radioBadgeGroup)).startLayoutAnimation();
						}
					}
	    		});
	    		ApplicationGroupSQLiteAdapter db = new ApplicationGroupSQLiteAdapter(this);
	    		int id = -1;
	    		db.open();
	    		// Reads this widget's link row. Column 2 is the folder id, column 4 the badge
	    		// index and column 5 the open style index.
	    		Cursor cur = db.queryLink(mAppWidgetId);
	    		if(cur != null) {
		    		if(cur.moveToFirst()) {
		    			// stored open style and badge values mapped to their radio buttons
		    			int[] index2Id = { R.id.radio0, R.id.radio1,
		    					R.id.radio0, R.id.radio1, R.id.radio2,
		    					R.id.radio2, R.id.radio7, R.id.radio7,
		    					R.id.radio8, R.id.radio8, R.id.radio9,
		    					R.id.radio9, R.id.radio10, R.id.radio10,
		    					R.id.radio11, R.id.radio11 };
		    			// Badge 0..4 maps to a radio button. 0 means no badge, yet it still
		    			// selects radio3. A value outside 0..4 throws.
		    			int[] index2Badge = { R.id.radio3, R.id.radio3, 
		    					R.id.radio4, R.id.radio5,
		    					R.id.radio6 };
		    			id = cur.getInt(2);
	    				((CheckBox)findViewById(R.id.checkBadge)).setChecked(cur.getInt(4) > 0);
	    				((RadioButton)findViewById(index2Badge[cur.getInt(4)])).setChecked(true);
	    				((CheckBox)findViewById(R.id.checkLabel)).setChecked(cur.getInt(5) < 2 || cur.getInt(5) == 4 || cur.getInt(5) == 6 ||
	    																	   cur.getInt(5) == 8 || cur.getInt(5) == 10 || cur.getInt(5) == 12 ||
	    																	   cur.getInt(5) == 14);
	    				((RadioButton)findViewById(index2Id[cur.getInt(5)])).setChecked(true);
		    		}
		    		cur.close();
	    		}
	    		FolderItem f = null;
	    		// No link row exists yet, so one is created with folder -1, meaning no folder is
	    		// chosen.
	    		if(id == -1) {
	    			db.makeLink(mAppWidgetId, -1, mAppWidgetType);
	    		} else 	if((cur = db.queryMeta(id)) != null && cur.moveToFirst()) {
	        		for(int i=0; i<mFolderList.size(); i++) {
	        			if(mFolderList.get(i).mFolderId == id) {
	        				f = mFolderList.get(i);
	        				break;
	        			}
	        		}
	        		cur.close();
	        	} else {
	        		if(cur != null)
	        			cur.close();
	        		// The link points to a folder whose metadata is gone, so it is reset to -1.
	        		db.updateLink(mAppWidgetId, -1);
	        	}
	    		db.close();
	    		((CheckBox)findViewById(R.id.checkBgColor)).setChecked(pref.getBoolean("widgetBgColor", true));
	    		((CheckBox)findViewById(R.id.checkBgColor)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						pref.edit().putBoolean("widgetBgColor", isChecked).commit();
						// The background setting is global, so every instance of both widget
						// providers is redrawn, not only this one.
						AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ApplicationFolderManager.this);								
				        ApplicationFolderWidget.updateWidgets(ApplicationFolderManager.this, appWidgetManager, appWidgetManager.getAppWidgetIds(new ComponentName(ApplicationFolderManager.this, ApplicationFolderWidget.class)));
				        ApplicationFolderWidgetExt.updateWidgets(ApplicationFolderManager.this, appWidgetManager, appWidgetManager.getAppWidgetIds(new ComponentName(ApplicationFolderManager.this, ApplicationFolderWidgetExt.class)));
					}
	    		});
	    		if(f != null) {
	    			// A folder is already linked, so the page switches to mode 4 and preselects it
	    			// through the view tag. Apply then works without choosing again.
	    			mMode = 4;
	    			mLinearSettingView.setTag(f);
		    		mSettingSubTitle.setText(f.mLabel);
		    		mActivitySubTitle.setText(f.mLabel);
		    		mItemSubTitle.setText(f.mLabel);
	    		}
	    	}
    		findViewById(R.id.imageGoFolder2).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showNextView();
				}
    		});
    		findViewById(R.id.textApply).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					FolderItem f;
					// The tag holds the selected FolderItem. If it is null, nothing is applied,
					// and the user is sent back to pick again.
					if((f = (FolderItem)mLinearSettingView.getTag()) != null) {
						if(mMode == 2)
							installShortcut(f);
						else
							applyWidget(mAppWidgetId, f);
						// The activity ends only after a successful apply or install.
						ApplicationFolderManager.this.finish();
					} else {
						MyToast.show(ApplicationFolderManager.this, "Sorry, I forgot what you selected. Please do again");
						showNextView();
					}
				}
    		});
    		// The margin button exists only in some layouts, so it is wired only when found.
    		if(findViewById(R.id.imageMargin) != null)
    			findViewById(R.id.imageMargin).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						final View layout = inflater.inflate(R.layout.margin, null);
						final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ApplicationFolderManager.this);
						final EditText editTop = (EditText)layout.findViewById(R.id.editTop), editBottom = (EditText)layout.findViewById(R.id.editBottom);
						final CheckBox smaller = (CheckBox)layout.findViewById(R.id.SmallerCheckBox);
						editTop.setText(Integer.toString(pref.getInt("marginTop", 0)));
						editBottom.setText(Integer.toString(pref.getInt("marginBottom", 0)));
						smaller.setChecked(pref.getBoolean("smallerIcon", false));
						new AlertDialog.Builder(ApplicationFolderManager.this).setTitle(R.string.margin_title).setView(layout).setPositiveButton(R.string.ok_title, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
						        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ApplicationFolderManager.this);								
						        int[] allWidget = appWidgetManager.getAppWidgetIds(new ComponentName(ApplicationFolderManager.this, ApplicationFolderWidget.class));
						        int[] allWidgetExt = appWidgetManager.getAppWidgetIds(new ComponentName(ApplicationFolderManager.this, ApplicationFolderWidgetExt.class));
						        String top = editTop.getText().toString();
						        String bottom = editBottom.getText().toString();
						        int top2 = 0;
						        int bottom2 = 0;
						        // Unparsable text leaves the value at 0.
						        try {
						        	top2 = Integer.parseInt(top);
						        } catch (Exception e) {				        	
						        }
						        // Valid margins are 1..48; anything else is stored as 0. For
						        // example, "12" keeps 12, while "60", "-3" and "abc" all become 0.
						        if(top2 <= 0 || top2 > 48)
						        	top2 = 0;
						        try {
						        	bottom2 = Integer.parseInt(bottom);
						        } catch (Exception e) {					        	
						        }
						        if(bottom2 <= 0 || bottom2 > 48)
						        	bottom2 = 0;
						        pref.edit().putInt("marginTop", top2).commit();
						        pref.edit().putInt("marginBottom", bottom2).commit();
						        pref.edit().putBoolean("smallerIcon", smaller.isChecked()).commit();
						        // Redraws are requested only for providers that have placed
						        // widgets, so the new margins and icon size show at once.
						        if(allWidget.length > 0)
						        	ApplicationFolderWidget.updateWidgets(ApplicationFolderManager.this, appWidgetManager, allWidget);
						        if(allWidgetExt.length > 0)
						        	ApplicationFolderWidgetExt.updateWidgets(ApplicationFolderManager.this, appWidgetManager, allWidgetExt);
						        MyToast.show(ApplicationFolderManager.this, R.string.menu_refresh);
							}
						}).setNegativeButton(R.string.cancel_title, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {								
							}
						}).create().show();
					}
    			});
    	}
    }
}
