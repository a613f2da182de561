/*
 * Shows a dashboard screen whose tapped tiles open other activities, with an action bar, a
 * share-and-overflow options menu and an about dialog. onCreate inflates the dashboard layout,
 * fills the classic stub with the item layout, configures the action bar in one of two modes and
 * registers the root view with LifecycleHelper. onClick maps a tile's child index to matching
 * entries in the parallel titles and classes arrays and launches that class by name. Every
 * lifecycle callback is forwarded to LifecycleHelper, and onDestroy also detaches drawables and
 * removes views from the root tree.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.andromo.widget.ScrollableDashboardLayout;

import junit.framework.Assert;

public class Dashboard_000 extends SherlockActivity implements View.OnClickListener, ClassNamesProvider {
   private ImageView backgroundImage;
   /**
    * Static, so one instance serves every instance of this activity; it is consulted only when the
    * title layout is off.
    */
   private static HomeAsUpHelper helper = new HomeAsUpHelper();
   /**
    * -1 means not yet resolved; onCreate fills it only while it is still -1, and onStart passes it
    * to updateActionBar.
    */
   int activityIndex = -1;
   /**
    * True gives a plain app-name title with the home button disabled; false switches to a themed
    * bar that is refreshed in each onStart.
    */
   private boolean useTitleLayout = true;
   private boolean classicLayoutEnabled = true;
   private boolean rootLayoutEnabled = true;
   private boolean shareMenuEnabled = true;

   //calculate the image height that keeps the drawable's aspect ratio for the given width
   private int getMaintainAspectHeight(Drawable d, int imageWidth) {
      int width = d.getIntrinsicWidth();
      int height = d.getIntrinsicHeight();

      // Float math keeps the fraction until the final cast; e.g. a 400x200 drawable at width 1080
      // gives 200*1080/400 = 540.
      return (int) ((float) height * imageWidth / (float) width);
   }

   //calculate the image width that keeps the drawable's aspect ratio for the given height
   private int getMaintainAspectWidth(Drawable d, int imageHeight) {
      int width = d.getIntrinsicWidth();
      int height = d.getIntrinsicHeight();

      // E.g. a 400x200 drawable at height 600 gives 400*600/200 = 1200.
      return (int) ((float) width * imageHeight / (float) height);
   }

   /**
    * The layer must hold a BitmapDrawable or the cast throws; horizontal fill is checked first, so
    * a layer that fills both ways is scaled to screen width.
    */
   private void restoreLayerAspectRatio(LayerDrawable layerDrawable, int layerId) {
      //Get layer drawable
      BitmapDrawable layerBitmap = (BitmapDrawable) layerDrawable.findDrawableByLayerId(layerId);

      //get gravity
      int gravity = layerBitmap.getGravity();

      // FILL_HORIZONTAL spans two gravity bits, so both must be set; Gravity.FILL sets all fill
      // bits and makes both flags true.
      boolean fillWidth = (gravity & Gravity.FILL_HORIZONTAL) == Gravity.FILL_HORIZONTAL;
      boolean fillHeight = (gravity & Gravity.FILL_VERTICAL) == Gravity.FILL_VERTICAL;

      if (fillWidth) {
         //if bitmap is fill, then re-calculate dimensions, preserve aspect ratio
         DisplayMetrics dm = new DisplayMetrics();
         getWindowManager().getDefaultDisplay().getMetrics(dm);

         // Width is fixed to the full display width and the height follows the bitmap's
         // proportions.
         int imageWidth = dm.widthPixels;
         int imageHeight = getMaintainAspectHeight(layerBitmap, imageWidth);
         setLayerBitmapScaled(layerDrawable, layerId, layerBitmap.getBitmap(), imageWidth, imageHeight, gravity);
      } else if (fillHeight) {
         //if bitmap is fill, then re-calculate dimensions, preserve aspect ratio
         DisplayMetrics dm = new DisplayMetrics();
         getWindowManager().getDefaultDisplay().getMetrics(dm);

         //find action bar
         ActionBar actionBar = getSupportActionBar();
         // The action bar height is subtracted from the display height; with no action bar the
         // layer is left unscaled.
         if (actionBar != null) {
            int abHeight = actionBar.getHeight();
            int imageHeight = dm.heightPixels - abHeight;
            int imageWidth = getMaintainAspectWidth(layerBitmap, imageHeight);

            setLayerBitmapScaled(layerDrawable, layerId, layerBitmap.getBitmap(), imageWidth, imageHeight, gravity);
         }
      }
   }

   private void setLayerBitmapScaled(LayerDrawable layerDrawable, int layerId, Bitmap bitmap, int imageWidth, int imageHeight, int gravity) {
      // Filtering smooths the resize; the gravity is reapplied to the new drawable, which then
      // replaces the layer under the same id.
      Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, imageWidth, imageHeight, true);
      if (scaledBitmap != null) {
         BitmapDrawable resized = new BitmapDrawable(getResources(), scaledBitmap);
         resized.setGravity(gravity);
         layerDrawable.setDrawableByLayerId(layerId, resized);
      }
   }

   /**
    * Clearing each background's callback keeps drawables from holding on to their views; the image
    * field is cleared once and then set to null, so later recursive calls skip it.
    */
   private void unbindDrawables(View view) {

      if (backgroundImage != null) {
         backgroundImage.setImageDrawable(null);
         backgroundImage.setBackgroundDrawable(null);
         backgroundImage = null;
      }

      if (view.getBackground() != null) {
         view.getBackground().setCallback(null);
      }
      if (view instanceof ViewGroup) {
         // Children are unbound before removeAllViews, which would otherwise empty the list being
         // walked.
         for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            unbindDrawables(((ViewGroup) view).getChildAt(i));
         }
         ((ViewGroup) view).removeAllViews();
      }
   }


   @Override
   public String[] getClassNamesArray(Context context) {
      // Class names in dashboard order; onClick reads the same resource by position.
      return context.getResources().getStringArray(R.array.activity_000_classes);
   }

   public int getClassNamesArrayResId() {
      return R.array.activity_000_classes;
   }

   @Override
   public void onBackPressed() {
      // The helper runs before super, which may finish the activity.
      LifecycleHelper.onBackPressed(this);

      super.onBackPressed();
   }

   @Override
   public void onClick(View v) {
      String logMessage = "onClick = " + v;

      String packageName = getPackageName();

      if (v != null) {
         // Only direct children of the dashboard layout count as tiles; a tile's child index is
         // its index in both arrays.
         if (v.getParent() instanceof ScrollableDashboardLayout) {
            String[] baseActivityTitles = getResources().getStringArray(R.array.activity_000_titles);
            String[] baseActivityClasses = getResources().getStringArray(R.array.activity_000_classes);

            int itemPosition = ((ScrollableDashboardLayout) findViewById(R.id.dashboard_layout)).indexOfChild(v);

            // Fails when the index reaches the class count, e.g. 5 classes and a tap on the sixth
            // tile (index 5).
            Assert.assertTrue("Calculated item position too large for number of items in activity_classes array.",
              itemPosition < baseActivityClasses.length);

            // Titles are indexed by the same position, so that array must be at least as long as
            // the number of tiles.
            String caption = baseActivityTitles[itemPosition];

            if (itemPosition < baseActivityClasses.length) {
               ActivityLauncher.launchByName(this, baseActivityClasses[itemPosition], caption);
            } else {
               String error = "index " + itemPosition + " out of range for activity class list.";
            }
         }
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The content view must be set before the stub and root view are looked up.
      setContentView(R.layout.dashboard_000_layout);

      // include layout
      ViewStub stub = (ViewStub) findViewById(R.id.classic);
      if (stub != null) {
         stub.setLayoutResource(R.layout.andromo_dashboard_classic_items_000);
         // NO_ID keeps the inflated layout's own root id instead of replacing it.
         stub.setInflatedId(ViewStub.NO_ID);
         View inflated = stub.inflate();
         if (inflated == null) {
            stub.setVisibility(View.GONE);
         }
      }

      // pre-Honeycomb devices
      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
         // Applies a slide transition only on API 10 and below.
         overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
      }

      ActionBar actionBar = getSupportActionBar();
      if (actionBar != null) {
         if (useTitleLayout) {
            ActionBarHelper.setDisplayOptions(actionBar, true, false);
            ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
            actionBar.setHomeButtonEnabled(false);
         } else {
            if (activityIndex == -1) {
               activityIndex = ActionBarHelper.getActivityIndex(this);
               String message = "mActivityIndex: " + activityIndex;
            }

            // Whether the home button acts as up is decided by the shared helper for the "classic"
            // layout.
            ActionBarHelper.setDisplayOptions(actionBar, false, helper.shouldUseHomeAsUp(this, "classic"));
            ActionBarHelper.applyTheme(this, actionBar, activityIndex);
         }
      }

      if (rootLayoutEnabled) {
         // RootView is cast to LinearLayout, so the layout must declare it as one.
         LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.RootView));
      }
      ActivityStartup.onCreate(this);
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;

      switch (id) {
      // Id 0 opens the about dialog; any other id falls back to the default handling.
      case 0:
         dialog = AboutDialogs.create(this);
         break;
      default:
         dialog = super.onCreateDialog(id);
      }

      return dialog;
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getSupportMenuInflater();


        /*
        *  Share menu item
        */
      if (shareMenuEnabled) {
         // The share item is added before the default overflow items.
         inflater.inflate(R.menu.dashboard_options_menu, menu);
         //Locate Share MenuItem
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            //Fetch and store ShareActionProvider
            ShareActionProvider actionProvider = (ShareActionProvider) shareItem.getActionProvider();
            if (actionProvider != null) {
               actionProvider.setShareHistoryFileName("share_history.xml");
               // The share intent is built once, when the menu is created.
               actionProvider.setShareIntent(ShareIntentFactory.create(this));
            }
         }
      }

        /*
        *  Default overflow menu items
        */
      inflater.inflate(R.menu.default_options_menu, menu);

      return super.onCreateOptionsMenu(menu);
   }

   @Override
   protected void onDestroy() {
      // Teardown order mirrors startup: the helper hears pause and destroy before super, but
      // start, resume and stop after it.
      LifecycleHelper.onDestroy(this);
      super.onDestroy();

      // The view tree is still reachable after super.onDestroy, so its drawables can be detached
      // and its views removed.
      unbindDrawables(findViewById(R.id.RootView));
      System.gc();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // The shared handler gets the first chance; super is consulted only when it returns false.
      int id = item.getItemId();

      // handle common options
      return (ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item));
   }

   @Override
   protected void onPause() {
      LifecycleHelper.onPause(this);
      super.onPause();
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      String error = "dialog id: " + id;
   }

   @Override
   protected void onResume() {
      super.onResume();
      LifecycleHelper.onResume(this);
   }

   @Override
   protected void onStart() {
      super.onStart();

      // Refreshes the themed bar on every start, using the index resolved in onCreate.
      if (!useTitleLayout) {
         ActionBarHelper.updateActionBar(getSupportActionBar(), activityIndex);
      }
      LifecycleHelper.onStart(this);
   }

   @Override
   protected void onStop() {
      super.onStop();
      LifecycleHelper.onStop(this);
   }
}
