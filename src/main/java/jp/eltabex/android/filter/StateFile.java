/*
 * Persists and restores a layout-and-settings snapshot as one fixed-offset binary record in app
 * storage. saveState writes big-endian values: version 3 at offset 0, layout sizes and scales at
 * 4–100, panel values at 104–112, then ParamSerializer's encoding from 116. loadState reads the
 * same offsets back, checks ranges, and reports success only when every check passes. It creates a
 * marker file before reading and removes it afterwards, so a marker found at the start means an
 * earlier read never finished, and that call fails after deleting it. saveAndVerify runs loadState
 * and then compares the cached image with the restored fit size.
 */
package jp.eltabex.android.filter;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import jp.eltabex.android.Dimens;
import jp.eltabex.android.drawing.PixelBuffer;
import jp.eltabex.android.layout.buffer.ParamSerializer;
import jp.eltabex.android.settings.BitmapUtils;

/**
 * 状態ファイルの保存と復元。
 * 復元中は読込中マーカーファイルを作成し、読込が最後まで終わった時点で削除する。
 * 次回の復元時にマーカーが残っていれば、前回の読込が途中で終わったものとして失敗を返す。
 */
public final class StateFile {

    /**
     * It does not call saveState: it restores state through loadState, then loads the image cached
     * in save directory 0 and succeeds only if that image's width and height equal the restored
     * lc.fitSize.
     */
    public static boolean saveAndVerify(Context context, String stateFileName,
            PixelBuffer currentImage,
            LayoutCalculator lc, PanelState panelState,
            ColorAdjustment colorAdjustment,
            Segment[] segments,
            PieceSet pieceSet, Brush brush, Brush bt, Vec3[] vecs) {
        // A failed restore returns before any image is read.
        if (!loadState(context, stateFileName, lc, panelState, colorAdjustment,
                segments, pieceSet, brush, bt, vecs)) {
            return false;
        }
        // 保存済み画像を読み込み、状態ファイルの画像サイズと一致するか確認する
        PixelBuffer pb = BitmapUtils.loadCacheData(context, EffectTables.getSaveDirName(0));
        // For example, a fitSize of 800x600 against an 800x601 cached image gives false and leaves
        // currentImage untouched.
        boolean success = !(lc.fitSize.x != pb.width || lc.fitSize.y != pb.height);
        if (success && currentImage != null) currentImage.assignFrom(pb);
        // reset runs on the loaded buffer in both outcomes, after any assignFrom.
        if (pb != null) pb.reset();
        return success;
    }

    /**
     * The offsets here must match loadState exactly; absolute puts leave the buffer position at 0,
     * so the whole record is assembled in the array before one write.
     */
    public static boolean saveState(Context context, String stateFileName,
            LayoutCalculator lc, PanelState panelState,
            ColorAdjustment colorAdjustment,
            Segment[] segments,
            PieceSet pieceSet, Brush brush, Brush bt, Vec3[] vecs) {
        FileOutputStream fo = null;
        BufferedOutputStream boss = null;
        try {
            fo = context.openFileOutput(stateFileName, Context.MODE_PRIVATE);
            boss = new BufferedOutputStream(fo);

            ByteBuffer bb = ByteBuffer.allocate(4096);

            bb.putInt(0, 3);
            bb.putInt(4, lc.maxSize);
            bb.putInt(8, lc.sizeLarge);
            bb.putInt(12, lc.sizeMedium);
            bb.putInt(16, lc.sizeSmall);
            bb.putInt(20, lc.sizeTiny);
            bb.putInt(24, lc.fitSize.x);
            bb.putInt(28, lc.fitSize.y);
            bb.putInt(32, lc.fitSizeAlt.x);
            bb.putInt(36, lc.fitSizeAlt.y);
            bb.putInt(40, lc.size1024.x);
            bb.putInt(44, lc.size1024.y);
            bb.putInt(48, lc.size1024Alt.x);
            bb.putInt(52, lc.size1024Alt.y);
            bb.putInt(56, lc.size512.x);
            bb.putInt(60, lc.size512.y);
            bb.putFloat(64, lc.scale1024);
            bb.putFloat(68, lc.scale512);
            bb.putFloat(72, lc.scale512Alt);
            bb.putFloat(76, lc.scaleAlt);
            bb.putFloat(80, lc.ratioA);
            bb.putInt(84, lc.sizeThumb);
            bb.putInt(88, lc.size512Alt.x);
            bb.putInt(92, lc.size512Alt.y);
            bb.putFloat(96, lc.ratioB);
            bb.putFloat(100, lc.ratioC);
            bb.putInt(104, panelState.mode);
            bb.putInt(108, panelState.flags);
            bb.putInt(112, panelState.level);

            // encodeAll starts at offset 116, and its result is used as the byte count to write,
            // so it is the record's end offset; loadState accepts only a 2604-byte file, so it
            // must come to 2604 for the state to load back.
            int length = ParamSerializer.encodeAll(bb, 116,
                    colorAdjustment, segments, pieceSet, brush, bt, vecs);
            boss.write(bb.array(), 0, length);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            // The buffered stream is flushed and closed before the raw stream; close errors are
            // ignored, so true is still returned if a close fails.
            if (boss != null) {
                try { boss.flush(); boss.close(); }
                catch (IOException ignored) {}
            }
            if (fo != null) {
                try { fo.close(); }
                catch (IOException ignored) {}
            }
        }
    }

