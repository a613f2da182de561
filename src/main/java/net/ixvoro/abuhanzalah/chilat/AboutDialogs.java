package net.ixvoro.abuhanzalah.chilat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

final class AboutDialogs {
  /**
   * The same themed wrapper inflates the layout and builds the dialog, so the content and the
   * dialog frame share one style. The title is a format string filled with the app name.
   */
  static AlertDialog create(Context c) {
    String title = c.getString(R.string.about_dialog_title, c.getString(R.string.app_name));
    ContextThemeWrapper themed = new ContextThemeWrapper(c, R.style.AboutDialog);
    View v = View.inflate(themed, R.layout.about_dialog, null);
    TextView appVersionView = (TextView) v.findViewById(R.id.app_version);
    if (appVersionView != null) {
      // The version and developer strings go through Html.fromHtml, so markup in the format or the
      // argument, such as the bold tag around the developer, renders as styling rather than as
      // literal tags.
      appVersionView.setText(Html.fromHtml(c.getString(R.string.about_dialog_app_version, getVersionName(c))));
    }
    TextView developerView = (TextView) v.findViewById(R.id.app_developer);
    if (developerView != null) {
      developerView.setText(Html.fromHtml(c.getString(R.string.about_dialog_developed_by, "<b>sample_dev</b>")));
      developerView.setVisibility(View.VISIBLE);
    }
    TextView buildVersionView = (TextView) v.findViewById(R.id.build_version);
    if (buildVersionView != null) {
      buildVersionView.setText(c.getString(R.string.about_dialog_build_version, "4.6.2/336"));
    }
    TextView copyrightView = (TextView) v.findViewById(R.id.copyright);
    if (copyrightView != null) {
      copyrightView.setText(c.getString(R.string.about_dialog_copyright, "2016"));
    }
    View separator = v.findViewById(R.id.about_separator);
    if (separator != null) {
      separator.setVisibility(View.VISIBLE);
    }
    View aboutAndromo = v.findViewById(R.id.about_andromo);
    if (aboutAndromo != null) {
      aboutAndromo.setVisibility(View.GONE);
    }
    View logo = v.findViewById(R.id.andromo_logo);
    if (logo != null) {
      logo.setVisibility(View.GONE);
    }
    View banner = v.findViewById(R.id.andromo_banner);
    if (banner != null) {
      banner.setVisibility(View.GONE);
    }
    TextView customText = (TextView) v.findViewById(R.id.custom_text);
    if (customText != null) {
      customText.setVisibility(View.GONE);
    }
    Analytics.isEnabled();
    View analyticsNotice = v.findViewById(R.id.analytics_notice);
    if (analyticsNotice != null) {
      analyticsNotice.setVisibility(View.GONE);
    }
    // The OK button has a null listener, so tapping it only dismisses the dialog.
    return new AlertDialog.Builder(themed).setTitle(title).setView(v).setPositiveButton(android.R.string.ok, null).setIcon(R.drawable.ic_launcher_icon).create();
  }

  /**
   * Reads the installed package's version name. If the package manager cannot find this package,
   * it returns an empty string, so the version line still shows with a blank value.
   */
  private static String getVersionName(Context c) {
    try {
      return c.getPackageManager().getPackageInfo(c.getPackageName(), PackageManager.GET_META_DATA).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      return "";
    }
  }
}
