/*
 * Draws a one-month calendar grid in a unit coordinate space stretched to the view's size, and
 * turns taps into day selections reported through DaySelectionListener. An Android
 * MonthDisplayHelper holds the displayed month and supplies the six-row, seven-column grid of day
 * numbers, including spill-over days from the neighbouring months. The draw methods and the tap
 * handler index the same COLS/ROWS boundaries and DAYS/WEEKS centres, so the cell a tap resolves
 * to is the cell drawn at that spot. Callers change the month with setMonth and then mark days
 * with addEventToDay.
 */
package net.dorrilin.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.MonthDisplayHelper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.melnofen.community.wcasd.R;

import org.joda.time.DateTime;

public class MonthView extends View implements GestureDetector.OnGestureListener {

	/**
	 * Edges of the drawing area as fractions of the view, because onDraw scales the canvas so that
	 * (0,0) to (1,1) covers the whole view.
	 */
	private final float LEFT = 0.01F;
	private final float RIGHT = 0.99F;
	private final float TOP = 0.0F;
	private final float BOTTOM = 1.0F;

	/**
	 * Eight column boundaries enclose seven day columns; column 0 spans 0.01 to 0.143. ROWS[0] is
	 * the bottom of the weekday header band, and the other values bound six week rows, so row r
	 * lies between ROWS[r] and ROWS[r+1].
	 */
	private final float[] COLS = { LEFT, 0.143F, 0.286F, 0.428F, 0.571F, 0.714F, 0.847F, RIGHT };
	private final float[] ROWS = { 0.07F, 0.225F, 0.380F, 0.535F, 0.690F, 0.845F, BOTTOM };

	/**
	 * Horizontal centres of the seven columns (text is centre-aligned) and text baselines of the
	 * six week rows; DAYS[0]=0.0714 sits midway in column 0.
	 */
	private final float[] DAYS = { 0.0714F, 0.214F, 0.357F, 0.500F, 0.643F, 0.786F, 0.918F };
	private final float[] WEEKS = { 0.167F, 0.322F, 0.477F, 0.632F, 0.787F, 0.942F };

	private GestureDetector swipe_detector;
	private DateTime today;
	private MonthDisplayHelper helper;
	/**
	 * Set in initDrawingTools to 0.2 divided by the bitmap's pixel width, so the bitmap drawn
	 * through mtx_today spans 0.2 of the unit width; a 100-pixel-wide bitmap gets 0.002.
	 */
	private float ic_today_scale;
	/**
	 * One flag per day of the displayed month, at index day-1; setMonth recreates it so its length
	 * matches the helper's month.
	 */
	private boolean[] events;

	// --- Grahics Assets --- //
	private Bitmap ic_today;
	private Paint paintTodayBackground;
	private Paint paintSelectedBackground;
	private Paint paintSelectedText;
	private Paint paintDaysOfTheWeek;
	private Paint paintGray;
	private Paint paintMediumBlack;
	private Paint paintThinBlack;
	private Paint paintEvent;
	private Paint paintToday;
	private Paint paintDays;
	private Paint paintOutOfRange;
	private Matrix mtx_today;
	private DaySelectionListener listener;

	/**
	 * Day number to highlight, or null for none; it is matched against the grid digits, so it
	 * refers to the displayed month.
	 */
	private Integer selected;

	public MonthView(Context context) {
		this(context, null);
	}

	public MonthView(Context context, AttributeSet attrs) {
		super(context, attrs);
		swipe_detector = new GestureDetector(getContext(), this);
		// Captured once, at the start of the construction day; it sets the initial month, the
		// today highlight and getCurrentMonth, and is not refreshed later.
		today = DateTime.now().withTimeAtStartOfDay();
		ic_today =
			BitmapFactory.decodeResource(getContext().getResources(), R.drawable.calendar_widget_today);
		mtx_today = new Matrix();
		// MonthDisplayHelper takes a zero-based month, so Joda's 1-based month is reduced by one;
		// the same -1 appears wherever helper and today months are compared.
		helper = new MonthDisplayHelper(today.getYear(), today.getMonthOfYear() - 1);
		events = new boolean[helper.getNumberOfDaysInMonth()];

		initDrawingTools();
	}

	/**
	 * First day of today's month, not of the month chosen through setMonth.
	 */
	public DateTime getCurrentMonth() {
		return today.withDayOfMonth(1);
	}

	public void setListener(DaySelectionListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// Scaling by width and height maps unit coordinates to pixels; the scale is non-uniform,
		// so strokes and glyphs follow the width horizontally and the height vertically.
		canvas.save(Canvas.MATRIX_SAVE_FLAG);
		canvas.scale(getWidth(), getHeight());

		// Draw
		drawGrid(canvas);
		drawHeader(canvas);
		drawToday(canvas);
		drawSelected(canvas);
		drawDays(canvas);
		drawEventIndicators(canvas);

		canvas.restore();

	}

