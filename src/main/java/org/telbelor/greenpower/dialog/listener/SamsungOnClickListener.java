/*
 * On click, starts an activity for the stored URL with the CLEAR_TOP and NEW_TASK flags but no
 * action set, then dismisses the managed dialog with id 6. Any exception only prints its stack
 * trace.
 */
package org.telbelor.greenpower.dialog.listener;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

public class SamsungOnClickListener extends AbsMarketOnClickListener implements
		MarketOnClickListener {

	@Override
	public void onClick(View view) {
		try {
			Intent intent = new Intent();
			intent.setData(Uri.parse(mURL));
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mActivity.startActivity(intent);
			mActivity.dismissDialog(6);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
