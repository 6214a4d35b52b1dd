// Stand-in (stubs/) for the support library's media route button (mediarouter-v7 is not served): a
// button with the word "Cast".
package android.support.v7.app;

import android.content.Context;
import android.widget.Button;

public class MediaRouteButton extends Button {
    public MediaRouteButton(Context context) {
        super(context);
        setText("Cast");
    }
}
