/*
 * Feeds the main grid: position 0 is a header built from the theme's own description, and each
 * later position is a card for one loaded theme. The header holds a small screenshot pager that an
 * auto-slide runnable moves every 2500 ms, and the activity's pager_full_view shows the same
 * screenshots full screen, with Page listeners keeping both on one index. Tapping a screenshot
 * calls onFullView or onSmallView, which scale and move the full pager between header size and
 * full screen, while the animating flag blocks overlapping animations. The activity forwards back
 * presses and destruction here and supplies the scroll offset.
 */
package com.dorritix.theme;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.startapp.sdk.adsbase.StartAppAd;
import com.dorritix.theme.common.PagerTransformer;
import com.dorritix.theme.common.ThemeJsonFactory;
import com.dorritix.theme.common.Utils;

import java.util.ArrayList;
import java.util.List;

public class MainAdapter extends RecyclerView.Adapter<MainAdapter.Holder> {
    /**
     * Public so the activity's span lookup can give the header both grid columns.
     */
    public static final int TYPE_HEADER = 1;
    private static final int TYPE_THEME = 2;
    private static final int TYPE_THEME_2 = 3;

    /**
     * Themes shown after the header; adapter position p shows mItems.get(p - 1).
     */
    private final List<ThemeJsonFactory.ThemeApp> mItems = new ArrayList<>();

    private final LayoutInflater mInflater;
    /**
     * Found in the activity layout rather than in a row, so the activity must have set its content
     * view before constructing this adapter.
     */
    private final ViewPager mPagerFull;
    private final FrameLayout.LayoutParams pagerlp;
    private final LinearLayout.LayoutParams parentLp;
    private ViewPager mPager;
    /**
     * Collapsed size of the full pager relative to full screen, used as the start or end of both
     * scale animations.
     */
    private final float scaleFactor = 0.44f;
    private final ThemeJsonFactory.MyThemeApp _myTheme;
    /**
     * Upward offset of the collapsed full pager; the constructor replaces the 100 with 75 dp in
     * pixels.
     */
    private int transitionY = 100;
    private final MainActivity activity;
    private ScreenPagerAdapter pagerAdapter;
    /**
     * True while an expand or collapse animation runs; both return early until the end listener
     * clears it.
     */
    private boolean animating = false;

    /**
     * Sizes derive from half the screen height. On a 1080 x 1920 screen, height is 960, the header
     * frame gets 1080 x 1019 and the small pager 585 x 960, both centered at the bottom. At
     * density 3, transitionY is 225 px.
     */
    MainAdapter(MainActivity activity, ThemeJsonFactory.MyThemeApp themeApp) {
        this._myTheme = themeApp;
        this.activity = activity;
        this.mInflater = activity.getLayoutInflater();
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        int width = dm.widthPixels;

        int height = (int) (dm.heightPixels * 0.5f);

        this.mPagerFull = activity.findViewById(R.id.pager_full_view);

        parentLp = new LinearLayout.LayoutParams(width, (int) (height * 1.062f));
        parentLp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        transitionY = (int) (dm.density * 75);

        this.pagerlp = new FrameLayout.LayoutParams((int) (height * 0.610169491525424f),
                height);
        this.pagerlp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        // The field initializers, including slideDirection = 0 below, run before this body, so the
        // auto-slide starts out moving forward.
        slideDirection = 1;
    }

    /**
     * Counts collapses of the full view; onSmallView shows an interstitial ad on each even count.
     */
    int adCounter = 0;
    private int slideDirection = 0;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * One auto-slide step. While slideDirection is 0 it returns without reposting; otherwise it
     * bounces between the first and last page and reposts itself after 2500 ms. With three pages
     * the index runs 0, 1, 2, 1, 0, 1 and so on.
     */
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if (slideDirection == 0) {
                return;
            }
            PagerAdapter adapter = mPager.getAdapter();
            int count = adapter.getCount();
            if (count == 0) {
                return;
            }

