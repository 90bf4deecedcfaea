package com.taldelor.bean;

public enum TaldelorTargetType {
    TALDELOR_USER, TALDELOR_ROOM;

    /**
     * Returns null for a null argument or for any other TaldelorTargetable implementation.
     */
    public static TaldelorTargetType getTargetType(TaldelorTargetable obj) {
        TaldelorTargetType type = null;
        if (obj != null) {
            if (obj instanceof TaldelorUser) {
                type = TALDELOR_USER;
            } else if (obj instanceof TaldelorRoom) {
                type = TALDELOR_ROOM;
            }
        }
        return type;
    }
}
