// Stand-in for the school's server (the real one can't be had): /APIResult/... (attendance, worked
// out from the punches and the slot rules) and /APIExam/List (scores, ranks computed from them).
package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;

import standin.SchoolServer.Fail;
import standin.SchoolServer.Handler;
import standin.SchoolServer.Req;

final class RecordsApi {
	private static final String[] LIBERAL = { "政治", "历史", "地理" }, SCIENCE = { "物理", "化学", "生物" };

	static void register(Map<String, Handler> routes) {
		routes.put("/apiresult/list", RecordsApi::stats);
		routes.put("/apiresult/studentdetail", RecordsApi::studentDetail);
		routes.put("/apiresult/daytotail", RecordsApi::dayTotals);
		routes.put("/apiresult/classdetail", RecordsApi::classDetail);
		routes.put("/apiexam/list", RecordsApi::exams);
	}

	private static List<Integer> scope(School s, School.User me) {
		List<Integer> classes = me.isParent() ? new ArrayList<>() : s.classesOf(me);
		if (classes.isEmpty())
			throw new Fail(1, "没有可查看的考勤");
		return classes;
	}

	private static List<School.Student> studentsIn(School s, List<Integer> classes) {
		List<School.Student> list = new ArrayList<>();
		for (School.Student st : s.students.values())
			if (classes.contains(st.classId))
				list.add(st);
		return list;
	}

	/** Per day of the caller's classes: how many punched in each slot, and how many of them late/early. */
	static Object stats(Req r) {
		School s = r.school;
		List<School.Student> kids = studentsIn(s, scope(s, r.user()));
		TreeSet<LocalDate> days = new TreeSet<>();
		for (School.Student st : kids)
			days.addAll(s.punches.getOrDefault(st.id, Map.of()).keySet());
		JSONArray list = new JSONArray();
		for (LocalDate day : days) {
			JSONObject row = School.obj("time", day.format(DateTimeFormatter.ofPattern("yyyy/MM/dd")));
			for (int k = 0; k < 6; k++) {
				int[] t = totals(s, kids, day, k);
				row.put(School.SLOTS[k], t[0] + t[1]);
				row.put(School.SLOTS[k] + "_abnormal", t[1]);
			}
			list.add(row);
		}
		return School.obj("result", 0, "results", list);
	}

	/** {normal, abnormal} punches of one slot on one day. */
	private static int[] totals(School s, List<School.Student> kids, LocalDate day, int slot) {
		int[] t = new int[2];
		for (School.Student st : kids) {
			String[] times = s.punchesOn(st.id, day);
			if (times != null && !times[slot].isEmpty())
				t["正常".equals(s.state(slot, times[slot])) ? 0 : 1]++;
		}
		return t;
	}

	private static JSONArray slot(School s, String[] times, int k) {
		JSONArray a = new JSONArray();
		if (times != null && !times[k].isEmpty())
			a.add(School.obj("time", times[k], "state", s.state(k, times[k])));
		return a;
	}

	/** The parent's child, day by day (the app reads the day of the month). */
	static Object studentDetail(Req r) {
		School s = r.school;
		School.User me = r.user();
		School.Student st = me.students.isEmpty() ? null : s.student(me.students.get(0));
		if (st == null)
			throw new Fail(1, "当前身份没有学生");
		JSONArray list = new JSONArray();
		for (Map.Entry<LocalDate, String[]> e : new TreeMap<>(s.punches.getOrDefault(st.id, Map.of())).entrySet()) {
			JSONObject row = School.obj("day", e.getKey().getDayOfMonth());
			for (int k = 0; k < 6; k++)
				row.put(School.SLOTS[k], slot(s, e.getValue(), k));
			list.add(row);
		}
		return School.obj("result", 0, "results", list);
	}

	private static LocalDate day(Req r) {
		int day = r.i("day", 0);
		if (day < 1 || day > 31)
			throw new Fail(1, "日期错误");
		return SchoolServer.dayOfMonth(day);
	}

	/** Rows of grades (the principal, no gradeid) or of classes (a grade, or the caller's classes). */
	static Object dayTotals(Req r) {
		School s = r.school;
		School.User me = r.user();
		List<Integer> classes = scope(s, me);
		LocalDate day = day(r);
		JSONArray list = new JSONArray();
		if (r.p("gradeid").isEmpty() && me.role.contains("校长")) {
			for (Map.Entry<Integer, String> g : s.grades.entrySet()) {
				List<Integer> inGrade = new ArrayList<>();
				for (int c : classes)
					if (s.classes.get(c).grade == g.getKey())
						inGrade.add(c);
				if (!inGrade.isEmpty())
					list.add(totalsRow(s, g.getKey(), g.getValue(), true, studentsIn(s, inGrade), day));
			}
		} else {
			int grade = r.i("gradeid", 0);
			for (int c : classes)
				if (grade == 0 || s.classes.get(c).grade == grade)
					list.add(totalsRow(s, c, s.classes.get(c).name, false, studentsIn(s, List.of(c)), day));
		}
		return School.obj("result", 0, "results", list);
	}

