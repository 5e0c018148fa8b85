package jp.eltabex.android.wataamecamera;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.ads.consent.ConsentForm;
import java.lang.ref.WeakReference;
import jp.eltabex.android.Dimens;
import jp.eltabex.android.crop.CropView;
import jp.eltabex.android.crop.ImageSlot;
import jp.eltabex.android.drawing.BlurUtils;
import jp.eltabex.android.drawing.ColorUtils;
import jp.eltabex.android.drawing.ImageBuffer;
import jp.eltabex.android.draw.shape.Layers;
import jp.eltabex.android.filter.AppSettings;
import jp.eltabex.android.filter.EffectTables;
import jp.eltabex.android.filter.PieceSet;
import jp.eltabex.android.filter.Segment;
import jp.eltabex.android.filter.ToolMenu;
import jp.eltabex.android.filter.ToolPanel;
import jp.eltabex.android.filter.ToolPanels;
import jp.eltabex.android.filter.ToolParams;
import jp.eltabex.android.ui.board.BoardPanel;
import jp.eltabex.android.ui.board.HandView;
import jp.eltabex.android.filter.MenuSlider;
import jp.eltabex.android.ui.board.PieceBoardView;
import jp.eltabex.android.gesture.PieceView;
import jp.eltabex.android.layout.ActionCellView;
import jp.eltabex.android.layout.ActionPanel;
import jp.eltabex.android.layout.LayoutHelper;
import jp.eltabex.android.layout.PieceListView;
import jp.eltabex.android.layout.ResetBar;
import jp.eltabex.android.layout.SelectionFrame;
import jp.eltabex.android.layout.SliderBar;
import jp.eltabex.android.layout.SwatchPalette;
import jp.eltabex.android.settings.MathUtils;

public class MainActivity
        extends Activity
        implements View.OnTouchListener, PieceView.Listener, CropView.OnPageClickListener,
        ActionPanel.ActionListener, SwatchPalette.SwatchListener,
        ActionCellView.ActionCellListener, SliderBar.SliderListener,
        ResetBar.ResetListener, SelectionFrame.SelectionListener
        ,PieceListView.ItemClickListener, HandView.HandListener, PieceBoardView.BoardListener, BoardPanel.Callback, MenuSlider.PanelListener, ToolMenu.MenuListener, ToolPanel.ToolListener

