/*
 * Empty serializable data holder carrying only its serial version id.
 */
package com.dq.itopic.bean;

import java.io.Serializable;

public class PagerData implements Serializable {
	private static final long serialVersionUID = 3412999391658800002L;
}