    /**
     * Fills the passed objects in place. A false result can still leave them partly overwritten,
     * because each field is assigned before the later checks run.
     */
    private static boolean loadState(Context context, String stateFileName,
            LayoutCalculator lc, PanelState panelState,
            ColorAdjustment colorAdjustment,
            Segment[] segments,
            PieceSet pieceSet, Brush brush, Brush bt, Vec3[] vecs) {
        boolean success = false;

        File dataDir = new File(Dimens.getFilesDir(context), EffectTables.getFileDirName(4));
        // The marker only survives if a previous read stopped before the deletion at the end, for
        // example because the process died mid-read.
        final boolean b = dataDir.exists();
        if (b) {
            // 前回の読込が完了しなかった場合はマーカーを消して失敗とする
            context.deleteFile(EffectTables.getFileDirName(4));
            // This call does not read at all; the next call finds no marker and reads normally.
            success = false;
        } else {
            // 読込中マーカーを作成する
            FileOutputStream fo = null;
            try {
                // An empty file is enough, because only its existence is checked; failing to
                // create or close it aborts without reading.
                fo = context.openFileOutput(EffectTables.getFileDirName(4), Context.MODE_PRIVATE);
            } catch (IOException e) {
                return false;
            }
            if (fo != null)	{
                try { fo.close(); } catch (IOException e) { return false; }
            }

            FileInputStream fi = null;
            BufferedInputStream bfis = null;
            try {
                File file = new File(Dimens.getFilesDir(context), stateFileName);
                // The labeled block lets each failed check jump to cleanup with success still
                // false.
                read: {
                    if (!file.exists()) {
                        break read;
                    }
                    byte[] buf = new byte[4096];

                    fi = context.openFileInput(stateFileName);
                    bfis = new BufferedInputStream(fi);
                    // One read of up to 4096 bytes must return exactly 2604. A shorter, longer or
                    // split read rejects the file, and so does the 4-byte header from
                    // writeVersion.
                    if (bfis.read(buf, 0, 4096) != 2604) {
                        break read;
                    }


                    // wrap(buf, offset, 4) sets the position to offset, so getInt reads the
                    // big-endian bytes there, mirroring saveState's absolute puts.
                    int version = ByteBuffer.wrap(buf, 0, 4).getInt();
                    // saveState writes version 3; versions 1 and 2 are refused.
                    if (version < 3) {
                        break read;
                    }

                    lc.maxSize = ByteBuffer.wrap(buf, 4, 4).getInt();
                    lc.sizeLarge = ByteBuffer.wrap(buf, 8, 4).getInt();
                    lc.sizeMedium = ByteBuffer.wrap(buf, 12, 4).getInt();
                    lc.sizeSmall = ByteBuffer.wrap(buf, 16, 4).getInt();
                    lc.sizeTiny = ByteBuffer.wrap(buf, 20, 4).getInt();
                    lc.fitSize.x = ByteBuffer.wrap(buf, 24, 4).getInt();
                    lc.fitSize.y = ByteBuffer.wrap(buf, 28, 4).getInt();
                    lc.fitSizeAlt.x = ByteBuffer.wrap(buf, 32, 4).getInt();
                    lc.fitSizeAlt.y = ByteBuffer.wrap(buf, 36, 4).getInt();
                    lc.size1024.x = ByteBuffer.wrap(buf, 40, 4).getInt();
                    lc.size1024.y = ByteBuffer.wrap(buf, 44, 4).getInt();
                    lc.size1024Alt.x = ByteBuffer.wrap(buf, 48, 4).getInt();
                    lc.size1024Alt.y = ByteBuffer.wrap(buf, 52, 4).getInt();
                    lc.size512.x = ByteBuffer.wrap(buf, 56, 4).getInt();
                    lc.size512.y = ByteBuffer.wrap(buf, 60, 4).getInt();
                    lc.scale1024 = ByteBuffer.wrap(buf, 64, 4).getFloat();
                    lc.scale512 = ByteBuffer.wrap(buf, 68, 4).getFloat();
                    lc.scale512Alt = ByteBuffer.wrap(buf, 72, 4).getFloat();
                    lc.scaleAlt = ByteBuffer.wrap(buf, 76, 4).getFloat();
                    lc.ratioA = ByteBuffer.wrap(buf, 80, 4).getFloat();
                    lc.sizeThumb = ByteBuffer.wrap(buf, 84, 4).getInt();
                    lc.size512Alt.x = ByteBuffer.wrap(buf, 88, 4).getInt();
                    lc.size512Alt.y = ByteBuffer.wrap(buf, 92, 4).getInt();
                    lc.ratioB = ByteBuffer.wrap(buf, 96, 4).getFloat();
                    lc.ratioC = ByteBuffer.wrap(buf, 100, 4).getFloat();

                    // 範囲外の値は 0 に戻し、読込失敗とする
                    panelState.mode = ByteBuffer.wrap(buf, 104, 4).getInt();
                    // The accepted ranges are mode 0..20, flags 0..6 and level 0..21; for example,
                    // a mode of 21 becomes 0 and the read fails.
                    if (panelState.mode < 0 || panelState.mode >= 21) {
                        panelState.mode = 0;
                        break read;
                    }
                    panelState.flags = ByteBuffer.wrap(buf, 108, 4).getInt();
                    if (panelState.flags < 0 || panelState.flags >= 7) {
                        panelState.flags = 0;
                        break read;
                    }
                    panelState.level = ByteBuffer.wrap(buf, 112, 4).getInt();
                    if (panelState.level < 0 || panelState.level >= 22) {
                        panelState.level = 0;
                        break read;
                    }

                    // decodeAll reads from offset 116, where encodeAll began writing.
                    ParamSerializer.decodeAll(colorAdjustment, segments,
                            pieceSet, brush, bt, vecs, buf, 116);

                    // The order of the || checks matters: flags is bounded by
                    // getGroupValue(layer), which is called only after layer is known to
                    // be in range.
                    if (pieceSet.layer < 0 || pieceSet.layer >= EffectTables.getGroupCount()
                            || pieceSet.flags < 0 || pieceSet.flags >= EffectTables.getGroupValue(pieceSet.layer)) {
                        pieceSet.layer = 0;
                        pieceSet.flags = 0;
                        break read;
                    }
                    // As with pieceSet, the bound for brush.target is getCode(brush.source), which
                    // is reached only once source is in range; both values are zeroed together on
                    // failure.
                    if (brush.source < 0 || brush.source >= EffectTables.getCodeCount()
                            || brush.target < 0 || brush.target >= EffectTables.getCode(brush.source)) {
                        brush.source = 0;
                        brush.target = 0;
                        break read;
                    }
                    // bt gets the same two-step check, with getCountsLength and getCount.
                    if (bt.source < 0 || bt.source >= EffectTables.getCountsLength()
                            || bt.target < 0 || bt.target >= EffectTables.getCount(bt.source)) {
                        bt.source = 0;
                        bt.target = 0;
                        break read;
                    }
                    success = true;
                }
            } catch (Exception e) {
                // Any exception, including errors thrown while decoding, counts as failure; the
                // marker is still removed below.
                success = false;
            } finally {
                if (fi != null)	{
                    try { fi.close(); } catch (IOException ignored) {}
                }
                if (bfis != null) {
                    try { bfis.close(); } catch (IOException ignored) {}
                }
            }

            // The marker is removed after both success and failure, so only an interrupted read
            // leaves it behind.
            if (dataDir.exists()) {
                context.deleteFile(EffectTables.getFileDirName(4));
            }

        }
        return success;
    }

    /**
     * バージョン番号 1 だけを持つヘッダを書き込む。
     */
    public static boolean writeVersion(Context context, String stateFileName) {
        // The file ends up holding only the 4-byte value 1; loadState rejects it for both its
        // length and its version, so a later restore from this name fails.
        FileOutputStream fo = null;
        BufferedOutputStream boss = null;
        try {
            fo = context.openFileOutput(stateFileName, Context.MODE_PRIVATE);
            boss = new BufferedOutputStream(fo);
            ByteBuffer bb = ByteBuffer.allocate(4096);
            bb.putInt(0, 1);
            boss.write(bb.array(), 0, 4);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if (boss != null) {
                try { boss.flush(); boss.close(); }
                catch (IOException ignored) {}
            }
            if (fo != null) {
                try { fo.close(); }
                catch (IOException ignored) {}
            }
        }
    }
}
