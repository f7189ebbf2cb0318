package com.nordebex.wallpaper;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.nordebex.wallpaper.activity.MainActivity;
import com.nordebex.wallpaper.fragment.SettingsAutoChangeFragment;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The main screen's rules: the menu and action bar marks, and the intents that reopen it. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@ClassRule
	public static final ExternalResource server = Host.server();

	@Test
	public void marksAndReopeningIntents() throws Exception {
		MainActivity main = Host.startMain();
		// new replies and messages mark their menu rows; the action bar shows the sum
		main.setMarkFeedback("2");
		main.setMarkMsgCenter("3");
		TextView mark = (TextView) main.getSupportActionBar().getCustomView().findViewById(R.id.mark);
		assertEquals("5", mark.getText().toString());
		assertEquals("2", rowMark(main, R.string.menu_feedback));
		assertEquals("3", rowMark(main, R.string.menu_msgcenter));
		main.setMarkMsgCenter(null);
		assertEquals("2", mark.getText().toString());
		assertEquals("", rowMark(main, R.string.menu_msgcenter));
		main.setMarkFeedback(null);
		assertEquals(View.GONE, mark.getVisibility());

		// the auto-change tip's button opens the settings of the timed change
		reopen(main, new Intent(main, MainActivity.class).putExtra("settings.auto", true));
		assertTrue(Host.content(main) instanceof SettingsAutoChangeFragment);

		// a day away: the main screen reloads everything from the splash
		reopen(main, new Intent(main, MainActivity.class).putExtra("restart", true));
		assertTrue(main.isFinishing());
		Intent next = Shadows.shadowOf(main).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
	}

	// CLEAR_TOP | SINGLE_TOP brings the running main screen to the front with the new intent
	private static void reopen(MainActivity main, Intent intent) throws Exception {
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		ReflectionHelpers.callInstanceMethod(main, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
		main.getSupportFragmentManager().executePendingTransactions();
	}

	// the shown mark of the menu row with the given title, "" when hidden
	private static String rowMark(MainActivity main, int title) {
		TextView mark = (TextView) Host.menuRow(main, title).findViewById(R.id.text2);
		return mark.getVisibility() == View.VISIBLE ? mark.getText().toString() : "";
	}
}
