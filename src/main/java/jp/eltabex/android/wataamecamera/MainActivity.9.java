package jp.eltabex.android.wataamecamera;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.ads.consent.ConsentForm;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import jp.eltabex.android.Dimens;
import jp.eltabex.android.settings.ViewAnimator;
import jp.eltabex.android.layout.LayoutResult;
import jp.eltabex.android.layout.ResetBar;
import jp.eltabex.android.layout.SelectionFrame;
import jp.eltabex.android.layout.PieceListView;
import jp.eltabex.android.layout.LayoutHelper;
import jp.eltabex.android.filter.EffectTables;
import jp.eltabex.android.filter.AppSettings;
import jp.eltabex.android.filter.PanelState;
import jp.eltabex.android.filter.PieceSet;
import jp.eltabex.android.filter.ToolPanels;
import jp.eltabex.android.filter.ToolParams;

public class MainActivity extends Activity implements
        View.OnTouchListener,
        jp.eltabex.android.gesture.PieceView.Listener,
        jp.eltabex.android.crop.CropView.OnPageClickListener,
        jp.eltabex.android.layout.ActionPanel.ActionListener,
        jp.eltabex.android.layout.SwatchPalette.SwatchListener,
        jp.eltabex.android.layout.ActionCellView.ActionCellListener,
        jp.eltabex.android.layout.SliderBar.Listener,
        ResetBar.Listener,
        SelectionFrame.SelectionListener,
        PieceListView.ItemClickListener,
        jp.eltabex.android.ui.board.HandView.HandListener,
        jp.eltabex.android.ui.board.PieceBoardView.BoardListener,
        jp.eltabex.android.ui.board.StepperButtons.RepeatListener,
        jp.eltabex.android.ui.board.BoardPanel.Callback,
        jp.eltabex.android.filter.MenuSlider.PanelListener,
        jp.eltabex.android.filter.ToolPanel.ToolListener
{
    private jp.eltabex.android.gesture.PieceView camera;

    private AdView adView = null;
    private InterstitialAd interstitialAd = null;
    private InterstitialAd interstitialAd2 = null;

    private boolean active = true;
    private boolean adsEnabled = true;
    private boolean consentGiven = true;
    private ConsentForm consentForm = null;

    private final Point screenSize = new Point(0, 0);
    private final Point screenSize2 = new Point();
    private final Point downPoint = new Point();

    private final AppSettings effectConfig = new AppSettings();

    private int mode = 0;
    private int dirtyFlags = 0;

    private boolean busy = false;
    int activeMode = 0;

    private final jp.eltabex.android.filter.Segment[] filterStates = new jp.eltabex.android.filter.Segment[21];
    private final PieceSet cursorData = new PieceSet();

    FrameLayout rootLayout = null;
    private LinearLayout bannerContainer = null;
    jp.eltabex.android.layout.ActionCellView dialogHost = null;

    private jp.eltabex.android.filter.ToolPanel cameraFragment = null;

    private View overlayView = null;
    private final PanelState colorState = new PanelState();

    /**
     * Each task holds the activity only weakly, so a running task does not keep a finished
     * activity in memory. If the activity has been collected, the background step returns -1 and
     * the post step does nothing.
     */
    static final class InitTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        InitTask(MainActivity a) {
            activityRef = new WeakReference<>(a);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            int rc = -1;
            if(activityRef != null) {
                MainActivity activity = activityRef.get();
                if(activity != null) {
                    rc = activity.countPages();
                }
            }
            return rc;
        }

        @Override
        protected final void onPostExecute(Object result) {

            if(activityRef != null) {
                MainActivity activity = activityRef.get();
                if(activity != null) {
                    activity.finishLoad();
                }
            }
        }
    }

    static final class ApplyTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        ApplyTask(MainActivity a) {
            activityRef = new WeakReference<>(a);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            int rc = -1;
            if(activityRef != null) {
                MainActivity activity = activityRef.get();
                if(activity != null) {
                    rc = activity.computeLayout();
                }
            }
            return rc;
        }

        @Override
        protected final void onPostExecute(Object result) {
            if(activityRef != null) {
                MainActivity activity = activityRef.get();
                if(activity != null) {
                    activity.applyEditResult();
                }
            }
        }
    }

    static final class AdTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        AdTask(MainActivity a) {
            activityRef = new WeakReference<>(a);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            int rc = -1;
            if(activityRef != null) {
                MainActivity activity = activityRef.get();
                if(activity != null) {
                    rc = activity.relayoutInBackground();
                }
            }
            return rc;
        }

        @Override
        protected final void onPostExecute(Object result) {
            if(activityRef != null) {
                MainActivity activity = activityRef.get();
                if(activity != null) {
                    activity.hideLoading();
                }
            }
        }
    }

    static final class CountTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        CountTask(MainActivity a) {
            activityRef = new WeakReference<>(a);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            int rc = -1;
            if(activityRef != null) {
                MainActivity activity = activityRef.get();
                if(activity != null) {
                    rc = activity.countTiles();
                }
            }
            return rc;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The count is passed on to onTilesCounted as an Integer, since doInBackground always
            // returns an int boxed as an object.
            Integer rc = (Integer)result;
            if(activityRef != null) {
                MainActivity activity = activityRef.get();
                if(activity != null) {
                    activity.onTilesCounted(rc);
                }
            }
        }
    }

    static final class EditTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        EditTask(MainActivity a) {
            activityRef = new WeakReference<>(a);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            int rc = -1;
            if(activityRef != null) {
                MainActivity activity = activityRef.get();
                if(activity != null) {
                    rc = activity.applyEdits();
                }
            }
            return rc;
        }

        @Override
        protected final void onPostExecute(Object result) {
            if(activityRef != null) {
                MainActivity activity = activityRef.get();
                if(activity != null) {
                    activity.onEditsApplied();
                }
            }
        }
    }

    static final class SaveTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        SaveTask(MainActivity a) {
            activityRef = new WeakReference<>(a);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            int rc = -1;
            if(activityRef != null) {
                MainActivity activity = activityRef.get();
                if(activity != null) {
                    rc = activity.saveDocument();
                }
            }
            return rc;
        }

        @Override
        protected final void onPostExecute(Object result) {
            if(activityRef != null) {
                MainActivity activity = activityRef.get();
                if(activity != null) {
                    activity.onDocumentSaved();
                }
            }
        }
    }

    static final class UpdateTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        UpdateTask(MainActivity a) {
            activityRef = new WeakReference<>(a);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            int rc = -1;
            if(activityRef != null) {
                MainActivity activity = activityRef.get();
                if(activity != null) {
                    rc = activity.updateDocument();
                }
            }
            return rc;
        }

        @Override
        protected final void onPostExecute(Object result) {
            if(activityRef != null) {
                MainActivity activity = activityRef.get();
                if(activity != null) {
                    activity.onDocumentUpdated();
                }
            }
        }
    }

    private void initAds() {
        MobileAds.initialize(this, getResources().getString(
            R.string.banner_ad_unit_id));
        AdView lv_adView = new AdView(this);
        lv_adView.setAdUnitId(getResources().getString(R.string.banner_ad_unit_id));
        lv_adView.setAdSize(AdSize.SMART_BANNER);
        lv_adView.setAdListener(new AdListener() {
            private int retryDelay = 1000;
            private int maxRetryDelay = 10000;
            private int retryCount = 0;
            private boolean loaded = false;

            @Override
            public final void onAdFailedToLoad(int errorCode) {

                super.onAdFailedToLoad(errorCode);
                // The tag records whether the banner currently holds an ad: false after a failure
                // and true after a load.
                adView.setTag(false);
                if(active) {

                    // A failed banner load is retried up to five times. The first retry waits 1000
                    // ms and each later one waits 500 ms longer: 1000, 1500, 2000, 2500 and 3000
                    // ms. The delay drops back to 1000 ms once it reaches the 10000 ms cap.
                    if(retryCount < 5) {
                        boolean b = new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                loadBannerAd();
                            }
                        }, retryDelay);
                        // postDelayed returns false when the message could not be queued on the
                        // main looper, so the load is started at once instead of being lost.
                        if(!b) {
                            loadBannerAd();
                        }
                        retryCount++;
                        retryDelay += 500;
                        if(retryDelay >= maxRetryDelay) {
                            retryDelay = 1000;
                        }
                    } else {
                        // After five failed retries the flag is cleared, so later failures
                        // schedule no further retries until a load succeeds and sets it again.
                        active = false;
                        retryCount = 0;
                    }
                }
            }

            @Override
            public final void onAdLoaded() {

                super.onAdLoaded();
                // A successful load resets the retry delay and count, so the next run of failures
                // starts again from a 1000 ms wait.
                retryDelay = 1000;
                retryCount = 0;
                active = true;
                adView.setTag(true);
                if (!loaded) {
                    loaded = true;
                    // On the first successful load only, the container is resized when the
                    // configured panel height differs from the height the loaded banner reports;
                    // later loads keep the size set here.
                    if (EffectTables.getPanelHeight(MainActivity.this) != adView
                            .getAdSize().getHeight()) {

                        int lv_h = adView.getAdSize().getHeight();
                        // The reported height is in density-independent units and is scaled by the
                        // screen density, so a 50 dp banner on a density of 3.0 gives a 150 pixel
                        // container. A height of zero or less leaves the container as it was.
                        if (lv_h > 0) {
                            LayoutHelper.setHeight(bannerContainer, (int) (lv_h * Dimens.getDensity()));
                            // The relayout is posted with a 10 ms delay so it runs after the
                            // container's new height has gone through a layout pass; the tool
                            // panel's current width and height are read only then.
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public final void run() {
                                    // If the tool panel is attached, only its buttons are laid out
                                    // again; otherwise the whole screen is laid out again for the
                                    // new banner height.
                                    if (LayoutHelper.hasParent(cameraFragment)) {
                                        cameraFragment.layoutButtons(
                                            LayoutHelper.getViewWidth(cameraFragment),
                                            LayoutHelper.getViewHeight(cameraFragment));
                                    } else {
                                        relayout();
                                    }
                                }
                            }, 10);

                        }
                    }
                }
            }

            @Override
            public final void onAdOpened() {
                super.onAdOpened();
            }
        });
        adView = lv_adView;
        LayoutHelper.addViewSafely(bannerContainer, adView);
        updateBannerHeight();

        loadBannerAd();
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ad_unit_id_01));
        interstitialAd.setAdListener(new AdListener() {
            private int delay = 5000;
            private int maxDelay = 10000;
            private int retryCount = 0;

            @Override
            public final void onAdClosed() {

                super.onAdClosed();
                // A new interstitial is requested as soon as one is closed, so an ad is ready for
                // the next showing.
                loadFirstInterstitialAd();
            }

            @Override
            public final void onAdFailedToLoad(int errorCode) {

                super.onAdFailedToLoad(errorCode);
                if(adsEnabled) {

                    // The first interstitial retries up to five times with a fixed 5000 ms wait
                    // between attempts. After that, adsEnabled is cleared and retrying stops until
                    // an ad loads again.
                    if(retryCount < 5) {
                        boolean b = new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                loadFirstInterstitialAd();
                            }
                        }, delay);
                        if(!b) {
                            loadFirstInterstitialAd();
                        }
                        retryCount++;
                    } else {
                        adsEnabled = false;
                        retryCount = 0;
                    }
                }
            }

            @Override
            public final void onAdLoaded() {

                super.onAdLoaded();
                delay = 5000;
                retryCount = 0;
                adsEnabled = true;
            }
        });
        loadFirstInterstitialAd();
        interstitialAd2 = new InterstitialAd(this);
        interstitialAd2.setAdUnitId(getResources().getString(R.string.interstitial_ad_unit_id_02));
        interstitialAd2.setAdListener(new AdListener() {
            private int delay = 30000;
            private int maxDelay = 10000;
            private int retryCount = 0;

            @Override
            public final void onAdClosed() {
                super.onAdClosed();
                loadSecondInterstitialAd();
            }

            @Override
            public final void onAdFailedToLoad(int errorCode) {

                super.onAdFailedToLoad(errorCode);
                // The second interstitial uses the same scheme with a fixed 30000 ms wait. Its
                // cutoff clears consentGiven rather than a flag of its own.
                if(consentGiven) {

                    if (retryCount < 5) {
                        boolean b = new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                loadSecondInterstitialAd();
                            }
                        }, delay);
                        if(!b) {
                            loadSecondInterstitialAd();
                        }
                        retryCount++;
                    } else {
                        consentGiven = false;
                        retryCount = 0;
                    }
                }
            }

            @Override
            public final void onAdLoaded() {
                super.onAdLoaded();
                delay = 30000;
                retryCount = 0;
                consentGiven = true;
            }
        });
        loadSecondInterstitialAd();
    }



    private void updateOverlay(final int ovId) {
        // The bits of ovId are checked in order. Bit 4 removes the overlay and returns at once.
        // Bit 1 replaces the overlay with a new full-screen view. Bit 2 fades the current overlay
        // out. For example, 3 creates an overlay and then fades it.
        if((ovId & 4) != 0) {
            LayoutHelper.detachFromParent(overlayView);
            overlayView = null;
            return;
        }

        if((ovId & 1) != 0) {
            LayoutHelper.detachFromParent(overlayView);
            overlayView = new View(this);
            FrameLayout.LayoutParams x = new FrameLayout.LayoutParams(screenSize.x,screenSize.y);
            overlayView.setLayoutParams(x);
            overlayView.setBackgroundColor(EffectTables.getNoneValue());
            // The overlay is inserted just after the camera view, so it covers the camera but
            // stays beneath the views added after it.
            LayoutHelper.addViewAfter(rootLayout, overlayView, camera);
        }

        // The fade only runs when an overlay exists. It takes alpha to 0 over 600 ms.
        if ((ovId & 2) != 0 && overlayView != null) {
            List<Animator> anims = new ArrayList<Animator>();
            anims.add(ObjectAnimator.ofFloat(overlayView, "alpha",
                                             new float[] { 0.f }));
            AnimatorSet animSet = new AnimatorSet();
            animSet.setDuration(600);
            animSet.addListener(new AnimatorListenerAdapter() {
                // Both cancel and end detach the overlay and report the fade as finished, so a
                // cancelled fade does not leave the overlay on screen.
                @Override
                public final void onAnimationCancel(Animator animation) {
                    LayoutHelper.detachFromParent(overlayView);
                    onOverlayFaded();
                }

                @Override
                public final void onAnimationEnd(Animator animation) {
                    LayoutHelper.detachFromParent(overlayView);
                    onOverlayFaded();
                }
            });
            animSet.playTogether(anims);
            animSet.start();
        }
    }

    /**
     * Setting the pending state also marks bit 0x2 in dirtyFlags and then runs the pending task
     * straight away.
     */
    private void setRefreshPending(boolean pending) {
        busy = pending;
        dirtyFlags |= 0x2;
        runPendingTask();
    }

    private void updateBannerHeight() {
        int height = EffectTables.getPanelHeight(this);
        LayoutHelper.setHeight(bannerContainer, (int) (height * Dimens.getDensity()));
    }

    /**
     * This runs an action that was waiting for storage permission, chosen by its request code from
     * 1002 to 1006. Codes outside that range do nothing. If the permission is still not granted,
     * it is requested again with the same code.
     */
    private void onPermissionResult(int id) {
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED) {

            switch (id) {
                case 1002:
                    pickImage(true);
                    break;
                case 1003:
                    pickImage(false);
                    break;
                case 1004:
                    launchCamera();
                    break;
                case 1005:
                    exportImage();
                    break;
                case 1006:
                    consumePendingUri();
                    break;
            }
        } else {
            requestStoragePermission(id);
        }
    }

    private void animateOverlay(boolean in) {
        if(!in) {
            View[] viewsToHide = new View[] { zoomHelper };
            int[] colorsToHide = new int[] { 0x2 };
            zoomHelper.setAlpha(0.f);
            ViewAnimator
                .animateViews(rootLayout, dialogHost, screenSize, true, 200, viewsToHide, colorsToHide, null, null, new ViewAnimator() {
                    @Override
                    public final void onFinished() {
                    }
                });

        } else {
            View[] viewsToHide = new View[] { zoomHelper };
            int[] colorsToHide = new int[] { 0x2 };
            ViewAnimator
                .animateViews(rootLayout, dialogHost, screenSize, true, 200, null, null,viewsToHide, colorsToHide, new ViewAnimator() {
                    @Override
                    public final void onFinished() {
                        if (zoomHelper != null) {
                            LayoutHelper.detachFromParent(zoomHelper);
                            zoomHelper.zoomListener = null;
                            removeZoomHelperSafely();
                        }
                    }
                });
        }
    }

    /**
     * Listeners are detached before the ad objects are dropped, so no queued retry or load
     * callback reaches this activity once its ads have been released. Only the banner view has a
     * destroy call.
     */
    private void releaseAds() {
        if(adView != null) {
            LayoutHelper.detachFromParent(adView);
            adView.setAdListener(null);
            adView.destroy();
            adView = null;
        }
        if(interstitialAd != null) {
            interstitialAd.setAdListener(null);
            interstitialAd = null;
        }
        if(interstitialAd2 != null) {
            interstitialAd2.setAdListener(null);
            interstitialAd2 = null;
        }
    }

    /**
     * The request code passed here is returned with the permission result, which is how
     * onPermissionResult knows which action to run.
     */
    private void requestStoragePermission(int id) {

        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                id);
    }

    private AdRequest buildAdRequest() {
        AdRequest lv_adReq = null;
        Bundle extras = new Bundle();
        // The content rating extra limits ads to the G rating and is attached to both kinds of
        // request.
        extras.putString("max_ad_content_rating", "G");

        // Requests are built only for the personalized and non-personalized consent states. Any
        // other state returns null, and every load method then skips the load.
        switch(consentStatus) {

            case PERSONALIZED: {
                    lv_adReq = new AdRequest.Builder().
                        addNetworkExtrasBundle(AdMobAdapter.class, extras).
                        addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").
                        addTestDevice("FC3DC2F559FBF1ECE49D628BB9225188").
                        addTestDevice("FCADD0A406083801AB81FAA52EB91191").
                        addTestDevice("05C59FB673FD47018737AE714D82783F").
                        addTestDevice("30DBF04CDC9268806D27125DAB92BA8E").
                        addTestDevice("1797BAD418BB97EB290922218D959259").
                        addTestDevice("6C7891E223C23D97D0B11D0F408DBEAE").
                        addTestDevice("1797BAD418BB97EB290922218D959259").
                        addTestDevice("BC1320C9244A66A08B81FF5274EAB966").
                        addTestDevice("357015DCF22F06D47A48F22ADA7CBE4C").
                        build();
                }
                break;
            case NON_PERSONALIZED: {
                    // The "npa" extra set to "1" asks the ad network for non-personalized ads. It
                    // is added as a second extras bundle alongside the content rating one.
                    Bundle extras2 = new Bundle();
                    extras2.putString("npa", "1");
                    lv_adReq = new AdRequest.Builder().
                        addNetworkExtrasBundle(AdMobAdapter.class, extras).
                        addNetworkExtrasBundle(AdMobAdapter.class, extras2).
                        addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").
                        addTestDevice("357015DCF22F06D47A48F22ADA7CBE4C").
                        build();
                }
                break;

            default:
                break;
        }
        return lv_adReq;
    }

    /**
     * The order matters here: the action result is handled first, then the layer transition, then
     * the mode view is refreshed, and only then is the refresh marked pending. setSecondMode runs
     * the same first three steps but marks nothing pending.
     */
    private void setFirstMode(int v) {
        colorState.firstMode = v;
        handleActionResult(activeMode, currentStep, colorState.firstMode);
        transitionLayers(activeMode, currentStep, colorState.firstMode);
        refreshMode(activeMode);
        setRefreshPending(false);
    }

    private void notifyStatus(int idx, int base) {
        ToolParams togType = new ToolParams();
        String s = togType.formatValueText(mainBrush, filterStates[cursor.index],
            EffectTables.getFilterOrder(cursor.index), idx, base, false);
        if(s != null) {
            valueBar.setTileText(idx, s);
        }
    }

    private void loadBannerAd() {
        if(adView != null) {
            AdRequest adReq = buildAdRequest();
            if(adReq != null) {
                adView.loadAd(adReq);
            }
        }
    }

    private void switchCamera(final int i) {

        // Page 3 is marked as selected for every index except -1.
        camera.setPageSelected(3,  i != -1);
    }

    private void sendCommand(int idx, int base) {
        ToolParams togType = new ToolParams();
        String s = togType.formatLabel(mSecondaryState, idx,base);
        if(s != null) {
            labelBar.setTileText(idx, s);
        }
    }

    private void loadFirstInterstitialAd() {
        if(interstitialAd != null) {
            AdRequest adReq = buildAdRequest();
            if(adReq != null) {
                interstitialAd.loadAd(adReq);
            }
        }
    }

    private void setSecondMode(int v) {
        colorState.secondMode = v;
        handleActionResult(activeMode, previousFilterIndex, colorState.secondMode);
        transitionLayers(activeMode, previousFilterIndex, colorState.secondMode);
        refreshMode(activeMode);
    }

    private void notifyResult(int idx, int base) {
        ToolParams togType = new ToolParams();
        int order = EffectTables.getFilterOrder(cursor.index);
        EffectTables.update();
        String s = togType.formatValueText(subBrush, currentSegment,
            order,
            idx,base,true);
        if(s != null) {
            frameBar.setTileSubtext(idx,s);
        }
    }

    private int layoutItems(int itemId) {
        ToolParams togType = new ToolParams();
        int k = EffectTables.getCategory(cropRegion.type);
        LayoutResult wrapper = togType.buildToolItems(this,
            itemId, cropRegion, colorState.secondMode, cursorData, scale, k, pickItem(k, backupSlots));
        // The view fits the items to the screen width. Each item then gets its value and swatch,
        // and the view slides to the last item.
        int j = activeView.fitItems(wrapper.count, wrapper.columns, screenSize.x);
        for(int i = 0; i < wrapper.count; i++) {
            activeView.selectValue(i,wrapper.values[i]);
            activeView.setSwatch(i, wrapper.swatches[i]);
        }
        activeView.slideTo(wrapper.count);
        return j;
    }

    private void loadSecondInterstitialAd() {
        if(interstitialAd2 != null) {
            AdRequest adReq = buildAdRequest();
            if(adReq != null) {
                interstitialAd2.loadAd(adReq);
            }
        }
    }

    /**
     * Each mode first adds its views after the history panel. They are detached again when the
     * state is not an active one, so a repeated call never leaves stale views attached.
     */
    private void updateLayoutForMode(int mode, int state) {
        switch (mode) {
            case 5:
                LayoutHelper.addViewAfter(rootLayout, pickerView,
                        historyPanel);
                LayoutHelper.addViewAfter(rootLayout, frameBar, historyPanel);
                // In mode 5, only state 1 shows the frame bar. Any other state, including -1,
                // hides it and detaches both views.
                if (state != 1) {
                    bottomBar5.applyState(1, 2, currentPalette.inactiveStyle);
                    frameBar.setVisibility(View.INVISIBLE);

                    LayoutHelper.detachFromParent(pickerView);
                    LayoutHelper.detachFromParent(frameBar);
                } else {
                    bottomBar5.applyState(1, 0, currentPalette.activeStyle);
                    frameBar.setVisibility(View.VISIBLE);
                }
                handleActionResult(activeMode, currentStep, colorState.firstMode);
                transitionLayers(activeMode, currentStep, colorState.firstMode);
                break;
            case 6:
                LayoutHelper.addViewAfter(rootLayout, pickerView, historyPanel);
                LayoutHelper.addViewAfter(rootLayout, activeView, historyPanel);
                // In mode 6, states 1 and 2 choose which of the two bottom-bar items is active.
                // Any other state marks both as inactive and detaches the views.
                switch(state) {
                    default:
                        bottomBar5.applyState(2, 2, currentPalette.inactiveStyle);
                        bottomBar5.applyState(1, 2, currentPalette.inactiveStyle);
                        activeView.setVisibility(View.INVISIBLE);
                        LayoutHelper.detachFromParent(pickerView);
                        LayoutHelper.detachFromParent(activeView);
                        break;
                    case 1:
                        bottomBar5.applyState(2, 2, currentPalette.inactiveStyle);
                        bottomBar5.applyState(1, 0, currentPalette.activeStyle);
                        activeView.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        bottomBar5.applyState(2, 0, currentPalette.activeStyle);
                        bottomBar5.applyState(1, 2, currentPalette.inactiveStyle);
                        activeView.setVisibility(View.VISIBLE);
                        break;
                }
                handleActionResult(activeMode, previousFilterIndex, colorState.secondMode);
                transitionLayers(activeMode, previousFilterIndex, colorState.secondMode);
                break;
        }
    }

    private void showPermissionDialog() {
        AlertDialog.Builder builder =
            new AlertDialog.Builder(this,R.style.XPAAlertDialogStyle);
        AlertDialog alertDialog = builder.setTitle(getString(R.string.title_permissions_setting)).
            setMessage(getString(R.string.msg_permissions_setting)).
            setPositiveButton(getString(R.string.button_setting), new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(final DialogInterface dialogInterface, final int i) {


                    // This opens the system settings page for this app so the user can grant the
                    // permission there.
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", MainActivity.this.getPackageName(), null);
                    intent.setData(uri);
                    MainActivity.this.startActivity(intent);

                }
            }).
            setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(final DialogInterface dialogInterface, final int i) {

                    /* Nothing to do here, just let the dialog be dismissed. */
                }
            }).
            show();
        // Click sounds are turned off on both buttons. This has to happen after show(), because
        // the buttons do not exist until the dialog is shown.
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setSoundEffectsEnabled(false);
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setSoundEffectsEnabled(false);
    }

    private void refreshMode(int mode) {
        ToolParams togType = new ToolParams();
        switch (mode) {
            case 5:
                int state = -1;
                // Filter indices 14, 15 and 16 always use state 1001. Other filters use it only
                // when the brush value's level is above 1; otherwise the state stays -1.
                switch (cursor.index) {
                    case 14:
                    case 15:
                    case 16:
                        state = 1001;
                        break;
                    default:
                        if (1 >= EffectTables.getLevelForValue(subBrush.value)) {
                            break;
                        }

                        state = 1001;
                        break;
                }
                // The brush rectangle is scaled by the camera zoom times the layout scale, so it
                // follows the current zoom.
                togType.applyBrushRect(historyPanel, subBrush, camera.getZoom() * layoutInfo.scale,
                    camera.getPosition(), state);
                break;
            case 6:
                switch (activeView.mode) {
                    case 0:
                        togType.updateBrushRect(
                            historyPanel,
                            cropRegion,
                            camera.getZoom() * layoutInfo.scale, camera.getPosition());
                        break;
                    case 1:
                        togType.updateHighlightRect(
                            historyPanel,
                            colorState.secondMode,
                            cursorData,
                            camera.getZoom() * layoutInfo.scale, camera.getPosition());
                        break;
                }
                break;
        }
    }

    private void handleModeChange(int mode, int value) {
        switch(mode) {
            default:
                break;
            case 5:
                int lv_newVal = -1;
                // Choosing 1 again while step 1 is already current sets the step to -1, which
                // toggles the panel closed. In mode 6, choosing the current filter index again
                // closes it in the same way.
                if(value == 1 && currentStep != 1) {
                    // The previous step and filter index are updated only when a panel opens, so
                    // they keep the last value that was opened.
                    previousStep = 1;
                    lv_newVal = 1;
                }
                currentStep = lv_newVal;
                updateLayoutForMode(mode,currentStep);
                refreshMode(activeMode);
                historyPanel.setAnimationDuration(300);
                break;
            case 6:
                lv_newVal = -1;
                switch(value) {
                    default:
                        break;
                    case 1:
                        if(filterIndex != 1) {
                            previousFilterIndex = 1;
                            lv_newVal = 1;
                        }
                        break;
                    case 2:
                        if(filterIndex != 2) {
                            previousFilterIndex = 2;
                            lv_newVal = 2;
                        }
                        break;
                }
                filterIndex = lv_newVal;
                updateLayoutForMode(mode,filterIndex);
                refreshMode(mode);
                historyPanel.setAnimationDuration(300);
                break;
        }
    }

    private void initCamera() {
        // The tool panel is built only once and sized to the root layout. The bottom bars are
        // detached on every call, even when the panel already exists.
        if (cameraFragment == null) {
            camera.resetPages();
            // Views are disabled and camera pages are reset before the panel is added on top of
            // them.
            setViewsEnabled(false);
            ToolPanels togType = new ToolPanels();
            boolean isSel = isSelectionActive();
            cameraFragment = togType.createIconPanel(this, LayoutHelper.getViewWidth(rootLayout), LayoutHelper.getViewHeight(rootLayout), isSel);
            LayoutHelper.addViewSafely(rootLayout, cameraFragment);
        }
        LayoutHelper.detachFromParent(bottomBar2);
        LayoutHelper.detachFromParent(bottomBar3);
        LayoutHelper.detachFromParent(bottomBar4);
    }
}
