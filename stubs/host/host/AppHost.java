// Stands for the Android device: starts the app under Robolectric the way Android would (the
// application class and the launcher activity from the manifest), with the stand-in sites up, and
// lets a person use it from a terminal: it prints the screen and reads commands (see README).
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import drag116.com.vincheck.EnterVINActivity;
import sites.StandInSites;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSSLCertificateSocketFactory.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private final Map<Bitmap, File> images = new IdentityHashMap<>();

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(AppHost.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        StandInSites.start();
        screens.push(Robolectric.buildActivity(EnterVINActivity.class).setup());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line = "";
        while (line != null && !line.equals("quit")) {
            try {
                command(line.trim());
            } catch (RuntimeException e) {
                System.out.println("! " + e.getMessage());
            }
            settle();
            print();
            System.out.print("> ");
            System.out.flush();
            line = in.readLine();
        }
    }

    private Activity top() {
        return screens.peek().get();
    }

    private Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private View root() {
        Dialog dialog = dialog();
        return dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    private void command(String line) {
        String word = line.split(" ", 2)[0];
        String rest = line.length() > word.length() ? line.substring(word.length() + 1) : "";
        List<View> views = new ArrayList<>();
        collect(root(), views);
        if (word.equals("type") || word.equals("enter")) {
            for (View view : views) {
                if (view instanceof EditText) {
                    EditText field = (EditText) view;
                    if (word.equals("type")) {
                        field.setText(rest);
                    } else {
                        // The Enter key goes to the first visible text field, while on a device it
                        // goes to the focused view.
                        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
                        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
                    }
                    return;
                }
            }
            throw new IllegalStateException("no text field here");
        } else if (word.equals("tap")) {
            for (View view : views) {
                if (view instanceof ListView) {
                    ListView list = (ListView) view;
                    for (int i = 0; i < list.getCount(); i++) {
                        View row = list.getAdapter().getView(i, null, list);
                        if (text(row).startsWith(rest)) {
                            if (!list.performItemClick(row, i, list.getItemIdAtPosition(i)))
                                row.performClick();
                            return;
                        }
                    }
                }
                if (view instanceof Button && ((Button) view).getText().toString().startsWith(rest)) {
                    view.performClick();
                    return;
                }
            }
            throw new IllegalStateException("nothing to tap reads " + rest);
        } else if (word.equals("back")) {
            // Back on a screen destroys it directly without running its onBackPressed, and it does
            // nothing on the last screen, where a device would finish that screen.
            if (dialog() != null) {
                // cancel() is called even on a dialog set as not cancelable, while a device's back
                // press cancels only a cancelable dialog.
                dialog().cancel();
            } else if (screens.size() > 1) {
                // as on a device, the screen below comes back to the front
                screens.pop().pause().stop().destroy();
                screens.peek().restart().start().resume();
            }
        } else if (!word.isEmpty()) {
            throw new IllegalStateException("unknown command: " + line + " (commands: type TEXT, enter, tap TEXT, back, quit)");
        }
    }

    /** Runs the main looper until the screen stays the same and no progress overlay shows. */
    private void settle() throws Exception {
        String before = null;
        int same = 0;
        for (int i = 0; i < 600 && same < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(top()).getNextStartedActivity();
            if (next != null) {
                screens.peek().pause().stop();
                // Intent flags and launch modes are ignored, so every start pushes a new screen,
                // unlike a device, which honours them.
                screens.push(Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                        .setup());
            }
            String now = screen(false);
            same = now.equals(before) && !now.contains("[progress]") ? same + 1 : 0;
            before = now;
            Thread.sleep(25);
        }
    }

    private void print() {
        System.out.println("==== " + top().getClass().getSimpleName());
        System.out.print(screen(true));
    }

    private String screen(boolean saveImages) {
        StringBuilder out = new StringBuilder();
        List<View> views = new ArrayList<>();
        collect(top().getWindow().getDecorView(), views);
        describe(views, out, saveImages);
        if (dialog() != null) {
            out.append("---- dialog\n");
            views.clear();
            collect(dialog().getWindow().getDecorView(), views);
            describe(views, out, saveImages);
        }
        return out.toString();
    }

    private static void collect(View view, List<View> views) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        views.add(view);
        // a list's rows are read from its adapter
        if (view instanceof ViewGroup && !(view instanceof ListView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                collect(group.getChildAt(i), views);
        }
    }

    private static String text(View view) {
        StringBuilder text = new StringBuilder();
        List<View> views = new ArrayList<>();
        collect(view, views);
        for (View v : views)
            if (v instanceof TextView && ((TextView) v).getText().length() > 0)
                text.append(text.length() > 0 ? " / " : "").append(((TextView) v).getText());
        return text.toString();
    }

    private void describe(List<View> views, StringBuilder out, boolean saveImages) {
        for (View view : views) {
            if (view.getId() == drag116.com.vincheck.R.id.layoutProgressBar) {
                out.append("[progress] ").append(text(view)).append('\n');
                return;
            } else if (view instanceof EditText) {
                out.append("[field: ").append(((EditText) view).getText()).append("] ")
                        .append(((EditText) view).getHint() == null ? "" : ((EditText) view).getHint()).append('\n');
            } else if (view instanceof Button) {
                out.append("[").append(((Button) view).getText()).append("]\n");
            } else if (view instanceof ListView) {
                ListView list = (ListView) view;
                for (int i = 0; i < list.getCount(); i++)
                    out.append("  ").append(text(list.getAdapter().getView(i, null, list)).replace("\n", " | ")).append('\n');
            } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                out.append(((TextView) view).getText()).append('\n');
            } else if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
                out.append("[image]");
                Bitmap bitmap = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
                if (saveImages && !images.containsKey(bitmap)) {
                    File file = new File("target/screen-image-" + (images.size() + 1) + ".png");
                    try (FileOutputStream png = new FileOutputStream(file)) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
                        images.put(bitmap, file);
                    } catch (Exception e) {
                        out.append(" (not saved: ").append(e.getMessage()).append(')');
                    }
                }
                if (images.containsKey(bitmap))
                    out.append(' ').append(images.get(bitmap).getAbsolutePath());
                out.append('\n');
            }
        }
    }
}
