package unnamed;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Keeps the search key from acting on the app's dialogs: it is consumed there.
 */
class SearchKeyListener implements DialogInterface.OnKeyListener {

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Only the search key is consumed; other keys keep their default handling.
        return keyCode == KeyEvent.KEYCODE_SEARCH;
    }
}
