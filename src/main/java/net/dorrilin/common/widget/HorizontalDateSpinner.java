/*
 * Draws a fixed seven-cell strip that starts at firstDate. setCurrentDate and taps re-centre the
 * strip on the chosen day, while flings shift it by seven days and leave currentDate unchanged.
 * All touch input goes through one GestureDetector. Drawing reads firstDate, currentDate, the time
 * zone and the data source each time, so every setter ends with invalidate. currentDate stays null
 * until a date is set or tapped, and until then no cell is circled.
 */
package net.dorrilin.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

/**
 * A strip of seven days around the current date: the current date is circled, today is bold,
 * days with events get a dot. A tap picks a day, a horizontal fling moves the strip by a week.
 */
public class HorizontalDateSpinner extends View
{
    public interface DataSource
    {
        boolean dateHasEvents(LocalDate date);
    }

    public interface Delegate
    {
        void onDateClicked(LocalDate date);
    }

    /**
     * DAYS / 2 is 3 in integer division, so the current date sits in the fourth cell with three
     * days on each side.
     */
    private static final int DAYS = 7;

    private DataSource dataSource;
    private Delegate delegate;
    private DateTimeZone timeZone = DateTimeZone.getDefault();
    private LocalDate currentDate;
    /**
     * Starts three days before today in the default zone, so today is in the middle cell until a
     * date is set.
     */
    private LocalDate firstDate = LocalDate.now().minusDays(DAYS / 2);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestureDetector;

    public HorizontalDateSpinner(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onDown(MotionEvent e)
            {
                // Claiming the down event is what lets the detector receive the rest of the
                // gesture; returning false would lose both taps and flings.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e)
            {
                // The cell is x times 7 over the width, truncated: on a 700 pixel strip a tap at x
                // 650 gives cell 6, the date six days after firstDate.
                LocalDate date = firstDate.plusDays((int) (e.getX() * DAYS / getWidth()));
                setCurrentDate(date);
                if (delegate != null)
                {
                    delegate.onDateClicked(date);
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
            {
                // A negative velocityX moves the strip a week forward; anything else, zero
                // included, moves it a week back.
                firstDate = firstDate.plusDays(velocityX < 0 ? DAYS : -DAYS);
                invalidate();
                return true;
            }
        });
    }

    public void setDataSource(DataSource dataSource)
    {
        this.dataSource = dataSource;
        invalidate();
    }

    public void setDelegate(Delegate delegate)
    {
        this.delegate = delegate;
    }

    public void setTimeZone(DateTimeZone timeZone)
    {
        this.timeZone = timeZone;
        invalidate();
    }

    public LocalDate getCurrentDate()
    {
        return currentDate;
    }

    public void setCurrentDate(LocalDate date)
    {
        currentDate = date;
        firstDate = date.minusDays(DAYS / 2);
        invalidate();
    }

    public void notifyDataSetChanged()
    {
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Four text heights tall: at 14sp with scaledDensity 2 the text is 28 pixels, so the strip
        // asks for 112, subject to the height spec.
        int height = (int) (textPaint.getTextSize() * 4);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        float cellWidth = getWidth() / (float) DAYS;
        float textSize = textPaint.getTextSize();
        float numberY = getHeight() / 2f + textSize;
        LocalDate today = LocalDate.now(timeZone);
        for (int i = 0; i < DAYS; i++)
        {
            LocalDate date = firstDate.plusDays(i);
            float x = cellWidth * (i + 0.5f);
            boolean current = date.equals(currentDate);
            if (current)
            {
                markPaint.setColor(Color.DKGRAY);
                // The circle is drawn first so the white day number lands on it; its centre sits a
                // third of the text size above the number's baseline.
                canvas.drawCircle(x, numberY - textSize / 3, textSize, markPaint);
            }
            // The typeface is set before both texts, so today's weekday label and its number are
            // both bold.
            textPaint.setTypeface(date.equals(today) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            textPaint.setColor(Color.GRAY);
            canvas.drawText(date.dayOfWeek().getAsShortText(), x, textSize * 1.2f, textPaint);
            textPaint.setColor(current ? Color.WHITE : Color.BLACK);
            canvas.drawText(String.valueOf(date.getDayOfMonth()), x, numberY, textPaint);
            if (dataSource != null && dataSource.dateHasEvents(date))
            {
                markPaint.setColor(Color.GRAY);
                canvas.drawCircle(x, numberY + textSize, textSize / 6, markPaint);
            }
        }
    }
}
