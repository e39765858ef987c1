/*
 * Handler on the context's main looper that shows a long toast with a fixed text each time a
 * message arrives.
 */
package cn.jpush.android.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

final class ToastHandler extends Handler {
  final DownloadService service;
  private Context context;
  /**
   * Filled once in the static block by XORing each character with a key chosen by its position mod
   * 5.
   */
  private static final String toastMessage;

  // decodes the obfuscated toast text
  static {
    {
      char[] chars = "".toCharArray();
      {
        for (int i = 0; i < chars.length; i++) {
          switch (i % 5) {
            case 1:
              chars[i] = (char) (((int) chars[i]) ^ 92);
              break;

            case 2:
              chars[i] = (char) (((int) chars[i]) ^ 71);
              break;

            case 3:
              chars[i] = (char) (((int) chars[i]) ^ 87);
              break;

            case 0:
              chars[i] = (char) (((int) chars[i]) ^ 5);
              break;

            default:
              chars[i] = (char) (((int) chars[i]) ^ 38);
              break;
          }
        }
        toastMessage = new String(chars).intern();
      }
    }
  }

  public ToastHandler(DownloadService service, Context ctx) {
    // Using the main looper makes handleMessage, and so the toast, run on the UI thread.
    super(ctx.getMainLooper());
    this.service = service;
    this.context = ctx;
  }

  @Override
  public final void handleMessage(Message msg) {
    super.handleMessage(msg);
    // The message's what and data are ignored, so any message sent here shows the same text.
    Toast.makeText(context, toastMessage, Toast.LENGTH_LONG).show();
  }
}
