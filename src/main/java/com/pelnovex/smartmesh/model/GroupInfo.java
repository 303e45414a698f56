/*
 * Mutable record for one scene: its id, name, name id, a selection flag and an array of member
 * ids. setMembers keeps the caller's array reference, so later edits to that array show through
 * getMembers and getMemberBytes.
 */
package com.pelnovex.smartmesh.model;

import com.pelnovex.smartmesh.util.ByteArrayUtils;

/**
 * Scene entry. sceneNameId is stored on its own and is not derived from or checked against
 * members.length.
 */
public class GroupInfo {

    private int sceneId;
    private int sceneNameId;
    private String sceneName;
    /**
     * Starts false until setSelected is called.
     */
    private boolean selected;
    private int [] members;

    public int getSceneId() {
        return sceneId;
    }

    public String getSceneName() {
        return sceneName;
    }

    public int getSceneNameId() {
        return sceneNameId;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Converts on every call rather than caching, so the result follows the current contents of
     * members.
     */
    public byte[] getMemberBytes() {
        return ByteArrayUtils.toByteArray(members);
    }

    public int[] getMembers() {
        return members;
    }

    public void setSceneId(int sceneId) {
        this.sceneId = sceneId;
    }

    public void setSceneName(String sceneName) {
        this.sceneName = sceneName;
    }

    public void setSceneNameId(int sceneNameId) {
        this.sceneNameId = sceneNameId;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setMembers(int[] members) {
        this.members = members;
    }
}
