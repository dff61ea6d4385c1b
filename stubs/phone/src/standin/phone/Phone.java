// Stand-in for a phone: runs the app on Robolectric and takes one command a line from standard input
// (show, type ID TEXT, tap ID-or-text, menu ID, back, wait [s], shot FILE.png, quit).
package standin.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Not a test: `java -cp <test class path> standin.phone.Phone` (or org.junit.runner.JUnitCore standin.phone.Phone).
 * Only the phone's own lines go to standard output; the app's and Robolectric's go to standard error.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class Phone {
	private static final PrintStream OUT = System.out;
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private int toastsSeen;
	private long clock;

	public static void main(String[] args) {
		Result result = new JUnitCore().run(Phone.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		PrintStream saved = System.out;
		System.setOut(System.err);
		try {
			launch();
			boolean prompt = System.console() != null;
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			while (true) {
				OUT.print(prompt ? "> " : "");
				OUT.flush();
				String line = in.readLine();
				if (line == null || line.trim().equals("quit")) {
					break;
				}
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				if (!prompt) {
					OUT.println("> " + line);
				}
				try {
					command(line);
				} catch (Throwable e) {
					e.printStackTrace();
					OUT.println("error: " + e);
				}
			}
		} finally {
			System.setOut(saved);
		}
	}

	private void command(String line) throws Exception {
		String before = where();
		String[] w = line.split("\\s+", 3);
		String arg = line.contains(" ") ? line.substring(line.indexOf(' ') + 1).trim() : "";
		switch (w[0]) {
			case "show": show(); break;
			case "type": type(w[1], w.length > 2 ? w[2] : ""); break;
			case "tap": tap(arg); break;
			case "menu": menu(arg); break;
			case "back": back(); break;
			case "wait": settle(arg.isEmpty() ? 2000 : (long) (Double.parseDouble(arg) * 1000)); break;
			case "shot": shot(arg); break;
			default: OUT.println("commands: show, type ID TEXT, tap ID-or-text, menu ID, back, wait [s], shot FILE.png, quit");
		}
		settle(200);
		if (!where().equals(before)) {
			OUT.println("(now " + where() + ")");
		}
	}

	/** The foreground activity and dialog, in short. */
	private String where() {
		Dialog dialog = dialog();
		return top().getClass().getSimpleName() + (dialog != null ? " + " + dialog.getClass().getSimpleName() : "");
	}

	// --- the activities the app starts and finishes ---

	private Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	private void launch() {
		Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		start(intent);
		settle(300);
	}

	private void start(Intent intent) {
		// Only activities in the app's own package open; an intent for another app is dropped with
		// a message, whereas Android would start that app.
		if (intent.getComponent() == null) {
			ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
			if (info == null || !info.activityInfo.packageName.equals(app().getPackageName())) {
				OUT.println("(the phone has no app for " + intent + ")");
				return;
			}
			intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		}
		Class<? extends Activity> type;
		try {
			type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			OUT.println("(no activity " + intent.getComponent().getClassName() + ")");
			return;
		}
		// Only CLEAR_TASK, CLEAR_TOP and SINGLE_TOP shape this stack. Launch modes in the manifest
		// and other flags are ignored, and CLEAR_TASK clears even without NEW_TASK, unlike
		// Android, where it works only together with NEW_TASK.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
			while (!stack.isEmpty()) {
				close(stack.size() - 1);
			}
		} else if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (int i = stack.size() - 1; i >= 0; i--) {
				if (stack.get(i).get().getClass() == type) {
					while (stack.size() > i + 1) {
						close(stack.size() - 1);
					}
					if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
						stack.get(i).newIntent(intent);
						stack.get(i).restart().resume();
						return;
					}
					close(i);
					break;
				}
			}
		}
		ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (below != null && !below.get().isFinishing()) {
			below.pause();
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
		stack.add(controller);
		shadowOf(controller.get()).setIsTaskRoot(stack.size() == 1);
		controller.setup();
		if (below != null && !below.get().isFinishing()) {
			below.stop();
		}
	}

	private void close(int i) {
		ActivityController<? extends Activity> controller = stack.remove(i);
		Activity activity = controller.get();
		if (!activity.isDestroyed()) {
			if (i == stack.size()) {
				controller.pause();
			}
			controller.stop().destroy();
		}
	}

	/** Runs the main looper (its clock following the real one) and follows started and finished activities. */
	private void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			long now = System.currentTimeMillis();
			// The looper clock follows real time but gains at most one second per pass and stands
			// still while a command is awaited. So delayed work lags behind the wall clock, unlike
			// a device, where time keeps running.
			long step = clock == 0 ? 0 : Math.min(Math.max(now - clock, 0), 1000);
			clock = now;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
			boolean changed = true;
			while (changed) {
				changed = false;
				Intent intent;
				while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
					start(intent);
					changed = true;
				}
				for (int i = stack.size() - 1; i >= 0; i--) {
					if (stack.get(i).get().isFinishing()) {
						boolean wasTop = i == stack.size() - 1;
						close(i);
						changed = true;
						if (wasTop && !stack.isEmpty()) {
							stack.get(stack.size() - 1).restart().resume();
						}
					}
				}
				shadowOf(Looper.getMainLooper()).idle();
			}
			if (stack.isEmpty()) {
				// When the last activity finishes the app is launched again, where a phone would
				// return to its home screen.
				OUT.println("(the app closed; the phone starts it again)");
				launch();
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		} while (System.currentTimeMillis() < end);
	}

	// --- what is on the screen ---

	/** The dialog shown over the foreground activity, or null. */
	private Dialog dialog() {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			Dialog dialog = dialogs.get(i);
			if (dialog.isShowing() && activityOf(dialog.getContext()) == top()) {
				return dialog;
			}
		}
		return null;
	}

	private static Activity activityOf(Context context) {
		while (context instanceof ContextWrapper && !(context instanceof Activity)) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		return context instanceof Activity ? (Activity) context : null;
	}

	private View screen() {
		Dialog dialog = dialog();
		return (dialog != null ? dialog.getWindow() : top().getWindow()).getDecorView();
	}

	private String idName(View view) {
		if (view.getId() == View.NO_ID || view.getId() == 0) {
			return null;
		}
		try {
			String name = view.getResources().getResourceName(view.getId());
			String entry = name.substring(name.indexOf('/') + 1);
			return name.startsWith(app().getPackageName() + ":") ? entry : "android:" + entry;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static String text(View view) {
		CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
		return text == null ? "" : text.toString();
	}

	private void show() {
		Activity activity = top();
		Dialog dialog = dialog();
		OUT.println("screen: " + where() + " \"" + activity.getTitle() + "\"");
		if (ShadowToast.shownToastCount() > toastsSeen) {
			toastsSeen = ShadowToast.shownToastCount();
			OUT.println("toast: \"" + ShadowToast.getTextOfLatestToast() + "\"");
		}
		list(screen(), "  ", new HashMap<String, Integer>());
		if (dialog == null) {
			StringBuilder items = new StringBuilder();
			Menu menu = optionsMenu(activity);
			for (int i = 0; i < menu.size(); i++) {
				MenuItem item = menu.getItem(i);
				if (item.isVisible()) {
					items.append(" ").append(idName(item.getItemId())).append(" \"").append(item.getTitle()).append("\"")
							.append(item.isEnabled() ? "" : " disabled").append(";");
				}
			}
			if (items.length() > 0) {
				OUT.println("  menu:" + items);
			}
		}
	}

	/** Lists the visible views; the second and later views with one id name are shown as NAME#2, NAME#3, ... */
	private void list(View view, String indent, Map<String, Integer> seen) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		ViewParent parent = view.getParent();
		if (parent instanceof AdapterView) {
			OUT.println(indent + "row " + ((AdapterView<?>) parent).getPositionForView(view) + ":");
			indent = indent + "  ";
		}
		String id = idName(view);
		String text = text(view);
		if (view instanceof TextView && ((TextView) view).getTransformationMethod() instanceof PasswordTransformationMethod) {
			text = text.replaceAll(".", "*");
		}
		if ("android:action_bar_container".equals(id)) {
			return; // the title is in the screen line, the menu in the menu line
		}
		if (id != null && !id.startsWith("android:") || !text.isEmpty()) {
			StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
			if (id != null) {
				seen.merge(id, 1, Integer::sum);
				line.append(" ").append(id).append(seen.get(id) > 1 ? "#" + seen.get(id) : "");
			}
			line.append(text.isEmpty() ? "" : " \"" + text.replace("\n", "\\n") + "\"");
			if (text.isEmpty() && view instanceof TextView && ((TextView) view).getHint() != null) {
				line.append(" hint \"").append(((TextView) view).getHint()).append("\"");
			}
			line.append(view.isEnabled() ? "" : " disabled");
			if (view instanceof Checkable) {
				line.append(((Checkable) view).isChecked() ? " checked" : " unchecked");
			}
			OUT.println(line);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				list(group.getChildAt(i), indent, seen);
			}
		}
	}

	private String idName(int id) {
		try {
			return app().getResources().getResourceEntryName(id);
		} catch (RuntimeException e) {
			return String.valueOf(id);
		}
	}

	/** Collects the visible views whose id name (or text) is the given one. */
	private void find(View view, String key, boolean byText, List<View> found) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (byText ? text(view).trim().equalsIgnoreCase(key) : key.equals(idName(view))) {
			found.add(view);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				find(group.getChildAt(i), key, byText, found);
			}
		}
	}

	/** The visible view with the given id name, or else text; NAME#N is the Nth one. */
	private View find(String key) {
		int n = 1;
		String name = key;
		if (key.matches(".*#\\d+")) {
			n = Integer.parseInt(key.substring(key.lastIndexOf('#') + 1));
			name = key.substring(0, key.lastIndexOf('#'));
		}
		List<View> views = new ArrayList<>();
		find(screen(), name, false, views);
		if (views.isEmpty()) {
			find(screen(), name, true, views);
		}
		View found = n >= 1 && n <= views.size() ? views.get(n - 1) : null;
		if (found == null) {
			OUT.println("(nothing on the screen is " + key + ")");
		} else if (!found.isEnabled()) {
			OUT.println("(" + key + " is disabled)");
			return null;
		}
		return found;
	}

	// --- the user's actions ---

	private void type(String key, String text) {
		View view = find(key);
		if (view instanceof TextView) {
			view.requestFocus();
			((TextView) view).setText(text);
		} else if (view != null) {
			OUT.println("(" + key + " takes no text)");
		}
	}

	private void tap(String key) {
		View found = find(key);
		for (View view = found; view != null; ) {
			if (view.hasOnClickListeners() || view instanceof Checkable) {
				view.performClick();
				return;
			}
			ViewParent parent = view.getParent();
			if (parent instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) parent;
				int position = list.getPositionForView(view);
				list.performItemClick(view, position, list.getItemIdAtPosition(position));
				return;
			}
			view = parent instanceof View ? (View) parent : null;
		}
		if (found != null) {
			found.performClick();
		}
	}

	private Menu optionsMenu(Activity activity) {
		RoboMenu menu = new RoboMenu(activity);
		if (activity.onCreateOptionsMenu(menu)) {
			activity.onPrepareOptionsMenu(menu);
		} else {
			menu.clear();
		}
		return menu;
	}

	private void menu(String key) {
		Activity activity = top();
		Menu menu = optionsMenu(activity);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (idName(item.getItemId()).equals(key) && item.isVisible()) {
				if (item.isEnabled()) {
					activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
				} else {
					OUT.println("(" + key + " is disabled)");
				}
				return;
			}
		}
		OUT.println("(the menu has no " + key + ")");
	}

	private void back() {
		Dialog dialog = dialog();
		for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
			KeyEvent event = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
			if (dialog != null) {
				dialog.dispatchKeyEvent(event);
			} else {
				top().dispatchKeyEvent(event);
			}
		}
	}

	private void shot(String file) throws Exception {
		View decor = top().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		decor.draw(canvas);
		Dialog dialog = dialog();
		if (dialog != null) {
			View window = dialog.getWindow().getDecorView();
			// Any dialog is drawn centred over a dimmed copy of the activity, whatever gravity or
			// position its window asks for.
			canvas.drawARGB(0x99, 0, 0, 0);
			canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
			window.draw(canvas);
		}
		try (OutputStream out = new FileOutputStream(new File(file))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		OUT.println("(" + bitmap.getWidth() + "x" + bitmap.getHeight() + " screenshot in " + file + ")");
	}
}
