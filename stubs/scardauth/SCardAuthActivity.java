// Stand-in for the card company's OAuth SDK: its auth screen. A plain screen; the sign-in result is
// what the host hands back when it finishes the screen.
package scardauth;

import android.app.Activity;

public class SCardAuthActivity extends Activity {
}