{
    private PieceView camera;
    private boolean active = true;
    private ConsentForm consentForm = null;
    private final Point screenSize2 = new Point();
    private final Point downPoint = new Point();

    private final AppSettings effectConfig = new AppSettings();
    private ImageSlot adController = null;
    private int screenState = 0;
    private boolean busy = false;
    private int busyFlags = 0;
    private final Layers previewBuffer = new Layers();
    private final PieceSet cropState = new PieceSet();
    FrameLayout rootLayout = null;
    PieceListView bottomBar4 = null;
    private ToolPanel cameraFragment = null;
    private View overlayView = null;
    private CropView overlay = null;
    private ProgressDialog progressDialog = null;
    private ImageBuffer primaryLayer = null;
    private ImageBuffer scratchB = null;
    /**
     * Runs applyInBackground off the main thread and applyEditResult back on it. A WeakReference
     * lets the activity be collected while the task runs. If it has been collected, the background
     * step returns -1 and the result step does nothing.
     */
    static final class ApplyTask extends AsyncTask{

        private WeakReference<MainActivity> activityRef=null;

        ApplyTask(MainActivity activity){

            activityRef=new WeakReference<>(activity);

        }

        @Override
        protected final Object doInBackground(Object[] obj) {

            MainActivity activity=null;

            // The reference can be cleared at any moment, so get() is read once into a local and
            // that local is null-checked before use.
            if(activityRef!=null)
                activity=activityRef.get();

            if(activity!=null)
                return activity.applyInBackground();

            // -1 marks "activity gone". onPostExecute finds the same cleared reference and skips,
            // so this value is never delivered to the activity.
            return -1;
        }

        @Override
        protected final void onPostExecute(Object obj) {

            MainActivity activity=null;

            if(activityRef!=null)
                activity=activityRef.get();

            if(activity!=null)
                activity.applyEditResult();

        }
    }
    /**
     * Same weak-reference pattern as ApplyTask. The background step is loadInBackground, and
     * hideLoading runs on completion.
     */
    static final class LoadTask extends AsyncTask{

        private WeakReference<MainActivity> activityRef=null;

        LoadTask(MainActivity activity){

            activityRef=new WeakReference<>(activity);

        }

        @Override
        protected final Object doInBackground(Object[] obj) {

            MainActivity activity=null;

            if(activityRef!=null)
                activity=activityRef.get();

            if(activity!=null)
                return activity.loadInBackground();

            return -1;
        }

        @Override
        protected final void onPostExecute(Object obj)
        {

            MainActivity activity=null;

            if(activityRef!=null)
                activity=activityRef.get();

            if(activity!=null)
                activity.hideLoading();

        }
    }
    /**
     * Same weak-reference pattern. The result is cast to Integer in onPostExecute, so
     * countInBackground must return an Integer or null, or the cast throws.
     */
    static final class CountTask extends AsyncTask{

        private WeakReference<MainActivity> activityRef=null;

        CountTask(MainActivity activity){

            activityRef=new WeakReference<>(activity);

        }

        @Override
        protected final Object doInBackground(Object[] obj) {

            MainActivity activity=null;

            if(activityRef!=null)
                activity=activityRef.get();

            if(activity!=null)
                return activity.countInBackground();

            return -1;
        }

        @Override
        protected final void onPostExecute(Object obj){

            // The cast runs before the activity check. The -1 fallback autoboxes to Integer, so
            // the cast holds on that path too.
            Integer result=(Integer)obj;

            MainActivity activity=null;

            if(activityRef!=null)
                activity=activityRef.get();

            if(activity!=null)
                activity.onCountFinished(result);

        }
    }

    /**
     * Same weak-reference pattern. The background result is ignored, and onRefreshFinished takes
     * no argument.
     */
    static final class RefreshTask extends AsyncTask{

        private WeakReference<MainActivity> activityRef=null;

        RefreshTask(MainActivity activity){

            activityRef=new WeakReference<>(activity);

        }

        @Override
        protected final Object doInBackground(Object[] obj) {

            MainActivity activity=null;

            if(activityRef!=null)
                activity=activityRef.get();

            if(activity!=null)
                return activity.refreshInBackground();

            return -1;
        }

        @Override
        protected final void onPostExecute(Object obj)
        {

            MainActivity activity=null;

            if(activityRef!=null)
                activity=activityRef.get();

            if(activity!=null)
                activity.onRefreshFinished();

        }
    }

    /**
     * Same weak-reference pattern. The background result is ignored on completion.
     */
    static final class SetupTask extends AsyncTask{

        private WeakReference<MainActivity> activityRef=null;

        SetupTask(MainActivity activity){

            activityRef=new WeakReference<>(activity);

        }

        @Override
        protected final Object doInBackground(Object[] obj) {

            MainActivity activity=null;

            if(activityRef!=null)
                activity=activityRef.get();

            if(activity!=null)
                return activity.setupInBackground();

            return -1;
        }

        @Override
        protected final void onPostExecute(Object obj)
        {

            MainActivity activity=null;

            if(activityRef!=null)
                activity=activityRef.get();

            if(activity!=null)
                activity.onSetupFinished();

        }
    }

    /**
     * Same weak-reference pattern. finishLoad runs on the main thread once updateInBackground
     * returns.
     */
    static final class UpdateTask extends AsyncTask{

        private WeakReference<MainActivity> activityRef=null;

        UpdateTask(MainActivity activity){

            activityRef=new WeakReference<>(activity);

        }

        @Override
        protected final Object doInBackground(Object[] obj) {

            MainActivity activity=null;

            if(activityRef!=null)
                activity=activityRef.get();

            if(activity!=null)
                return activity.updateInBackground();

            return -1;
        }

        @Override
        protected final void onPostExecute(Object obj) {
            MainActivity activity=null;

            if(activityRef!=null)
                activity=activityRef.get();

            if(activity!=null) {

                activity.finishLoad();
            }
        }

    }

    /**
     * Same weak-reference pattern as CountTask. processInBackground must yield an Integer, or the
     * cast below fails.
     */
    static final class ProcessTask extends AsyncTask{

        private WeakReference<MainActivity> activityRef=null;

        ProcessTask(MainActivity activity){

            activityRef=new WeakReference<>(activity);

        }

        @Override
        protected final Object doInBackground(Object[] obj) {

            MainActivity activity=null;

            if(activityRef!=null)
                activity=activityRef.get();

            if(activity!=null)
                return activity.processInBackground();

            return -1;
        }

        @Override
        protected final void onPostExecute(Object obj){

            Integer result=(Integer)obj;

            MainActivity activity=null;

            if(activityRef!=null)
                activity=activityRef.get();

            if(activity!=null)
                activity.onProcessFinished(result);

        }
    }


    /**
     * Page 1 commits the crop and starts reloading the image. Page 2 only schedules cleanup. Any
     * other value is ignored.
     */
    @Override
    public final void onPageClick(final int i)
    {
        if(i==1){
            // Any exception while committing the crop is caught below. The catch puts the UI back
            // in a usable state and drops the slot.
            try {
                ImageSlot slot = this.adController;

                CropView view = this.overlay;

                RectF rect = view.cropOverlay.getCropRect();
                RectF rect2 = view.cropOverlay.getImageBounds();

                // true when the crop rectangle is not the whole image
                slot.selected = rect.left != rect2.left || rect.top != rect2.top || rect.right != rect2.right || rect.bottom != rect2.bottom;

                // Records the overlay origin in the slot before the crop rectangle is converted
                // below.
                slot.size.set(this.overlay.origin.x, this.overlay.origin.y);

                rect2 = slot.bounds;

                // crop rectangle converted into image coordinates
                CropView view2 = this.overlay;
                rect = view2.cropOverlay.getCropRect();
                RectF rect3 = view2.cropOverlay.getImageBounds();
                // Converts screen coordinates to image coordinates: subtract the image's on-screen
                // origin, then divide by zoom. For example, crop left 150, image left 50, zoom 2
                // gives 50.
                rect.left = MathUtils.safeDivide(rect.left - rect3.left, view2.zoom);
                rect.right = MathUtils.safeDivide(rect.right - rect3.left, view2.zoom);
                rect.top = MathUtils.safeDivide(rect.top - rect3.top, view2.zoom);
                rect.bottom = MathUtils.safeDivide(rect.bottom - rect3.top, view2.zoom);
                // The slot keeps the image-space rectangle. The screen-space values are not
                // stored.
                rect2.set(rect);

                int j=this.effectConfig.imageResolution;

                // At resolution setting 2 the slot's bitmap reference is dropped. Otherwise the
                // overlay's image is detached, with recycleImages cleared first.
                if(j==2)
                    slot.bitmap = null;
                else{
                    this.overlay.recycleImages = false;
                    this.overlay.setImage((Bitmap)null);
                }

                releaseOverlay();

                // Session teardown and the first progress message run only when no overlay view is
                // present. Either way, the message then advances to the second stage.
                if(overlayView==null) {

                    closeSession();
                    updateDialog(false);
                    updateOverlay(1);

                    if (this.progressDialog == null)
                        showProgress(false, getString(R.string.msg_load_image_1));

                }

                if(this.progressDialog!=null)
                    this.progressDialog.setMessage(getString(R.string.msg_load_image_2));

                resetEditor();

                BlurUtils.release();

                // Sets bits 0 and 1 of busyFlags. While bit 0 is set, onPanelEvent ignores every
                // event.
                this.busyFlags |= 3;
                this.camera.clearPageFlags();

                // The URI is read into the argument array before the slot's field is cleared, so
                // the task still receives it.
                new UriCountTask(this).execute(new Uri[]{slot.uri,null,null});

                // Clearing the URI keeps a second commit from reusing the same source.
                slot.uri=null;

            }catch (Exception e){

                // On failure the overlay state is switched, the editor is reset, and the session
                // panel is faded and re-laid out to the root size before the alert appears.
                updateOverlay(4);
                resetEditor();

                ToolPanel fragment1 = this.cameraFragment;

                if(fragment1!=null){

                    fragment1.fadeOutSession();
                    fragment1.layoutButtons(LayoutHelper.getViewWidth(this.rootLayout),LayoutHelper.getViewHeight(this.rootLayout));

                }

                showAlert(getString(R.string.error), getString(R.string.msg_load_trim_unknown_error));
                // showProgress(true, null) is used here to end the progress display started before
                // the failure.
                showProgress(true, null);
                releaseOverlay();

                // The slot is released and nulled, so later page clicks start without a
                // half-committed crop.
                if (adController != null)
                {
                    adController.releaseBitmap();
                    adController = null;
                }

            }

        }else if(i==2)
            scheduleCleanup();

    }

    @Override
    public final void onTileDropped(final int i, final int j)
    {
        sendCommand(i, j);
        // Leaves pending mode before the overlay and bars are re-stacked, then re-enables touch on
        // the camera view.
        setPendingMode(false);
        showOverlay(this.bannerPanel);
        LayoutHelper.addViewAfter(this.rootLayout, this.bottomBar2, this.bannerPanel);
        LayoutHelper.addViewAfter(this.rootLayout, this.bottomBar4, this.bannerPanel);
        this.camera.setTouchEnabled(true);

    }

    @Override
    public final void onPanelOpened(){

        // The picker and bars are layered only when a filter index is set for the mode. A value of
        // -1 means none is selected.
        showOverlay(this.historyPanel);
        LayoutHelper.addViewAfter(this.rootLayout, this.bottomBar5, this.historyPanel);

        // Only modes 5 and 6 add extra views. Mode 5 checks filterIndex, and mode 6 checks
        // previousFilterIndex.
        switch (this.mode)
        {
            case 5:

                if(filterIndex!=-1) {

                    LayoutHelper.addViewAfter(this.rootLayout, this.pickerView, this.historyPanel);
                    LayoutHelper.addViewAfter(this.rootLayout, this.frameBar, this.historyPanel);
                }
                break;
            case 6:

                if(previousFilterIndex!=-1) {

                    LayoutHelper.addViewAfter(this.rootLayout, this.pickerView, this.historyPanel);
                    LayoutHelper.addViewAfter(this.rootLayout, this.activeView, this.historyPanel);
                }
                break;
            default:
                break;
        }


    }

    @Override
    public final void onMenuAction(final int i)
    {

        // 0 opens the overlay and 1 animates the layout, both with zoom disabled. 2 asks before
        // finishing the activity.
        switch (i)
        {
            case 0:
                this.zoomHelper.setEnabled(false);
                animateOverlay(true);
                break;
            case 1:
                this.zoomHelper.setEnabled(false);
                animateLayout(1);
                break;
            case 2:

                showConfirmDialog(getResources().getString(R.string.title_close_app) , getResources().getString(R.string.preview_msg_close_app), getResources().getString(R.string.close),new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i)
                    {
                        // Editor plugins are reset before finish() so they are cleared when the
                        // activity closes.
                        resetEditorPlugins();
                        finish();
                    }
                },getResources().getString(R.string.cancel),new DialogInterface.OnClickListener() {

                    // Cancel only dismisses the dialog.
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i)
                    {

                    }
                });

                break;
            default:
                break;
        }

    }

    @Override
    public final void onPanelEvent(int eventType, int value){

        // Ignores panel events while busyFlags bit 0 is set, which onPageClick sets when a reload
        // starts.
        if((busyFlags & 1)!=0)
            return;

        switch (eventType){

            case 1:

                // Outside mode 0, the back action is queued as pending action 2. In mode 0 the
                // back layer is set up directly.
                if(this.mode!=0){

                    this.pendingAction=2;
                    runPendingAction();

                }else
                    setupBackLayer();

                break;

            case 3:
                // Value 0 switches the panel one way. Any other value switches it the other way.
                if (value == 0)
                    switchPanel(true);
                else
                    switchPanel(false);
                break;

            default:
                break;
        }

    }

    @Override
    public final void onActionSelected(int position){

        switch (position)
        {
            case 0:
                resetState();
                break;
            case 1:

                // The paused flag keeps a second tap from starting another save while one is
                // running.
                if(!this.paused) {

                    this.paused = true;

                    showProgress(false, getString(R.string.msg_saving));
                    new SaveTask(this).execute(new Void[]{null, null, null});
                }
                break;
            default:
                break;
        }
    }

    @Override
    public final void onItemChanged(int value, int itemIndex)
    {
        notifyStatus(value,itemIndex);
        finishEditing(value,true);
    }

    @Override
    public final boolean isOpen()
    {
        // Reports open when the camera view's page is in its wide state.
        return this.camera.isPageWide();
    }

    @Override
    public final void onHide()
    {

        // Disables the views before detaching the three bars.
        setViewsEnabled(false);
        LayoutHelper.detachFromParent(this.bottomBar2);
        LayoutHelper.detachFromParent(this.bottomBar3);
        LayoutHelper.detachFromParent(this.bottomBar4);
    }

    @Override
    public final void onItemSelected(int editorIndex)
    {

        ToolParams settings = new ToolParams();
        // The slider is set to the editor's range value, and that same value is sent as the
        // command.
        int value = ToolParams.getSliderRange(editorIndex);
        this.bannerPanel.buttons.get(editorIndex).setSelectedIndex(value,true);

        sendCommand(editorIndex,value);
        setPendingMode(false);

    }

    @Override
    public final void onCellScrolled(int action, int itemIndex)
    {
        notifyStatus(action,itemIndex);
        finishEditing(action,false);

        // Both bars are placed after the filter bar, with the camera overlay shown between them.
        LayoutHelper.addViewAfter(this.rootLayout, this.bottomBar2, this.filterBar);
        showOverlay(this.camera);
        LayoutHelper.addViewAfter(this.rootLayout, this.bottomBar4, this.filterBar);
        setViewsEnabled(true);

    }

    @Override
    public final void onRowEmpty()
    {
        showOverlay(this.bannerPanel);
        LayoutHelper.detachFromParent(this.pickerView);
        LayoutHelper.detachFromParent(this.bottomBar5);
        LayoutHelper.detachFromParent(this.historyPanel);
        this.camera.setTouchEnabled(false);

    }


    @Override
    public final void onToolSelected(int toolId){
        switch (toolId)
        {
            case 0:
                requestPermissionOn();
                break;
            case 1:
                requestPermissionOff();
                return;
            case 2:
            {
                // Removes any earlier session panel first, so at most one is attached.
                if (this.sessionPanel != null) {
                    LayoutHelper.detachFromParent(this.sessionPanel);
                    this.sessionPanel = null;
                }

                // session menu: load, remove, cancel
                String[] titles = {getResources().getString(R.string.session_title_load),
                        getResources().getString(R.string.session_title_remove),
                        getResources().getString(R.string.cancel)};

                ActionPanel panel = new ActionPanel(this);
                panel.setTag(Integer.valueOf(1));
                panel.setEnabled(false);
                panel.listener = this;

                Context context = panel.getContext();
                int width = Dimens.dpToPx(250.0F);
                int height = Dimens.dpToPx(80.0F);

                // Builds exactly three buttons, tagged 0 to 2 in the same order as titles. The
                // listener tells them apart by tag.
                for (int index = 0; index < 3; index++) {
                    Button button = new Button(context);
                    button.setTag(Integer.valueOf(index));
                    button.setTextColor(-8404993);
                    button.setBackgroundColor(0);
                    Dimens.textScale();
                    button.setTextSize(18.0F);
                    button.setGravity(17);
                    button.setText(titles[index]);
                    button.setLayoutParams(new LinearLayout.LayoutParams(width, height));
                    button.setBackgroundColor(-1);
                    LayoutHelper.setClickListener(button, panel);
                    // This second layout-params call replaces the LinearLayout params set above.
                    button.setLayoutParams(LayoutHelper.makeLayoutParams(0, 0, width, height));
                    panel.buttons.add(button);
                    LayoutHelper.addChild(panel, button);
                }

                // Index 2 is the cancel entry, so it gets its own text colour.
                if (2 < panel.buttons.size()) {
                    Button button = panel.buttons.get(2);
                    button.setTextColor(-32897);
                    button.setBackgroundColor(-1);
                }

                // Black at 0.2 alpha dims the screen behind the menu. The panel covers the whole
                // root layout.
                panel.setBackgroundColor(ColorUtils.withAlpha(-16777216, 0.2F));
                LayoutHelper.setFrame(panel, 0, 0, LayoutHelper.getViewWidth(this.rootLayout), LayoutHelper.getViewHeight(this.rootLayout));
                panel.layoutButtons(LayoutHelper.getViewWidth(this.rootLayout), LayoutHelper.getViewHeight(this.rootLayout));
                LayoutHelper.addChild((ViewGroup) (FrameLayout) findViewById(R.id.mainBackView), (View) panel);
                panel.setShown(true);
                this.sessionPanel = panel;
                break;
            }
            case 3:
                requestCameraPermission();
                return;
            default:
                break;
        }
    }

    @Override
    public final void onTileSelected(int result, int imageIndex)
    {
        // baseState is overwritten from a fresh Segment before the result is applied. differsFrom
        // then compares that Segment with the updated baseState.
        Segment state = new Segment();
        this.baseState.copyFrom(state);
        notifyResult(result,imageIndex);
        ToolParams settings = new ToolParams();

        // When the parameter is enabled at the default level, a refresh is queued only if the
        // state changed. The direct result handling is skipped.
        if(ToolParams.isParamEnabled(EffectTables.getDefaultLevel(),result))
        {
            if(state.differsFrom(this.baseState))
                setRefreshPending(true);
            return;
        }
        handleResult(result);

    }

    @Override
    public final void onRowClosed()
    {
        showOverlay(this.bannerPanel);
        LayoutHelper.detachFromParent(this.pickerView);
        LayoutHelper.detachFromParent(this.bottomBar5);
        LayoutHelper.detachFromParent(this.historyPanel);
        this.camera.setTouchEnabled(false);

    }


    /**
     * Cases 1 to 3, 5, 6, 8 and 9 to 12 return right away. Only cases 0, 7, 13 and unknown values
     * fall through to the end.
     */
    @Override
    public final void onStateChanged(int transform){

        switch (transform){

            case 0:
                this.mode=0;
                this.activeItem=null;
                // Mode 0 clears the active item and saves the settings under the directory name
                // for index 0.
                this.effectConfig.save(this,EffectTables.getFileDirName(0));
                break;

            case 1:
                requestPermissionOn();
                return;

            case 2:
                requestPermissionOff();
                return;

            case 3:
                requestCameraPermission();
                return;

            case 5:
                showConfirmDialog(getResources().getString(R.string.tool_main_list_back_to_top_alert_title),getResources().getString(R.string.tool_main_list_back_to_top_alert)
                        , getResources().getString(R.string.tool_main_list_back_to_top),new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                initHelpers();
                                resetEditorMenuItems();
                            }
                        }
                , getResources().getString(R.string.cancel),new DialogInterface.OnClickListener()
                        {

                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i)
                            {

                            }
                        }
                );
                return;

            case 6:
                resetEditor2();
                return;

            case 7:
                showOverlay(this.camera);

                // A loaded second interstitial is shown. If it is not loaded, a load starts only
                // once, because consentGiven is set first. After that, nothing happens.
                if(this.interstitialAd2!=null){

                    if(this.interstitialAd2.isLoaded()) {
                        this.interstitialAd2.show();
                        return;
                    }
                    if (!this.consentGiven) {
                        this.consentGiven = true;
                        loadSecondInterstitialAd();
                        return;
                    }
                }

                break;

            case 8:
            {
                android.support.v7.app.AlertDialog alert=new android.support.v7.app.AlertDialog.Builder(this, R.style.XPAAlertDialogStyle)
                .a(getString(R.string.title_reset_photo))
                .b(getString(R.string.msg_reset_photo_1))
                .b(getString(R.string.cancel),new DialogInterface.OnClickListener(){
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i)
                    {}
                }).a(getString(R.string.reset),new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i)
                    {

                        // Reset removes the files for indices 1 and 2 and the data files, then
                        // clears the editor and blur resources before the toast confirms.
                        deleteFile(EffectTables.getFileDirName(1));
                        deleteFile(EffectTables.getFileDirName(2));
                        deleteDataFiles();

                        resetEditor();
                        BlurUtils.release();

                        Toast.makeText(getApplicationContext(),getString(R.string.msg_reset_photo_3),Toast.LENGTH_SHORT).show();
                    }
                }).b();

                // Button sound effects are turned off on the dialog returned by the builder.
                alert.getButton(DialogInterface.BUTTON_POSITIVE).setSoundEffectsEnabled(false);
                alert.getButton(DialogInterface.BUTTON_NEGATIVE).setSoundEffectsEnabled(false);
                return;
            }

            case 9:
            case 10:
            case 11:
            case 12:
                return;

            case 13:
                new ToolPanels();
                ToolPanels.setBackground(this,effectConfig.toolColorItem);
                break;

            default:
                break;
        }


    }

    @Override
    public final void onTileSwapped(int direction, int i)
    {
        notifyResult(direction,i);
        ToolParams settings = new ToolParams();
        // Unlike onTileSelected, an enabled parameter always clears the refresh-pending flag here.
        if(ToolParams.isParamEnabled(EffectTables.getDefaultLevel(),direction))
            setRefreshPending(false);
        else handleResult(direction);

        showOverlay(this.frameBar);
        LayoutHelper.addViewAfter(this.rootLayout, this.pickerView, this.frameBar);
        LayoutHelper.addViewAfter(this.rootLayout, this.bottomBar5, this.frameBar);
        LayoutHelper.addViewAfter(this.rootLayout, this.historyPanel, this.camera);
        this.camera.setTouchEnabled(true);

    }


    @Override
    public final void onTileHighlight(int implementation_index)
    {
        ToolParams settings = new ToolParams();
        // The offset comes from the current cursor's filter order, state and backup. The bounds
        // check skips an index outside the bar's items.
        int offset=ToolParams.getPercentOffset(EffectTables.getFilterOrder(this.cursor.index),this.filterStates[this.cursor.index],this.filterBackup[this.cursor.index],implementation_index);
        PieceBoardView board = this.filterBar;
        if (implementation_index >= 0 && implementation_index < board.items.size())
            board.items.get(implementation_index).setSelectedIndex(offset,true);
        notifyStatus(implementation_index,offset);
        finishEditing(implementation_index,false);

    }

    @Override
    public final void onTileMoved(int index, int layoutType)
    {
        switch (layoutType)
        {
            case 0:
            {
                // The getDefaultLevel result is not used.
                if (this.sceneType != 1)
                    EffectTables.getDefaultLevel();
                selectColumn(index);
                int height = applySelectionAndGetStatus();
                // The frame bar is placed to end just above bottomBar5. For example, with screen
                // height 1920, height 600 and bar height 120, the top margin is 1200.
                LayoutHelper.setTopMarginAndHeight(this.frameBar, this.screenSize.y - height - LayoutHelper.getViewHeight(this.bottomBar5), height);
                this.historyPanel.slideTo(500);
                break;
            }

            case 1:
            {
                ToolParams settings2 = new ToolParams();
                // Unlike onTileHighlight, this uses baseState and the backup at colorState.index.
                int weight = ToolParams.getPercentOffset(EffectTables.getFilterOrder(this.cursor.index), this.baseState,this.filterBackup[this.colorState.index], index);
                HandView hand = this.frameBar;
                if (index >= 0 && index < hand.items.size())
                    hand.items.get(index).setSelectedIndex(weight,true);

                notifyResult(index, weight);

                ToolParams settings3 = new ToolParams();
                if(ToolParams.isParamEnabled(EffectTables.getDefaultLevel(), index))
                {
                    setRefreshPending(false);
                    return;
                }
                handleResult(index);

                break;
            }

            default:
                break;
        }

    }

    @Override
    public final void onTabSelected(int index)
    {
        // Tapping the current tab collapses the bar only if it is enabled. A new tab rebuilds the
        // bar and ends editing with -1.
        if (this.cursor.index == index) {
            if (this.filterBar.isEnabled()) {
                collapseFilterBar();
                return;
            }
        } else {
            this.cursor.index = index;
            rebuildFilterBar();
            finishEditing(-1, false);
        }
    }

    @Override
    public final void onCellDragged(int action, int radius)
    {
        applyValueTo(this.activeView.mode,action, radius);

        // While dragging, the dirty bit is set and setDirty gets true. onCellReleased sets the
        // same bits with false.
        switch(this.activeMode2){

            case 1:
                this.dirtyFlags |= 4;
                setDirty(true);
                break;
            case 2:
                this.dirtyFlags |= 2;
                setDirty(true);
                break;
            default:
                break;
        }


    }


    @Override
    public final void onCellReleased(int f, int f2)
    {
        applyValueTo(this.activeView.mode, f, f2);

        switch (this.activeMode2)
        {
            case 1:
                this.dirtyFlags |= 4;
                setDirty(false);
                break;
            case 2:
                this.dirtyFlags |= 2;
                setDirty(false);
                break;
            default:
                break;
        }

        // The active view is shown and the picker and bars are re-stacked, as in onTileSwapped.
        showOverlay(this.activeView);
        LayoutHelper.addViewAfter(this.rootLayout, this.pickerView, this.activeView);
        LayoutHelper.addViewAfter(this.rootLayout, this.bottomBar5, this.activeView);
        LayoutHelper.addViewAfter(this.rootLayout, this.historyPanel, this.camera);
        this.camera.setTouchEnabled(true);

    }

    @Override
    public final void onPaletteChanged(int position, int radius)
    {
        // Case 0 breaks to the shared ending below, which always sets dirty bit 4. Cases 1, 2 and
        // unknown values return before it.
        switch (radius)
        {

            case 0:
            {
                setSecondMode(position);
                int p2=layoutItems(this.activeView.mode);
                // The slider is placed to end just above bottomBar5, as the frame bar is in
                // onTileMoved.
                LayoutHelper.setTopMarginAndHeight(this.activeView, this.screenSize.y - p2 - LayoutHelper.getViewHeight(this.bottomBar5), p2);
                this.historyPanel.slideTo(500);
                break;
            }

            case 1:
            {
                int index=this.activeView.mode;
                ToolParams settings = new ToolParams();
                int offset= ToolParams.getRegionOffset(index,EffectTables.getLevel(this.colorState.level),this.cropRegion,position);
                MenuSlider slider = this.activeView;
                if (position >= 0 && position < slider.items.size())
                    slider.items.get(position).setSelectedIndex(offset,true);
                applyValueTo(this.activeView.mode,position,offset);

                switch (this.activeMode2){

                    case 1:
                        this.dirtyFlags |= 4;
                        break;
                    case 2:
                        this.dirtyFlags |= 2;
                        break;
                    default:
                        break;
                }

                setDirty(false);
                return;
            }

            case 2:
            {
                this.cropRegion.paletteIndex=position;
                layoutItems(0);

                switch(this.activeMode2)
                {
                    case 1:
                        this.dirtyFlags |= 4;
                        setDirty(false);
                        return;
                    case 2:
                        this.dirtyFlags |= 2;
                        setDirty(false);
                        return;
                    default:
                        setDirty(false);
                        return;
                }
            }

            default:
                return;
        }

        this.dirtyFlags |= 4;
        setDirty(false);

    }

    @Override
    public final void onColorChosen(int hueRotation, int saturationMultiplier)
    {

        // Nothing happens unless the hue or the saturation differs from the stored values.
        boolean flag=false;

        if(hueRotation!=this.cropRegion.hue)
            flag=true;

        if(flag || saturationMultiplier!=this.cropRegion.saturation) {

            // The old hue is kept to detect a change across the value 4 below.
            int i=this.cropRegion.hue;

            this.cropRegion.hue=hueRotation;
            this.cropRegion.saturation=saturationMultiplier;

            this.dirtyFlags |= 2;
            setDirty(false);

            if(flag){

                ActionPanelRefresh(this.mode);

                this.historyPanel.slideTo(300);

                // crossing the value 4 changes the item layout
                if((i<=4 && 4<hueRotation) || (4<i && hueRotation<=4))
                    layoutItems(0);

            }
        }

    }


}
