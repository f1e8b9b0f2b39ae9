/*
 * On click, opens mURL with an ACTION_VIEW intent from the stored Activity, then dismisses that
 * activity's managed dialog with id 6.
 */
package org.telbelor.greenpower.dialog.listener;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.telbelor.greenpower.DebugLog;

/**
 * Called on default market.
 */
public class DefaultOnClickListener extends AbsMarketOnClickListener implements
		MarketOnClickListener {
    private String mTag = this.getClass().getSimpleName();

	@Override
	public void onClick(View view) {
		// Any failure, such as no handler for the URL or an unset Activity, is logged as a
		// warning, and the click then does nothing more.
		try {
			DebugLog.verbose( mTag, "DefaultOnClickListener click");
			
			// Open the market URL
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mURL));
			mActivity.startActivity(intent);
			mActivity.dismissDialog(6);
		} catch (Exception e) {
			DebugLog.warn( mTag, "DefaultOnClickListener exception:" + String.valueOf(e.getMessage()) );
		}
	}
}
