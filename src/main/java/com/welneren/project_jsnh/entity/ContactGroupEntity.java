/*
 * A contact-group model that builds the group list shown for contacts by reading each contact's
 * groups JSON string. The static getAllContactGroup overloads make two passes. The first pass
 * finds each distinct group id. The second pass fills every group with the contacts that reference
 * that id. The result always begins with an "未分组" bucket, followed by default groups and then
 * custom groups. Instance methods report online and selected counts over the member list.
 * delGroupInfoByGroupId instead rewrites and saves each contact's groups JSON without the given
 * id.
 */
package com.welneren.project_jsnh.entity;

import android.text.TextUtils;

import com.welneren.app.ContactUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactGroupEntity implements IContactBase , Serializable, Cloneable{
	
    private static final long serialVersionUID = 801020242787089255L;

    @Override
    public ContactGroupEntity clone() throws CloneNotSupportedException {
        // Object.clone makes a shallow copy, so the clone and the original share the same member
        // list instance.
        return (ContactGroupEntity) super.clone();
    }

    private List<ContactEntity> list;
	private String groupId="";
	private String groupName="";
	private String isdefault="0";  //0为："默认"  1为："自定义"
	/**
	 * The factories set this to "默认分组" or "自定义分组". The ungrouped bucket keeps it empty.
	 */
	private String groupTag="";
	/**
	 * Cache for getNamePinyin. It is filled lazily on the first call.
	 */
	private String namePinyin="";
	
    private boolean isChecked;//用于是否选中

    public List<ContactEntity> getList() {
		return list;
	}

	public void setList(List<ContactEntity> list) {
		this.list = list;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}
	
	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	/**
	 * The flag is inverted into the string field: true stores "0" and false stores "1", matching
	 * the code meanings noted on the field.
	 */
	public void setisdefault(boolean isDefault){
	    if(isDefault == true)
	    {
	        isdefault="0";
        }else{
            isdefault="1";
        }
	}
	
	/**
	 * Returns true only when the field is exactly "0". Any other string reads as a custom group.
	 */
	public boolean getisdefault(){
		if(isdefault.equals("0"))
		{
			return true;
		}
		else{
			return false;
		}
	}

	public String getGroupTag() {
		return groupTag;
	}

	public void setGroupTag(String groupTag) {
		this.groupTag = groupTag;
	}

	/**
	 * Counts members whose getisClientonline is true and formats the result as "online/total". For
	 * example, 5 members with 2 online give "2/5". A null or empty list gives "" rather than
	 * "0/0".
	 */
	public String getOnlineNum() {
        if(list ==null || list.isEmpty()){
            return "";
        }else{
            int count = list.size();
            int online = 0;
            for(int i=0;i< count;i++){
                online = (list.get(i).getisClientonline())? (online+1) : online;
            }
            return online+"/" + count;
        }

    }
	
    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }
    
    /**
     * Rebuilds every group from all contacts on each call, then returns the first group whose id
     * matches. Passing "" returns the ungrouped bucket, because its id is "". Returns null when
     * nothing matches or when a contact's groups JSON fails to parse.
     */
    public static ContactGroupEntity getContactGroupEntityById(String groupid){
        try { 
            List<ContactGroupEntity> cgelist = getAllContactGroup();
            int len = cgelist.size();
            for(int i=0;i<len;i++)
            {
                if (TextUtils.equals(groupid,cgelist.get(i).getGroupId())) {
                    return cgelist.get(i);
                }
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return null;
    }
   
	/*
	 * 获得分组信息
	 */
	public static List<ContactGroupEntity> getAllContactGroup(boolean isTeacher) throws JSONException {
        // Same as the two-flag overload with smsOnlineOnly set to false.
        return getAllContactGroup(isTeacher, false);
	}

    /**
     * The first pass collects distinct groups from the contacts returned by
     * ContactEntity.getAllContacts(isTeacher, smsOnlineOnly). The second pass scans every contact
     * once per group. The cost is therefore groups × contacts × memberships. A malformed groups
     * string throws JSONException out of this method. If the contact list is null, the result
     * holds only the empty ungrouped bucket.
     */
    public static List<ContactGroupEntity> getAllContactGroup(boolean isTeacher, boolean smsOnlineOnly) throws JSONException{
        List<ContactGroupEntity> contactGroupElist = new ArrayList<ContactGroupEntity>();
        List<ContactGroupEntity> defaultGroups = new ArrayList<ContactGroupEntity>();
        List<ContactGroupEntity> customGroups = new ArrayList<ContactGroupEntity>();
        List<ContactEntity> list = ContactEntity.getAllContacts(isTeacher, smsOnlineOnly);// 获得所有的成员
        // The ungrouped bucket has id "" and is marked non-default. It is added first, so it stays
        // at index 0 even when it ends up with no members.
        ContactGroupEntity elist = new ContactGroupEntity();
        elist.setGroupId("");
        elist.setGroupName("未分组");
        elist.setGroupTag("");
        elist.setisdefault(false);
        elist.setList(new ArrayList<ContactEntity>());
        contactGroupElist.add(elist);
        if(list!=null){
            for(int i=0;i<list.size();i++){
                ContactEntity mcc =list.get(i);
                // A contact counts as ungrouped when its groups string is null, empty, or made
                // only of brackets. For example, "[]" becomes "" once the brackets are stripped,
                // so it is skipped here and no JSON parse is attempted.
                if(mcc.getGroups()==null||TextUtils.isEmpty(mcc.getGroups())||TextUtils.isEmpty(mcc.getGroups().replace("[", "").replace("]", "")))
                {
                    continue;
                }
                JSONArray array = new JSONArray(mcc.getGroups());
                int len = array.length();
                for(int j=0;j<len;j++)
                {

                    JSONObject obj = array.optJSONObject(j);
                    String groupid = obj.optString("id");
                    // Duplicates are removed by id across both lists. The first contact that
                    // mentions an id decides that group's name and default flag, and later
                    // mentions are ignored.
                    if(containObj(groupid, defaultGroups)||containObj(groupid, customGroups))
                    {
                        continue;
                    }
                    // optBoolean gives false when "isdefault" is missing or cannot be read as a
                    // boolean, so such groups land in the custom list.
                    boolean isdefault = obj.optBoolean("isdefault");
                    ContactGroupEntity group = new ContactGroupEntity();
                    group.setGroupId(groupid);
                    group.setGroupName(obj.optString("groupname"));
                    group.setList(new ArrayList<ContactEntity>());
                    group.setList(new ArrayList<ContactEntity>());
                    if(isdefault)
                    {
                        group.setGroupTag("默认分组");
                        group.setisdefault(true);
                        defaultGroups.add(group);
                    }else{
                        group.setGroupTag("自定义分组");
                        group.setisdefault(false);
                        customGroups.add(group);
                    }
                }
            }

            // Default groups are appended before custom groups, each in the order they were first
            // found, after the ungrouped bucket.
            contactGroupElist.addAll(defaultGroups);
            contactGroupElist.addAll(customGroups);
            int len = contactGroupElist.size();
            for(int i=0;i<len;i++)
            {
                ContactGroupEntity celist = contactGroupElist.get(i);
                String gid = celist.getGroupId();
                // The ungrouped check runs again for every group. The contains guard keeps each
                // bracket-only contact in the bucket just once.
                for(int j=0;j<list.size();j++)
                {
                    ContactEntity mcc = list.get(j);
                    String groups = mcc.getGroups();
                    if(groups==null||TextUtils.isEmpty(groups)||TextUtils.isEmpty(groups.replace("[", "").replace("]", "")))
                    {
                        if(!elist.getList().contains(mcc)){
                            elist.getList().add(mcc);
                        }
                        continue;
                    }
                    JSONArray array = new JSONArray(groups);
                    int gl = array.length();

                    for(int m=0;m<gl;m++)
                    {
                        String groupid = array.optJSONObject(m).optString("id");
                        // Entries with an empty or missing id are skipped, so no contact can reach
                        // the ungrouped bucket (id "") through an id match. The bucket only
                        // receives contacts caught by the blank-groups check.
                        if(TextUtils.isEmpty(groupid))
                        {
                            continue;
                        }
                        // List.contains keeps a contact from being added twice to a group when its
                        // array repeats the same id.
                        if (TextUtils.equals(groupid,gid)&&!celist.getList().contains(mcc)) {
                            celist.getList().add(mcc);
                        }
                    }
                }
            }
        }
        return contactGroupElist;

    }
	

	/**
	 * Same two passes, but over a caller-supplied list. Contacts whose isTeacher differs from the
	 * argument are skipped only in the first pass. The second pass scans the whole list, so such
	 * contacts still join the groups found from matching contacts, and they join the ungrouped
	 * bucket when their groups string is blank.
	 */
	public static List<ContactGroupEntity> getAllContactGroup(boolean isTeacher, List<ContactEntity> list) throws JSONException {
        List<ContactGroupEntity> contactGroupElist = new ArrayList<ContactGroupEntity>();
        List<ContactGroupEntity> defaultGroups = new ArrayList<ContactGroupEntity>();
        List<ContactGroupEntity> customGroups = new ArrayList<ContactGroupEntity>();
        ContactGroupEntity elist = new ContactGroupEntity();
        elist.setGroupId("");
        elist.setGroupName("未分组");
        elist.setGroupTag("");
        elist.setisdefault(false);
        elist.setList(new ArrayList<ContactEntity>());
        contactGroupElist.add(elist);
        if(list!=null){
            for(int i=0;i<list.size();i++){
                ContactEntity mcc =list.get(i);
                if(isTeacher != mcc.isTeacher()){
                    continue;
                }
                if(mcc.getGroups()==null||TextUtils.isEmpty(mcc.getGroups())||TextUtils.isEmpty(mcc.getGroups().replace("[", "").replace("]", "")))
                {
                    continue;
                }
                JSONArray array = new JSONArray(mcc.getGroups());
                int len = array.length();
                for(int j=0;j<len;j++)
                {

                    JSONObject obj = array.optJSONObject(j);
                    String groupid = obj.optString("id");
                    if(containObj(groupid, defaultGroups)||containObj(groupid, customGroups))
                    {
                        continue;
                    }
                    boolean isdefault = obj.optBoolean("isdefault");
                    ContactGroupEntity group = new ContactGroupEntity();
                    group.setGroupId(groupid);
                    group.setGroupName(obj.optString("groupname"));
                    group.setList(new ArrayList<ContactEntity>());
                    group.setList(new ArrayList<ContactEntity>());
                    if(isdefault)
                    {
                        group.setGroupTag("默认分组");
                        group.setisdefault(true);
                        defaultGroups.add(group);
                    }else{
                        group.setGroupTag("自定义分组");
                        group.setisdefault(false);
                        customGroups.add(group);
                    }
                }
            }

            contactGroupElist.addAll(defaultGroups);
            contactGroupElist.addAll(customGroups);
            int len = contactGroupElist.size();
            for(int i=0;i<len;i++)
            {
                ContactGroupEntity celist = contactGroupElist.get(i);
                String gid = celist.getGroupId();
                for(int j=0;j<list.size();j++)
                {
                    ContactEntity mcc = list.get(j);
                    String groups = mcc.getGroups();
                    if(groups==null||TextUtils.isEmpty(groups)||TextUtils.isEmpty(groups.replace("[", "").replace("]", "")))
                    {
                        if(!elist.getList().contains(mcc)){
                            elist.getList().add(mcc);
                        }
                        continue;
                    }
                    JSONArray array = new JSONArray(groups);
                    int gl = array.length();

                    for(int m=0;m<gl;m++)
                    {
                        String groupid = array.optJSONObject(m).optString("id");
                        if(TextUtils.isEmpty(groupid))
                        {
                            continue;
                        }
                        if (TextUtils.equals(groupid,gid)&&!celist.getList().contains(mcc)) {
                            celist.getList().add(mcc);
                        }
                    }
                }
            }
        }
        return contactGroupElist;

    }
	
	/**
	 * Same two passes over ContactEntity.getAllContacts(), with no teacher or SMS filter applied.
	 */
	public static List<ContactGroupEntity> getAllContactGroup() throws JSONException {
	    List<ContactGroupEntity> contactGroupElist = new ArrayList<ContactGroupEntity>();
        List<ContactGroupEntity> defaultGroups = new ArrayList<ContactGroupEntity>();
        List<ContactGroupEntity> customGroups = new ArrayList<ContactGroupEntity>();
        List<ContactEntity> list = ContactEntity.getAllContacts();// 获得所有的成员
        ContactGroupEntity elist = new ContactGroupEntity();
        elist.setGroupId("");
        elist.setGroupName("未分组");
        elist.setGroupTag("");
        elist.setisdefault(false);
        elist.setList(new ArrayList<ContactEntity>());
        contactGroupElist.add(elist);
        for(int i=0;i<list.size();i++){
            ContactEntity mcc =list.get(i);
            if(mcc.getGroups()==null||TextUtils.isEmpty(mcc.getGroups())||TextUtils.isEmpty(mcc.getGroups().replace("[", "").replace("]", "")))
            {
                continue;
            }
            JSONArray array = new JSONArray(mcc.getGroups());
            int len = array.length();
            for(int j=0;j<len;j++)
            {
                
                JSONObject obj = array.optJSONObject(j);
                String groupid = obj.optString("id");    
                if(containObj(groupid, defaultGroups)||containObj(groupid, customGroups))
                {
                    continue;
                }   
                boolean isdefault = obj.optBoolean("isdefault");
                ContactGroupEntity group = new ContactGroupEntity();
                group.setGroupId(groupid);
                group.setGroupName(obj.optString("groupname"));
                group.setList(new ArrayList<ContactEntity>());
                group.setList(new ArrayList<ContactEntity>());
                if(isdefault)
                {
                    group.setGroupTag("默认分组");
                    group.setisdefault(true);
                    defaultGroups.add(group);
                }else{
                    group.setGroupTag("自定义分组");
                    group.setisdefault(false);
                    customGroups.add(group);
                }
            }
        }
        
        contactGroupElist.addAll(defaultGroups);
        contactGroupElist.addAll(customGroups);
        int len = contactGroupElist.size();
        for(int i=0;i<len;i++)
        {
            ContactGroupEntity celist = contactGroupElist.get(i);
            String gid = celist.getGroupId();        
            for(int j=0;j<list.size();j++)
            {
                ContactEntity mcc = list.get(j);                
                String groups = mcc.getGroups();
                if(groups==null||TextUtils.isEmpty(groups)||TextUtils.isEmpty(groups.replace("[", "").replace("]", "")))
                {
                    if(!elist.getList().contains(mcc)){
                        elist.getList().add(mcc);
                    }   
                    continue;
                }
                JSONArray array = new JSONArray(groups);
                int gl = array.length();
                
                for(int m=0;m<gl;m++)
                {
                    String groupid = array.optJSONObject(m).optString("id");
                    if(TextUtils.isEmpty(groupid))
                    {
                        continue;
                    }   
                    if (TextUtils.equals(groupid,gid)&&!celist.getList().contains(mcc)) {
                        celist.getList().add(mcc);
                    }
                }
            }
            
        }    
        

        return contactGroupElist;        
    }

    /**
     * Linear scan by id. A null groupid always yields false, even if some group has a null id.
     */
    public static boolean containObj(String groupid,List<ContactGroupEntity> cgelist)
    {
        int len = cgelist.size();
        for(int i=0;i<len;i++)
        {
            ContactGroupEntity cge = cgelist.get(i);
            if (groupid != null&& TextUtils.equals(groupid,cge.getGroupId())) {
                return true;
            }
        }
        return false;
    }
    /**
     * Returns a new list holding the same group objects whose names contain searchName as a
     * case-sensitive substring. An empty searchName matches every group.
     */
    public static List<ContactGroupEntity> searchGroup(String searchName,List<ContactGroupEntity> cgelist)
    {
        List<ContactGroupEntity> alist = new ArrayList<ContactGroupEntity>();
        int len = cgelist.size();
        for(int i=0;i<len;i++)
        {
            ContactGroupEntity cge = cgelist.get(i);
            if (cge.getGroupName().contains(searchName)) {
                alist.add(cge);
            }
        }
        return alist;
    }
    
    /**
     * For each contact, parses its groups with fastjson, drops every entry whose "id" equals
     * groupid, and writes the array back. Only contacts that actually change are saved to the
     * database.
     */
    public static void delGroupInfoByGroupId(String groupid)
    {
        List<ContactEntity> calist = ContactEntity.getAllContacts();
        for(int i=0;i<calist.size();i++)
        {
            ContactEntity ce = calist.get(i);
            String groupsJson = ce.getGroups();
            // Matches are gathered first and removed afterwards, so the index loop over the array
            // never shifts while it runs.
            com.alibaba.fastjson.JSONArray removedGroups =  new com.alibaba.fastjson.JSONArray();
            com.alibaba.fastjson.JSONArray groups = com.alibaba.fastjson.JSONArray.parseArray(groupsJson);
            int alen = groups.size();
            for(int j=0;j<alen;j++)
            {
                com.alibaba.fastjson.JSONObject obj =  groups.getJSONObject(j);
                if(obj.getString("id").equals(groupid))
                {
                    removedGroups.add(obj);
                }
            }
            if (!removedGroups.isEmpty()) 
            {
                // Prints the array before and after removal to standard error for each changed
                // contact.
                System.err.println("b_remove:" + groups.toString());
                
                groups.removeAll(removedGroups);
                
                System.err.println("a_remove:"+ groups.toString());
                ce.setGroups(groups.toString());
                ce.saveInDB();
            }  
        }    
    }
    
    /**
     * Parses groupId as an int. For example, "12" gives 12, while "", non-numeric text or an
     * out-of-range value all give 0. The ungrouped bucket therefore reports 0.
     */
    @Override
    public int getId() {
        
        try {
            if(!TextUtils.isEmpty(groupId))
            {
                return Integer.parseInt(groupId);                
            }
        } catch (Exception e) {
        }
        
        return 0;
    }

    /**
     * Always true for this type.
     */
    @Override
    public boolean isGroup() {
        
        return true;
    }

    // 获得已选成员数
    @Override
    public int getContactsCount() {
        // Counts only members whose isSelected is true, not all members. A null list gives 0.
        if (list != null) {
            int count = 0;
            for (ContactEntity item : list) {
                if (item.isSelected()) {
                    count++;
                }
            }
            return count;
        }
        return 0;
    }

    /**
     * Builds a new list on each call that holds the same member objects that are selected. It is
     * empty when the member list is null.
     */
    public List<ContactEntity> obtainSelectedContacts() {
        List<ContactEntity> tmpList = new ArrayList<ContactEntity>();
        if (list != null) {
            for (ContactEntity item : list) {
                if (item.isSelected()) {
                    tmpList.add(item);
                }
            }
        }
        return tmpList;
    }
    
    /**
     * Formats the result as "selected/total". For example, 3 members with 1 selected give "1/3". A
     * null or empty list gives "".
     */
    public String getSelectedNum() {
        
        if(list ==null || list.isEmpty()){
            return "";
        }else{
            int count = list.size();            
            return getContactsCount() + "/" + count;
        }

    }
    
    /**
     * Groups are matched through getId, so any two groups whose ids don't parse as numbers both
     * compare as 0 and count as the same group. Selection is copied position by position, which
     * relies on both member lists holding the same contacts in the same order. Returns true when
     * the ids match and false otherwise.
     */
    public boolean updateMemberSelect(ContactGroupEntity newGroupEntitiy) {
        
        if(newGroupEntitiy.getId() == this.getId()){
            for(int i=0;i<list.size();++i) {
                ContactEntity member = list.get(i);
                ContactEntity newEntitiy = newGroupEntitiy.list.get(i);
                
                member.setSelected(newEntitiy.isSelected());
            }
            
            return true;
        }
        
        return false;
    }
    
    /**
     * Computed once from groupName through ContactUtils.toPinyin and then cached. A later
     * setGroupName does not recompute it while the cache is non-empty. A null or empty conversion
     * is stored as two spaces, which also stops recomputation on the next call.
     */
    public String getNamePinyin(){
        if (TextUtils.isEmpty(namePinyin))
        {
            namePinyin = ContactUtils.toPinyin(groupName);
        }
        if (namePinyin == null || TextUtils.isEmpty(namePinyin)) {
            namePinyin = "  ";
        }
        return namePinyin;
    }
}
