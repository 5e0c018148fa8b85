/*
 * Runs the mosaic editing screen: it starts an image load, applies the result, saves and restores
 * the session and undoes edits. startProcessing resets state through resetState and starts a
 * LoadTask. handleResultCode then handles its outcomes: code 1 applies the loaded image, opens the
 * history queue and writes the session files through saveFoundCast; code 2 waits for the renderer
 * and enables editing, or shows an error. dirtyFlags bit 1 marks layer 0 and bit 2 marks layer 1
 * for saving; finishCount bits 1 and 2 stay set while a load is under way. runDecodeTask pops one
 * history record, saves the state it replaces, then draws the record onto the canvas layers.
 */
package jp.eltabex.android.image.view;

import activity.ImageActivity;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import canvas.CanvasGLView;
import canvas.CanvasLayer;
import canvas.ControllerListener;

import config.AppSettings;

import cursor.CursorState;

import dialog.MessageDialog;
import dialog.MessageDialogController;

import handler.ControllerDialogListener;
import handler.ControllerTask;

import history.DrawState;
import history.ProgressTask;
import history.TileQueue;

import image.ImageBuffer;

import listener.DialogActionListener;

import loader.LoadTask;
import loader.PrepareTask;

import mosaic.ClipState;
import mosaic.MosaicSettings;
import mosaic.MosaicUtils;
import mosaic.MosaicView;
import mosaic.SettingsFile;
import mosaic.TileLayout;

import record.RecordSerializer;

import table.MosaicPair;

import ui.DialogHelper;

import util.AndroidUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Activity that also serves as the touch listener and the controller callback for the canvas; all
 * of its state is in public fields.
 */
public class XPAMosaicViewController extends ImageActivity implements View.OnTouchListener, ControllerListener {
    /**
     * Canvas holding the layers; getLayer(0) is the base picture and getLayer(1) is the effect
     * layer that edits and undo records change.
     */
    public CanvasGLView mosaicModel;

    /** Input Image File Path */
    public String inputFilePath = null;

    /** Save Keyword for File Output */
    public String outputFileKeyword = null;

    /** Process Instance */
    public ProgressTask task = null;

    /**
     * startProcessing begins a load only while this is zero; otherwise it retries after 100 ms.
     */
    public int waitCount = 0;

    /**
     * Holds one permit; runDecodeTask returns at once when no permit is free, so a second undo
     * cannot overlap one in progress.
     */
    public final Semaphore startSemaphore = new Semaphore(1);

    /** 回転済み画像の保存要否フラグ */
    public int dirtyFlags = 0;

    /**
     * startProcessing sets bits 1 and 2 for a load; resetState clears it, and showErrorDialog
     * clears those two bits so a later start is not held back.
     */
    public int finishCount = 0;

    /** Undo Image Redo Structure */
    public final TileQueue queue = new TileQueue();

    /** モザイク頂点バッファ */
    public final ClipState vertexBuffer = new ClipState();

    public final MosaicPair imageHolder;

    /** モザイクの切り出し順テーブル */
    public final MosaicPair indexMapper;

    /** Re-load Image URI */
    public Uri reLoadImageUri;

    /**
     * Bit 8 is cleared in every case when handleResultCode handles result 2.
     */
    public int runningFlags;

    /**
     * Holds the tile setting passed to the loader, the output mode, the revision counter, the
     * cache key and the selection index.
     */
    public final TileLayout effectImageBuffer;

    /** コントロールレイヤー系 */
    public LinearLayout sizeSettingPanel;

    /**
     * resetState hides its back and compare buttons.
     */
    public MosaicView topToolbar;

    /**
     * Passed to setCaptureMode on reset; in runDecodeTask, mode 1 defers the save by setting
     * saveFlg instead of calling handleSaveClick.
     */
    public int currentMode;

    /**
     * Its size and style are written to the state file, and its size is also written to the
     * settings file.
     */
    public final CursorState cursorState;

    /**
     * resetState sets this back to 0.
     */
    public int touchMode;

    /** 保存ありプロセス終了判定用 */
    public boolean saveFlg;

    /**
     * Brush and eraser size, density and alpha; saveFoundCast writes these to the draw file.
     */
    public final DrawState drawState;

    /** カメラで撮影されたかフラグ */
    public boolean fromCameraFlg;

