package com.pelnovex.smartmesh.model;

import com.pelnovex.smartmesh.util.ByteArrayUtils;

/**
 * Group entry. memberCount is stored on its own and is not derived from or checked against
 * members.length.
 */
public class GroupInfo {

    private int groupId;
    private int memberCount;
    private String groupName;
    private boolean selected;
    private int [] members;

    public int getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public int getMemberCount() {
        return memberCount;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Converts members through ByteArrayUtils.toByteArray on each call. getMembers instead returns
     * the stored array reference itself.
     */
    public byte[] getMemberBytes() {
        return ByteArrayUtils.toByteArray(members);
    }

    public int[] getMembers() {
        return members;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setMembers(int[] members) {
        this.members = members;
    }
}
