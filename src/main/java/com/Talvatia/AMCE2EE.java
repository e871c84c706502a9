/*
 * Serializable record holding a file name, file id and message text.
 */
package com.Talvatia;

import java.io.Serializable;

public class AMCE2EE implements Serializable  {
public String filename;
public String fileid;
public String message;




}