            int curr = mPager.getCurrentItem();
            // Checked before stepping so that curr + slideDirection stays inside 0..count-1. With a
            // single page it moves from 0 to -1, and the modulo turns that back into 0.
            if (curr >= count - 1) {
                slideDirection = -1;
            } else if (curr == 0) {
                slideDirection = 1;
            }
            curr = curr + slideDirection;
            mPager.setCurrentItem(curr % count, true);
            mHandler.postDelayed(this, 2500);
        }
    };

    /** Stops the auto-slide when the activity is destroyed. */
    void onDestroy() {
        mHandler.removeCallbacks(mRunnable);
    }

    /**
     * Runs each time the header row is bound, including after every notifyDataSetChanged. It fills
     * in the text, builds two ScreenPagerAdapters over the same screenshot list, couples the
     * pagers and restarts the auto-slide.
     */
    private void bindHeader(Holder holder) {
        mPager = holder.itemView.findViewById(R.id.screen_pager);

        // The full pager uses the full-view layout; the header pager gets a separate adapter
        // instance with the small layout further down.
        pagerAdapter = new ScreenPagerAdapter(this, _myTheme.screens, R.layout.layout_fullview);

        ((TextView) holder.itemView.findViewById(R.id.tv_theme_downloads)).setText(
                _myTheme.download + ""
        );
        ((TextView) holder.itemView.findViewById(R.id.tv_theme_ratings)).setText(
                _myTheme.rating + ""
        );

        String btnText = activity.getString(R.string.btn_apply_this_theme);
        String watchtext = "";
        // When the package named by ThemeJsonFactory.PACKAGE_NAME is not installed, the apply
        // button label gains an (Ad) suffix.
        boolean installed = Utils.isInstalled(activity, ThemeJsonFactory.PACKAGE_NAME);
        if (!installed) {
            watchtext = " (Ad)";
        }

        btnText = btnText + watchtext;

        holder.btnApply.setText(btnText);

        holder.itemView.findViewById(R.id.im_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.showTip(activity);
            }
        });

        holder.btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.applyTheme(activity);
            }
        });

        // Each pager follows the other. Page removes itself while it moves its partner, so the two
        // cannot keep triggering each other.
        // Listeners from an earlier bind are cleared first, so a rebound header adds no more.
        mPager.clearOnPageChangeListeners();
        mPagerFull.clearOnPageChangeListeners();
        mPager.addOnPageChangeListener(new Page(mPager, mPagerFull));
        mPagerFull.addOnPageChangeListener(new Page(mPagerFull, mPager));

        mPager.setPageTransformer(true, new PagerTransformer());
        // The limit equals the page count, so every screenshot page of both pagers stays
        // instantiated while swiping.
        mPager.setOffscreenPageLimit(pagerAdapter.getCount());
        mPagerFull.setOffscreenPageLimit(pagerAdapter.getCount());

        mPagerFull.setAdapter(pagerAdapter);

        mPager.setAdapter(new ScreenPagerAdapter(this, _myTheme.screens, R.layout.layout_screen));

        // The recommended-themes heading stays hidden while no themes are loaded; resetItems
        // rebinds the header to update it.
        holder.itemView.findViewById(R.id.lin_header_recommend_themes).setVisibility(mItems.size() == 0 ? View.GONE : View.VISIBLE);

        // Removing first keeps at most one step pending, however often the header is rebound.
        mHandler.removeCallbacks(mRunnable);
        mHandler.postDelayed(mRunnable, 2500);
    }

    /**
     * Returns true whenever the full pager is visible, so the activity keeps the back press even
     * if onSmallView skips the collapse because an animation is running.
     */
    public boolean onBackPressed() {
        if (mPagerFull.getVisibility() == View.VISIBLE) {
            onSmallView();
            return true;
        }
        return false;
    }

    private void onSmallView() {
        if (animating) {
            return;
        }
        if (activity == null) return;
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        // The negative scroll raises the end position by however far the list has scrolled: a 225
        // px offset with 400 px of scroll ends at -625 px.
        int offY = -activity.getScrollY();

        ObjectAnimator scale_x = ObjectAnimator.ofFloat(
                mPagerFull, View.SCALE_X, 1f, scaleFactor
        );
        ObjectAnimator scale_y = ObjectAnimator.ofFloat(
                mPagerFull, View.SCALE_Y, 1f, scaleFactor
        );
        ObjectAnimator ty = ObjectAnimator.ofFloat(
                mPagerFull, View.TRANSLATION_Y, 0, -transitionY + offY
        );
        AnimatorSet as = new AnimatorSet();
        as.setDuration(200);
        as.playTogether(scale_x, scale_y, ty);
        as.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Set to GONE only after the animation, so the shrinking pager stays visible while
                // it runs.
                mPagerFull.setVisibility(View.GONE);
                animating = false;
            }
        });

        animating = true;
        as.start();
        // The list and header frame reappear at once, beneath the pager that is still shrinking.
        activity.findViewById(R.id.frame).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.main_content).setVisibility(View.VISIBLE);
        // The second, fourth and each later even collapse show an interstitial.
        adCounter++;
        if ((adCounter % 2 == 0)) {
            StartAppAd.showAd(activity);
        }
    }

    private void onFullView() {
        if (animating) {
            return;
        }
        // A zero direction stops the runnable from reposting, and the pending step is removed as
        // well.
        slideDirection = 0;
        if (mRunnable != null) {
            mHandler.removeCallbacks(mRunnable);
        }

        int offY = -activity.getScrollY();
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        // Made visible before the animation, which starts from the scale and offset where
        // onSmallView ends.
        mPagerFull.setVisibility(View.VISIBLE);
        ObjectAnimator scale_x = ObjectAnimator.ofFloat(
                mPagerFull, View.SCALE_X, scaleFactor, 1
        );
        ObjectAnimator scale_y = ObjectAnimator.ofFloat(
                mPagerFull, View.SCALE_Y, scaleFactor, 1
        );
        ObjectAnimator ty = ObjectAnimator.ofFloat(
                mPagerFull, View.TRANSLATION_Y, -transitionY + offY, 0
        );
        AnimatorSet as = new AnimatorSet();
        as.setDuration(200);
        as.playTogether(scale_x, scale_y, ty);
        as.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animating = false;
            }
        });

        animating = true;
        as.start();
        // INVISIBLE keeps the list's layout space, so its scroll position and the offset used on
        // collapse still match.
        activity.findViewById(R.id.main_content).setVisibility(View.INVISIBLE);
        activity.findViewById(R.id.frame).setVisibility(View.INVISIBLE);
    }

    /**
     * Copies a page selection from one pager to the other; the two empty callbacks are required by
     * ViewPager.OnPageChangeListener.
     */
    private static class Page implements ViewPager.OnPageChangeListener {
        private ViewPager pager;
        private ViewPager otherPager;

        Page(ViewPager pager, ViewPager otherPager) {
            this.pager = pager;
            this.otherPager = otherPager;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            pager.removeOnPageChangeListener(this);
            // Both pagers show the same pages, so the other pager is moved to the same index.
            otherPager.setCurrentItem(position);
            pager.addOnPageChangeListener(this);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    /**
     * Supplies one page per screenshot URL, inflating the given layout and loading the image with
     * Glide; the page view itself is the key object the ViewPager tracks.
     */
    private static class ScreenPagerAdapter extends PagerAdapter {
        private final LayoutInflater mInflater;
        private final List<String> _items;
        private final MainAdapter adapter;
        private final int layoutId;

        ScreenPagerAdapter(MainAdapter _adapter, List<String> items, int layout) {
            this.adapter = _adapter;
            this.layoutId = layout;
            this.mInflater = adapter.mInflater;
            this._items = items;
        }

        @Override
        public int getCount() {
            return _items.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View v = mInflater.inflate(layoutId, container, false);
            ImageView ic = v.findViewById(R.id.image);
            Glide.with(ic.getContext())
                    .load(_items.get(position))
                    .into(ic);

            // PagerAdapter requires the page to be added to the container here; destroyItem
            // removes the same view.
            container.addView(v);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap on a page of either pager toggles the full view, choosing the
                    // direction by the full pager's visibility.
                    if (adapter.mPagerFull.getVisibility() == View.VISIBLE) {
                        adapter.onSmallView();
                    } else {
                        adapter.onFullView();
                    }
                }
            });
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Copies the given themes into the adapter's own list, replacing earlier ones, then rebinds
     * every row including the header.
     */
    void resetItems(List<ThemeJsonFactory.ThemeApp> _items) {
        mItems.clear();
        mItems.addAll(_items);

        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is the header. After it, odd positions get TYPE_THEME and even ones
        // TYPE_THEME_2, so positions 1, 2 and 3 give THEME, THEME_2, THEME.
        return position == 0 ? TYPE_HEADER : (
                (position % 2 == 0) ? TYPE_THEME_2 : TYPE_THEME);
    }

    @Override
    public int getItemCount() {
        // One extra row for the header, so an empty theme list still shows it.
        return mItems.size() + 1;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            Holder holder = new Holder(mInflater.inflate(R.layout.adapter_header_item, parent, false));
            // Header rows get the sizes computed in the constructor.
            holder.itemView.findViewById(R.id.frame).setLayoutParams(parentLp);
            holder.itemView.findViewById(R.id.screen_pager).setLayoutParams(pagerlp);
            return holder;
        }
        // TYPE_THEME inflates adapter_theme2 and TYPE_THEME_2 inflates adapter_theme.
        return new ItemHolder(mInflater.inflate(
                viewType == TYPE_THEME ? R.layout.adapter_theme2 : R.layout.adapter_theme,
                parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        if (holder instanceof ItemHolder) {
            // Minus one skips the header row.
            ThemeJsonFactory.ThemeApp model = mItems.get(position - 1);
            ItemHolder itemHolder = (ItemHolder) holder;
            itemHolder.onBindView(this, model);
            return;
        }
        this.bindHeader(holder);
    }

    /**
     * Does nothing for a missing model or one with an empty appname; otherwise opens the store
     * page for its package name.
     */
    protected void onItemClick(ThemeJsonFactory.ThemeApp model) {
        if (model == null || model.appname.isEmpty()) {
            return;
        }
        Utils.openMarketPackage(activity, model.packagename);
    }

    public static class Holder extends RecyclerView.ViewHolder {

        /**
         * Looked up in every row layout; the header binds its apply action to it.
         */
        final Button btnApply;

        public Holder(View itemView) {
            super(itemView);
            btnApply = itemView.findViewById(R.id.btn_theme_apply);
        }
    }

    public static class ItemHolder extends Holder {
        protected final View root;
        protected final TextView tvTitle;
        protected final ImageView imageThumb;

        public ItemHolder(final View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tv_theme_name);
            imageThumb = itemView.findViewById(R.id.im_card_theme);
            root = itemView.findViewById(R.id.theme_parent);
        }

        /**
         * A missing model or empty appname makes theme_parent visible and sets a click listener
         * that does nothing, replacing any listener left on a recycled row. A real theme hides
         * theme_parent, shows the name and cover, and routes clicks to onItemClick.
         */
        public void onBindView(final MainAdapter adapter, final ThemeJsonFactory.ThemeApp model) {
            if (model == null || model.appname.isEmpty()) {
                root.setVisibility(View.VISIBLE);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
                return;
            }
            root.setVisibility(View.GONE);
            tvTitle.setText(model.appname);
            Glide.with(adapter.activity)
                    .load(model.coverurl)
                    .into(imageThumb);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adapter.onItemClick(model);
                }
            });
        }
    }
}
