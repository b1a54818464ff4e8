/*
 * Drives the month calendar and the horizontal date spinner with taps at fixed pixel positions and
 * checks which dates reach each widget's delegate. Each view is laid out at a known size before
 * tapping, so a tap position maps to one day cell.
 */
package net.dorrilin.common.widget;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DateViewsTest
{
    /**
     * A down and an up at the same point, 50 ms apart, make one complete tap for the view's touch
     * handling.
     */
    private static void tap(View view, float x, float y)
    {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void aTappedDayReachesTheDelegateAsADateOfItsMonth()
    {
        final List<LocalDate> selected = new ArrayList<>();
        // The date given is the 17th, but the grid shown is all of February 2026.
        CalendarMonthView view = new CalendarMonthView(RuntimeEnvironment.getApplication(), new LocalDate(2026, 2, 17));
        view.setDelegate(new CalendarMonthView.CalendarMonthViewDelegate()
        {
            @Override
            public void dateSelected(LocalDate date)
            {
                selected.add(date);
            }
        });
        // Without a layout the view has zero size and no tap could land on a day cell.
        view.layout(0, 0, 700, 700);

        // February 2026 starts on a Sunday: the second week row holds the 8th to the 14th, the
        // fifth row the first days of March.
        tap(view, 0.35f * 700, 0.3f * 700);
        // The x values 245 and 35 fall in the third and first of seven columns on a 700 px row,
        // the Tuesday and the Sunday, which gives the 10th and the 1st.
        tap(view, 0.05f * 700, 0.75f * 700);
        // The trailing cell in March reaches the delegate as its own March date, not as a February
        // day.
        assertEquals(Arrays.asList(new LocalDate(2026, 2, 10), new LocalDate(2026, 3, 1)), selected);
    }

    @Test
    public void aTappedSpinnerDayBecomesCurrentAndReachesTheDelegate()
    {
        final List<LocalDate> clicked = new ArrayList<>();
        HorizontalDateSpinner spinner = new HorizontalDateSpinner(RuntimeEnvironment.getApplication(), null);
        // The spinner's cells are counted out from this date, which sits in the middle cell.
        spinner.setCurrentDate(new LocalDate(2026, 2, 17));
        spinner.setDelegate(new HorizontalDateSpinner.Delegate()
        {
            @Override
            public void onDateClicked(LocalDate date)
            {
                clicked.add(date);
            }
        });
        // 700 px across seven cells makes each cell 100 px wide.
        spinner.layout(0, 0, 700, 100);

        // Seven days with the current one in the middle: the last cell is three days later.
        tap(spinner, 650, 50);
        // x = 650 falls in the seventh cell, three past the middle one: the 17th plus three is the
        // 20th.
        assertEquals(Arrays.asList(new LocalDate(2026, 2, 20)), clicked);
        // A tap also moves the spinner's current date, not only notifying the delegate.
        assertEquals(new LocalDate(2026, 2, 20), spinner.getCurrentDate());
    }
}
