package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part of a start under Robolectric: launches an intent as the system would, runs the
 * main looper while the app works (network replies, delays), follows each activity the app starts
 * inside itself, and reports what the screen shows. Intents that leave the app are collected.
 */
public class Launcher {
    public final List<Intent> outside = new ArrayList<>();
    public Activity current;

    /** The manifest's launcher activity, as a tap on the app's icon starts it. */
    public static Intent launcherIntent() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Starts the intent and runs the app until no new screen opens for quietMillis (real time). */
    public Activity launch(Intent intent, long quietMillis) {
        open(intent);
        run(quietMillis);
        return current;
    }

    /** Runs the app until the given screen is on top (true), or gives up after timeoutMillis. */
    public boolean runUntil(Class<? extends Activity> screen, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!screen.isInstance(current) && System.currentTimeMillis() < end) run(200);
        return screen.isInstance(current);
    }

    /** Runs the main looper, following the screens the app opens, until it is quiet. */
    public void run(long quietMillis) {
        Application app = RuntimeEnvironment.getApplication();
        long since = System.currentTimeMillis();
        while (System.currentTimeMillis() - since < quietMillis) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                open(next);
                since = System.currentTimeMillis();
            }
        }
    }

    private void open(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info != null && app.getPackageName().equals(info.activityInfo.packageName))
                component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        if (component == null || !app.getPackageName().equals(component.getPackageName())) {
            outside.add(intent);
            System.out.println("[start] opens outside the app: " + intent);
            return;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
            current = Robolectric.buildActivity(type, intent).setup().get();
            System.out.println("[start] screen: " + type.getSimpleName());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** The toolbar title, the texts shown, a closed drawer's items and an open dialog's items, one per line. */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder("screen " + activity.getClass().getSimpleName() + "\n");
        walk(activity.getWindow().getDecorView(), out, false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("dialog:\n");
            walk(dialog.getWindow().getDecorView(), out, false);
        }
        return out.toString();
    }

    /** Inside a closed drawer (laid out, not shown) the visible-flagged views are told as drawer items. */
    private static void walk(View view, StringBuilder out, boolean closedDrawer) {
        if (closedDrawer ? view.getVisibility() == View.GONE : !view.isShown()) return;
        if (view instanceof Toolbar && ((Toolbar) view).getTitle() != null)
            out.append("toolbar: ").append(((Toolbar) view).getTitle()).append('\n');
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
                out.append("item: ").append(list.getAdapter().getItem(i)).append('\n');
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(closedDrawer ? "drawer: " : "text: ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                boolean drawer = view instanceof DrawerLayout && ((DrawerLayout.LayoutParams) child.getLayoutParams()).gravity != Gravity.NO_GRAVITY;
                walk(child, out, closedDrawer || drawer && !((DrawerLayout) view).isDrawerOpen(child));
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }
}