    /** モザイクオリジナルの画像バッファ */
    public ImageBuffer baseImageBuffer;

    /** ブラシ画像バッファ */
    public ImageBuffer brushImageBuffer;

    /**
     * resetState releases this buffer, and workImageBuffer, layerImageBuffer and
     * textureImageBuffer as well.
     */
    public final ImageBuffer maskImageBuffer;

    public final ImageBuffer workImageBuffer;

    public final ImageBuffer layerImageBuffer;

    public final ImageBuffer tempImageBuffer;

    /**
     * showErrorDialog drops this reference.
     */
    public PrepareTask prepareTask;

    /**
     * Set by startProcessing; handleResultCode reads its scale, bitmap and status, and clears it
     * after result 2.
     */
    public LoadTask loadTask;

    public boolean initialized;

    public final Point touchPoint;

    /** プレビュー画像バッファ */
    public Bitmap previewImageBuffer;

    /**
     * Set to true after each undo that gets past the semaphore check.
     */
    public boolean historyChanged;

    public boolean customMosaicEnabled;

    /** タッチの最終地点の不透明度 */
    public byte edgeAlpha;

    /** ズーム保存系 */
    public float customMosaicScale;
    public float customMosaicDiff;

    /**
     * Released by resetState together with the other work buffers.
     */
    public final ImageBuffer textureImageBuffer;

    /**
     * Passed to every MosaicUtils.fileName call, so each file name in this class comes from this
     * value.
     */
    public String basePath;

    public final AtomicBoolean processing;


