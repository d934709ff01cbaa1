/*
 * Shows the theme's home screen: a blurred cover image behind a two-column list whose first row is
 * a header spanning both columns, plus an options menu for rating, sharing and deleting. onCreate
 * shows the ad splash, builds the layout, reads the theme description and wires the grid to
 * MainAdapter, then load() asks ThemeJsonFactory for the other themes. The load callback hands
 * those themes to the adapter and may show a rating prompt governed by three preference keys. The
 * adapter reads the summed vertical scroll through getScrollY, and this activity forwards back
 * presses and destruction to it.
 */
package com.dorritix.theme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.startapp.sdk.ads.splash.SplashConfig;
import com.startapp.sdk.adsbase.StartAppAd;
import com.dorritix.theme.common.BlurTransform;
import com.dorritix.theme.common.ThemeJsonFactory;
import com.dorritix.theme.common.Utils;

import java.util.List;

public class MainActivity extends Activity {
    private RecyclerView mRecyclerView;
    private MainAdapter mAdapter;
    private ImageView imageBlur;
    private ThemeJsonFactory.MyThemeApp themeapp;
    /**
     * Sum of every dy the scroll listener reports, in pixels; it starts at 0 each time the
     * activity is created.
     */
    private int scrollPos = 0;

    /**
     * Sizes the view with id statusbar to the system status bar height, and does nothing below
     * KitKat. The height comes from the platform dimen resource when it exists. Otherwise it falls
     * back to 24 dp on Marshmallow and later, or 25 dp before, rounded up to whole pixels: 25 dp
     * at density 1.5 is 37.5, which gives 38 px.
     */
    public void updateStatusBarHeight() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return;
        int sbh = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            sbh = getResources().getDimensionPixelSize(resourceId);
        } else {
            int py = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 24 : 25;
            float density = getResources().getDisplayMetrics().density;
            sbh = (int) Math.ceil(py * density);
        }

        // A height of 0 leaves the layout untouched; the new params span the full width and
        // replace any earlier ones.
        if (sbh > 0) {
            View sb = findViewById(R.id.statusbar);
            sb.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, sbh));
        }
    }

    @Override
    protected void onDestroy() {
        // Removes the adapter's pending auto-slide step so the main-thread handler stops running
        // it once the activity is gone.
        mAdapter.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView, with the app's own splash layout as the custom screen.
        StartAppAd.showSplash(this, savedInstanceState,
                SplashConfig.getDefaultSplashConfig()
                        .setTheme(SplashConfig.Theme.USER_DEFINED)
                        .setCustomScreen(R.layout.splashview)
        );

        setContentView(R.layout.activity_main);

        updateStatusBarHeight();
        mRecyclerView = findViewById(R.id.rv_themelist);
        findViewById(R.id.ib_action_more_option).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMenu(view);
            }
        });

        imageBlur = findViewById(R.id.im_blur_bg);
        // The theme description supplies the cover URL here and is shared with the adapter and
        // with the load delegate below.
        themeapp = ThemeJsonFactory.readMyTheme(getApplicationContext());
        Glide.with(this)
                .load(themeapp.coverurl)
                .asBitmap()
                .transform(
                        new BlurTransform(this)
                )
                .into(imageBlur);

        // Two columns. The span lookup gives the header row both columns so it fills the width,
        // while each theme card takes one.
        GridLayoutManager glm = new GridLayoutManager(getApplicationContext(), 2);
        glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // mAdapter is assigned a few lines below; the lookup runs only during layout,
                // which happens after the adapter is set.
                return mAdapter.getItemViewType(position) == MainAdapter.TYPE_HEADER ? 2 : 1;
            }
        });
        mRecyclerView.setLayoutManager(glm);

        mAdapter = new MainAdapter(this, themeapp);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // dy is positive when the content moves up, so the sum tracks how far the list has
                // scrolled from its top; MainAdapter uses it to place the full-screen pager
                // animation.
                scrollPos += dy;
            }
        });
        mRecyclerView.setAdapter(mAdapter);

        load();
    }

    /**
     * Inflates the options menu on the anchor view. Each known item calls into Utils and returns
     * true to mark the click handled; any other item returns false.
     */
    private void showMenu(View view) {
        PopupMenu popup = new PopupMenu(this, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_options, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.menu_rate) {
                    Utils.openMarketPackage(MainActivity.this, getPackageName());
                    return true;
                }

                if (menuItem.getItemId() == R.id.menu_share) {
                    Utils.shareTheme(MainActivity.this, getResources().getString(R.string.theme_title));
                    return true;
                }

                if (menuItem.getItemId() == R.id.menu_delete) {
                    Utils.deleteTheme(MainActivity.this);
                    return true;
                }

                return false;
            }
        });

        popup.show();
    }

    @Override
    public void onBackPressed() {
        // The adapter returns true when its full-screen screenshot view is showing, and the back
        // press ends there instead of leaving the activity.
        if (mAdapter.onBackPressed()) {
            return;
        }

        super.onBackPressed();
    }

    /**
     * Starts the theme load; the delegate receives the other themes and supplies this activity's
     * theme description through getThemeApp.
     */
    public void load() {
        ThemeJsonFactory.startloadThemes(getApplicationContext(), new ThemeJsonFactory.IOnThemeLoadDelegate() {
            @Override
            public void onThemesLoaded(List<ThemeJsonFactory.ThemeApp> themes) {
                // Refreshes the list before the rating check, which also rebinds the header so its
                // recommended section shows once themes exist.
                mAdapter.resetItems(themes);
                SharedPreferences mpref = PreferenceManager.getDefaultSharedPreferences(
                        getApplicationContext());
                // The prompt is considered only when ISNOTAPPLIED is false; the key defaults to
                // true, so no prompt appears while it is unset.
                boolean isnotapplied = mpref.getBoolean("ISNOTAPPLIED", true);
                if (!isnotapplied) {
                    long appliedtime = mpref.getLong("APPLIEDTIME", 0);
                    int total_applied = mpref.getInt("TOTAL_APPLIED", 0);
                    // The prompt needs more than 60000 ms (one minute) since APPLIEDTIME and fewer
                    // than 5 recorded rate taps. A missing APPLIEDTIME reads as 0, so then only
                    // the tap count decides.
                    long timgap = (60000l);
                    boolean isalert = System.currentTimeMillis() - appliedtime > timgap;
                    isalert = isalert && (total_applied < 5);
                    if (isalert) {
                        showRateAlert();
                    }
                }
            }

            @Override
            public ThemeJsonFactory.MyThemeApp getThemeApp() {
                return themeapp;
            }
        });
    }

    /**
     * Read by MainAdapter when it animates the full-screen pager, to offset its position for the
     * current scroll.
     */
    public int getScrollY() {
        return scrollPos;
    }

    /**
     * Sets ISNOTAPPLIED to true and stamps APPLIEDTIME before showing anything, so later load
     * callbacks skip the prompt while that flag stays true.
     */
    private void showRateAlert() {
        final SharedPreferences mpref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mpref.edit().putBoolean("ISNOTAPPLIED", true).putLong("APPLIEDTIME", System.currentTimeMillis()).apply();
        final AlertDialog alert = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.title_dialog_rate, getString(R.string.theme_title)))
                .setMessage(getString(R.string.message_dialog_rate, getString(R.string.theme_title)))
                .setPositiveButton(R.string.btn_dialog_rate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Rating opens the store page and counts the tap; the fifth tap brings
                        // total_applied to 5, which ends the prompt in load. The later button only
                        // closes the dialog.
                        Utils.openMarketPackage(MainActivity.this, getPackageName());
                        int total_applied = mpref.getInt("TOTAL_APPLIED", 0);
                        mpref.edit().putInt("TOTAL_APPLIED", total_applied + 1).apply();
                    }
                })
                .setNegativeButton(R.string.btn_dialog_later, null)
                .create();
        // Showing through runOnUiThread lets the load callback call this from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alert.show();
            }
        });
    }

}
