/*
 * Checks that ButtonInfo equality takes in every field that differs, not only the first one
 * compared, and that a ComparisonChain's result is set by its first unequal comparison.
 */
package net.dorrilin.common.util;

import android.os.Bundle;

import net.dorrilin.widget.HomeScreenButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ComparisonChainTest
{
    /**
     * Icon, target and extras are fixed, so two buttons built here differ only in label and url.
     */
    private static HomeScreenButton.ButtonInfo button(String label, String url)
    {
        HomeScreenButton.ButtonInfo b = new HomeScreenButton.ButtonInfo();
        b.mLabel = label;
        b.mIcon = 1;
        b.mTarget = Object.class;
        b.mExtras = new Bundle();
        b.mExtras.putString("url", url);
        return b;
    }

    @Test
    public void buttonsDifferingAfterTheFirstComparisonAreNotEqual()
    {
        // ButtonInfo.equals ignores what compare returns, so the chain must keep its outcome
        assertFalse(button("Lunch", "http://a").equals(button("Lunch", "http://b")));
        // Both urls null must count as equal, while a null url against a set one must not.
        assertTrue(button("News", null).equals(button("News", null)));
        assertFalse(button("News", null).equals(button("News", "http://a")));
    }

    @Test
    public void firstDifferenceDecides()
    {
        // "a" against "a" is equal, so 1 against 2 sets a negative result, and the later "z"
        // against "a", which alone would be positive, must not change it: signum -1.
        assertEquals(-1, Integer.signum(ComparisonChain.start().compare("a", "a").compare(1, 2).compare("z", "a").result()));
    }
}
