/*
 * A room that can be a message target, known only by its numeric id. equals and hashCode both use
 * roomId alone, so the name, top flag, user limit, current count and icon can change without ever
 * affecting set or map lookups.
 */
package com.taldelor.bean;

public class TaldelorRoom implements TaldelorTargetable {

    private long roomId;
    private String roomName;
    private boolean top;
    /**
     * Nothing ties curUserCount to this limit, so the count can exceed it or go negative.
     */
    private int userLimit;
    private int curUserCount;
    private String icon;

    public TaldelorRoom(long roomId) {
        this.roomId = roomId;
    }

    public long getRoomID() {
        return roomId;
    }

    /**
     * Changing the id changes equals and hashCode, so don't call this while the room is in a
     * hash-based collection.
     */
    public void setRoomID(long roomId) {
        this.roomId = roomId;
    }


    public String getRoomName() {
        return roomName;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public boolean isTop() {
        return top;
    }

    public void setTop(boolean top) {
        this.top = top;
    }

    public int getUserLimit() {
        return this.userLimit;
    }

    public void setUserLimit(int userLimit) {
        this.userLimit = userLimit;
    }

    public int getCurUerCount() {
        return this.curUserCount;
    }

    public void setCurUerCount(int curUerCount) {
        this.curUserCount = curUerCount;
    }
    
    public String getIcon() {
        return this.icon;
    }
    
    public void setIcon(String icon) {
        this.icon = icon;
    }

    @Override
    public final int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR of its two halves. For roomId 5 the result is 31
        // + 5 = 36; for 1L << 32 the halves XOR to 1, giving 32.
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (roomId ^ (roomId >>> 32));
        return result;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class match, so a subclass instance never equals a plain TaldelorRoom.
        if (getClass() != obj.getClass())
            return false;
        TaldelorRoom other = (TaldelorRoom) obj;
        if (roomId != other.roomId)
            return false;
        return true;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("TaldelorRoom [roomID=");
        builder.append(roomId);
        builder.append(", roomName=");
        builder.append(roomName);
        builder.append("]");
        return builder.toString();
    }

}