    /**
     * Writes the session to private files: layer images when their dirty bits are set, a binary
     * state record, a draw record and the settings file. It clears dirtyFlags after the state
     * record, even if that write failed.
     */
    public final void saveFoundCast() {
        CursorState cursor = cursorState;
        // 回転済み画像を保存
        if ((dirtyFlags & 1) != 0) {
            // Bit 1 means layer 0 changed; it is written to layer file 5, and bit 2 sends layer 1
            // to file 6.
            AndroidUtils.saveBuffer(this, mosaicModel.getLayer(0).buffer, getLayerFileName(5));
        }
        if ((dirtyFlags & 2) != 0) {
            AndroidUtils.saveBuffer(this, mosaicModel.getLayer(1).buffer, getLayerFileName(6));
        }
        // プロセス情報
        String stateFileName = MosaicUtils.fileName(3, basePath);

        // Later writes read this settings object and the clip and history records directly, not
        // copies of them.
        MosaicSettings settings = mosaicSettings;

        ClipState clipRecord = vertexBuffer;
        TileQueue undoRecord = queue;

        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        try {
            // Mode 0 is Context.MODE_PRIVATE, which replaces any earlier file of the same name.
            fos = this.openFileOutput(stateFileName, 0);
            bos = new BufferedOutputStream(fos);

            RecordSerializer pieceData = new RecordSerializer(11);
            int dataSize = 4096;
            // All puts use absolute indexes, so the position never moves and the write below
            // passes the length explicitly. The whole record, clip data included, must fit in
            // these 4096 bytes.
            ByteBuffer stateStruct = ByteBuffer.allocate(dataSize);
            // バージョン
            stateStruct.putInt(0, 2);
            // 画像設定
            stateStruct.putInt(4, settings.imageWidth);
            // Layout: version at 0, ints at 4 through 60 (sizes, rotation, four corners, centre),
            // floats at 64 through 84 (scales, offsets, angle).
            stateStruct.putInt(8, settings.imageHeight);
            stateStruct.putInt(12, settings.viewWidth);
            stateStruct.putInt(16, settings.viewHeight);
            stateStruct.putInt(20, settings.rotation);
            stateStruct.putInt(24, settings.topLeft.x);
            stateStruct.putInt(28, settings.topLeft.y);
            stateStruct.putInt(32, settings.topRight.x);
            stateStruct.putInt(36, settings.topRight.y);
            stateStruct.putInt(40, settings.bottomLeft.x);
            stateStruct.putInt(44, settings.bottomLeft.y);
            stateStruct.putInt(48, settings.bottomRight.x);
            stateStruct.putInt(52, settings.bottomRight.y);
            stateStruct.putInt(56, settings.center.x);
            stateStruct.putInt(60, settings.center.y);
            stateStruct.putFloat(64, settings.scale);
            stateStruct.putFloat(68, settings.minScale);
            stateStruct.putFloat(72, settings.maxScale);
            stateStruct.putFloat(76, settings.offsetX);
            stateStruct.putFloat(80, settings.offsetY);
            stateStruct.putFloat(84, settings.angle);
            // モザイク情報
            stateStruct.putInt(88, cursor.size);
            // The cursor size sits at 88 and the style at 92, so the serialized clip record starts
            // at byte 96.
            stateStruct.putInt(92, cursor.style);
            // write returns the first free byte after the clip record, and the history block is
            // placed there.
            int offset = 96;
            // クリッピングレコード情報
            offset = pieceData.write(stateStruct, offset, clipRecord);
            // ヒストリ情報
            stateStruct.putInt(offset, undoRecord.undoCount);
            // History block: undoCount int at +0, undoSize long at +4, redoCount int at +12,
            // redoSize long at +16, 24 bytes in all.
            stateStruct.putLong(offset + 4, undoRecord.undoSize);
            stateStruct.putInt(offset + 12, undoRecord.redoCount);
            stateStruct.putLong(offset + 16, undoRecord.redoSize);

            // The file length is the clip end plus 24; if the clip record ends at byte 200, the
            // write stores 224 bytes.
            bos.write(stateStruct.array(), 0, offset+24);

        } catch (IOException e) {
            // Failures are only logged; the method goes on to write the other files.
            e.printStackTrace(System.err);
        } finally {
            // Closing the buffered stream flushes it and closes the file stream under it; the
            // separate close of fos after that is a second close of the same file.
            if (bos != null) {
                try {
                    bos.flush();
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace(System.err);
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace(System.err);
                }
            }
        }
        // Cleared here whether or not the state write succeeded.
        dirtyFlags = 0;
        // 描画設定情報
        String drawFileName = MosaicUtils.fileName(1, basePath);

        DrawState drawRecord = drawState;
        fos = null;
        bos = null;
        try {
            fos = this.openFileOutput(drawFileName, 0);
            bos = new BufferedOutputStream(fos);

            int dataSize = 4096;
            ByteBuffer stateStruct = ByteBuffer.allocate(dataSize);
            // バージョン
            stateStruct.putInt(0, 1);
            // Draw record, version 1: five ints at 4 through 20 for brush size, density and alpha,
            // then eraser size and alpha.
            stateStruct.putInt(4, drawRecord.brushSize);
            stateStruct.putInt(8, drawRecord.brushDensity);
            stateStruct.putInt(12, drawRecord.brushAlpha);
            stateStruct.putInt(16, drawRecord.eraserSize);
            stateStruct.putInt(20, drawRecord.eraserAlpha);

            // The last int starts at 20 and takes 4 bytes, giving a 24-byte record.
            bos.write(stateStruct.array(), 0, 20+4);

        } catch (IOException e) {
            e.printStackTrace(System.err);
        } finally {
            if (bos != null) {
                try {
                    bos.flush();
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace(System.err);
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace(System.err);
                }
            }
        }

        // 設定情報を保存
        SettingsFile pref = new SettingsFile();
        // Loads the existing settings first, so fields other than status, version and size keep
        // their stored values on save.
        pref.load(this, MosaicUtils.fileName(8, basePath));
        pref.status = 0;
        pref.version = 1;
        pref.size = cursor.size;
        pref.save(this, MosaicUtils.fileName(8, basePath));
        effectImageBuffer.cacheKey = android.support.v4.media.session.b_2.a0(this);
        MosaicUtils.fileName(0, basePath);
    }

