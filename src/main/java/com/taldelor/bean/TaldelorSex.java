package com.taldelor.bean;

/**
 * No default is set on TaldelorUser; an unset sex field is null, not NOT_SET.
 */
public enum TaldelorSex {
	MAN, WOMEN, NOT_SET
}
