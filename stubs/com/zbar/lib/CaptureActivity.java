// Stand-in for the ZBar camera scanner's CaptureActivity (a camera device, not rebuilt): a bare
// screen. The scanner hands back RESULT_OK with the extra "scan_result"; a run does the same.
package com.zbar.lib;

import android.app.Activity;

public class CaptureActivity extends Activity {
}