    /**
     * Starts loading the input image, or retries later while earlier work is still pending.
     */
    public final void startProcessing() {
        // Creates the progress dialog only when none exists, then updates its message in place.
        if (progressDialog == null) {
            updateProgressDialog(false, getString(2131689804), ProgressStyle.DEFAULT);
        }
        // Both counters must be zero. Otherwise a ControllerTask with code 3 is posted after 100
        // ms to call back in, and this repeats until the earlier work ends.
        if ((waitCount == 0) && (finishCount == 0)) {
            MessageDialog p = progressDialog;
            if (p != null) {
                String msg = this.getString(2131689805);
                MessageDialogController mAlert = p.controller;
                mAlert.message = msg;
                TextView messageView = mAlert.messageView;
                if (messageView != null) {
                    messageView.setText(msg);
                }
            }
            // 各変数を初期化
            cancelPendingTasks();
            resetState();
            // Set after resetState, because resetState zeroes finishCount; doing it the other way
            // round would lose the busy bits.
            finishCount |= 3;
            mosaicModel.prepare();

            // Stored in loadTask before start, so handleResultCode can later read the scale,
            // bitmap and status from it.
            LoadTask m = new LoadTask(this);
            loadTask = m;
            m.tileSetting = effectImageBuffer.tileSetting;
            m.settings = mosaicSettings;
            // Runs with the current progress task, and a ControllerTask with code 4 as its
            // completion callback.
            m.start(task, new ControllerTask(this, 4));
            return;
        }
        // 実行中の処理があれば少し待って再試行
        AndroidUtils.postDelayed(100L, new ControllerTask(this, 3));
    }

