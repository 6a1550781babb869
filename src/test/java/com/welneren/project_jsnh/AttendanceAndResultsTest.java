/*
 * Drives the attendance and exam-result screens against the shared SchoolServer, signing in as
 * different accounts to check what each one sees. Dates are counted back from today over weekdays
 * only, the same way the server lays out its punches, so the assertions hold on any run date. The
 * helpers open screens with Robolectric, tap list and grid items, and idle the main looper after
 * each action so work posted by a click runs before the next assertion. Each test signs in before
 * opening a screen because the screens read the logged-in user when they load.
 */
package com.welneren.project_jsnh;

import static com.welneren.project_jsnh.AppTestSupport.awaitToast;
import static com.welneren.project_jsnh.AppTestSupport.idle;
import static com.welneren.project_jsnh.AppTestSupport.idleUntil;
import static com.welneren.project_jsnh.AppTestSupport.openNext;
import static com.welneren.project_jsnh.AppTestSupport.signIn;
import static com.welneren.project_jsnh.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;

import hirondelle.date4j.DateTime;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;


/** Attendance (overview, drill-down, a student's own) and exam results (sheet, compare) against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AttendanceAndResultsTest {
	/** The nth school day back (1 = the latest weekday before today), as the stand-in lays out its punches. */
	private static LocalDate schoolDay(int n) {
		// Starts from today, which is never counted itself.
		LocalDate d = LocalDate.now();
		// Only weekdays count down n. From a Monday with n = 1, Sunday and Saturday are skipped
		// and Friday is returned; n of 0 or less returns today.
		while (n > 0) {
			d = d.minusDays(1);
			if (d.getDayOfWeek() != DayOfWeek.SATURDAY && d.getDayOfWeek() != DayOfWeek.SUNDAY)
				n--;
		}
		return d;
	}

	private static Date date(LocalDate d) {
		// Midnight in the JVM's default zone, which local reverses, so local(date(d)) equals d.
		return Date.from(d.atStartOfDay(ZoneId.systemDefault()).toInstant());
	}

	private static LocalDate local(Date d) {
		return d.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
	}

	private static View row(ListView list, int position) {
		// A new view from the adapter with no view to reuse, so the row need not be on screen.
		return list.getAdapter().getView(position, null, list);
	}

	private static void tap(AdapterView<?> list, int position) {
		// getChildAt counts from the first visible row, hence the subtraction. For a row off
		// screen the child is null, which performItemClick accepts.
		View child = list.getChildAt(position - list.getFirstVisiblePosition());
		list.performItemClick(child, position, list.getAdapter().getItemId(position));
		// Runs the work the item listener posted before the caller asserts.
		idle();
	}

	/**
	 * Clicks directly, without waiting out a rapid-click guard, then runs what the click posted.
	 */
	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	private static <T extends Activity> T open(Class<T> type, Intent intent) {
		// Without an intent, Robolectric builds the activity from a default intent.
		ActivityController<T> c = intent == null ? Robolectric.buildActivity(type) : Robolectric.buildActivity(type, intent);
		return c.setup().get();
	}

	/** Taps a day in the overview's day strip. */
	private static void tapDay(Activity a, LocalDate day) {
		ListView strip = (ListView) a.findViewById(R.id.lvDateNavigator);
		String dd = String.format("%02d", day.getDayOfMonth());
		int position = 0;
		// Skips rows whose view type is not 0, such as month headers, and matches the two-digit
		// day text: the 5th is searched as "05". A day missing from the strip runs off the end and
		// throws.
		while (strip.getAdapter().getItemViewType(position) != 0 || !dd.equals(strip.getAdapter().getItem(position).toString()))
			position++;
		tap(strip, position);
	}

	/** What the overview hands the drill-down for school day 1. */
	private static Intent dayOneDetail() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), More_AttendanceDetailActivity.class);
		// The window runs from a month ago plus one day up to now, with school day 1 as the chosen
		// date.
		intent.putExtra("extra_key_min_date", date(LocalDate.now().minusMonths(1).plusDays(1)));
		intent.putExtra("extra_key_max_date", new Date());
		intent.putExtra("extra_key_current_date", date(schoolDay(1)));
		return intent;
	}

	private static ListView loaded(Activity a, int id) {
		ListView list = (ListView) a.findViewById(id);
		// Waits until the load has set an adapter and it holds rows.
		idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		return list;
	}

	@Test
	public void overviewShowsDaySlotsMonthsAndOpensTheDrillDown() throws Exception {
		signIn("13800000005");
		More_AttendanceActivity a = open(More_AttendanceActivity.class, null);
		View flipper = a.findViewById(R.id.vfSwitchMode);
		// The flipper turns visible once the overview has loaded.
		idleUntil(() -> flipper.getVisibility() == View.VISIBLE);

		// the day strip covers the last month, month headers pinned, today chosen
		Adapter days = ((ListView) a.findViewById(R.id.lvDateNavigator)).getAdapter();
		// Position 0 is a month header, and its view type must be pinned.
		assertTrue(((de.halfbit.pinnedsection.PinnedSectionListView.PinnedSectionListAdapter) days).isItemViewTypePinned(days.getItemViewType(0)));
		// Position 1, right after the header, is today.
		assertEquals(DateFormat.format("dd", new Date()).toString(), days.getItem(1).toString());
		assertTrue(((CheckedTextView) days.getView(1, null, null).findViewById(R.id.tvNavigatorDay)).isChecked());

		// school day 1: 赵小雨 late, 冯雪 missed the morning punch; the principal sees "/total"
		LocalDate day1 = schoolDay(1);
		String dd = String.format("%02d", day1.getDayOfMonth());
		tapDay(a, day1);
		// These counts come from the punches for the tapped day: one late arrival and no early
		// leave.
		assertEquals("1", text(a, R.id.tvAMinLateCount));
		// This account's label includes the total of 6.
		assertEquals("/6 迟到", text(a, R.id.tvAMinLateInfo));
		assertEquals("0", text(a, R.id.tvAMoutEarlyCount));

		// the month list, newest month first, stepping to the oldest record's month and back
		click(a, R.id.btnSwitch);
		// Child 1 of the flipper is the month list.
		assertEquals(1, ((ViewFlipper) flipper).getDisplayedChild());
		// The newest month is the month of school day 1.
		String newest = DateFormat.format("yyyy 年 MM 月", date(day1)).toString();
		assertEquals(newest, text(a, R.id.tvChangeMonth));
		View first = row((ListView) a.findViewById(R.id.lvDatesAttendanceInfo), 0);
		assertEquals(dd + "日", text(first, R.id.tvAttendanceDate));
		assertEquals("1", text(first, R.id.tvAMIn));
		click(a, R.id.btnLeftChangeMonth);
		// One step left lands on the month of school day 19, where the server's oldest record
		// lies.
		assertEquals(DateFormat.format("yyyy 年 MM 月", date(schoolDay(19))).toString(), text(a, R.id.tvChangeMonth));
		click(a, R.id.btnRightChangeMonth);
		assertEquals(newest, text(a, R.id.tvChangeMonth));

		click(a, R.id.btnShowDetailInfo);
		// Taken off the queue, so later checks start from an empty queue.
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(More_AttendanceDetailActivity.class.getName(), detail.getComponent().getClassName());
		// Compared as LocalDate, so the time of day in the extra does not matter.
		assertEquals(day1, local((Date) detail.getSerializableExtra("extra_key_current_date")));
	}

	@Test
	public void othersThanThePrincipalSeeNoTotalAndAMonthRowOpensTheDrillDown() throws Exception {
		signIn("13800000002");
		More_AttendanceActivity a = open(More_AttendanceActivity.class, null);
		idleUntil(() -> a.findViewById(R.id.vfSwitchMode).getVisibility() == View.VISIBLE);
		tapDay(a, schoolDay(1));
		assertEquals("1", text(a, R.id.tvAMinLateCount));
		// The same count, but this account's label has no total.
		assertEquals("人迟到", text(a, R.id.tvAMinLateInfo));
		click(a, R.id.btnSwitch);
		// Row 0 of the month list is the newest day, school day 1.
		tap((ListView) a.findViewById(R.id.lvDatesAttendanceInfo), 0);
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(schoolDay(1), local((Date) detail.getSerializableExtra("extra_key_current_date")));
	}

	@Test
	public void drillDownGoesFromGradesToClassesToStudents() throws Exception {
		signIn("13800000005");
		More_AttendanceDetailActivity grades = open(More_AttendanceDetailActivity.class, dayOneDetail());
		// The first level lists grades.
		assertEquals("年级", text(grades, R.id.tvAttendTypeTitle));
		ListView list = loaded(grades, R.id.lvDatesAttendanceInfo);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("初一", text(row(list, 0), R.id.tvAttendanceDate));
		assertEquals("1", text(row(list, 0), R.id.tvAMIn));
		assertEquals("初二", text(row(list, 1), R.id.tvAttendanceDate));
		assertEquals("0", text(row(list, 1), R.id.tvAMIn));

		tap(list, 0);
		// Each tap starts another instance of the same activity one level deeper; openNext builds
		// it from the queued intent.
		More_AttendanceDetailActivity classes = openNext(grades, More_AttendanceDetailActivity.class);
		assertEquals("班级", text(classes, R.id.tvAttendTypeTitle));
		list = loaded(classes, R.id.lvDatesAttendanceInfo);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("初一(1)班", text(row(list, 0), R.id.tvAttendanceDate));
		assertEquals("1", text(row(list, 0), R.id.tvAMIn));
		assertEquals("初一(2)班", text(row(list, 1), R.id.tvAttendanceDate));

		tap(list, 0);
		More_AttendanceDetailActivity students = openNext(classes, More_AttendanceDetailActivity.class);
		// The students level's title joins the grade and class names.
		assertEquals("初一初一(1)班", text(students, R.id.tvTitle));
		list = loaded(students, R.id.lvDatesAttendanceInfo);
		// Three students; the late one is row 1, and the assertions below are about that row.
		assertEquals(3, list.getAdapter().getCount());
		View late = row(list, 1);
		assertEquals("赵小雨", text(late, R.id.tvAttendanceDate));
		assertEquals("08:05", text(late, R.id.tvAMIn));
		// A late arrival time is drawn in red.
		assertEquals(Color.RED, ((TextView) late.findViewById(R.id.tvAMIn)).getCurrentTextColor());
	}

	@Test
	public void drillDownRefusedByTheServerEndsInTheFailurePath() throws Exception {
		signIn("13800000001");
		More_AttendanceDetailActivity a = open(More_AttendanceDetailActivity.class, dayOneDetail());
		// The server refuses this account, and the screen ends in its failure toast.
		awaitToast("加载失败！");
		// On failure the adapter is never set.
		assertNull(((ListView) a.findViewById(R.id.lvDatesAttendanceInfo)).getAdapter());
	}

	@Test
	public void studentCalendarMarksLateDaysAndListsTheTappedDay() throws Exception {
		signIn("13800000001");
		More_AttendanceStudentActivity a = open(More_AttendanceStudentActivity.class, null);
		// The single-day panel turns visible once the records have loaded.
		idleUntil(() -> a.findViewById(R.id.llSingleDateAttendanceInfo).getVisibility() == View.VISIBLE);
		CaldroidFragment calendar = (CaldroidFragment) a.getSupportFragmentManager().findFragmentById(R.id.calendar);

		// opens on the newest record; 李明 was late on school day 2 and left early on day 6
		LocalDate day1 = schoolDay(1), day2 = schoolDay(2);
		assertEquals(day1.getMonthValue(), calendar.getMonth());
		assertEquals(day1.getYear(), calendar.getYear());
		DateTime late = new DateTime(day2.getYear(), day2.getMonthValue(), day2.getDayOfMonth(), 0, 0, 0, 0);
		// A DateTime with zero time fields equals the keys Caldroid stores for marked dates.
		assertTrue(calendar.getTextColorForDateTimeMap().containsKey(late));
		// Exactly two days are marked: the late one and the early leave.
		assertEquals(2, calendar.getTextColorForDateTimeMap().size());
		ListView day = (ListView) a.findViewById(R.id.lvSingleDateAttendanceInfo);
		// The panel starts on the newest record's day, which has one record.
		assertEquals(1, day.getAdapter().getCount());
		assertEquals("1", text(a, R.id.tvBeLate));
		assertEquals("1", text(a, R.id.tvLeaveEarlier));

		// tap day 2 in the calendar's grid (paging back when it lies in the month before)
		GridView grid = calendar.getFragments().get(calendar.getCurrentVirtualPosition() % CaldroidFragment.NUMBER_OF_PAGES).getGridView();
		// When school day 2 is not in the shown grid, it lies in the previous month, so the
		// calendar pages back once.
		if (!((CaldroidGridAdapter) grid.getAdapter()).getDatetimeList().contains(late)) {
			calendar.getLeftArrowButton().performClick();
			// Lets the page change settle before the grid is read again.
			idle();
			grid = calendar.getFragments().get(calendar.getCurrentVirtualPosition() % CaldroidFragment.NUMBER_OF_PAGES).getGridView();
		}
		// The grid position equals the day's index in the adapter's date list.
		tap(grid, ((CaldroidGridAdapter) grid.getAdapter()).getDatetimeList().indexOf(late));
		// The day list now holds the tapped day's single record.
		View record = row(day, 0);
		assertEquals("08:12", text(record, R.id.tvAMIn));
		assertEquals(Color.RED, ((TextView) record.findViewById(R.id.tvAMIn)).getCurrentTextColor());

		click(a, R.id.btnSwitch);
		assertEquals(DateFormat.format("yyyy 年 MM 月", date(day1)).toString(), text(a, R.id.tvChangeMonth));
		View newest = row((ListView) a.findViewById(R.id.lvDatesAttendanceInfo), 0);
		// The month list is newest first, so row 0 is school day 1.
		assertEquals(DateFormat.format("MM月dd日", date(day1)).toString(), text(newest, R.id.tvAttendanceDate));
	}

	@Test
	public void examSheetShowsScoresAndStepsBetweenExams() throws Exception {
		signIn("13800000001");
		More_ResultsActivity a = open(More_ResultsActivity.class, null);
		ListView list = loaded(a, R.id.lvResultsList);
		assertEquals("期中考试", text(row(list, 0), R.id.tvExamNameForItem));
		// The first exam's row shows its file link.
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.tvFileIdForItem).getVisibility());
		assertEquals("第一次月考", text(row(list, 1), R.id.tvExamNameForItem));

		tap(list, 0);
		// Tapping an exam flips to child 1, its sheet.
		assertEquals(1, ((ViewFlipper) a.findViewById(R.id.vfResultsList)).getDisplayedChild());
		assertEquals("成绩单", text(a, R.id.tvTitle));
		assertEquals("278", text(a, R.id.tvTotalScore));
		assertEquals("1", text(a, R.id.tvGraderank));
		ListView subjects = (ListView) a.findViewById(R.id.lvResultsExamList);
		assertEquals(3, subjects.getAdapter().getCount());
		assertEquals("数学", text(row(subjects, 1), R.id.tvExamSubject));
		assertEquals("2", text(row(subjects, 1), R.id.tvExamClazzrank));

		// Two steps forward show the other exam with total 275; two steps back return to the
		// first.
		click(a, R.id.btnMoveNext);
		click(a, R.id.btnMoveNext);
		assertEquals("第一次月考", text(a, R.id.tvExamName));
		assertEquals("275", text(a, R.id.tvTotalScore));
		click(a, R.id.btnMovePrevious);
		click(a, R.id.btnMovePrevious);
		assertEquals("期中考试", text(a, R.id.tvExamName));
	}

	@Test
	public void recycledExamRowKeepsSelectionsAndDropsTheOtherFileLink() throws Exception {
		signIn("13800000001");
		More_ResultsActivity a = open(More_ResultsActivity.class, null);
		ListView list = loaded(a, R.id.lvResultsList);
		// Compare mode shows the tick boxes on the rows.
		click(a, R.id.btnCompare);
		More_ResultsActivity.ExamResultAdapter adapter = (More_ResultsActivity.ExamResultAdapter) list.getAdapter();
		// Row 0 gets a new view, and its tick is clicked.
		View view = adapter.getView(0, null, list);
		((CheckBox) view.findViewById(R.id.cbAddCompare)).performClick();
		// The same view is reused for row 1: the tick must stay on result 0's data, and row 1's
		// file link must be hidden even though the view showed one for row 0.
		view = adapter.getView(1, view, list);
		assertTrue(adapter.getResult(0).isCompareSelected());
		assertEquals(View.GONE, view.findViewById(R.id.tvFileIdForItem).getVisibility());
	}

	@Test
	public void compareNeedsTwoTickedAndDrawsScoresOrRanksPerSubject() throws Exception {
		signIn("13800000001");
		More_ResultsActivity a = open(More_ResultsActivity.class, null);
		ListView list = loaded(a, R.id.lvResultsList);
		click(a, R.id.btnCompare);
		((CheckBox) list.getChildAt(0).findViewById(R.id.cbAddCompare)).performClick();
		click(a, R.id.btnCompare);
		assertEquals("无效对比！", ShadowToast.getTextOfLatestToast());
		// An invalid compare shows the toast and starts nothing.
		assertNull(shadowOf(a).getNextStartedActivity());
		((CheckBox) list.getChildAt(1).findViewById(R.id.cbAddCompare)).performClick();
		click(a, R.id.btnCompare);

		// With two exams ticked, the compare button opens the compare screen.
		More_ResultsCompareActivity c = openNext(a, More_ResultsCompareActivity.class);
		ListView bars = (ListView) c.findViewById(R.id.lvCompareResultsList);
		assertEquals(2, bars.getAdapter().getCount());
		assertEquals("期中考试", text(row(bars, 0), R.id.tvExamName));
		// In score mode each bar's progress is the exam total.
		assertEquals(278, ((ProgressBar) row(bars, 0).findViewById(R.id.pbScoreOrRank)).getProgress());
		assertEquals(275, ((ProgressBar) row(bars, 1).findViewById(R.id.pbScoreOrRank)).getProgress());

		GridView subjects = (GridView) c.findViewById(R.id.gvCompareSubjects);
		int math = 0;
		// The maths cell is found by its label, so no subject order is assumed.
		while (!"数学".equals(text(subjects.getAdapter().getView(math, null, subjects), R.id.ctvSubject)))
			math++;
		tap(subjects, math);
		// In grade-rank mode the bars show the maths rank of each exam, 2 and 3.
		c.findViewById(R.id.rbCompareGraderank).performClick();
		assertEquals(2, ((ProgressBar) row(bars, 0).findViewById(R.id.pbScoreOrRank)).getProgress());
		assertEquals(3, ((ProgressBar) row(bars, 1).findViewById(R.id.pbScoreOrRank)).getProgress());
	}
}