	private void drawEventIndicators(Canvas canvas) {
		for (int r = 0; r < 6; ++r) {
			int[] week = helper.getDigitsForRow(r);
			for (int d = 0; d < week.length; ++d) {
				// Only current-month cells are checked, because for spill-over cells week[d] is a
				// day of another month and would pick the wrong flag. The dot sits 0.03 below the
				// row's baseline.
				if (helper.isWithinCurrentMonth(r, d) && events[week[d] - 1]) {
					canvas.drawCircle(DAYS[d], WEEKS[r] + 0.03f, 0.0075f, paintEvent);
				}
			}
		}
	}

	private void drawSelected(Canvas canvas) {
		if (selected != null) {
			// The day number is located within the displayed month, and the box spans that cell's
			// COLS and ROWS boundaries.
			int row = helper.getRowOf(selected);
			int col = helper.getColumnOf(selected);
			RectF box = new RectF(COLS[col], ROWS[row], COLS[col + 1], ROWS[row + 1]);
			canvas.drawRect(box, paintSelectedBackground);
		}
	}

	private void drawToday(Canvas canvas) {
		// Only when the displayed year and month equal today's; otherwise today's day number would
		// land on an unrelated cell.
		if (helper.getYear() == today.getYear() && helper.getMonth() == today.getMonthOfYear() - 1) {

			int row = helper.getRowOf(today.getDayOfMonth());
			int col = helper.getColumnOf(today.getDayOfMonth());

			RectF box = new RectF(COLS[col], ROWS[row], COLS[col + 1], ROWS[row + 1]);
			canvas.drawRect(box, paintTodayBackground);
		}

	}

	private void drawDays(Canvas canvas) {

		// Text sizes are in unit coordinates (0.05 is 5% of the view). The canvas is shrunk by
		// 1000 and the shared Paints enlarged by 1000, so text is laid out at size 50 yet ends up
		// the same size on screen.
		float orignalTextSize = paintDays.getTextSize();
		float orignalNotCurrentMonthTextSize = paintOutOfRange.getTextSize();
		float orignalSelectedTextTextSize = paintSelectedText.getTextSize();
		float magnifier = 1000f;

		canvas.save();
		canvas.scale(1.0f / magnifier, 1.0f / magnifier);

		// These Paints are fields reused on every frame, which is why all three sizes are restored
		// at the end; otherwise the next draw would multiply them by another 1000.
		paintDays.setTextSize(orignalTextSize * magnifier);
		paintOutOfRange.setTextSize(orignalNotCurrentMonthTextSize * magnifier);
		paintSelectedText.setTextSize(orignalSelectedTextTextSize * magnifier);

		// Today's cell only counts when the helper shows today's month, which the loop checks.
		int todayRow = helper.getRowOf(today.getDayOfMonth());
		int todayCol = helper.getColumnOf(today.getDayOfMonth());

		for (int r = 0; r < 6; ++r) {
			int[] week = helper.getDigitsForRow(r);
			for (int d = 0; d < week.length; ++d) {
				Paint currentDay;
				// Spill-over days get grey text; the selected day, or today's cell in today's
				// month, gets white text to stand out on the fills drawn earlier.
				if (!helper.isWithinCurrentMonth(r, d)) {
					currentDay = paintOutOfRange;
				}
				else if (selected != null && week[d] == selected
						|| (todayRow == r && todayCol == d
								&& helper.getMonth() == today.getMonthOfYear() - 1 && helper.getYear() == today
								.getYear())) {
					currentDay = paintSelectedText;
				}
				else {
					currentDay = paintDays;
				}

				// Positions are multiplied back to cancel the shrink: column 1 of row 0 is drawn
				// at (214, 167).
				canvas.drawText(String.valueOf(week[d]), DAYS[d] * magnifier, WEEKS[r] * magnifier,
					currentDay);
			}
		}

		canvas.restore();

		paintDays.setTextSize(orignalTextSize);
		paintOutOfRange.setTextSize(orignalNotCurrentMonthTextSize);
		paintSelectedText.setTextSize(orignalSelectedTextTextSize);
	}

