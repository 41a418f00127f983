/*
 * Empty serializable base class that server response beans such as VersionResponse extend.
 */
package com.dq.itopic.bean;

import java.io.Serializable;

public class BaseResponse implements Serializable {
	private static final long serialVersionUID = 3412999391658800001L;
}
