/*
 * Builds a title-less About dialog: the constructor keeps the context, the starting tab index and
 * the license manager, and sets the layout, so onCreate can look up its views and fill them.
 * onCreate writes the version label, an HTML block of developer details and labelled info strings,
 * and the about text read from a raw resource. It then adds the market link only when a market URL
 * is set, builds two icon-only tabs and selects the one asked for. Last, it wires the release
 * notes link unless online links are turned off. Each link opens its URL with a view intent and
 * then dismisses the dialog.
 */
package org.telbelor.greenpower.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TextView;

import org.telbelor.greenpower.configuration.AppLicenseManager;
import org.telbelor.greenpower.R;

/**
 * Dialog window that shows general application information, such as the
 * application version and release notes.
 */
public final class AboutDialog extends Dialog {

	/** Application context. */
	private Context context;
	/** Application setting manager. */
	private AppLicenseManager configuration;
	/** Initially selected tab. */
	private int tabIndex;

	/**
	 * Constructor that sets the About dialog content.
	 */
	public AboutDialog(final Context context, final int tabIndex) {
		super(context);

		this.context = context;
		this.tabIndex = tabIndex;
		this.configuration = AppLicenseManager.getInstance(context);

		// Window features must be requested before any content is set, so this call has to stay
		// ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_about);
	}