    /**
     * Drops the history, the work buffers, the zoom and the session files, and returns the toolbar
     * and capture mode to their starting state.
     */
    public final void resetState() {
        finishCount = 0;
        TileQueue undoRecord = queue;
        // Clears the history counters before the history file names are read further down.
        undoRecord.clear();
        dirtyFlags = 0;
        mosaicModel.reset();
        layerImageBuffer.release();
        // ズーム倍率を元に戻す
        mosaicModel.setZoom(1.0F, 0, 0);
        touchMode = 0;
        saveFlg = false;
        maskImageBuffer.release();
        workImageBuffer.release();
        textureImageBuffer.release();
        effectImageBuffer.cacheKey = "-";
        MosaicUtils.fileName(0, basePath);
        // ヒストリファイルの削除処理
        File redoFile = null;
        File undoFile = null;
        // A history file is built only when both the directory and that file's name are set;
        // either file may stay null.
        if (undoRecord.directory != null) {
            if (undoRecord.redoFileName != null) {
                redoFile = new File(undoRecord.directory, undoRecord.redoFileName);
            }
            if (undoRecord.undoFileName != null) {
                undoFile = new File(undoRecord.directory, undoRecord.undoFileName);
            }
        }
        undoRecord.clear();
        if (redoFile != null) {
            try {
                // Both the result of delete and any exception are ignored, so a file that cannot
                // be removed does not stop the reset.
                redoFile.delete();
            } catch (SecurityException | NullPointerException e) {}
        }
        if (undoFile != null) {
            try {
                undoFile.delete();
            } catch (SecurityException | NullPointerException e) {}
        }
        // 一時ファイルの削除処理
        deleteFile(MosaicUtils.fileName(3, basePath));
        deleteFile(MosaicUtils.fileName(4, basePath));
        deleteFile(MosaicUtils.fileName(6, basePath));
        deleteFile(MosaicUtils.fileName(7, basePath));
        // 入力画像でなければファイル削除処理を実行
        String cameraKey = getLayerFileName(0);
        // Layer file 0 is kept only when it is the input image itself. With a null inputFilePath,
        // or a path that differs from that name, it is deleted.
        if (inputFilePath == null) {
            deleteFile(cameraKey);
        } else {
            if (inputFilePath.compareTo(cameraKey) != 0) {
                deleteFile(cameraKey);
            }
        }
        deleteFile(getLayerFileName(1));
        deleteFile(getLayerFileName(3));
        deleteFile(getLayerFileName(4));
        // 回転済み画像の削除処理
        deleteFile(getLayerFileName(5));
        deleteFile(getLayerFileName(6));
        // 保存キーワードが無ければ保存画像パスを削除
        if(outputFileKeyword == null) {
            deleteFile(getLayerFileName(8));
        }
        // Assumes the mapper's data is an int array; the whole table is zeroed.
        Arrays.fill((int[]) indexMapper.data, 0);
        try {
            // UI updates are wrapped so that a failure there is logged and does not undo the reset
            // above.
            setCaptureMode(currentMode);
            // 戻るボタン非表示
            topToolbar.setBackButtonVisible(false);
            // 比較ボタン非表示
            topToolbar.setCompareButtonVisible(false);
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
    }

    /**
     * Handles loader outcomes. Code 1 applies the loaded image and saves the initial session; code
     * 2 finishes the load and either enables editing or shows an error. Other codes do nothing.
     */
    public final void handleResultCode(int result) {
        if (result == 1) {
            // The status stays -1 when a general exception occurs, and becomes -3 on
            // OutOfMemoryError; 0 means success.
            int status = -1;
            try {
                int size = task.sampleSize;
                LoadTask m = loadTask;
                applyLoadedImage(m.scale, size, m.bitmap);
                TileLayout layout = effectImageBuffer;
                int index = layout.revision;
                // Forces the revision to be odd: 4 becomes 5, while 5 stays 5.
                if (index % 2 == 0) {
                    layout.revision = index + 1;
                }
                // Opens the history in the work directory with the same names 6 and 7 that
                // resetState deletes.
                queue.open(getWorkDirectory(),
                        MosaicUtils.fileName(6, basePath),
                        MosaicUtils.fileName(7, basePath)
                );
                // Both bits are set so that saveFoundCast writes both layers as well as the state
                // record.
                dirtyFlags |= 3;
                saveFoundCast();
                status = 0;
            } catch (OutOfMemoryError e) {
                e.printStackTrace(System.err);
                status = -3;
            } catch (Exception e) {
                e.printStackTrace(System.err);
            }
            // On failure the status goes back into the load task for the result-2 path to report,
            // and its bitmap is recycled.
            if (status != 0) {
                LoadTask m = loadTask;
                m.status = status;
                AndroidUtils.recycle(m.bitmap);
            }
        } else if (result == 2) {
            boolean showError = true;
            try {
                // Waits at most 50 x 100 ms (5 s) in the loop; the loop exits once pending is no
                // longer true and sleeps otherwise.
                if (mosaicModel.renderer.pending) {
                    // 終了ステータスの最大wait回数
                    final int WAIT_COUNT = 50;
                    // 終了ステータス
                    int isDone[] = new int[1];
                    isDone[0] = 0;
                    long sleepTime = 100;
                    for (int i=0; i<WAIT_COUNT; i++) {
                        try {
                            if (!mosaicModel.renderer.pending) {
                                isDone[0] = 1;
                            }
                            if (isDone[0] == 0) {
                                Thread.sleep(sleepTime);
                            } else {
                                break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace(System.err);
                            isDone[0] = -1;
                            break;
                        }
                    }
                }
                // Only a load status of 0 goes on; then an error is shown only if trySave(true)
                // returns false.
                if (loadTask.status == 0) {
                    showError = false;
                    onLoadSuccess();
                    showError = !trySave(true);
                }
            } catch (Exception e) {
                e.printStackTrace(System.err);
            } finally {
                // Runs whether or not the steps above threw an exception.
                runningFlags &= ~8;
            }
            // Passes the load status, for example -3 after an out-of-memory failure in result 1.
            if (showError) {
                // エラーメッセージ表示処理
                showErrorDialog(loadTask.status);
            }
            if (loadTask != null) {
                loadTask = null;
            }
            // Cancels and drops the progress task, whether the load succeeded or failed.
            if (task != null) {
                task.cancel();
                task = null;
            }
            // 一時ファイル削除
            deleteTempFiles();
        }
    }

    /**
     * Maps the layout's output mode to 0, 1 or 2; any value other than 0 or 1, for example 5,
     * becomes 2.
     */
    @Override
    public final int getOutputMode() {
        int mode = effectImageBuffer.outputMode;
        if (mode != 0) {
            if (mode != 1) {
                return 2;
            }
            return 1;
        }
        return 0;
    }

    /**
     * Removes temp files 9 and 10. Each one's existence is checked in the work directory, and then
     * it is removed through deleteFile by its name alone.
     */
    public final void deleteTempFiles() {
        String prefix;
        File file;
        prefix = MosaicUtils.fileName(9, basePath);
        file = new File(new File(getWorkDirectory()), prefix);
        if (file.exists()) {
            deleteFile(file.getName());
        }
        prefix = MosaicUtils.fileName(10, basePath);
        file = new File(new File(getWorkDirectory()), prefix);
        if (file.exists()) {
            deleteFile(file.getName());
        }
    }

    public final void onLoadSuccess() {
        // タッチを有効化
        setTouchEnabled(true);
        mosaicModel.setEnabled(true);
        effectImageBuffer.selection = 0;
        updateProgressDialog(true, null, ProgressStyle.DEFAULT);
    }

    /**
     * Removes every regular file ending in .dat that lists directly in the work directory.
     * listFiles returns null when the path cannot be listed, and then nothing is done.
     */
    public final void deleteDataFiles() {
        File dirFile = new File(getWorkDirectory());
        File[] files = dirFile.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    if (file.getName().endsWith(".dat")) {
                        deleteFile(file.getName());
                    }
                }
            }
        }
    }

    /**
     * Stops the current load, removes its temp files and shows a message chosen by the error code.
     */
    public final void showErrorDialog(int error) {
        // Clears the load bits so that a later startProcessing is not made to wait by this failed
        // load.
        finishCount &= ~3;
        if (prepareTask != null) {
            prepareTask = null;
        }
        if (loadTask != null) {
            loadTask = null;
        }
        // 作成Taskの破棄
        if (task != null) {
            task.cancel();
            task = null;
        }
        // 一時ファイル削除
        deleteTempFiles();

        String title = getString(2131689685);
        String message = getString(2131689803);
        // Codes -1 through -4 each have their own message; any other code keeps the general
        // message set above.
        switch (error) {
            case -1:
                message = getString(2131689807);
                break;
            case -2:
                message = getString(2131689801);
                break;
            case -3:
                message = getString(2131689802);
                break;
            case -4:
                message = getString(2131689800);
                break;
        }
        showMessageDialog(title, message);
        updateProgressDialog(true, null, ProgressStyle.DEFAULT);
    }


    // 編集中の履歴があれば終了確認を表示
    public final void confirmExit() {
        // Asks for confirmation only when the history holds an undo or a redo step; with both
        // counts at zero the editor exits directly.
        if ((queue.undoCount > 0 ) || (queue.redoCount > 0)) {
            String title = getResources().getString(2131689661);
            String message = getResources().getString(2131689660);
            String button2 = getResources().getString(2131689628);
            ControllerDialogListener listener2 = new ControllerDialogListener(this, 1);
            String button1 = getResources().getString(2131689658);
            DialogActionListener listener1 = new DialogActionListener(2);
            int dialogStyle;
            // Theme mode 1 picks one dialog style; every other mode picks the second style.
            if(AppSettings.themeMode == 1) {
                dialogStyle = 2131755368;
            } else {
                dialogStyle = 2131755369;
            }

            // button1 is paired with listener1 and button2 with the controller listener built with
            // code 1.
            DialogHelper.showConfirmDialog(this, dialogStyle, title, message, button1, button2, listener1, listener2);
        } else {
            exitEditor();
        }
    }

    /**
     * 履歴を一つ取り消して再描画する処理
     */
    public final void runDecodeTask() {
        // Works on the shared history queue while holding the single startSemaphore permit, with
        // touch input off for the duration.
        TileQueue u = this.queue;
        Semaphore lock = this.startSemaphore;

        // Returns before touch is disabled, so a rejected call leaves input and historyChanged as
        // they were.
        if (lock.availablePermits() <= 0) {
            return;
        }

        setTouchEnabled(false);

        try {
            lock.acquire();

            // Before restoring, the current content of the same kind is encoded and passed to
            // enqueueCommand. Type 1 covers cursor, clip and both layers, type 2 the effect layer,
            // and type 5 its mask.
            int type = u.undo();
            ClipState clipRecord = vertexBuffer;
            CursorState cursor = cursorState;
            switch (type) {
                case 1:
                    {
                        CanvasLayer baseLayer = mosaicModel.getLayer(0);
                        CanvasLayer effectLayer = mosaicModel.getLayer(1);
                        byte[] context = MosaicUtils.encodeAll(cursor, clipRecord, baseLayer.buffer, effectLayer.buffer);
                        enqueueCommand(context);
                    }
                    break;
                case 2:
                    {
                        CanvasLayer newPicture = mosaicModel.getLayer(1);
                        byte[] context = MosaicUtils.encodeLayer(newPicture.buffer);
                        enqueueCommand(context);
                    }
                    break;
                case 5:
                    {
                        CanvasLayer newPicture = mosaicModel.getLayer(1);
                        byte[] context = MosaicUtils.encodeLayerMask(newPicture.buffer);
                        enqueueCommand(context);
                    }
                    break;
            }
            // 保存された記録を取得
            byte[] recordData = u.readRecord();
            if (recordData != null) {
                int recordType = u.recordType;
                switch (recordType) {
                    case 1:
                        {
                            // A full restore replaces both layers, so both dirty bits are set and
                            // the zoom goes back to 1.0.
                            dirtyFlags |= 3;
                            CanvasLayer baseLayer = mosaicModel.getLayer(0);
                            CanvasLayer effectLayer = mosaicModel.getLayer(1);
                            MosaicUtils.restoreAll(recordData, cursor, clipRecord, baseLayer.buffer, effectLayer.buffer);
                            mosaicModel.setZoom(1.0F, 0, 0);
                            mosaicModel.invalidateLayer(0, 2);
                            mosaicModel.invalidateLayer(1, 2);
                            mosaicModel.requestRender();
                        }
                        break;
                    case 2:
                        {
                            dirtyFlags |= 2;
                            CanvasLayer newPicture = mosaicModel.getLayer(1);
                            MosaicUtils.restoreLayer(recordData, newPicture.buffer);
                            mosaicModel.invalidateLayer(1, 2);
                            mosaicModel.requestRender();
                        }
                        break;
                    case 3:
                    case 4:
                        {
                            Rect bounds = new Rect();
                            ImageBuffer data = new ImageBuffer();
                            // Empty bounds skip the draw completely, so a region record with zero
                            // width or height changes nothing.
                            MosaicUtils.decodeRegion(recordData, data, bounds);
                            if ((bounds.width() > 0) && (bounds.height() > 0)) {
                                dirtyFlags |= 2;
                                ImageBuffer bitmap = mosaicModel.getLayer(1).buffer;
                                ImageBuffer temp = new ImageBuffer();
                                // 上書きされる領域を事前に取得
                                if (MosaicUtils.copyRegion(temp, bitmap, bounds)) {
                                    byte[] context = MosaicUtils.encodeRegion(recordType, temp, bounds);
                                    temp.release();
                                    enqueueCommand(context);
                                }
                                // 描画を実行
                                MosaicUtils.drawRegion(bitmap, data, bounds);
                                mosaicModel.invalidateLayer(1, 2);
                                mosaicModel.requestRender();
                            }
                        }
                        break;
                    case 5:
                        {
                            dirtyFlags |= 2;
                            CanvasLayer newPicture = mosaicModel.getLayer(1);
                            MosaicUtils.restoreLayerMask(recordData, newPicture.buffer);
                            mosaicModel.invalidateLayer(1, 2);
                            mosaicModel.requestRender();
                        }
                        break;
                    case 6:
                    case 7:
                        {
                            Rect bounds = new Rect();
                            ImageBuffer data = new ImageBuffer();
                            // Same order as the region case above, but for mask records of type 6
                            // or 7.
                            MosaicUtils.decodeMaskRegion(recordData, data, bounds);
                            if ((bounds.width() > 0) && (bounds.height() > 0)) {
                                dirtyFlags |= 2;
                                ImageBuffer bitmap = mosaicModel.getLayer(1).buffer;
                                ImageBuffer temp = new ImageBuffer();
                                // 上書きされる領域を事前に取得
                                if (MosaicUtils.copyMaskRegion(temp, bitmap, bounds)) {
                                    byte[] context = MosaicUtils.encodeMaskRegion(recordType, temp, bounds);
                                    temp.release();
                                    enqueueCommand(context);
                                }
                                // 描画を実行
                                MosaicUtils.drawMaskRegion(bitmap, data, bounds);
                                mosaicModel.invalidateLayer(1, 2);
                                mosaicModel.requestRender();
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
            updateToolbarState();
            // When no undo steps remain, handleSaveClick runs, except in mode 1, where saveFlg is
            // set to true and the save is left for later.
            if (u.undoCount <= 0) {
                if (currentMode != 1) {
                    handleSaveClick();
                } else {
                    saveFlg = true;
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace(System.err);
        } finally {
            // Runs even when acquire or a restore step throws an exception.
            releaseDecodeLock();
        }
        // Marked after every call that got past the permit check, including one interrupted while
        // waiting.
        historyChanged = true;
        // タッチを有効化
        setTouchEnabled(true);
    }
}
