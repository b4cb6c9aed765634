package com.ZenneLin;

import android.content.Context;
import android.os.Message;

public class JavaScriptInterface {
    Context mContext;

    /** Instantiate the interface and set the context */
    JavaScriptInterface(Context c) {
        mContext = c;
    }

    /** Called from the help page; asks the activity to close the help view */
    @android.webkit.JavascriptInterface
    public void showToast(String toast) {
    	// The argument is ignored. The close request goes through the activity's handler so that
    	// the view changes on the thread that owns it.
    	Message msg = new Message();
    	msg.what = PongKong.CLOSE_HELP;
    	PongKong.handler.sendMessage(msg);
    }
}
