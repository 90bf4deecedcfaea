/*
 * A marker for anything a message can address; it adds only Serializable.
 */
package com.taldelor.bean;

import java.io.Serializable;

public interface TaldelorTargetable extends Serializable{

}
