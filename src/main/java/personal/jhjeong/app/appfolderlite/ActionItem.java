package personal.jhjeong.app.appfolderlite;

import android.graphics.Bitmap;
import android.view.View;

/**
 * One entry of a popup: title, icon, a background drawn behind the icon, and the click listener.
 */
public class ActionItem {
	private String title;
	private Bitmap icon;
	private Bitmap bg;
	private View.OnClickListener listener;

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setIcon(Bitmap icon) {
		this.icon = icon;
	}

	public Bitmap getIcon() {
		return icon;
	}

	public void setBG(Bitmap bg) {
		this.bg = bg;
	}

	public Bitmap getBG() {
		return bg;
	}

	public void setOnClickListener(View.OnClickListener listener) {
		this.listener = listener;
	}

	public View.OnClickListener getListener() {
		return listener;
	}
}
