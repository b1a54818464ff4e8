/*
 * Puts a LocalDate API on top of MonthView's year, month and day integers. setMonth both moves the
 * grid and asks the data source about each day of the month, so markers appear only once a data
 * source is set. setDataSource therefore repeats the marking for the current month. The view
 * registers itself as MonthView's selection listener and forwards taps to the delegate. The locale
 * receiver only invalidates, and MonthView does the redrawing.
 */
package net.dorrilin.common.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import net.dorrilin.widget.MonthView;

import org.joda.time.LocalDate;

/**
 * MonthView driven by LocalDate: the data source marks the days with events, taps go to the
 * delegate, and a locale change redraws the month.
 */
public class CalendarMonthView extends MonthView implements MonthView.DaySelectionListener
{
    public interface CalendarMonthViewDelegate
    {
        void dateSelected(LocalDate date);
    }

    public interface CalendarMonthViewDataSource
    {
        boolean dateHasEvents(LocalDate date);
    }

    /**
     * After the constructor this is the first day of the shown month, because setMonth normalizes
     * it; setDataSource reuses it.
     */
    private LocalDate month;
    private CalendarMonthViewDelegate delegate;
    private CalendarMonthViewDataSource dataSource;

    private final BroadcastReceiver localeReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            invalidate();
        }
    };

    public CalendarMonthView(Context context, LocalDate month)
    {
        super(context);
        setListener(this);
        setMonth(month);
    }

    public void setDelegate(CalendarMonthViewDelegate delegate)
    {
        this.delegate = delegate;
    }

    public void setDataSource(CalendarMonthViewDataSource dataSource)
    {
        this.dataSource = dataSource;
        setMonth(month);
    }

    /**
     * Shows the month of the given date, marking the days the data source reports events for.
     */
    public void setMonth(LocalDate date)
    {
        month = date.withDayOfMonth(1);
        // LocalDate months run from 1 to 12 and MonthView is given the month minus one, so a date
        // in March reaches MonthView as 2.
        setMonth(month.getYear(), month.getMonthOfYear() - 1);
        // Walks from the 1st until plusDays rolls into the next month, asking about every day
        // once; with no data source the loop never runs.
        for (LocalDate day = month; dataSource != null && day.getMonthOfYear() == month.getMonthOfYear(); day = day.plusDays(1))
        {
            if (dataSource.dateHasEvents(day))
            {
                addEventToDay(day.getDayOfMonth());
            }
        }
    }

    public void setSelectedDate(LocalDate date)
    {
        // Only the day of month is passed on, so the date is taken to lie in the shown month.
        setSelectedDay(date.getDayOfMonth());
    }

    @Override
    public void onDaySelected(int year, int month, int day)
    {
        if (delegate != null)
        {
            delegate.dateSelected(new LocalDate(year, month, day));
        }
    }

    public void registerLocaleChanged(Context context)
    {
        context.registerReceiver(localeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
    }

    public void unregisterLocaleChanged(Context context)
    {
        context.unregisterReceiver(localeReceiver);
    }
}
