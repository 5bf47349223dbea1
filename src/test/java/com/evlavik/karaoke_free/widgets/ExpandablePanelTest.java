/*
 * Robolectric test of a panel inflated from the preferences_category layout. It starts collapsed
 * at content height 0 and expands to the content's 120-pixel child. This holds both for clicks on
 * its title handle and for expand() and collapse(). Each step lets 700 ms of frames pass, so the
 * animation finishes before the height is read.
 */
package com.evlavik.karaoke_free.widgets;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.evlavik.karaoke_free.Host;
import com.evlavik.karaoke_free.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The options categories and web search sections: a handle that opens and closes the content. */
@RunWith(RobolectricTestRunner.class)
public class ExpandablePanelTest {

	@Before
	public void setUp() {
		Host.reset();
	}

	@Test
	public void handleAndCallsExpandToTheContentHeightAndCollapseToNothing() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		ExpandablePanel panel = (ExpandablePanel) a.getLayoutInflater().inflate(R.layout.preferences_category, null);
		LinearLayout content = (LinearLayout) panel.findViewById(R.id.preference_category_expander_content);
		// One 120-pixel child gives a known expanded height to check.
		content.addView(new View(a), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 120));
		a.setContentView(panel);
		Host.idle();
		View handle = panel.findViewById(R.id.preference_category_title);
		assertEquals(0, content.getHeight());

		handle.performClick();
		Host.frames(a, 700);
		assertEquals(120, content.getHeight());
		handle.performClick();
		Host.frames(a, 700);
		assertEquals(0, content.getHeight());

		panel.expand();
		Host.frames(a, 700);
		// A second expand() on an open panel keeps it at 120, so it does not toggle like the
		// handle.
		panel.expand();
		Host.frames(a, 700);
		assertEquals(120, content.getHeight());
		panel.collapse();
		Host.frames(a, 700);
		assertEquals(0, content.getHeight());
	}
}