	private void drawHeader(Canvas canvas) {
		float orignalTextSize = paintDaysOfTheWeek.getTextSize();
		float magnifier = 1000f;
		// Same enlarge-and-shrink step as drawDays, with the header baseline at 0.05, above the
		// ROWS[0] line at 0.07.
		canvas.save();
		canvas.scale(1.0f / magnifier, 1.0f / magnifier);
		paintDaysOfTheWeek.setTextSize(orignalTextSize * magnifier);

		// Labels start with Sunday, matching the Sunday-first columns of the two-argument
		// MonthDisplayHelper.
		canvas.drawText("Sun", DAYS[0] * magnifier, 0.05f * magnifier, paintDaysOfTheWeek);
		canvas.drawText("Mon", DAYS[1] * magnifier, 0.05f * magnifier, paintDaysOfTheWeek);
		canvas.drawText("Tues", DAYS[2] * magnifier, 0.05f * magnifier, paintDaysOfTheWeek);
		canvas.drawText("Wed", DAYS[3] * magnifier, 0.05f * magnifier, paintDaysOfTheWeek);
		canvas.drawText("Thur", DAYS[4] * magnifier, 0.05f * magnifier, paintDaysOfTheWeek);
		canvas.drawText("Fri", DAYS[5] * magnifier, 0.05f * magnifier, paintDaysOfTheWeek);
		canvas.drawText("Sat", DAYS[6] * magnifier, 0.05f * magnifier, paintDaysOfTheWeek);
		canvas.restore();

		paintDaysOfTheWeek.setTextSize(orignalTextSize);

		// Draw lines under the Header and the Days of the week
		canvas.drawLine(LEFT, TOP, RIGHT, TOP, paintMediumBlack);
		canvas.drawLine(LEFT, ROWS[0], RIGHT, ROWS[0], paintMediumBlack);
	}

