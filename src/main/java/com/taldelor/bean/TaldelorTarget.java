/*
 * Holds one target and returns it typed only as Object, so callers must cast.
 */
package com.taldelor.bean;

public class TaldelorTarget {

    private TaldelorTargetable target;

    public TaldelorTarget(TaldelorTargetable target) {
        this.target = target;
    }

    public Object getTarget() {
        return target;
    }

}
