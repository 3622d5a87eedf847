package personal.jhjeong.app.appfolderlite;

import android.graphics.Bitmap;
import android.view.View;

/**
 * The menus of the manager (add, sort, item) and of the shortcut manager (delete, chooser): a
 * QuickAction under another name.
 */
public class QuickFocusAction extends QuickAction {
	public QuickFocusAction(View anchor, Bitmap icon, String title, String text, int mode, boolean light) {
		super(anchor, icon, title, text, mode, light);
	}
}
