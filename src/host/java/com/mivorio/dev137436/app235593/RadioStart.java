/*
 * Drives the Radio19143 screen through a comma-separated script of actions taken from the
 * "actions" system property, printing a text snapshot after each action. It finishes by drawing
 * the window into a PNG. A single ServiceHost, created before the first open, delivers the intents
 * the app starts and steps the main looper. Each action ends with 300 ms of that stepping, so
 * background work has landed before the snapshot is read. Row lookup, printing and drawing all
 * force a measure and layout pass first, so view holders and sizes exist when they are read.
 */
package com.mivorio.dev137436.app235593;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start: runs the Radio19143 screen under Robolectric, its host, does the user actions given
 * in the system property "actions" and prints the screen after each; writes the window as a PNG
 * to target/radio-screen.png. Actions, separated by commas:
 * tap:ROW, longpress:ROW:ENTRY (a context-menu entry by its title), group:GROUP:ROW (the screen's
 * context-menu handler of that group for that row, e.g. 11 cache and play, 12 cache, 13 cancel
 * download, 19 delete, which no menu offers), click:VIEW_ID_NAME,
 * menu:MENU_ITEM_ID_NAME, wait:MILLIS (moves the app's clock on), pause:MILLIS (real time, for
 * network work), restart (closes the screen and opens it again, as a second start).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RadioStart {
    private ServiceHost host;
    private ActivityController<Radio19143> controller;
    private Radio19143 activity;

    @Test
    public void start() throws IOException {
        // The host must exist before open(): its constructor clears LocalBroadcastManager and
        // registers the service bindings that the activity binds to during setup.
        host = new ServiceHost();
        open();
        print("start");
        String actions = System.getProperty("actions", "");
        // An empty property splits into [""], which the length check skips. Entries are trimmed,
        // so "tap:0, wait:1000" gives "tap:0" and "wait:1000".
        for (String action : actions.split(",")) {
            if (action.trim().length() > 0) {
                perform(action.trim());
                print(action.trim());
            }
        }
        writePng(new File("target/radio-screen.png"));
    }

    private void open() {
        controller = Robolectric.buildActivity(Radio19143.class).setup();
        activity = controller.get();
        // Waits up to 10 s of real time for at least one row, then steps 300 ms more. If rows
        // never appear, runUntil returns false and opening carries on anyway.
        host.runUntil(() -> recycler().getAdapter() != null && recycler().getAdapter().getItemCount() > 0, 10000);
        host.runFor(300);
    }

    private RecyclerView recycler() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private int id(String name) {
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        // getIdentifier gives 0 for a name with no id resource, so a mistyped action name fails
        // here instead of in findViewById.
        if (id == 0) {
            throw new IllegalArgumentException("No view or menu item id " + name);
        }
        return id;
    }

    private View row(int position) {
        layout();
        // A position that has no laid-out holder, for example a row below the visible height,
        // gives null and is reported as a missing row.
        RecyclerView.ViewHolder holder = recycler().findViewHolderForAdapterPosition(position);
        if (holder == null) {
            throw new IllegalArgumentException("No row " + position);
        }
        return holder.itemView;
    }

    private void perform(String action) {
        // The limit of 3 keeps any colons inside the third part. For example, "longpress:2:Cache:
        // now" splits into "longpress", "2" and "Cache: now".
        String[] parts = action.split(":", 3);
        switch (parts[0]) {
            case "tap":
                row(Integer.parseInt(parts[1])).performClick();
                break;
            case "longpress": {
                ContextMenuBuilder menu = new ContextMenuBuilder(activity);
                row(Integer.parseInt(parts[1])).createContextMenu(menu);
                MenuItem chosen = null;
                // If several entries share the title, the last one wins. Without a third part
                // nothing matches, so the exception below is thrown.
                for (int i = 0; i < menu.size(); i++) {
                    if (parts.length > 2 && menu.getItem(i).getTitle().toString().equals(parts[2])) {
                        chosen = menu.getItem(i);
                    }
                }
                if (chosen == null) {
                    throw new IllegalArgumentException("No context-menu entry " + (parts.length > 2 ? parts[2] : ""));
                }
                activity.onContextItemSelected(chosen);
                break;
            }
            case "group":
                // A throwaway item carries GROUP as its group id and ROW as its item id. For
                // example, "group:12:3" reaches the handler as group 12, item 3, without any menu
                // offering it.
                activity.onContextItemSelected(new ContextMenuBuilder(activity)
                        .add(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), 0, action));
                break;
            case "click":
                activity.findViewById(id(parts[1])).performClick();
                break;
            case "menu": {
                Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
                // performIdentifierAction returns false when nothing handled the item. The
                // screen's own options handler then gets the item directly, and findItem may
                // return null if the toolbar menu lacks that id.
                if (!toolbar.getMenu().performIdentifierAction(id(parts[1]), 0)) {
                    activity.onOptionsItemSelected(toolbar.getMenu().findItem(id(parts[1])));
                }
                break;
            }
            case "wait":
                host.advanceClock(Long.parseLong(parts[1]));
                break;
            case "pause":
                host.runFor(Long.parseLong(parts[1]));
                break;
            case "restart":
                // Only the activity is torn down; the same host and its service instances are
                // kept. So cache and player state carry into the second start.
                controller.pause().stop().destroy();
                host.runFor(300);
                open();
                break;
            default:
                throw new IllegalArgumentException("Unknown action " + action);
        }
        // Every action, including wait and restart, ends with 300 ms of real-time stepping before
        // print() reads the screen.
        host.runFor(300);
    }

    private void layout() {
        View decor = activity.getWindow().getDecorView();
        // Reuses the window's current size, or 480 by 800 pixels when it has not been sized yet,
        // measured EXACTLY so the result does not depend on content.
        decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth() > 0 ? decor.getWidth() : 480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(decor.getHeight() > 0 ? decor.getHeight() : 800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, decor.getMeasuredWidth(), decor.getMeasuredHeight());
    }

    private static String text(View view) {
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }

    private static void texts(View view, StringBuilder out) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && text(view).length() > 0) {
            // Non-empty texts are joined with " | " in depth-first order.
            out.append(out.length() > 0 ? " | " : "").append(text(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private void print(String after) {
        layout();
        StringBuilder out = new StringBuilder("== after " + after + " ==\n");
        out.append("toolbar: ").append(activity.getSupportActionBar().getTitle()).append('\n');
        RecyclerView list = recycler();
        // A row without a holder prints empty text but can still get its cache line below.
        int count = list.getAdapter() != null ? list.getAdapter().getItemCount() : 0;
        for (int i = 0; i < count; i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            StringBuilder row = new StringBuilder();
            if (holder != null) {
                texts(holder.itemView, row);
            }
            out.append("row ").append(i).append(": ").append(row).append('\n');
            AudioCacheService cache = host.service(AudioCacheService.class);
            String url = ((PlaylistAdapter) list.getAdapter()).playlist.getUrl(i);
            // Adds a line only for URLs the cache service reports, with "(no file)" when the
            // recorded path does not exist on disk.
            if (cache.isDownloaded(url)) {
                CacheItem item = cache.getItem(url);
                out.append("  cached: ").append(item.status).append(item.pinned ? ", pinned " : " ")
                        .append(cache.getPath(url)).append(new File(cache.getPath(url)).exists() ? "" : " (no file)").append('\n');
            }
        }
        out.append("track: ").append(text(activity.findViewById(R.id.track_title))).append('\n');
        View time = activity.findViewById(R.id.time_current);
        out.append("time: ").append(text(time)).append(time.getVisibility() == View.VISIBLE ? "" : " (hidden)").append('\n');
        // Shows "pause" when the pause view is visible, and "play" otherwise.
        out.append("button: ").append(activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "pause" : "play").append('\n');
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is examined, and only while it is still showing.
        if (dialog != null && dialog.isShowing()) {
            StringBuilder shown = new StringBuilder();
            texts(dialog.getWindow().getDecorView(), shown);
            out.append("dialog: ").append(shown).append('\n');
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        System.out.print(out);
    }

    private void writePng(File file) throws IOException {
        layout();
        View decor = activity.getWindow().getDecorView();
        // Uses the decor size just set by layout(), so the bitmap is never zero-sized.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Creates the target folder when it is absent. PNG is lossless, so the quality argument
        // 100 has no effect.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to " + file.getAbsolutePath());
    }
}
