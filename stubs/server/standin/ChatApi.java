// Stand-in for the school's server (the real one can't be had): /APIMessage/... (chat messages in
// per-user inboxes) and /APIFile/... (uploaded and seeded files).
package standin;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.SchoolServer.Fail;
import standin.SchoolServer.Handler;
import standin.SchoolServer.Raw;
import standin.SchoolServer.Req;

final class ChatApi {

	static void register(Map<String, Handler> routes) {
		routes.put("/apimessage/message", ChatApi::poll);
		routes.put("/apimessage/detail", ChatApi::detail);
		routes.put("/apimessage/write", ChatApi::write);
		routes.put("/apifile/set", ChatApi::setFile);
		routes.put("/apifile/get", ChatApi::getFile);
	}

	/** A message goes to each receiver: a user's own inbox, or for a student the inboxes of the parents. */
	static Object write(Req r) {
		School s = r.school;
		School.User me = r.user();
		List<String> ids = ContactsApi.split(r.p("receiversid"));
		if (ids.isEmpty())
			throw new Fail(1, "请选择接收人");
		List<Integer> receivers = new ArrayList<>();
		for (String id : ids) {
			int n = id.matches("\\d+") ? Integer.parseInt(id) : -1;
			if (!s.users.containsKey(n) && !s.students.containsKey(n))
				throw new Fail(1, "接收人不存在：" + id);
			receivers.add(n);
		}
		School.FileRec file = null;
		if (!r.p("fileid").isEmpty()) {
			file = s.files.get(r.i("fileid", -1));
			if (file == null)
				throw new Fail(1, "文件不存在");
		}
		String content = r.params.containsKey("content") ? r.params.get("content") : "";
		if (file == null && content.trim().isEmpty())
			throw new Fail(1, "消息内容不能为空");
		School.Msg m = new School.Msg();
		m.id = s.nextMsg++;
		m.sender = me.id;
		m.senderName = me.name;
		m.receivers.addAll(receivers);
		m.fileId = file == null ? 0 : file.id;
		m.type = file == null ? "0" : file.type;
		m.content = file != null && "3".equals(file.type) && content.isEmpty() ? file.name : content;
		m.fileLength = file == null ? "" : "2".equals(file.type) ? String.valueOf(file.length)
				: String.valueOf((file.bytes.length + 1023) / 1024);
		m.time = School.now("yyyy年MM月dd日HH:mm:ss");
		s.messages.put(m.id, m);
		for (int to : receivers) {
			List<School.User> inboxes = new ArrayList<>();
			if (s.users.containsKey(to))
				inboxes.add(s.user(to));
			else
				inboxes.addAll(s.parentsOf(to));
			for (School.User u : inboxes) {
				School.Delivery d = new School.Delivery();
				d.msg = m;
				d.addressed = to;
				s.inboxes.computeIfAbsent(u.id, k -> new ArrayList<>()).add(d);
			}
		}
		JSONArray reply = new JSONArray();
		reply.add(s.messageJson(m, receivers.get(0)));
		return School.obj("result", 0, "message", "发送成功", "messages", reply);
	}

	/** What was delivered to any identity of the signed-in account (a login may hold several), oldest first. */
	static List<School.Delivery> inbox(Req r) {
		r.user();
		List<School.Delivery> all = new ArrayList<>();
		for (School.User u : r.account().users)
			all.addAll(r.school.inboxes.getOrDefault(u.id, new ArrayList<>()));
		all.sort((a, b) -> a.msg.id - b.msg.id);
		return all;
	}

	/** The messages not yet fetched, oldest first, at most take of them; each is handed out once. */
	static Object poll(Req r) {
		School s = r.school;
		int take = r.i("take", 200);
		JSONArray list = new JSONArray();
		for (School.Delivery d : inbox(r)) {
			if (d.delivered || list.size() >= take)
				continue;
			d.delivered = true;
			list.add(s.messageJson(d.msg, d.addressed));
		}
		return School.obj("result", 0, "messages", list);
	}

	/** One message by id (the push carries only the id), to a receiver (any identity of the login) or its sender. */
	static Object detail(Req r) {
		School s = r.school;
		School.User me = r.user();
		School.Msg m = s.messages.get(r.i("id", -1));
		if (m == null)
			throw new Fail(1, "消息不存在");
		JSONArray list = new JSONArray();
		for (School.Delivery d : inbox(r))
			if (d.msg == m) {
				d.delivered = true;
				list.add(s.messageJson(m, d.addressed));
			}
		if (list.isEmpty() && m.sender == me.id)
			list.add(s.messageJson(m, m.receivers.get(0)));
		if (list.isEmpty())
			throw new Fail(1, "消息不存在");
		return School.obj("result", 0, "messages", list);
	}

	/** Multipart upload: text fields (type, length, introduce, fileName, ...) and one file part. */
	static Object setFile(Req r) {
		School s = r.school;
		School.User me = r.user();
		if (r.file == null || r.file.length == 0)
			throw new Fail(1, "没有上传文件");
		School.FileRec f = new School.FileRec();
		f.id = s.nextFile++;
		f.owner = me.id;
		f.name = !r.p("fileName").isEmpty() ? r.p("fileName") : r.fileName;
		f.name = f.name.substring(f.name.lastIndexOf('/') + 1);
		if (f.name.indexOf('.') < 0 && !r.p("fileType").isEmpty())
			f.name += "." + r.p("fileType");
		f.type = r.p("type").isEmpty() ? "0" : r.p("type");
		f.introduce = r.p("introduce");
		f.length = r.i("length", 0);
		f.bytes = r.file;
		s.files.put(f.id, f);
		return School.obj("result", 0, "message", "上传成功", "id", f.id);
	}

	/** The stored bytes (width/height are accepted and the original is sent). */
	static Object getFile(Req r) {
		School.FileRec f = r.school.files.get(r.i("id", -1));
		if (f == null)
			return Raw.html(404, "404", "<p>文件不存在</p>");
		return new Raw(200, contentType(f), f.bytes, null);
	}

	static String contentType(School.FileRec f) {
		byte[] b = f.bytes;
		if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G')
			return "image/png";
		if (b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8)
			return "image/jpeg";
		if (b.length > 4 && b[0] == '%' && b[1] == 'P' && b[2] == 'D' && b[3] == 'F')
			return "application/pdf";
		String name = f.name.toLowerCase();
		if (name.endsWith(".amr"))
			return "audio/amr";
		if (name.endsWith(".txt"))
			return "text/plain; charset=utf-8";
		return "application/octet-stream";
	}
}