	private void drawGrid(Canvas canvas) {

		// One vertical line on each of the eight COLS boundaries, running through the header band
		// as well.
		canvas.drawLine(COLS[0], TOP, COLS[0], BOTTOM, paintThinBlack);
		canvas.drawLine(COLS[1], TOP, COLS[1], BOTTOM, paintThinBlack);
		canvas.drawLine(COLS[2], TOP, COLS[2], BOTTOM, paintThinBlack);
		canvas.drawLine(COLS[3], TOP, COLS[3], BOTTOM, paintThinBlack);
		canvas.drawLine(COLS[4], TOP, COLS[4], BOTTOM, paintThinBlack);
		canvas.drawLine(COLS[5], TOP, COLS[5], BOTTOM, paintThinBlack);
		canvas.drawLine(COLS[6], TOP, COLS[6], BOTTOM, paintThinBlack);
		canvas.drawLine(COLS[7], TOP, COLS[7], BOTTOM, paintThinBlack);

		// Lines between week rows; the ROWS[0] line is drawn thicker by drawHeader, and the BOTTOM
		// line closes the grid.
		canvas.drawLine(LEFT, ROWS[1], RIGHT, ROWS[1], paintThinBlack);
		canvas.drawLine(LEFT, ROWS[2], RIGHT, ROWS[2], paintThinBlack);
		canvas.drawLine(LEFT, ROWS[3], RIGHT, ROWS[3], paintThinBlack);
		canvas.drawLine(LEFT, ROWS[4], RIGHT, ROWS[4], paintThinBlack);
		canvas.drawLine(LEFT, ROWS[5], RIGHT, ROWS[5], paintThinBlack);

		canvas.drawLine(LEFT, BOTTOM, RIGHT, BOTTOM, paintThinBlack);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// All touches go to the GestureDetector, which calls back into the listener methods below.
		return swipe_detector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Consuming the down event is what lets the rest of the gesture, and so onSingleTapUp,
		// reach this view.
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {

		int row = -1;
		int col = -1;
		float x = e.getX();
		float y = e.getY();

		// Converts the touch into the unit space the grid is drawn in.
		x = x / getWidth();
		y = y / getHeight();

		// Taps on the weekday header (above 0.07) or in the side margins are ignored.
		if (y < TOP + 0.07f || y > BOTTOM) {
			return false;
		}
		if (x < LEFT || x > RIGHT) {
			return false;
		}

		// The first boundary greater than y closes the tapped row: y=0.3 stops at ROWS[2]=0.380,
		// giving week row 1. Columns work the same way, so x=0.2 stops at COLS[2]=0.286, giving
		// column 1.
		for (int i = 0; i < ROWS.length; ++i) {
			if (y < ROWS[i]) {
				row = i - 1;
				break;
			}
		}

		for (int i = 0; i < COLS.length; ++i) {
			if (x < COLS[i]) {
				col = i - 1;
				break;
			}
		}

		// For spill-over cells this number belongs to the previous or next month.
		int day = helper.getDayAt(row, col);
		int month = helper.getMonth();
		int year = helper.getYear();

		if (!helper.isWithinCurrentMonth(row, col)) {

			// hack there isn't a previous/next getter or peak in
			// MonthDisplayHelper
			if (row == 0) {
				helper.previousMonth();
				month = helper.getMonth();
				year = helper.getYear();
				helper.nextMonth();
			}
			else {
				helper.nextMonth();
				month = helper.getMonth();
				year = helper.getYear();
				helper.previousMonth();
			}

			invalidate();
		}

		// The listener gets a 1-based month, converted from the helper's zero-based value.
		if (listener != null) {
			listener.onDaySelected(year, month + 1, day);
		}
		selected = day;
		invalidate();

		return true;
	}

	/**
	 * Each Paint is copied from an earlier one, so bold face, centre alignment and 0.8 text
	 * scaling pass on to the weekday, day, out-of-range and selected-text paints. Sizes and stroke
	 * widths are in unit coordinates.
	 */
	void initDrawingTools() {
		Paint paintMonthAndYear = new Paint();
		paintMonthAndYear.setColor(Color.BLACK);
		paintMonthAndYear.setAntiAlias(true);
		paintMonthAndYear.setTypeface(Typeface.DEFAULT_BOLD);
		paintMonthAndYear.setTextAlign(Paint.Align.CENTER);
		paintMonthAndYear.setTextSize(0.06f);
		paintMonthAndYear.setTextScaleX(0.8f);

		paintDaysOfTheWeek = new Paint(paintMonthAndYear);
		paintDaysOfTheWeek.setAntiAlias(true);
		paintDaysOfTheWeek.setTextAlign(Paint.Align.CENTER);
		paintDaysOfTheWeek.setColor(Color.rgb(0x66, 0x66, 0x66));
		paintDaysOfTheWeek.setTextSize(0.04f);
		paintDaysOfTheWeek.setLinearText(true);

		paintDays = new Paint(paintDaysOfTheWeek);
		paintDays.setTextSize(0.05f);
		paintDays.setLinearText(true);

		paintOutOfRange = new Paint(paintDays);
		paintOutOfRange.setColor(Color.rgb(0xaa, 0xaa, 0xaa));
		paintOutOfRange.setLinearText(true);

		paintMediumBlack = new Paint();
		paintMediumBlack.setColor(Color.BLACK);
		paintMediumBlack.setAntiAlias(true);
		paintMediumBlack.setStrokeWidth(0.006f);
		paintMediumBlack.setStyle(Paint.Style.STROKE);
		paintMediumBlack.setStrokeCap(Paint.Cap.BUTT);

		paintThinBlack = new Paint(paintMediumBlack);
		paintThinBlack.setStrokeWidth(0.003f);

		paintGray = new Paint();
		paintGray.setAntiAlias(true);
		paintGray.setColor(0x44888888);
		paintGray.setStyle(Paint.Style.FILL);

		paintToday = new Paint();
		paintToday.setAntiAlias(true);
		paintToday.setFilterBitmap(true);

		// Needs ic_today and mtx_today to exist already, which the constructor ensures by creating
		// both before calling this.
		ic_today_scale = (1f / ic_today.getWidth()) * 0.2f;
		mtx_today.setScale(ic_today_scale, ic_today_scale);

		paintSelectedText = new Paint(paintDays);
		paintSelectedText.setColor(Color.WHITE);

		paintTodayBackground = new Paint(paintGray);
		paintTodayBackground.setColor(getResources().getColor(android.R.color.holo_blue_light));

		paintSelectedBackground = new Paint(paintGray);
		paintSelectedBackground.setColor(getResources().getColor(R.color.LightDarkerGrey));

		paintEvent = new Paint();
		paintEvent.setColor(0x88444444);
		paintEvent.setStyle(Paint.Style.FILL_AND_STROKE);
		paintEvent.setAntiAlias(true);

	}

	/**
	 * day is 1-based, and numbers above the month's length are ignored. Nothing is invalidated, so
	 * marks show on the next redraw; setMonth clears all flags, so events are added after it.
	 */
	public void addEventToDay(int day) {
		if (day <= helper.getNumberOfDaysInMonth()) events[day - 1] = true;
	}

	public void clearEvents() {
		for (int i = 0; i < events.length; ++i)
			events[i] = false;
		invalidate();
	}


	/**
	 * month is zero-based, as MonthDisplayHelper expects. Selection and event flags are dropped
	 * because they refer to days of the earlier month.
	 */
	public void setMonth(int year, int month) {
		helper = new MonthDisplayHelper(year, month);
		selected = null;
		events = new boolean[helper.getNumberOfDaysInMonth()];
		invalidate();
	}

	public String getMonthAndYear() {
		return String.format("%1$s %2$s", DateUtils.getMonthString(helper.getMonth(),
			DateUtils.LENGTH_LONG), helper.getYear());
	}

	/**
	 * The number is not range-checked; it is located in the displayed month when drawn.
	 */
	public void setSelectedDay(int currentDay) {
		selected = currentDay;
		invalidate();
	}

	/**
	 * month is 1-based here, unlike setMonth.
	 */
	public interface DaySelectionListener {
		public void onDaySelected(int year, int month, int day);
	}
}