	/**
	 * Initialize the dialog controls.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Application version
		TextView version = (TextView) findViewById(R.id.about_app_ver);
		version.setText(configuration.getVersionLabel());

		// Developer info
		TextView dev = (TextView) findViewById(R.id.about_dev);
		StringBuilder sb = new StringBuilder();

		// The developed-by template gets the developer name as its argument, with a line break
		// appended after the name inside that argument.
		sb.append(String.format(context.getString(
				R.string.AppAboutDevelopedBy), context.getString(
			R.string.developer_name)
			+ "<br/>"));

		sb.append(context.getString(R.string.AppWebSite) + "<br/>");
		sb.append("<br/>");
		sb.append(context.getString(R.string.app_desc) + "<br/><br/>");
		// Each step from here on appends one "label: value" line ending in a break tag, and the
		// tags become line breaks when the whole text is parsed as HTML below. The strings go in
		// as they are, so any markup inside them is rendered too.
		sb.append(context.getString(R.string.lbl_authority) + ": "
			+ context.getString(R.string.app_infoal) + "<br/>");
		sb.append("<br/>");
		sb.append(context.getString(R.string.lbl_authority) + ": "
			+ context.getString(R.string.app_infokv) + "<br/>");
		sb.append(context.getString(R.string.lbl_runway) + ": "
			+ context.getString(R.string.app_infopc) + "<br/>");
		sb.append(context.getString(R.string.lbl_easa) + ": "
			+ context.getString(R.string.app_inforu) + "<br/>");
		sb.append(context.getString(R.string.lbl_human) + ": "
			+ context.getString(R.string.app_infoem) + "<br/>");
		sb.append(context.getString(R.string.lbl_manual) + ": "
			+ context.getString(R.string.app_infomm) + "<br/>");
		sb.append(context.getString(R.string.lbl_open) + ": "
			+ context.getString(R.string.app_infoof) + "<br/>");
		sb.append(context.getString(R.string.lbl_operational) + ": "
			+ context.getString(R.string.app_infoop) + "<br/>");
		sb.append(context.getString(R.string.lbl_personell) + ": "
			+ context.getString(R.string.app_infopl) + "<br/>");
		sb.append(context.getString(R.string.lbl_private) + ": "
			+ context.getString(R.string.app_infopp) + "<br/>");
		sb.append(context.getString(R.string.lbl_runway_pr) + ": "
			+ context.getString(R.string.app_infopr) + "<br/>");
		sb.append(context.getString(R.string.lbl_safety) + ": "
			+ context.getString(R.string.app_infosi) + "<br/>");
		sb.append(context.getString(R.string.lbl_tcds) + ": "
			+ context.getString(R.string.app_infotc) + "<br/>");
		sb.append(context.getString(R.string.lbl_uk_laa) + ": "
			+ context.getString(R.string.app_infouk) + "<br/>");
		sb.append(context.getString(R.string.lbl_additional_info_1) + ": "
			+ context.getString(R.string.app_additional_info_1) + "<br/>");
		sb.append(context.getString(R.string.lbl_additional_info_2) + ": "
			+ context.getString(R.string.app_additional_info_2) + "<br/>");
		sb.append(context.getString(R.string.lbl_additional_info_3) + ": "
			+ context.getString(R.string.app_additional_info_3) + "<br/>");
		sb.append(context.getString(R.string.lbl_additional_info_4) + ": "
			+ context.getString(R.string.app_additional_info_4) + "<br/>");
		sb.append(context.getString(R.string.lbl_additional_info_5) + ": "
			+ context.getString(R.string.app_additional_info_5) + "<br/>");

		dev.setText(Html.fromHtml((sb.toString())));

		// About content from resource file
		TextView aboutText = (TextView) findViewById(R.id.about_text);

		// The raw about resource is read into one string and rendered as HTML in the about text
		// view.
		aboutText.setText(Html.fromHtml(
				TextStreamUtils.readText(
						context.getResources().openRawResource(R.raw.about))));

		// Market link
		String marketUrl = configuration.getMarketUrl();

		// Show the link only if a market URL is set
		if (marketUrl != null && marketUrl.length() > 0) {
			// Only reached when the URL is neither null nor empty, so the click handler always has
			// a link to open.
			TextView marketLink = (TextView) findViewById(R.id.market_link);

			marketLink.setText(Html.fromHtml(context.getString(
				R.string.ml_first_shown) + " <u>"
				+ context.getString(R.string.ml_link_lbl) + "</u>"));
			marketLink.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The click handler reads the URL again from the license manager instead of
					// reusing the local copy, then dismisses the dialog once the view intent has
					// been sent.
					context.startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse(configuration.getMarketUrl())));
					dismiss();
				}
			});
		} else {
			// GONE rather than INVISIBLE, so the empty link takes up no room in the layout.
			findViewById(R.id.market_link).setVisibility(View.GONE);
		}

		// Tabs
		TabHost tabHost = (TabHost) findViewById(R.id.main_tabhost);

		// A TabHost found with findViewById must have setup called before any tab is added.
		tabHost.setup();

		TabHost.TabSpec tabSpec = tabHost.newTabSpec("about_tab");

		// The label is empty, so each tab shows only its icon.
		tabSpec.setIndicator("", context.getResources()
				.getDrawable(R.drawable.ic_tab_about));
		tabSpec.setContent(R.id.about_scroll_view);
		tabHost.addTab(tabSpec);

		tabSpec = tabHost.newTabSpec("release_tab");
		tabSpec.setIndicator("", context.getResources()
				.getDrawable(R.drawable.ic_tab_changelog));
		tabSpec.setContent(R.id.about_scroll_view_2);
		tabHost.addTab(tabSpec);

		// The order of the addTab calls fixes the indices: 0 is the about tab and 1 is the release
		// tab.
		tabHost.setCurrentTab(tabIndex);

		// Show link to the release notes unless online links are disabled
		if (!AppLicenseManager.isFeatureEnabled(
				AppLicenseManager.Feature.NO_ONLINE_LINKS)) {
			// The link text is set and its click handler attached only when online links are
			// allowed.
			TextView releaseLink = (TextView) findViewById(R.id.release_link);

			releaseLink.setText(Html.fromHtml(" <u>"
					+ context.getString(R.string.ml_release_lbl) + " </u>"));
			releaseLink.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					context.startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse(AppLicenseManager.getReleaseNotesUrl())));
					dismiss();
				}
			});
		}
	}
}
