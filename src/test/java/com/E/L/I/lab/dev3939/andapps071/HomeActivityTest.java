/*
 * Checks two things. Launching the app opens the home screen with the app name as title and one
 * list row per entry of home_screen_classes. AndromoActivity.ActivityChecker accepts or rejects a
 * screen by the Up parent names it declares and the style name passed in.
 */
package com.E.L.I.lab.dev3939.andapps071;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /** A screen whose Up parents are the given class names. */
    public static class ParentScreen extends AndromoActivity {
        /**
         * Static so a test can change the parents before each isReachable call on an already built
         * screen.
         */
        static String[] parents;

        @Override
        public String[] getParentClassNamesArray() {
            return parents;
        }
    }

    @Test
    public void launcherIntentOpensHomeWithTitleAndList() throws Exception {
        Activity activity = AppStart.launch();

        assertTrue(activity instanceof HomeActivity);
        assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());
        ListView list = activity.findViewById(R.id.home_list);
        assertNotNull(list);
        assertEquals(activity.getResources().getStringArray(R.array.home_screen_classes).length, list.getCount());
    }

    @Test
    public void checkerAcceptsOnlyDeclaredParents() {
        ParentScreen screen = Robolectric.buildActivity(ParentScreen.class).get();
        AndromoActivity.ActivityChecker checker = new AndromoActivity.ActivityChecker();

        // The parents from activity_000_classes make the screen reachable under material but not
        // under holo.
        ParentScreen.parents = screen.getResources().getStringArray(R.array.activity_000_classes);
        assertTrue(checker.isReachable(screen, "material"));
        assertFalse(checker.isReachable(screen, "holo"));

        // A list holding an empty name, the screen itself and a class that does not exist must be
        // rejected.
        ParentScreen.parents = new String[] {"", ParentScreen.class.getName(), "com.example.Missing"};
        assertFalse(checker.isReachable(screen, "material"));
    }
}
