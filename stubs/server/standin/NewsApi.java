// Stand-in for the school's server (the real one can't be had): /APIInformation/... (news sections,
// subscriptions, articles and their pages) and /APIOpinion/... (feedback and the school's replies).
package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.SchoolServer.Fail;
import standin.SchoolServer.Handler;
import standin.SchoolServer.Raw;
import standin.SchoolServer.Req;

final class NewsApi {

	static void register(Map<String, Handler> routes) {
		routes.put("/apiinformation/informationsection", NewsApi::sections);
		routes.put("/apiinformation/subscribeupdate", NewsApi::subscribe);
		routes.put("/apiinformation/informationlist", NewsApi::list);
		routes.put("/apiinformation/createinformation", NewsApi::create);
		routes.put("/apiinformation/detail", NewsApi::page);
		routes.put("/api_v2.php", NewsApi::apiV2);
		routes.put("/apiopinion/opinionlist", NewsApi::opinions);
		routes.put("/apiopinion/opinioncreate", NewsApi::createOpinion);
	}

	static Object sections(Req r) {
		School s = r.school;
		School.User me = r.user();
		JSONArray list = new JSONArray();
		for (School.Section sec : s.sections.values())
			list.add(School.obj("id", String.valueOf(sec.id), "name", sec.name, "issubscribe", s.subscriptions(me).contains(sec.id)));
		return School.obj("result", 0, "sections", list);
	}

	static Object subscribe(Req r) {
		School s = r.school;
		School.User me = r.user();
		List<Integer> add = sectionIds(s, r.p("addsectionids")), del = sectionIds(s, r.p("delsectionids"));
		s.subscriptions(me).addAll(add);
		s.subscriptions(me).removeAll(del);
		return School.obj("result", 0, "message", "操作成功");
	}

	private static List<Integer> sectionIds(School s, String ids) {
		List<Integer> list = new ArrayList<>();
		for (String id : ContactsApi.split(ids)) {
			if (!id.matches("\\d+") || !s.sections.containsKey(Integer.valueOf(id)))
				throw new Fail(1, "栏目不存在：" + id);
			list.add(Integer.valueOf(id));
		}
		return list;
	}

	/** A section's articles, newest first; start = the id of the last one already shown ("" for the first page). */
	static Object list(Req r) {
		School s = r.school;
		r.user();
		if (!s.sections.containsKey(r.i("sectionid", -1)))
			throw new Fail(1, "栏目不存在");
		int section = r.i("sectionid", -1), start = r.i("start", Integer.MAX_VALUE), take = r.i("take", 10);
		List<School.Info> items = new ArrayList<>(s.infos.values());
		items.sort((a, b) -> b.id - a.id);
		JSONArray list = new JSONArray();
		for (School.Info in : items)
			if (in.sectionId == section && in.id < start && list.size() < take)
				list.add(json(in));
		return School.obj("result", 0, "informations", list);
	}

	static JSONObject json(School.Info in) {
		JSONArray files = new JSONArray();
		for (int id : in.files)
			files.add(School.obj("id", String.valueOf(id)));
		return School.obj("id", String.valueOf(in.id), "title", in.title, "files", files, "introduce", in.introduce,
				"sectionid", String.valueOf(in.sectionId), "time", in.time);
	}

	static Object create(Req r) {
		School s = r.school;
		School.User me = r.user();
		if (r.p("title").isEmpty())
			throw new Fail(1, "标题不能为空");
		if (!s.sections.containsKey(r.i("sectionid", -1)))
			throw new Fail(1, "请选择栏目");
		School.Info in = new School.Info();
		for (String id : ContactsApi.split(r.p("filesid"))) {
			if (!id.matches("\\d+") || !s.files.containsKey(Integer.valueOf(id)))
				throw new Fail(1, "图片不存在：" + id);
			in.files.add(Integer.valueOf(id));
		}
		in.id = s.nextInfo++;
		in.sectionId = r.i("sectionid", -1);
		in.author = me.id;
		in.title = r.p("title");
		in.content = r.p("content");
		in.introduce = r.p("introduce");
		in.time = School.now("yyyy年MM月dd日HH:mm");
		s.infos.put(in.id, in);
		return School.obj("result", 0, "message", "发布成功", "informations", json(in));
	}