	private static JSONObject totalsRow(School s, int id, String name, boolean grade, List<School.Student> kids, LocalDate day) {
		JSONObject row = School.obj("id", id, "name", name, "isgrade", grade);
		for (int k = 0; k < 6; k++) {
			int[] t = totals(s, kids, day, k);
			row.put(School.SLOTS[k], School.obj("normal", t[0], "late", k % 2 == 0 ? t[1] : 0, "early", k % 2 == 1 ? t[1] : 0));
		}
		return row;
	}

	/** Each student of a class on one day; a class teacher sends no classid and gets the own class. */
	static Object classDetail(Req r) {
		School s = r.school;
		School.User me = r.user();
		List<Integer> classes = scope(s, me);
		int classId = r.p("classid").isEmpty() ? classes.get(0) : r.i("classid", -1);
		if (!classes.contains(classId))
			throw new Fail(1, "没有权限查看该班级");
		LocalDate day = day(r);
		JSONArray list = new JSONArray();
		for (School.Student st : studentsIn(s, List.of(classId))) {
			String[] times = s.punchesOn(st.id, day);
			JSONObject row = School.obj("name", st.name);
			for (int k = 0; k < 6; k++)
				row.put(School.SLOTS[k], slot(s, times, k));
			list.add(row);
		}
		return School.obj("result", 0, "results", list);
	}

	/** The child's exams: subject scores with class and grade ranks, and the totals ranked the same way. */
	static Object exams(Req r) {
		School s = r.school;
		School.User me = r.user();
		School.Student st = me.students.isEmpty() ? null : s.student(me.students.get(0));
		if (st == null)
			throw new Fail(1, "当前身份没有学生成绩");
		JSONArray list = new JSONArray();
		for (School.Exam e : s.exams.values()) {
			Map<String, String> mine = e.scores.get(st.id);
			if (mine == null)
				continue;
			boolean numbers = true;
			for (Map<String, String> each : e.scores.values())
				for (String v : each.values())
					numbers &= number(v) != null;
			JSONObject row = School.obj("id", e.id, "name", e.name, "time", e.time, "isnumber", numbers);
			if (e.fileId > 0)
				row.put("fileid", e.fileId);
			row.put("totalscore", ranked(s, e, st, sc -> sum(sc, null)));
			if (has(mine, LIBERAL))
				row.put("liberalscore", ranked(s, e, st, sc -> sum(sc, LIBERAL)));
			if (has(mine, SCIENCE))
				row.put("sciencescore", ranked(s, e, st, sc -> sum(sc, SCIENCE)));
			JSONArray subjects = new JSONArray();
			for (String subject : mine.keySet()) {
				JSONObject sub = ranked(s, e, st, sc -> number(sc.get(subject)));
				sub.put("score", mine.get(subject));
				JSONObject named = School.obj("subjectname", subject);
				named.putAll(sub);
				subjects.add(named);
			}
			row.put("subjects", subjects);
			list.add(row);
		}
		return School.obj("result", 0, "results", list);
	}

	private static boolean has(Map<String, String> scores, String[] subjects) {
		for (String sub : subjects)
			if (scores.containsKey(sub))
				return true;
		return false;
	}

	/** {score, graderank, clazzrank} of value(student) among the exam's students (1 + how many did better). */
	private static JSONObject ranked(School s, School.Exam e, School.Student st, Function<Map<String, String>, BigDecimal> value) {
		BigDecimal mine = value.apply(e.scores.get(st.id));
		int grade = 1, clazz = 1;
		for (Map.Entry<Integer, LinkedHashMap<String, String>> other : e.scores.entrySet()) {
			BigDecimal v = value.apply(other.getValue());
			if (mine == null || v == null || v.compareTo(mine) <= 0)
				continue;
			grade++;
			School.Student o = s.student(other.getKey());
			if (o != null && o.classId == st.classId)
				clazz++;
		}
		return School.obj("score", mine == null ? "" : mine.stripTrailingZeros().toPlainString(),
				"graderank", mine == null ? 0 : grade, "clazzrank", mine == null ? 0 : clazz);
	}

	private static BigDecimal sum(Map<String, String> scores, String[] only) {
		BigDecimal total = null;
		for (Map.Entry<String, String> e : scores.entrySet()) {
			if (only != null && !List.of(only).contains(e.getKey()))
				continue;
			BigDecimal v = number(e.getValue());
			if (v != null)
				total = total == null ? v : total.add(v);
		}
		return total;
	}

	private static BigDecimal number(String v) {
		try {
			return v == null ? null : new BigDecimal(v.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