	/** The article page the app's WebView opens. */
	static Object page(Req r) {
		School s = r.school;
		School.Info in = s.infos.get(r.i("id", -1));
		if (in == null)
			return Raw.html(404, "文章不存在", "<p>文章不存在</p>");
		School.User author = s.user(in.author);
		StringBuilder html = new StringBuilder();
		html.append("<h2>").append(SchoolServer.escape(in.title)).append("</h2><p style=\"color:#888\">")
				.append(SchoolServer.escape(in.time)).append(" ").append(SchoolServer.escape(s.sections.get(in.sectionId).name))
				.append(author == null ? "" : " " + SchoolServer.escape(author.name)).append("</p>");
		for (String para : in.content.split("\n"))
			html.append("<p>").append(SchoolServer.escape(para)).append("</p>");
		for (int id : in.files)
			html.append("<p><img src=\"").append(r.baseUrl).append("/APIFile/Get?id=").append(id).append("\" style=\"max-width:100%\"></p>");
		return Raw.html(200, SchoolServer.escape(in.title), html.toString());
	}

	/**
	 * The base library's api_v2.php: action=article is an article's page (nid); the list actions
	 * (top, recommend, search, category, rank) answer the articles newest first, a type that is a
	 * section id keeping that section's, page (from 1) by pagesize.
	 */
	static Object apiV2(Req r) {
		School s = r.school;
		if ("article".equals(r.p("action"))) {
			r.params.put("id", r.p("nid"));
			return page(r);
		}
		if (!r.p("action").matches("top|recommend|search|category|rank"))
			return School.obj("code", 0, "msg", "没有这个接口");
		int size = Math.max(r.i("pagesize", 20), 1), from = (Math.max(r.i("page", 1), 1) - 1) * size;
		List<School.Info> items = new ArrayList<>();
		for (School.Info in : s.infos.values())
			if (!r.p("type").matches("\\d+") || in.sectionId == r.i("type", -1))
				items.add(in);
		items.sort((a, b) -> b.id - a.id);
		JSONArray list = new JSONArray();
		for (School.Info in : items.subList(Math.min(from, items.size()), Math.min(from + size, items.size())))
			list.add(School.obj("id", String.valueOf(in.id), "title", in.title, "des", in.introduce, "icon",
					in.files.isEmpty() ? "" : r.baseUrl + "/APIFile/Get?id=" + in.files.get(0), "adddate", in.time));
		return School.obj("list", list);
	}

	static Object opinions(Req r) {
		School s = r.school;
		School.User me = r.user();
		int start = Math.max(r.i("start", 0), 0), take = r.i("take", 100);
		List<School.Opinion> mine = new ArrayList<>();
		for (School.Opinion o : s.opinions.values())
			if (o.user == me.id)
				mine.add(0, o);
		JSONArray list = new JSONArray();
		for (int i = start; i < mine.size() && list.size() < take; i++)
			list.add(json(mine.get(i)));
		return School.obj("result", 0, "opinions", list);
	}

	static JSONObject json(School.Opinion o) {
		return School.obj("id", String.valueOf(o.id), "content", o.content, "createtime", o.createtime,
				"reply", School.obj("content", o.replyContent, "replyTime", o.replyTime, "pic", o.replyPic));
	}

	static Object createOpinion(Req r) {
		School s = r.school;
		School.User me = r.user();
		if (r.p("content").isEmpty())
			throw new Fail(1, "反馈内容不能为空");
		School.Opinion o = new School.Opinion();
		o.id = s.nextOpinion++;
		o.user = me.id;
		o.content = r.p("content");
		o.createtime = School.now("yyyy-MM-dd HH:mm");
		s.opinions.put(o.id, o);
		return School.obj("result", 0, "message", "提交成功", "opinions", json(o));
	}
}
